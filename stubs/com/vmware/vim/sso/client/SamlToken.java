/*
 * Stand-in for a sign-in token: it only names the user and the domain it was issued for.
 */
package com.vmware.vim.sso.client;

public class SamlToken {
   private final String user;
   private final String domain;

   public SamlToken(String user, String domain) {
      this.user = user;
      this.domain = domain;
   }

   @Override
   public String toString() {
      return user + "@" + domain;
   }
}
