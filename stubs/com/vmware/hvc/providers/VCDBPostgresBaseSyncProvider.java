/*
 * Stand-in for the host's base class of providers that keep their sync metadata in the host's
 * database: here the metadata store file "<name>.store" in the folder that the setting
 * "hvc.metadata.dir" names. The store keeps the replica id from run to run.
 */
package com.vmware.hvc.providers;

import com.vmware.hvc.setup.ServiceUtil;
import com.vmware.vsync.data.SyncId;
import com.vmware.vsync.data.SyncIdFormatGroup;
import com.vmware.vsync.metadataservices.MetadataStore;

import java.io.File;
import java.io.IOException;

public abstract class VCDBPostgresBaseSyncProvider {
   protected MetadataStore store;
   protected SyncId replicaId;
   protected SyncIdFormatGroup idFormats = new SyncIdFormatGroup();

   protected VCDBPostgresBaseSyncProvider(String name) throws IOException {
      File folder = ServiceUtil.settingsFile("hvc.metadata.dir");
      if (folder == null) {
         throw new IllegalStateException("The setting hvc.metadata.dir is not set");
      }
      store = new MetadataStore(new File(folder, name + ".store"));
      replicaId = store.getReplicaId();
   }
}
