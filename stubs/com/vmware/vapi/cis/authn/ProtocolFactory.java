/*
 * Stand-in for the vAPI protocol factory: connects to the tagging service stand-in at a URL.
 */
package com.vmware.vapi.cis.authn;

import com.vmware.cis.tagging.server.TaggingServer;
import com.vmware.vapi.protocol.ProtocolConnection;

import java.security.KeyStore;

public class ProtocolFactory {
   public enum Protocol { http }

   /** Fails when the protocol is unknown or no tagging service is set up at the URL. */
   public ProtocolConnection getConnection(String protocol, String url, KeyStore trustStore) {
      Protocol.valueOf(protocol);
      TaggingServer.at(url);
      return new ProtocolConnection(url);
   }
}
