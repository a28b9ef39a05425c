/*
 * Stand-in for the sync framework's error for an argument out of its range.
 */
package com.vmware.vsync.exceptions;

public class ArgumentOutOfRangeException extends SyncException {

   public ArgumentOutOfRangeException(String message) {
      super(message);
   }
}
