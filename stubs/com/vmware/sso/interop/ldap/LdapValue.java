/*
 * Stand-in for the interop library's LDAP attribute value.
 */
package com.vmware.sso.interop.ldap;

public class LdapValue {
   private final String value;

   LdapValue(String value) {
      this.value = value;
   }

   @Override
   public String toString() {
      return value;
   }
}
