/*
 * Stand-in for the interop library's LDAP modification: an operation on an attribute's values.
 */
package com.vmware.sso.interop.ldap;

import com.unboundid.ldap.sdk.ModificationType;

public class LdapMod {

   public enum LdapModOperation {
      ADD(ModificationType.ADD), REPLACE(ModificationType.REPLACE), DELETE(ModificationType.DELETE);

      final ModificationType type;

      LdapModOperation(ModificationType type) {
         this.type = type;
      }
   }

   final LdapModOperation operation;
   final String name;
   final String[] values;

   /** Null values with DELETE remove the whole attribute. */
   public LdapMod(LdapModOperation operation, String name, String[] values) {
      this.operation = operation;
      this.name = name;
      this.values = values;
   }
}
