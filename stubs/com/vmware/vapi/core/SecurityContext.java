/*
 * Stand-in for the vAPI security context: a SAML token or a session id.
 */
package com.vmware.vapi.core;

import com.vmware.vim.sso.client.SamlToken;

public class SecurityContext {
   private final SamlToken samlToken;
   private final char[] sessionId;

   public SecurityContext(SamlToken samlToken, char[] sessionId) {
      this.samlToken = samlToken;
      this.sessionId = sessionId;
   }

   public SamlToken getSamlToken() {
      return samlToken;
   }

   public char[] getSessionId() {
      return sessionId;
   }
}
