/*
 * Stand-in for the sync framework's error for a change that carries no knowledge of its source.
 */
package com.vmware.vsync.exceptions;

public class ChangeNeedsKnowledgeException extends SyncException {

   public ChangeNeedsKnowledgeException(String message) {
      super(message);
   }
}
