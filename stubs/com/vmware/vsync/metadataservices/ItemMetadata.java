/*
 * Stand-in for the sync framework's metadata of one item: global id, creation and change versions,
 * tombstone flag and custom fields. The replica metadata hands out and stores copies.
 */
package com.vmware.vsync.metadataservices;

import com.vmware.vsync.data.ItemSyncVersion;
import com.vmware.vsync.data.SyncId;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ItemMetadata implements Serializable {
   private final SyncId globalId;
   private final ItemSyncVersion creationVersion;
   private ItemSyncVersion changeVersion;
   private boolean deleted;
   final Map<String, Object> customFields = new HashMap<String, Object>();

   ItemMetadata(SyncId globalId, ItemSyncVersion creationVersion) {
      this.globalId = globalId;
      this.creationVersion = copy(creationVersion);
      this.changeVersion = copy(creationVersion);
   }

   private static ItemSyncVersion copy(ItemSyncVersion version) {
      ItemSyncVersion copy = new ItemSyncVersion();
      copy.setReplicaId(version.getReplicaId());
      copy.setTickCount(version.getTickCount());
      return copy;
   }

   ItemMetadata copy() {
      ItemMetadata copy = new ItemMetadata(globalId, creationVersion);
      copy.changeVersion = copy(changeVersion);
      copy.deleted = deleted;
      copy.customFields.putAll(customFields);
      return copy;
   }

   public SyncId getGlobalId() {
      return globalId;
   }

   public ItemSyncVersion getCreationVersion() {
      return creationVersion;
   }

   public ItemSyncVersion getChangeVersion() {
      return changeVersion;
   }

   public void setChangeVersion(ItemSyncVersion changeVersion) {
      this.changeVersion = changeVersion;
   }

   public boolean getIsDeleted() {
      return deleted;
   }

   public void markAsDeleted(ItemSyncVersion deleteVersion) {
      deleted = true;
      changeVersion = deleteVersion;
   }

   public void resurrectDeletedItem() {
      deleted = false;
   }

   public Object getCustomField(String name) {
      return customFields.get(name);
   }

   public void setCustomField(String name, Object value) {
      customFields.put(name, value);
   }
}
