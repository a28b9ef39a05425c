/*
 * Stand-in for the vAPI standard error AlreadyExists.
 */
package com.vmware.vapi.std.errors;

public class AlreadyExists extends RuntimeException {
   public AlreadyExists() {
   }

   public AlreadyExists(String message) {
      super(message);
   }
}
