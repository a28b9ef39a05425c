/*
 * Stand-in for the sync framework's id format: whether ids vary in length, and their size.
 */
package com.vmware.vsync.data;

public class SyncIdFormat {
   private final boolean variable;
   private final int size;

   public SyncIdFormat(boolean variable, int size) {
      this.variable = variable;
      this.size = size;
   }
}
