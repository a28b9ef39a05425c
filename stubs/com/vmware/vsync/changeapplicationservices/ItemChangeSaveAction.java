/*
 * Stand-in for the sync framework's ways of saving a source change at the destination.
 */
package com.vmware.vsync.changeapplicationservices;

public enum ItemChangeSaveAction {
   CREATE, UPDATE_VERSION_AND_DATA, UPDATE_VERSION_ONLY, DELETE_AND_STORE_TOMBSTONE,
   DELETE_CONFLICTING_AND_SAVE_SOURCE_ITEM, DELETE_AND_REMOVE_TOMBSTONE,
   UPDATE_VERSION_AND_MERGE_DATA
}
