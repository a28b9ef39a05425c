/*
 * Stand-in for the platform helpers of the sign-in interop library: the LDAP URI of a host and port.
 */
package com.vmware.sso.interop;

import java.net.URI;

public class PlatformUtils {

   /** "ldap://host:port"; an IPv6 literal is put in brackets. */
   public static URI getConnectionUriDefaultScheme(String host, int port) {
      String h = host.contains(":") && !host.startsWith("[") ? "[" + host + "]" : host;
      return URI.create("ldap://" + h + ":" + port);
   }
}
