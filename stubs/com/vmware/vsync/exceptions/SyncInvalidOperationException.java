/*
 * Stand-in for the sync framework's error for a sync call made in the wrong state.
 */
package com.vmware.vsync.exceptions;

public class SyncInvalidOperationException extends SyncException {

   public SyncInvalidOperationException(String message) {
      super(message);
   }
}
