/*
 * Stand-in for the sync framework's batch parameters of a destination: the batch size it takes
 * and its knowledge.
 */
package com.vmware.vsync.data;

import com.vmware.vsync.data.knowledge.SyncKnowledge;

public class SyncBatchParameters {
   private final int batchSize;
   private final SyncKnowledge knowledge;

   public SyncBatchParameters(int batchSize, SyncKnowledge knowledge) {
      this.batchSize = batchSize;
      this.knowledge = knowledge;
   }

   public int getBatchSize() {
      return batchSize;
   }

   public SyncKnowledge getKnowledge() {
      return knowledge;
   }
}
