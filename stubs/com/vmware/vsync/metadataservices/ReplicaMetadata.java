/*
 * Stand-in for the sync framework's replica metadata: the replica's knowledge, its tick counter
 * and the metadata of its items. Items and knowledge are handed out and stored as copies.
 */
package com.vmware.vsync.metadataservices;

import com.vmware.vsync.data.ChangeBatch;
import com.vmware.vsync.data.ItemChange;
import com.vmware.vsync.data.ItemSyncVersion;
import com.vmware.vsync.data.SyncId;
import com.vmware.vsync.data.knowledge.SyncKnowledge;
import com.vmware.vsync.exceptions.SyncException;

import java.io.IOException;
import java.util.List;

public interface ReplicaMetadata {
   SyncKnowledge getKnowledge();

   void setKnowledge(SyncKnowledge knowledge);

   /** Writes the store's file, unless a transaction is open. */
   void saveReplicaMetadata() throws IOException;

   long getNextTickCount();

   /** Not saved yet; its change version is its creation version. */
   ItemMetadata createItemMetadata(SyncId globalId, ItemSyncVersion creationVersion);

   void saveItemMetadata(ItemMetadata item) throws SyncException;

   ItemMetadata findItemMetadataById(SyncId globalId);

   /** Null when no item has that value; the field must have a unique index. */
   ItemMetadata findItemMetadataByUniqueIndexedField(String field, Object value);

   /** Up to size items (tombstones too) that the destination does not know, by replica, tick. */
   ChangeBatch getChangeBatch(int size, SyncKnowledge destinationKnowledge) throws SyncException;

   /** This replica's version of each item of the batch, in order. */
   List<ItemChange> getLocalVersions(ChangeBatch batch);

   void setDeleteDetector(DeleteDetector deleteDetector);

   DeleteDetector getDeleteDetector();
}
