/*
 * Stand-in for the sync framework's replica metadata in a database: here in memory, written to a
 * file by its MetadataStore. Fields must be declared; unique indexes allow one item per value.
 */
package com.vmware.vsync.metadataservices;

import com.vmware.vsync.data.ChangeBatch;
import com.vmware.vsync.data.ItemChange;
import com.vmware.vsync.data.ItemSyncVersion;
import com.vmware.vsync.data.SyncId;
import com.vmware.vsync.data.knowledge.SyncKnowledge;
import com.vmware.vsync.exceptions.ArgumentNullException;
import com.vmware.vsync.exceptions.ArgumentOutOfRangeException;
import com.vmware.vsync.exceptions.SyncException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class JavaSQLReplicaMetadata implements ReplicaMetadata, Serializable {
   private SyncKnowledge knowledge;
   private long tickCount;
   private Map<SyncId, ItemMetadata> items = new LinkedHashMap<SyncId, ItemMetadata>();
   private List<FieldSchema> fields;
   private List<IndexSchema> indexes;
   private transient MetadataStore store;
   private transient DeleteDetector deleteDetector;

   JavaSQLReplicaMetadata(SyncId replicaId) {
      knowledge = new SyncKnowledge(replicaId);
   }

   void open(MetadataStore store, List<FieldSchema> fields, List<IndexSchema> indexes) {
      this.store = store;
      this.fields = new ArrayList<FieldSchema>(fields);
      this.indexes = new ArrayList<IndexSchema>(indexes);
   }

   /** Takes over the stored state of other (a rollback). */
   void restore(JavaSQLReplicaMetadata other) {
      knowledge = other.knowledge;
      tickCount = other.tickCount;
      items = other.items;
   }

   /** The item other than except whose field holds value, or null. */
   private ItemMetadata holder(String field, Object value, SyncId except) {
      for (ItemMetadata item : items.values()) {
         if (!item.getGlobalId().equals(except)
               && Objects.equals(value, item.getCustomField(field))) {
            return item;
         }
      }
      return null;
   }

   public SyncKnowledge getKnowledge() {
      return new SyncKnowledge(knowledge);
   }

   public void setKnowledge(SyncKnowledge knowledge) {
      this.knowledge = new SyncKnowledge(knowledge);
   }

   public void saveReplicaMetadata() throws IOException {
      store.replicaMetadataSaved();
   }

   public long getNextTickCount() {
      return ++tickCount;
   }

   public ItemMetadata createItemMetadata(SyncId globalId, ItemSyncVersion creationVersion) {
      return new ItemMetadata(globalId, creationVersion);
   }

   public void saveItemMetadata(ItemMetadata item) throws SyncException {
      for (Map.Entry<String, Object> field : item.customFields.entrySet()) {
         boolean declared = false;
         for (FieldSchema schema : fields) {
            declared |= schema.getName().equals(field.getKey()) && schema.fits(field.getValue());
         }
         if (!declared) {
            throw new SyncException("Field " + field + " is undeclared or does not fit");
         }
      }
      for (IndexSchema index : indexes) {
         Object value = item.getCustomField(index.getFieldName());
         ItemMetadata holder = index.isUnique() && value != null
               ? holder(index.getFieldName(), value, item.getGlobalId()) : null;
         if (holder != null) {
            throw new SyncException("Item " + holder.getGlobalId() + " already has "
                  + index.getFieldName() + " " + value);
         }
      }
      items.put(item.getGlobalId(), item.copy());
   }

   public ItemMetadata findItemMetadataById(SyncId globalId) {
      ItemMetadata item = items.get(globalId);
      return item == null ? null : item.copy();
   }

   public ItemMetadata findItemMetadataByUniqueIndexedField(String field, Object value) {
      boolean indexed = false;
      for (IndexSchema index : indexes) {
         indexed |= index.isUnique() && index.getFieldName().equals(field);
      }
      if (!indexed) {
         throw new IllegalArgumentException(field + " has no unique index");
      }
      ItemMetadata item = holder(field, value, null);
      return item == null ? null : item.copy();
   }

   /** Copies of all items, tombstones included. */
   public List<ItemMetadata> getAllItemMetadata() {
      List<ItemMetadata> copies = new ArrayList<ItemMetadata>();
      for (ItemMetadata item : items.values()) {
         copies.add(item.copy());
      }
      return copies;
   }

   private static ItemChange change(ItemMetadata item, SyncKnowledge madeWith) {
      return new ItemChange(item.getGlobalId(), item.getCreationVersion(),
            item.getChangeVersion(), item.getIsDeleted(), madeWith);
   }

   public ChangeBatch getChangeBatch(int size, SyncKnowledge destinationKnowledge)
         throws SyncException {
      if (destinationKnowledge == null) {
         throw new ArgumentNullException("Destination knowledge is required");
      }
      if (size < 1) {
         throw new ArgumentOutOfRangeException("Batch size " + size + " is below 1");
      }
      List<ItemMetadata> unknown = new ArrayList<ItemMetadata>();
      for (ItemMetadata item : items.values()) {
         if (!destinationKnowledge.contains(item.getChangeVersion())) {
            unknown.add(item);
         }
      }
      Collections.sort(unknown, new Comparator<ItemMetadata>() {
         public int compare(ItemMetadata a, ItemMetadata b) {
            ItemSyncVersion va = a.getChangeVersion();
            ItemSyncVersion vb = b.getChangeVersion();
            int byReplica = va.getReplicaId().compareTo(vb.getReplicaId());
            return byReplica != 0 ? byReplica : Long.compare(va.getTickCount(), vb.getTickCount());
         }
      });
      SyncKnowledge madeWith = getKnowledge();
      List<ItemChange> changes = new ArrayList<ItemChange>();
      for (ItemMetadata item : unknown.subList(0, Math.min(size, unknown.size()))) {
         changes.add(change(item.copy(), madeWith));
      }
      return new ChangeBatch(changes, unknown.size() <= size);
   }

   public List<ItemChange> getLocalVersions(ChangeBatch batch) {
      List<ItemChange> versions = new ArrayList<ItemChange>();
      for (ItemChange change : batch.getChanges()) {
         ItemMetadata item = findItemMetadataById(change.getItemId());
         versions.add(item == null ? new ItemChange(change.getItemId(), null, null, false, null)
               : change(item, null));
      }
      return versions;
   }

   public void setDeleteDetector(DeleteDetector deleteDetector) {
      this.deleteDetector = deleteDetector;
   }

   public DeleteDetector getDeleteDetector() {
      return deleteDetector;
   }
}
