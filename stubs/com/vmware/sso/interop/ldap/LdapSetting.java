/*
 * Stand-in for the interop library's LDAP connection setting: an option and its value.
 */
package com.vmware.sso.interop.ldap;

public class LdapSetting {
   final LdapOption option;
   final Object value;

   public LdapSetting(LdapOption option, Object value) {
      this.option = option;
      this.value = value;
   }
}
