/*
 * Stand-in for the host's Lotus directory helpers: the domain name and the root objectGUID of the
 * directory that a connection reaches.
 */
package com.vmware.hvc.lotus;

import com.vmware.sso.interop.ldap.ILdapConnection;
import com.vmware.sso.interop.ldap.ILdapMessage;
import com.vmware.sso.interop.ldap.LdapScope;

public class LdapUtil {

   /** The domain name of the directory's naming context: "dc=a,dc=b" gives "a.b". */
   public static String getDomain(ILdapConnection conn) {
      StringBuilder domain = new StringBuilder();
      for (String rdn : value(conn, "", "namingContexts").split(",")) {
         domain.append(domain.length() == 0 ? "" : ".").append(rdn.substring(rdn.indexOf('=') + 1));
      }
      return domain.toString();
   }

   /** The objectGUID of the naming context's (domain) entry. */
   public static String getLotusObjectGuid(ILdapConnection conn) {
      return value(conn, value(conn, "", "namingContexts"), "objectGUID");
   }

   private static String value(ILdapConnection conn, String dn, String attribute) {
      ILdapMessage msg = conn.search(dn, LdapScope.SCOPE_BASE, "(objectClass=*)",
            new String[] { attribute }, false);
      try {
         return msg.getEntries()[0].getAttributeValues(attribute)[0].toString().trim();
      } finally {
         msg.close();
      }
   }
}
