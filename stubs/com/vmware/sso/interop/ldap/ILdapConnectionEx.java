/*
 * Stand-in for the interop library's extended LDAP connection type.
 */
package com.vmware.sso.interop.ldap;

public interface ILdapConnectionEx extends ILdapConnection {
}
