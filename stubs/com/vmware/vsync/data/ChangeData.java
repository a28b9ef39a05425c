/*
 * Stand-in for the sync framework's holder of the data that a source loaded for a change.
 */
package com.vmware.vsync.data;

public class ChangeData {
   private final Object data;

   public ChangeData(Object data) {
      this.data = data;
   }

   public Object getData() {
      return data;
   }
}
