/*
 * Stand-in for the vAPI standard error InvalidArgument.
 */
package com.vmware.vapi.std.errors;

public class InvalidArgument extends RuntimeException {
   public InvalidArgument() {
   }

   public InvalidArgument(String message) {
      super(message);
   }
}
