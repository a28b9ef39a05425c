/*
 * Stand-in for the sync framework's decision on one source change: the action, the save action
 * and the change data loaded from the source when the save needs it.
 */
package com.vmware.vsync.changeapplicationservices;

import com.vmware.vsync.data.ChangeData;

public class ChangeApplicationContext {
   private final ChangeApplicationAction action;
   private final ItemChangeSaveAction saveAction;
   private final ChangeData changeData;

   ChangeApplicationContext(ChangeApplicationAction action, ItemChangeSaveAction saveAction,
         ChangeData changeData) {
      this.action = action;
      this.saveAction = saveAction;
      this.changeData = changeData;
   }

   public ChangeApplicationAction getChangeApplicationAction() {
      return action;
   }

   /** Null when there is nothing to save. */
   public ItemChangeSaveAction getItemChangeSaveAction() {
      return saveAction;
   }

   /** Null when the save needs no data. */
   public ChangeData getChangeData() {
      return changeData;
   }
}
