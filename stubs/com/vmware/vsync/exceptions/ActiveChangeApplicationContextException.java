/*
 * Stand-in for the sync framework's error for a context asked for while a save is unreported.
 */
package com.vmware.vsync.exceptions;

public class ActiveChangeApplicationContextException extends SyncException {

   public ActiveChangeApplicationContextException(String message) {
      super(message);
   }
}
