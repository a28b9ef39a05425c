/*
 * Stand-in for the sync framework's error for an id that does not match its id format.
 */
package com.vmware.vsync.exceptions;

public class SyncIdFormatMismatchException extends SyncException {

   public SyncIdFormatMismatchException(String message) {
      super(message);
   }
}
