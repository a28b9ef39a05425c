/*
 * Stand-in for the sync framework's provider contract, through which a host syncs two replicas.
 */
package com.vmware.vsync.interfaces;

import com.vmware.vsync.data.ChangeBatch;
import com.vmware.vsync.data.SyncBatchParameters;
import com.vmware.vsync.data.SyncIdFormatGroup;
import com.vmware.vsync.data.SyncProviderConfiguration;
import com.vmware.vsync.data.knowledge.SyncKnowledge;
import com.vmware.vsync.exceptions.SyncException;
import com.vmware.vsync.sync.ConflictResolutionPolicy;
import com.vmware.vsync.sync.SyncEventHandler;
import com.vmware.vsync.sync.SyncSessionContext;

public interface SyncProvider {

   class ChangeBatchParameters {
      private final ChangeBatch changeBatch;
      private final ChangeDataRetriever dataRetriever;

      public ChangeBatchParameters(ChangeBatch changeBatch, ChangeDataRetriever dataRetriever) {
         this.changeBatch = changeBatch;
         this.dataRetriever = dataRetriever;
      }

      public ChangeBatch getChangeBatch() {
         return changeBatch;
      }

      public ChangeDataRetriever getDataRetriever() {
         return dataRetriever;
      }
   }

   class SyncOperationStats {
   }

   class SyncStatus {
      public enum SyncStatusEnum {
         SUCCESS
      }

      private final SyncStatusEnum status;
      private final Exception error;
      private final SyncOperationStats stats;

      public SyncStatus(SyncStatusEnum status, Exception error, SyncOperationStats stats) {
         this.status = status;
         this.error = error;
         this.stats = stats;
      }

      public SyncStatusEnum getStatus() {
         return status;
      }
   }

   SyncProviderConfiguration getSyncProviderConfiguration();

   SyncIdFormatGroup getIdFormats();

   void beginSession(SyncSessionContext context) throws SyncException;

   void endSession(SyncSessionContext context) throws SyncException;

   SyncBatchParameters getSyncBatchParameters() throws Exception;

   ChangeBatchParameters getChangeBatch(int batchSize, SyncKnowledge destinationKnowledge)
         throws Exception;

   SyncStatus processChangeBatch(ConflictResolutionPolicy policy, ChangeBatch sourceChanges,
         ChangeDataRetriever sourceRetriever, SyncEventHandler eventHandler,
         SyncOperationStats stats) throws Exception;
}
