/*
 * Stand-in for the vAPI standard error NotFound.
 */
package com.vmware.vapi.std.errors;

public class NotFound extends RuntimeException {
   public NotFound(String message) {
      super(message);
   }
}
