/*
 * Stand-in for the sync framework's error for a change version its source's knowledge lacks.
 */
package com.vmware.vsync.exceptions;

public class ChangeVersionNotInKnowledgeException extends SyncException {

   public ChangeVersionNotInKnowledgeException(String message) {
      super(message);
   }
}
