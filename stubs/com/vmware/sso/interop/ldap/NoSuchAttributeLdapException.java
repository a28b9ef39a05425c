/*
 * Stand-in for the interop library's LDAP error "no such attribute".
 */
package com.vmware.sso.interop.ldap;

public class NoSuchAttributeLdapException extends LdapException {

   public NoSuchAttributeLdapException(String message, Throwable cause) {
      super(message, cause);
   }
}
