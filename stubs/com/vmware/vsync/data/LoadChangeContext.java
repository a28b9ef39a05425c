/*
 * Stand-in for the sync framework's request to a source to load the data of one change.
 */
package com.vmware.vsync.data;

public class LoadChangeContext {
   private final ItemChange itemChange;

   public LoadChangeContext(ItemChange itemChange) {
      this.itemChange = itemChange;
   }

   public ItemChange getItemChange() {
      return itemChange;
   }
}
