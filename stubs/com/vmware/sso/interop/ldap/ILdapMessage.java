/*
 * Stand-in for the interop library's LDAP search result.
 */
package com.vmware.sso.interop.ldap;

public interface ILdapMessage {

   /** The entries found; null once closed. */
   ILdapEntry[] getEntries();

   void close();
}
