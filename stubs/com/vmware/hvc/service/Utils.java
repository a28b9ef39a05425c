/*
 * Stand-in for the host's timing helpers.
 */
package com.vmware.hvc.service;

public class Utils {
   public static long now() {
      return System.currentTimeMillis();
   }

   /** Milliseconds since start. */
   public static long timeTakenForOp(long start) {
      return now() - start;
   }
}
