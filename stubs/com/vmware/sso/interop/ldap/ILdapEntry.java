/*
 * Stand-in for the interop library's LDAP search result entry.
 */
package com.vmware.sso.interop.ldap;

public interface ILdapEntry {

   String getDN();

   /** @throws NoSuchAttributeLdapException when the entry lacks the attribute */
   LdapValue[] getAttributeValues(String name);
}
