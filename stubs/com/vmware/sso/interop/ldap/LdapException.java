/*
 * Stand-in for the interop library's LDAP error (unchecked). An UnboundID result code becomes the
 * matching subclass.
 */
package com.vmware.sso.interop.ldap;

import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;

public class LdapException extends RuntimeException {

   public LdapException(String message, Throwable cause) {
      super(message, cause);
   }

   static LdapException of(LDAPException e) {
      String m = e.getResultCode() + ": " + e.getMessage();
      switch (e.getResultCode().intValue()) {
      case ResultCode.SERVER_DOWN_INT_VALUE:
         return new ServerDownLdapException(m, e);
      case ResultCode.CONNECT_ERROR_INT_VALUE:
         return new ConnectErrorLdapException(m, e);
      case ResultCode.INSUFFICIENT_ACCESS_RIGHTS_INT_VALUE:
         return new InsufficientRightsLdapException(m, e);
      case ResultCode.NO_SUCH_OBJECT_INT_VALUE:
         return new NoSuchObjectLdapException(m, e);
      case ResultCode.NO_SUCH_ATTRIBUTE_INT_VALUE:
         return new NoSuchAttributeLdapException(m, e);
      case ResultCode.ENTRY_ALREADY_EXISTS_INT_VALUE:
         return new AlreadyExistsLdapException(m, e);
      case ResultCode.UNAVAILABLE_CRITICAL_EXTENSION_INT_VALUE:
         return new UnavailableCritExtensionLdapException(m, e);
      default:
         return new LdapException(m, e);
      }
   }
}
