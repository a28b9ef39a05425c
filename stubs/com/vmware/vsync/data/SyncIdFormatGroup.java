/*
 * Stand-in for the sync framework's id formats (of replica ids and item ids) of a provider.
 */
package com.vmware.vsync.data;

public class SyncIdFormatGroup {
   private SyncIdFormat replicaIdFormat;
   private SyncIdFormat itemIdFormat;

   public void setReplicaIdFormat(SyncIdFormat replicaIdFormat) {
      this.replicaIdFormat = replicaIdFormat;
   }

   public void setItemIdFormat(SyncIdFormat itemIdFormat) {
      this.itemIdFormat = itemIdFormat;
   }
}
