/*
 * Stand-in for the lookup client's service type constants.
 */
package com.vmware.vim.lookup.client.constants;

import com.vmware.vim.binding.lookup.ServiceRegistration;

public class ServiceTypes {
   public static final ServiceRegistration.ServiceType IS = new ServiceRegistration.ServiceType();

   static {
      IS.setProduct("com.vmware.cis");
      IS.setType("cs.inventory");
   }
}
