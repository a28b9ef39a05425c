/*
 * Stand-in for the vAPI standard error Unauthenticated.
 */
package com.vmware.vapi.std.errors;

public class Unauthenticated extends RuntimeException {
   public Unauthenticated(String message) {
      super(message);
   }
}
