/*
 * Stand-in for the sync framework's receiver of sync events (the stand-in sends none).
 */
package com.vmware.vsync.sync;

public interface SyncEventHandler {
}
