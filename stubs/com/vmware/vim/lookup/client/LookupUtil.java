/*
 * Stand-in for the lookup client's filter helper.
 */
package com.vmware.vim.lookup.client;

import com.vmware.vim.binding.lookup.ServiceRegistration;

public class LookupUtil {
   public static ServiceRegistration.Filter typeFilter(ServiceRegistration.ServiceType type) {
      ServiceRegistration.Filter filter = new ServiceRegistration.Filter();
      filter.setServiceType(type);
      return filter;
   }
}
