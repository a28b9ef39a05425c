/*
 * Stand-in for the interop library's LDAP error "could not connect".
 */
package com.vmware.sso.interop.ldap;

public class ConnectErrorLdapException extends LdapException {

   public ConnectErrorLdapException(String message, Throwable cause) {
      super(message, cause);
   }
}
