/*
 * Stand-in for the sync framework's record of a change the destination could not apply this time.
 */
package com.vmware.vsync.changeapplicationservices;

public class RecoverableErrorData {
   private final Exception error;

   public RecoverableErrorData(Exception error) {
      this.error = error;
   }
}
