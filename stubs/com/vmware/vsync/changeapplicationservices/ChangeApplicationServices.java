/*
 * Stand-in for the sync framework's change applier: decides each source change against the
 * destination's version, loads the data when the save needs it, and collects what the destination
 * learns. A change reported, or won by the destination, is FINISHED from then on.
 */
package com.vmware.vsync.changeapplicationservices;

import static com.vmware.vsync.changeapplicationservices.ItemChangeSaveAction.CREATE;
import static com.vmware.vsync.changeapplicationservices.ItemChangeSaveAction.DELETE_AND_STORE_TOMBSTONE;
import static com.vmware.vsync.changeapplicationservices.ItemChangeSaveAction.DELETE_CONFLICTING_AND_SAVE_SOURCE_ITEM;
import static com.vmware.vsync.changeapplicationservices.ItemChangeSaveAction.UPDATE_VERSION_AND_DATA;
import static com.vmware.vsync.changeapplicationservices.ItemChangeSaveAction.UPDATE_VERSION_ONLY;

import com.vmware.vsync.data.ChangeData;
import com.vmware.vsync.data.ItemChange;
import com.vmware.vsync.data.ItemSyncVersion;
import com.vmware.vsync.data.LoadChangeContext;
import com.vmware.vsync.data.SyncId;
import com.vmware.vsync.data.SyncIdFormatGroup;
import com.vmware.vsync.data.knowledge.SyncKnowledge;
import com.vmware.vsync.exceptions.ActiveChangeApplicationContextException;
import com.vmware.vsync.exceptions.ArgumentNullException;
import com.vmware.vsync.exceptions.ChangeNeedsKnowledgeException;
import com.vmware.vsync.exceptions.ChangeNotExpectedException;
import com.vmware.vsync.exceptions.SyncException;
import com.vmware.vsync.exceptions.SyncInvalidOperationException;
import com.vmware.vsync.interfaces.ChangeDataRetriever;
import com.vmware.vsync.sync.ConflictResolutionPolicy;
import com.vmware.vsync.sync.SyncEventHandler;
import com.vmware.vsync.sync.SyncSessionContext;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChangeApplicationServices {
   private final ConflictResolutionPolicy policy;
   private SyncKnowledge destinationKnowledge;
   private ChangeDataRetriever source;
   /** Decided changes (item id, version). */
   private final Set<List<Object>> decided = new HashSet<List<Object>>();
   /** The change handed out for saving, unreported. */
   private List<Object> pending;
   /** Per replica, the highest tick applied and the lowest tick that failed. */
   private final Map<SyncId, Long> applied = new HashMap<SyncId, Long>();
   private final Map<SyncId, Long> failed = new HashMap<SyncId, Long>();

   public ChangeApplicationServices(SyncIdFormatGroup idFormats, ConflictResolutionPolicy policy,
         SyncSessionContext sessionContext) throws SyncException {
      if (idFormats == null || policy == null || sessionContext == null) {
         throw new ArgumentNullException("Id formats, policy and session context are required");
      }
      this.policy = policy;
   }

   public void beginChangeApplication(SyncKnowledge destinationKnowledge,
         SyncEventHandler eventHandler, ChangeDataRetriever source,
         ChangeDataRetriever destination) throws SyncException {
      if (destinationKnowledge == null || source == null) {
         throw new ArgumentNullException("Destination knowledge and a source are required");
      }
      this.destinationKnowledge = new SyncKnowledge(destinationKnowledge);
      this.source = source;
   }

   private static List<Object> key(ItemChange change) {
      return Arrays.asList(change.getItemId(), change.getChangeVersion());
   }

   private void checkState(boolean pendingAllowed) throws SyncException {
      if (destinationKnowledge == null) {
         throw new SyncInvalidOperationException("No change application in progress");
      }
      if (pending != null && !pendingAllowed) {
         throw new ActiveChangeApplicationContextException(
               "The save of the change to " + pending.get(0) + " was not reported");
      }
   }

   public ChangeApplicationContext getChangeApplicationContext(ItemChange sourceChange,
         ItemChange destinationVersion) throws SyncException {
      checkState(false);
      SyncId itemId = sourceChange.getItemId();
      SyncKnowledge madeWith = sourceChange.getMadeWithKnowledge();
      if (!itemId.equals(destinationVersion.getItemId())) {
         throw new ChangeNotExpectedException("Versions of " + destinationVersion.getItemId()
               + " given for a change to " + itemId);
      }
      if (madeWith == null) {
         throw new ChangeNeedsKnowledgeException("The change to " + itemId + " has no knowledge");
      }
      ItemSyncVersion version = sourceChange.getChangeVersion();
      ItemSyncVersion destination = destinationVersion.getChangeVersion();
      boolean sourceDeleted = sourceChange.getIsDeleted();
      boolean destinationDeleted = destinationVersion.getIsDeleted();
      if (decided.contains(key(sourceChange)) || destinationKnowledge.contains(version)) {
         return new ChangeApplicationContext(ChangeApplicationAction.FINISHED, null, null);
      }
      ChangeApplicationAction action = ChangeApplicationAction.SAVECHANGE;
      ItemChangeSaveAction save;
      if (destination == null) {
         save = sourceDeleted ? DELETE_AND_STORE_TOMBSTONE : CREATE;
      } else if (madeWith.contains(destination)) {
         // The source knew the destination's version: no conflict.
         if (sourceDeleted) {
            save = destinationDeleted ? UPDATE_VERSION_ONLY : DELETE_AND_STORE_TOMBSTONE;
         } else {
            save = destinationDeleted ? DELETE_CONFLICTING_AND_SAVE_SOURCE_ITEM
                  : UPDATE_VERSION_AND_DATA;
         }
      } else if (policy == ConflictResolutionPolicy.DESTINATION_WINS) {
         // The destination keeps its item and learns the source version.
         decided.add(key(sourceChange));
         keep(applied, version, true);
         return new ChangeApplicationContext(
               ChangeApplicationAction.SET_CONFLICT_WINNER_INFORMATION, null, null);
      } else {
         action = ChangeApplicationAction.SET_CONFLICT_WINNER_INFORMATION;
         save = sourceDeleted ? DELETE_AND_STORE_TOMBSTONE
               : DELETE_CONFLICTING_AND_SAVE_SOURCE_ITEM;
      }
      ChangeData data = null;
      if (save != DELETE_AND_STORE_TOMBSTONE && save != UPDATE_VERSION_ONLY) {
         try {
            data = new ChangeData(source.loadChangeData(new LoadChangeContext(sourceChange)));
         } catch (Exception e) {
            throw new SyncException("Loading the data of " + itemId + " failed", e);
         }
      }
      pending = key(sourceChange);
      return new ChangeApplicationContext(action, save, data);
   }

   private void report(ItemChange change, Map<SyncId, Long> ticks, boolean highest)
         throws SyncException {
      checkState(true);
      if (!key(change).equals(pending)) {
         throw new ChangeNotExpectedException("No save of the change to " + change.getItemId()
               + " is pending");
      }
      pending = null;
      decided.add(key(change));
      ItemSyncVersion version = change.getChangeVersion();
      keep(ticks, version, highest);
   }

   /** Keeps in ticks the highest, or the lowest, tick of the version's replica. */
   private static void keep(Map<SyncId, Long> ticks, ItemSyncVersion version, boolean highest) {
      Long kept = ticks.get(version.getReplicaId());
      long tick = version.getTickCount();
      if (kept == null || (highest ? tick > kept : tick < kept)) {
         ticks.put(version.getReplicaId(), tick);
      }
   }

   public void reportItemChangeApplied(ItemChange change) throws SyncException {
      report(change, applied, true);
   }

   /** The change is not learned, so the next sync sends it again. */
   public void reportRecoverableErrorOnItemChange(ItemChange change, RecoverableErrorData error)
         throws SyncException {
      report(change, failed, false);
   }

   /** knowledge, having learned the applied versions below each replica's lowest failed one. */
   public SyncKnowledge endChangeApplication(SyncKnowledge knowledge) throws SyncException {
      checkState(false);
      destinationKnowledge = null;
      SyncKnowledge learned = new SyncKnowledge(knowledge);
      for (Map.Entry<SyncId, Long> entry : applied.entrySet()) {
         Long lowestFailed = failed.get(entry.getKey());
         learned.learn(entry.getKey(), lowestFailed == null ? entry.getValue()
               : Math.min(entry.getValue(), lowestFailed - 1));
      }
      return learned;
   }
}
