package com.vmware.taggingSyncProvider;

import com.vmware.vsync.data.SyncId;
import com.vmware.vsync.metadataservices.DeleteDetector;
import com.vmware.vsync.metadataservices.ItemMetadata;
import com.vmware.vsync.metadataservices.JavaSQLReplicaMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the categories and tags that a metadata maintenance pass no longer sees in the tagging
 * service: the live items present at markAllItemsUnreported() that are never reported live.
 * Items created later in the pass are not in that set.
 */
public class TaggingDeleteDetector implements DeleteDetector {

    private final JavaSQLReplicaMetadata replicaMetadata;
    // Every item, tombstones included, keyed by LOCAL_ID.
    private final Map<String, ItemMetadata> allItems = new HashMap<String, ItemMetadata>();
    // Live items not reported since markAllItemsUnreported(), keyed by global id.
    private final Map<SyncId, ItemMetadata> unreported = new LinkedHashMap<SyncId, ItemMetadata>();

    public TaggingDeleteDetector(JavaSQLReplicaMetadata replicaMetadata) {
        this.replicaMetadata = replicaMetadata;
        for (ItemMetadata item : replicaMetadata.getAllItemMetadata()) {
            allItems.put((String) item.getCustomField(ProviderConstants.LOCAL_ID_COLUMN_NAME), item);
        }
    }

    public Map<String, ItemMetadata> getAllItems() {
        return allItems;
    }

    @Override
    public void markAllItemsUnreported() {
        unreported.clear();
        for (ItemMetadata item : replicaMetadata.getAllItemMetadata()) {
            if (!item.getIsDeleted()) {
                unreported.put(item.getGlobalId(), item);
            }
        }
    }

    @Override
    public void reportLiveItemById(SyncId globalId) {
        unreported.remove(globalId);
    }

    @Override
    public List<ItemMetadata> findUnreportedItems() {
        return new ArrayList<ItemMetadata>(unreported.values());
    }
}
