/*
 * Stand-in for the sync framework's error for a call made in the wrong state.
 */
package com.vmware.vsync.exceptions;

public class InvalidOperationException extends SyncException {

   public InvalidOperationException(String message) {
      super(message);
   }
}
