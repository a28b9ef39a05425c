/*
 * Stand-in for the host's provider contract: a sync provider that finds its service's changes.
 */
package com.vmware.vsync.interfaces;

public interface VcSyncProvider extends SyncProvider {

   /** True when the service had changes to record. */
   boolean performMetadataMaintenance() throws Exception;

   void close() throws Exception;
}
