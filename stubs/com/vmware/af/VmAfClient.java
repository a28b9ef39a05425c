/*
 * Stand-in for the authentication framework client: the lookup service location comes from the
 * setting "hvc.lookup.location".
 */
package com.vmware.af;

import com.vmware.hvc.setup.ServiceUtil;

public class VmAfClient {
   public VmAfClient(String host) {
   }

   public String getLSLocation() {
      return ServiceUtil.readProperty("hvc.lookup.location");
   }
}
