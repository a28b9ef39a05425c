/*
 * Stand-in for the sync framework's conflict resolution policies.
 */
package com.vmware.vsync.sync;

public enum ConflictResolutionPolicy {
   SOURCE_WINS, DESTINATION_WINS
}
