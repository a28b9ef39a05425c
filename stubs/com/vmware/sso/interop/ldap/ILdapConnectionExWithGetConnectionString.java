/*
 * Stand-in for the interop library's LDAP connection that can bind with SASL SRP. Here the bind
 * is a simple bind as the user's entry, found by its userPrincipalName.
 */
package com.vmware.sso.interop.ldap;

public interface ILdapConnectionExWithGetConnectionString extends ILdapConnectionEx {

   void bindSaslSrpConnection(String user, String password);
}
