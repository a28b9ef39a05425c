/*
 * Stand-in for the interop library's LDAP connection options.
 */
package com.vmware.sso.interop.ldap;

public enum LdapOption {
   LDAP_OPT_PROTOCOL_VERSION, LDAP_OPT_REFERRALS, LDAP_OPT_NETWORK_TIMEOUT
}
