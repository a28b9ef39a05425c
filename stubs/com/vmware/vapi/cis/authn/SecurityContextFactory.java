/*
 * Stand-in for the vAPI security context factory.
 */
package com.vmware.vapi.cis.authn;

import com.vmware.vapi.core.SecurityContext;
import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;
import java.util.Objects;

public class SecurityContextFactory {

   /** The stand-in service trusts any token. */
   public static SecurityContext createSamlSecurityContext(SamlToken token, PrivateKey key) {
      Objects.requireNonNull(key);
      return new SecurityContext(token, null);
   }

   public static SecurityContext createSessionSecurityContext(char[] sessionId) {
      return new SecurityContext(null, sessionId);
   }
}
