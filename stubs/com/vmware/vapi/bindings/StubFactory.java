/*
 * Stand-in for the vAPI stub factory: a stub is a proxy whose calls go through the api provider
 * with the configuration's security context.
 */
package com.vmware.vapi.bindings;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.SecurityContext;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class StubFactory {
   private final ApiProvider apiProvider;

   public StubFactory(ApiProvider apiProvider) {
      this.apiProvider = apiProvider;
   }

   public <T> T createStub(final Class<T> type, StubConfiguration config) {
      final SecurityContext context = config.getSecurityContext();
      return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
            new InvocationHandler() {
               public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                  return apiProvider.invoke(type, method, args, context);
               }
            }));
   }
}
