/*
 * Stand-in for the interop library's LDAP error "entry already exists".
 */
package com.vmware.sso.interop.ldap;

public class AlreadyExistsLdapException extends LdapException {

   public AlreadyExistsLdapException(String message, Throwable cause) {
      super(message, cause);
   }
}
