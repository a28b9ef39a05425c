/*
 * Stand-in for the interop library's LDAP error "insufficient access rights".
 */
package com.vmware.sso.interop.ldap;

public class InsufficientRightsLdapException extends LdapException {

   public InsufficientRightsLdapException(String message, Throwable cause) {
      super(message, cause);
   }
}
