/*
 * Stand-in for the sync framework's error for a change that the change applier did not expect.
 */
package com.vmware.vsync.exceptions;

public class ChangeNotExpectedException extends SyncException {

   public ChangeNotExpectedException(String message) {
      super(message);
   }
}
