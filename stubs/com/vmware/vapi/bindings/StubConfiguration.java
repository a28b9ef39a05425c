/*
 * Stand-in for the vAPI stub configuration (the security context a stub calls with).
 */
package com.vmware.vapi.bindings;

import com.vmware.vapi.core.SecurityContext;

public class StubConfiguration {
   private SecurityContext securityContext;

   public SecurityContext getSecurityContext() {
      return securityContext;
   }

   public void setSecurityContext(SecurityContext securityContext) {
      this.securityContext = securityContext;
   }
}
