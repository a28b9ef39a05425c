/*
 * Stand-in for the sync framework's context of one sync session between two providers.
 */
package com.vmware.vsync.sync;

public class SyncSessionContext {
}
