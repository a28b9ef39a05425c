/*
 * Stand-in for the sync framework's batch of item changes sent from a source to a destination.
 */
package com.vmware.vsync.data;

import java.util.List;

public class ChangeBatch {
   private final List<ItemChange> changes;
   private final boolean lastBatch;

   public ChangeBatch(List<ItemChange> changes, boolean lastBatch) {
      this.changes = changes;
      this.lastBatch = lastBatch;
   }

   public List<ItemChange> getChanges() {
      return changes;
   }

   /** True when the source left no change out of this batch. */
   public boolean isLastBatch() {
      return lastBatch;
   }
}
