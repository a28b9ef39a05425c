/*
 * Stand-in for the interop library's LDAP search scopes.
 */
package com.vmware.sso.interop.ldap;

import com.unboundid.ldap.sdk.SearchScope;

public enum LdapScope {
   SCOPE_BASE(SearchScope.BASE), SCOPE_ONE_LEVEL(SearchScope.ONE), SCOPE_SUBTREE(SearchScope.SUB);

   final SearchScope scope;

   LdapScope(SearchScope scope) {
      this.scope = scope;
   }
}
