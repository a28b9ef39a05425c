/*
 * Stand-in for the interop library's LDAP connection factory: a real UnboundID connection to the
 * URI's host and port. The first connection to a host and port starts the Lotus directory
 * stand-in there when the settings name an LDIF file for the host (see LotusDirectory).
 */
package com.vmware.sso.interop.ldap;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;

import java.net.URI;
import java.util.List;

public class LdapConnectionFactory {
   private static final LdapConnectionFactory INSTANCE = new LdapConnectionFactory();

   public static LdapConnectionFactory getInstance() {
      return INSTANCE;
   }

   /** The flag the callers pass (true) has no effect here. UnboundID speaks LDAP v3 only. */
   public ILdapConnection getLdapConnection(URI uri, List<LdapSetting> settings, boolean flag) {
      String host = uri.getHost().replace("[", "").replace("]", "");
      int port = uri.getPort();
      LotusDirectory.startIfConfigured(host, port);
      LDAPConnectionOptions options = new LDAPConnectionOptions();
      for (LdapSetting s : settings) {
         if (s.option == LdapOption.LDAP_OPT_REFERRALS) {
            options.setFollowReferrals((Boolean) s.value);
         } else if (s.option == LdapOption.LDAP_OPT_NETWORK_TIMEOUT) {
            options.setConnectTimeoutMillis((int) (((Number) s.value).longValue() * 1000));
         }
      }
      try {
         return new LdapConnectionImpl(new LDAPConnection(options, host, port));
      } catch (LDAPException e) {
         throw LdapException.of(e);
      }
   }
}
