/*
 * Stand-in for the interop library's page of a simple paged LDAP search.
 */
package com.vmware.sso.interop.ldap;

public interface ILdapPagedSearchResult extends ILdapMessage {

   /** True once the server's paging cookie is empty. */
   boolean isSearchFinished();
}
