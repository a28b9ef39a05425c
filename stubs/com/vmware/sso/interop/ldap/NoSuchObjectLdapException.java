/*
 * Stand-in for the interop library's LDAP error "no such object".
 */
package com.vmware.sso.interop.ldap;

public class NoSuchObjectLdapException extends LdapException {

   public NoSuchObjectLdapException(String message, Throwable cause) {
      super(message, cause);
   }
}
