/*
 * Stand-in for the tagging vAPI's session manager.
 */
package com.vmware.cis.tagging.sessions;

public interface SessionManager {
   /** Needs a SAML security context; returns the new session id. */
   char[] login();

   /** Closes the session of the session security context. */
   void logout();
}
