/*
 * Stand-in for the sync framework's error for a missing argument.
 */
package com.vmware.vsync.exceptions;

public class ArgumentNullException extends SyncException {

   public ArgumentNullException(String message) {
      super(message);
   }
}
