/*
 * Stand-in for the sync framework's decision on a source change at the destination: nothing more
 * to do, save it (as the save action says, then report it), a conflict whose winner the policy
 * names, or a conflict the application must keep.
 */
package com.vmware.vsync.changeapplicationservices;

public enum ChangeApplicationAction {
   FINISHED, SAVECHANGE, SET_CONFLICT_WINNER_INFORMATION, SAVECONFLICT
}
