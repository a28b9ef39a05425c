/*
 * Stand-in for the sync framework's sync directions, seen from the local replica.
 */
package com.vmware.vsync.sync;

public enum SyncDirectionOrder {
   UPLOAD, DOWNLOAD
}
