/*
 * Stand-in for the sync framework's provider configuration: the conflict resolution policy,
 * destination wins unless set otherwise.
 */
package com.vmware.vsync.data;

import com.vmware.vsync.sync.ConflictResolutionPolicy;

public class SyncProviderConfiguration {
   private ConflictResolutionPolicy conflictResolutionPolicy =
         ConflictResolutionPolicy.DESTINATION_WINS;

   public ConflictResolutionPolicy getConflictResolutionPolicy() {
      return conflictResolutionPolicy;
   }

   public void setConflictResolutionPolicy(ConflictResolutionPolicy conflictResolutionPolicy) {
      this.conflictResolutionPolicy = conflictResolutionPolicy;
   }
}
