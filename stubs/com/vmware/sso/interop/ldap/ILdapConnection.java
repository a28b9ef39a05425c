/*
 * Stand-in for the interop library's LDAP connection: every call the callers make on a (pooled)
 * connection. Errors are unchecked LdapExceptions.
 */
package com.vmware.sso.interop.ldap;

import java.util.List;

public interface ILdapConnection {

   ILdapMessage search(String base, LdapScope scope, String filter, String[] attributes,
         boolean attributesOnly);

   /** Client controls are not sent; a null time limit means none. */
   ILdapMessage search_ext(String base, LdapScope scope, String filter, List<String> attributes,
         boolean attributesOnly, List<LdapControlNative> serverControls,
         List<LdapControlNative> clientControls, Integer timeLimitSeconds, int sizeLimit);

   /** One page of a simple paged search; passing the previous page continues the search. */
   ILdapPagedSearchResult search_one_page(String base, LdapScope scope, String filter,
         List<String> attributes, int pageSize, ILdapPagedSearchResult previous);

   void addObject(String dn, LdapMod[] attributes);

   void modifyObject(String dn, LdapMod[] mods);

   /** Deletes the entry and everything below it, children first. */
   void deleteObjectTree(String dn);

   void close();
}
