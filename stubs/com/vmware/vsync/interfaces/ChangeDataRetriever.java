/*
 * Stand-in for the sync framework's source of change data: loads the data of one change.
 */
package com.vmware.vsync.interfaces;

import com.vmware.vsync.data.LoadChangeContext;

public interface ChangeDataRetriever {
   Object loadChangeData(LoadChangeContext context) throws Exception;
}
