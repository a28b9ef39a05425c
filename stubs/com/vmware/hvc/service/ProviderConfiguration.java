/*
 * Stand-in for the host's provider configuration contract: the host asks it which provider class
 * serves each side, the service name, the polling interval and the sync direction.
 */
package com.vmware.hvc.service;

import com.vmware.vsync.sync.SyncDirectionOrder;

public interface ProviderConfiguration {
   String getProviderClassName(String foreignDomainId, boolean isLocalProvider);

   String getProviderServiceName();

   long getIntervalForVersion(String version);

   SyncDirectionOrder getSyncDirection();
}
