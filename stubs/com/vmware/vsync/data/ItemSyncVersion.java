/*
 * Stand-in for the sync framework's version of an item: the replica that made the change and
 * that replica's tick count at the time.
 */
package com.vmware.vsync.data;

import java.io.Serializable;
import java.util.Objects;

public class ItemSyncVersion implements Serializable {
   private SyncId replicaId;
   private long tickCount;

   public SyncId getReplicaId() {
      return replicaId;
   }

   public void setReplicaId(SyncId replicaId) {
      this.replicaId = replicaId;
   }

   public long getTickCount() {
      return tickCount;
   }

   public void setTickCount(long tickCount) {
      this.tickCount = tickCount;
   }

   @Override
   public boolean equals(Object other) {
      return other instanceof ItemSyncVersion
            && Objects.equals(replicaId, ((ItemSyncVersion) other).replicaId)
            && tickCount == ((ItemSyncVersion) other).tickCount;
   }

   @Override
   public int hashCode() {
      return Objects.hash(replicaId, tickCount);
   }
}
