/*
 * Stand-in for the interop library's LDAP error "server down".
 */
package com.vmware.sso.interop.ldap;

public class ServerDownLdapException extends LdapException {

   public ServerDownLdapException(String message, Throwable cause) {
      super(message, cause);
   }
}
