/*
 * Stand-in for the sync framework's delete detection: live items never reported were deleted.
 */
package com.vmware.vsync.metadataservices;

import com.vmware.vsync.data.SyncId;

import java.util.List;

public interface DeleteDetector {
   void markAllItemsUnreported();

   void reportLiveItemById(SyncId globalId);

   List<ItemMetadata> findUnreportedItems();
}
