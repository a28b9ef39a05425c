/*
 * Stand-in for the interop library's LDAP control: an OID, a value (always empty here) and the
 * criticality ('1' is critical, '0' or '\0' is not).
 */
package com.vmware.sso.interop.ldap;

import com.unboundid.ldap.sdk.Control;

public class LdapControlNative {
   private final String oid;
   private final boolean critical;

   public LdapControlNative(String oid, BerValNative value, char critical) {
      this.oid = oid;
      this.critical = critical != '0' && critical != '\0';
   }

   Control toControl() {
      return new Control(oid, critical);
   }
}
