/*
 * Stand-in for the sync framework's knowledge of a replica: for each replica the highest tick
 * count it knows of. A version is known when its replica's tick is at most that count.
 */
package com.vmware.vsync.data.knowledge;

import com.vmware.vsync.data.ItemSyncVersion;
import com.vmware.vsync.data.SyncId;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SyncKnowledge implements Serializable {
   private final SyncId localReplicaId;
   private final Map<SyncId, Long> ticks = new HashMap<SyncId, Long>();

   public SyncKnowledge(SyncId localReplicaId) {
      this.localReplicaId = localReplicaId;
   }

   /** A copy of other. */
   public SyncKnowledge(SyncKnowledge other) {
      this.localReplicaId = other.localReplicaId;
      this.ticks.putAll(other.ticks);
   }

   /** Sets the replica's own tick. */
   public void setLocalTickCount(long tickCount) {
      ticks.put(localReplicaId, tickCount);
   }

   /** Raises the tick known of the replica to tickCount. */
   public void learn(SyncId replicaId, long tickCount) {
      Long known = ticks.get(replicaId);
      if (known == null || tickCount > known) {
         ticks.put(replicaId, tickCount);
      }
   }

   public boolean contains(ItemSyncVersion version) {
      return version != null
            && ticks.getOrDefault(version.getReplicaId(), 0L) >= version.getTickCount();
   }
}
