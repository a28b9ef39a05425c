/*
 * Stand-in for the interop library's LDAP error "unavailable critical extension".
 */
package com.vmware.sso.interop.ldap;

public class UnavailableCritExtensionLdapException extends LdapException {

   public UnavailableCritExtensionLdapException(String message, Throwable cause) {
      super(message, cause);
   }
}
