/*
 * Stand-in for the sync framework's checked exception, the base of all its errors.
 */
package com.vmware.vsync.exceptions;

public class SyncException extends Exception {

   public SyncException(String message) {
      super(message);
   }

   public SyncException(String message, Throwable cause) {
      super(message, cause);
   }
}
