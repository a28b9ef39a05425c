/*
 * Stand-in for the sync framework's item change: id, versions (none for an unknown item),
 * tombstone flag and the knowledge of the replica that listed it.
 */
package com.vmware.vsync.data;

import com.vmware.vsync.data.knowledge.SyncKnowledge;

public class ItemChange {
   private final SyncId itemId;
   private final ItemSyncVersion creationVersion;
   private final ItemSyncVersion changeVersion;
   private final boolean deleted;
   private final SyncKnowledge madeWithKnowledge;

   public ItemChange(SyncId itemId, ItemSyncVersion creationVersion,
         ItemSyncVersion changeVersion, boolean deleted, SyncKnowledge madeWithKnowledge) {
      this.itemId = itemId;
      this.creationVersion = creationVersion;
      this.changeVersion = changeVersion;
      this.deleted = deleted;
      this.madeWithKnowledge = madeWithKnowledge;
   }

   public SyncId getItemId() {
      return itemId;
   }

   public ItemSyncVersion getCreationVersion() {
      return creationVersion;
   }

   public ItemSyncVersion getChangeVersion() {
      return changeVersion;
   }

   public boolean getIsDeleted() {
      return deleted;
   }

   public SyncKnowledge getMadeWithKnowledge() {
      return madeWithKnowledge;
   }
}
