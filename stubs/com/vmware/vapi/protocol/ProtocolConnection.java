/*
 * Stand-in for a vAPI protocol connection to the tagging service at a URL.
 */
package com.vmware.vapi.protocol;

import com.vmware.cis.tagging.server.TaggingServer;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.SecurityContext;

import java.lang.reflect.Method;

public class ProtocolConnection {
   private final String url;
   private volatile boolean connected = true;

   public ProtocolConnection(String url) {
      this.url = url;
   }

   /** Each call reaches the service now running at the URL (a fresh one after a restart). */
   public ApiProvider getApiProvider() {
      return new ApiProvider() {
         public Object invoke(Class<?> service, Method method, Object[] args,
               SecurityContext context) throws Throwable {
            if (!connected) {
               throw new IllegalStateException("Connection to " + url + " is closed");
            }
            return TaggingServer.at(url).call(service, method, args, context);
         }
      };
   }

   public void disconnect() {
      connected = false;
   }
}
