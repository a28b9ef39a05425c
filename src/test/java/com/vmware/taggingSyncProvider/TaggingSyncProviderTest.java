/*
 * Tests the provider that syncs categories and tags through the tagging API, with a local and a
 * remote instance over the services the example host uses. Faulty wraps the connection so chosen
 * tag calls throw and the login session is kept, and Provider installs it through
 * initTaggingConnection. sync() runs maintenance on both sides and one batched session as the host
 * does, returning the number of changes sent. changes() lists the LOCAL_IDs a provider has beyond
 * some knowledge, which shows what a maintenance pass recorded. The tests cover maintenance,
 * rollback, loading of batch data, upload and download, failed writes sent again, repeated deletes
 * and session rules.
 */
package com.vmware.taggingSyncProvider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.HostTestBase;
import com.vmware.cis.tagging.CategoryModel;
import com.vmware.cis.tagging.TagModel;
import com.vmware.cis.tagging.TagTypes;
import com.vmware.taggingVapiConnectionUtils.TaggingConnection;
import com.vmware.vapi.std.errors.Unauthenticated;
import com.vmware.vsync.data.ChangeBatch;
import com.vmware.vsync.data.ItemChange;
import com.vmware.vsync.data.LoadChangeContext;
import com.vmware.vsync.data.SyncBatchParameters;
import com.vmware.vsync.data.knowledge.SyncKnowledge;
import com.vmware.vsync.exceptions.SyncException;
import com.vmware.vsync.interfaces.SyncProvider;
import com.vmware.vsync.metadataservices.ItemMetadata;
import com.vmware.vsync.sync.ConflictResolutionPolicy;
import com.vmware.vsync.sync.SyncSessionContext;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class TaggingSyncProviderTest extends HostTestBase {
   private static final String LOCAL = "local-domain";
   private static final String FOREIGN = "foreign-domain";
   private static final String ENV =
         "urn:vmomi:InventoryServiceCategory:6f1f0a3e-2c4b-4a57-9a39-0d5b1e7c2a10:GLOBAL";
   private static final String OWNER =
         "urn:vmomi:InventoryServiceCategory:9a7b6c5d-4e3f-4a1b-8c2d-1e0f9a8b7c66:GLOBAL";
   private static final String PROD =
         "urn:vmomi:InventoryServiceTag:0b8e4b52-7f3a-4c1e-8d2a-5e6f7a8b9c01:GLOBAL";
   private static final String STAGING =
         "urn:vmomi:InventoryServiceTag:3c9d1e2f-4a5b-4c6d-9e7f-8a9b0c1d2e03:GLOBAL";
   private static final String PLATFORM =
         "urn:vmomi:InventoryServiceTag:7e6d5c4b-3a29-4f18-8e07-d6c5b4a39281:GLOBAL";

   /** Throws from the overridden methods that failing names; keeps its session id. */
   static class Faulty extends TaggingConnection {
      /**
       * Holds the names to fail. check uses contains, so one string can name several methods, and
       * the empty string fails none.
       */
      String failing = "";
      char[] session;

      Faulty(boolean local, String replica) throws Exception {
         super(local, replica, FOREIGN);
      }

      @Override
      protected char[] loginVapiAdminUser() throws Exception {
         session = super.loginVapiAdminUser();
         return session;
      }

      private void check(String method) {
         if (failing.contains(method)) {
            throw new IllegalStateException(method + " fails");
         }
      }

      @Override
      public List<TagModel> vapiGetTags(List<String> ids) throws Exception {
         check("vapiGetTags");
         return super.vapiGetTags(ids);
      }

      @Override
      public String vapiCreateTag(TagModel model) throws Exception {
         check("vapiCreateTag");
         return super.vapiCreateTag(model);
      }

      @Override
      public void vapiUpdateTag(String id, TagTypes.UpdateSpec update) throws Exception {
         check("vapiUpdateTag");
         super.vapiUpdateTag(id, update);
      }

      @Override
      public void vapiDeleteTag(String id) throws Exception {
         check("vapiDeleteTag");
         super.vapiDeleteTag(id);
      }
   }

   static class Provider extends TaggingSyncProvider {
      Provider(String replica, boolean local) throws Exception {
         super(replica, local, FOREIGN);
      }

      @Override
      protected void initTaggingConnection(String replica, boolean local, String foreign)
            throws Exception {
         // Replaces the connection during construction, so faulty() works as soon as the
         // constructor returns.
         connection = new Faulty(local, replica);
      }

      Faulty faulty() {
         return (Faulty) connection;
      }
   }

   /**
    * Both factories pass the foreign domain as third argument, as the host does.
    */
   private static TaggingSyncProvider local() throws Exception {
      return new TaggingSyncProvider(LOCAL, true, FOREIGN);
   }

   private static TaggingSyncProvider remote() throws Exception {
      return new TaggingSyncProvider(FOREIGN, false, FOREIGN);
   }

   /** As the example host: maintenance on both, one session; the number of changes sent. */
   private static int sync(TaggingSyncProvider source, TaggingSyncProvider destination)
         throws Exception {
      // Maintenance runs on both sides first, so each one's metadata matches its service before
      // knowledge is exchanged.
      source.performMetadataMaintenance();
      destination.performMetadataMaintenance();
      SyncSessionContext session = new SyncSessionContext();
      source.beginSession(session);
      destination.beginSession(session);
      int sent = 0;
      for (boolean last = false; !last; ) {
         // Each round the destination gives its batch size and knowledge, and the source sends
         // only what that knowledge lacks. The loop ends on the batch marked last.
         SyncBatchParameters wanted = destination.getSyncBatchParameters();
         ChangeBatch batch = source.getChangeBatch(wanted.getBatchSize(), wanted.getKnowledge())
               .getChangeBatch();
         // The source itself serves as data retriever here; the host passes the batch's retriever
         // instead.
         destination.processChangeBatch(
               destination.getSyncProviderConfiguration().getConflictResolutionPolicy(), batch,
               source, null, new SyncProvider.SyncOperationStats());
         // Counts every change sent, tombstones included, whether or not the destination applied
         // it.
         sent += batch.getChanges().size();
         last = batch.isLastBatch();
      }
      source.endSession(session);
      destination.endSession(session);
      return sent;
   }

   /** The LOCAL_IDs of the changes p has beyond knowledge, tombstones marked with "-". */
   private static List<String> changes(TaggingSyncProvider p, SyncKnowledge knowledge)
         throws Exception {
      List<String> ids = new ArrayList<String>();
      // A batch of 1000 holds every change these tests make between two knowledge points.
      for (ItemChange c : p.getChangeBatch(1000, knowledge).getChangeBatch().getChanges()) {
         // Each change is looked up by item id so the tagging id is listed rather than the sync
         // id.
         ids.add((c.getIsDeleted() ? "-" : "")
               + p.getReplicaMetadata().findItemMetadataById(c.getItemId()).getCustomField("LOCAL_ID"));
      }
      return ids;
   }

   /**
    * Returns the row even for a deleted item, so tombstoned() can read its flag.
    */
   private static ItemMetadata item(TaggingSyncProvider p, String id) {
      return p.getReplicaMetadata().findItemMetadataByUniqueIndexedField("LOCAL_ID", id);
   }

   private static boolean tombstoned(TaggingSyncProvider p, String id) {
      return item(p, id).getIsDeleted();
   }

   private static TagModel tag(String id, String name) {
      TagModel tag = new TagModel();
      tag.setId(id);
      tag.setCategoryId(ENV);
      tag.setName(name);
      return tag;
   }

   private static TagTypes.UpdateSpec spec(String name, String description) {
      TagTypes.UpdateSpec spec = new TagTypes.UpdateSpec();
      spec.setName(name);
      spec.setDescription(description);
      return spec;
   }

   private static Object load(TaggingSyncProvider p, ItemChange change) throws Exception {
      return p.loadChangeData(new LoadChangeContext(change));
   }

   @Test
   public void maintenanceRecordsNewChangedAndDeletedItemsAndTheNextRunKeepsThem()
         throws Exception {
      TaggingSyncProvider local = local();
      try {
         TaggingConnection c = local.getTaggingConnectionStub();
         // Knowledge is taken before the pass, so changes() lists just what this pass recorded:
         // the category and both tags, in that order.
         SyncKnowledge seen = local.getSyncBatchParameters().getKnowledge();
         assertTrue(local.performMetadataMaintenance());
         assertEquals(Arrays.asList(ENV, PROD, STAGING), changes(local, seen));
         seen = local.getSyncBatchParameters().getKnowledge();
         // A pass with nothing changed in the service reports false.
         assertFalse(local.performMetadataMaintenance());
         c.vapiUpdateTag(PROD, spec("Production", "Serves customers"));
         // The pass still reports false after this update, so it is not recorded as a change; PROD
         // is already named Production, as a remote check below shows.
         assertFalse(local.performMetadataMaintenance());

         // A bare category update is seen too. With the delete and the create, the pass records
         // the category, the new tag and a tombstone, listed in that order.
         c.vapiUpdateCategory(ENV);
         c.vapiDeleteTag(STAGING);
         String lab = c.vapiCreateTag(tag(null, "Lab"));
         assertTrue(local.performMetadataMaintenance());
         assertEquals(Arrays.asList(ENV, lab, "-" + STAGING), changes(local, seen));

         seen = local.getSyncBatchParameters().getKnowledge();
         // Recreating a deleted tag under its old id brings the item back, recorded as one live
         // change of STAGING.
         c.vapiCreateTag(tag(STAGING, "Staging"));
         assertTrue(local.performMetadataMaintenance());
         assertEquals(Arrays.asList(STAGING), changes(local, seen));

         // More tags than a page of 200.
         seen = local.getSyncBatchParameters().getKnowledge();
         for (int i = 0; i < 200; i++) {
            c.vapiCreateTag(tag(null, "T" + i));
         }
         assertTrue(local.performMetadataMaintenance());
         assertEquals(200, changes(local, seen).size());
      } finally {
         local.close();
      }
      // A new provider over the same stored metadata finds nothing new, so what the closed one
      // recorded was kept.
      TaggingSyncProvider next = local();
      try {
         assertFalse(next.performMetadataMaintenance());
      } finally {
         next.close();
      }
   }

   @Test
   public void failedMaintenancePassIsRolledBack() throws Exception {
      Provider local = new Provider(LOCAL, true);
      try {
         // The tag read throws, and afterwards ENV is absent too, so nothing the failed pass read
         // was kept.
         local.faulty().failing = "vapiGetTags";
         try {
            local.performMetadataMaintenance();
            fail("the failure must reach the caller");
         } catch (IllegalStateException expected) {
         }
         assertNull(local.getReplicaMetadata().findItemMetadataByUniqueIndexedField("LOCAL_ID", ENV));
         local.faulty().failing = "";
         // Once reads work, a pass finds all the changes the failed one dropped.
         assertTrue(local.performMetadataMaintenance());
      } finally {
         local.close();
      }
   }

   @Test
   public void sendsWhatTheDestinationLacksWithBulkDataAndNoDataForTombstones() throws Exception {
      TaggingSyncProvider local = local();
      TaggingSyncProvider remote = remote();
      try {
         TaggingConnection c = local.getTaggingConnectionStub();
         local.performMetadataMaintenance();
         remote.performMetadataMaintenance();
         SyncKnowledge known = remote.getSyncBatchParameters().getKnowledge();
         // The remote knowledge covers none of the local items, so all three are sent, and a batch
         // size of 200 holds them in one batch marked last.
         SyncProvider.ChangeBatchParameters batch = local.getChangeBatch(200, known);
         List<ItemChange> all = batch.getChangeBatch().getChanges();
         assertEquals(3, all.size());
         assertTrue(batch.getChangeBatch().isLastBatch());

         // Data comes from the batch's bulk fetch; a change outside it is fetched singly.
         CategoryModel env = c.vapiGetCategory(ENV);
         TagModel prod = c.vapiGetTag(PROD);
         // env and prod were read before these updates, so equal loads show the data was fetched
         // when the batch was built, not read from the service now.
         c.vapiUpdateCategory(ENV);
         c.vapiUpdateTag(PROD);
         assertEquals(env, load(local, all.get(0)));
         assertEquals(prod, load(local, all.get(1)));
         // After a newer, empty batch the old changes are no longer in a bulk fetch, so each load
         // fetches singly and sees the updated models.
         SyncKnowledge everything = local.getSyncBatchParameters().getKnowledge();
         assertEquals(Collections.emptyList(),
               local.getChangeBatch(200, everything).getChangeBatch().getChanges());
         assertEquals(c.vapiGetCategory(ENV), load(local, all.get(0)));
         assertEquals(c.vapiGetTag(PROD), load(local, all.get(1)));

         TagModel staging = c.vapiGetTag(STAGING);
         c.vapiDeleteTag(STAGING);
         local.performMetadataMaintenance();
         // Back unchanged, so still a tombstone, yet the service could return its data.
         c.vapiCreateTag(staging);
         ItemChange tombstone = null;
         for (ItemChange change : local.getChangeBatch(200, known).getChangeBatch().getChanges()) {
            if (change.getIsDeleted()) {
               tombstone = change;
            }
         }
         // A deleted change loads as null although the service holds the tag again.
         assertNull(load(local, tombstone));
      } finally {
         local.close();
         remote.close();
      }
   }

   @Test
   public void uploadCreatesUpdatesAndDeletesAtTheDestination() throws Exception {
      TaggingSyncProvider local = local();
      TaggingSyncProvider remote = remote();
      try {
         TaggingConnection lc = local.getTaggingConnectionStub();
         TaggingConnection rc = remote.getTaggingConnectionStub();
         // The first sync sends the category and both tags, and the remote service then holds the
         // same models.
         assertEquals(3, sync(local, remote));
         assertEquals(lc.vapiGetCategory(ENV), rc.vapiGetCategory(ENV));
         List<String> tags = Arrays.asList(PROD, STAGING);
         assertEquals(lc.vapiGetTags(tags), rc.vapiGetTags(tags));
         // Applied changes are recorded in the remote metadata, so the remote's own pass finds
         // nothing new and a repeat sync sends nothing.
         assertFalse(remote.performMetadataMaintenance());
         assertEquals(0, sync(local, remote));

         lc.vapiUpdateCategory(ENV);
         lc.vapiUpdateTag(PROD, spec("Prod", null));
         lc.vapiDeleteTag(STAGING);
         // The category update, the tag update and the tag delete: three changes.
         assertEquals(3, sync(local, remote));
         assertEquals(lc.vapiGetCategory(ENV), rc.vapiGetCategory(ENV));
         assertEquals("Prod", rc.vapiGetTag(PROD).getName());
         // PLATFORM, which only the remote holds, stays; STAGING is gone, and its item is a
         // tombstone.
         assertEquals(Arrays.asList(PLATFORM, PROD), rc.vapiListAllTags());
         assertTrue(tombstoned(remote, STAGING));
         assertFalse(remote.performMetadataMaintenance());

         // Deleting the category deletes its tag there first; the tag's delete finds it gone.
         lc.vapiDeleteCategory(ENV);
         // Two changes are sent: the tombstones of ENV and PROD.
         assertEquals(2, sync(local, remote));
         assertEquals(Arrays.asList(OWNER), rc.vapiListAllCategories());
         // Both the category and the tag its deletion removed are tombstones at the remote, and
         // the remote's pass finds nothing left to record.
         assertTrue(tombstoned(remote, ENV) && tombstoned(remote, PROD));
         assertFalse(remote.performMetadataMaintenance());
      } finally {
         local.close();
         remote.close();
      }
   }

   @Test
   public void failedCreatesUpdatesAndDeletesAreSentAgainAndUnknownDeletesAreApplied()
         throws Exception {
      TaggingSyncProvider local = local();
      Provider remote = new Provider(FOREIGN, false);
      try {
         TaggingConnection lc = local.getTaggingConnectionStub();
         assertEquals(3, sync(local, remote));
         // Each failure is not learned, so the next sync sends it again.
         remote.faulty().failing = "vapiCreateTag";
         String lab = lc.vapiCreateTag(tag(null, "Lab"));
         // The local pass in sync() records Lab, and it is sent in both syncs because the remote
         // create throws each time.
         assertEquals(1, sync(local, remote));
         assertEquals(1, sync(local, remote));
         remote.faulty().failing = "vapiUpdateTag";
         lc.vapiUpdateTag(PROD, spec("Prod", null));
         // With creates working, Lab and the PROD update are sent; the next sync sends only PROD,
         // whose update still fails, so the remote keeps the old name.
         assertEquals(2, sync(local, remote));
         assertEquals(1, sync(local, remote));
         assertEquals("Production", remote.faulty().vapiGetTag(PROD).getName());
         remote.faulty().failing = "vapiDeleteTag";
         String gone = lc.vapiCreateTag(tag(null, "Gone"));
         local.performMetadataMaintenance();
         lc.vapiDeleteTag(gone); // never at remote: applied
         lc.vapiDeleteTag(STAGING);
         assertEquals(3, sync(local, remote));
         assertEquals(2, sync(local, remote));
         assertEquals(Arrays.asList(PLATFORM, PROD, STAGING, lab),
               remote.faulty().vapiListAllTags());

         remote.faulty().failing = "";
         // With nothing failing, the two changes still unlearned are sent and applied: STAGING is
         // deleted at the remote and PROD takes the new name.
         assertEquals(2, sync(local, remote));
         assertEquals(Arrays.asList(PLATFORM, PROD, lab), remote.faulty().vapiListAllTags());
         assertEquals("Prod", remote.faulty().vapiGetTag(PROD).getName());
         assertTrue(tombstoned(remote, STAGING));
         // Every change is learned now, so nothing is sent.
         assertEquals(0, sync(local, remote));
      } finally {
         local.close();
         remote.close();
      }
   }

   @Test
   public void downloadSourceWinsAtTheLocalDestinationOnLiveAndDeletedItems() throws Exception {
      TaggingSyncProvider local = local();
      TaggingSyncProvider remote = remote();
      try {
         TaggingConnection lc = local.getTaggingConnectionStub();
         TaggingConnection rc = remote.getTaggingConnectionStub();
         sync(local, remote);
         lc.vapiUpdateTag(PROD, spec(null, "local"));
         rc.vapiUpdateTag(PROD, spec(null, "remote"));
         lc.vapiDeleteTag(STAGING);
         rc.vapiUpdateTag(STAGING, spec(null, "remote"));
         // The remote sends its two tag edits plus OWNER and PLATFORM, which the local side has
         // never received: four in all.
         assertEquals(4, sync(remote, local));
         // Source wins: the remote description replaces the local one, and the tag deleted locally
         // comes back from the remote's live version.
         assertEquals(rc.vapiGetTag(PROD), lc.vapiGetTag(PROD));
         assertEquals(rc.vapiGetTag(STAGING), lc.vapiGetTag(STAGING));
         assertFalse(tombstoned(local, STAGING));
      } finally {
         local.close();
         remote.close();
      }
   }

   @Test
   public void deletingAgainWhatTheDestinationDeletedUpdatesOnlyItsVersion() throws Exception {
      TaggingSyncProvider local = local();
      TaggingSyncProvider remote = remote();
      try {
         TaggingConnection lc = local.getTaggingConnectionStub();
         sync(local, remote);
         remote.getTaggingConnectionStub().vapiDeleteTag(STAGING);
         // The remote delete reaches the local side, so both hold a STAGING tombstone.
         sync(remote, local);
         lc.vapiCreateTag(tag(STAGING, "Staging again"));
         local.performMetadataMaintenance(); // resurrected
         // Deleting it again makes a local tombstone the remote still lacks, so one change is
         // sent.
         lc.vapiDeleteTag(STAGING);
         // The remote file is kept to show that applying this tombstone leaves the remote service
         // unchanged.
         byte[] remoteData = Files.readAllBytes(runFile("foreign-tagging.txt").toPath());
         assertEquals(1, sync(local, remote));
         // The remote's tombstone takes the local change version.
         assertEquals(item(local, STAGING).getChangeVersion(),
               item(remote, STAGING).getChangeVersion());
         assertTrue(tombstoned(remote, STAGING));
         assertArrayEquals(remoteData, Files.readAllBytes(runFile("foreign-tagging.txt").toPath()));
      } finally {
         local.close();
         remote.close();
      }
   }

   @Test
   public void sessionMustBeBegunAndEndedWithTheSameContextAndCloseLogsOutAndClosesTheStore()
         throws Exception {
      Provider local = new Provider(LOCAL, true);
      long tick;
      try {
         SyncSessionContext session = new SyncSessionContext();
         local.beginSession(session);
         try {
            // endSession is refused for any context but the one given to beginSession.
            local.endSession(new SyncSessionContext());
            fail("another context must not end the session");
         } catch (SyncException expected) {
         }
         local.endSession(session);
         try {
            local.endSession(session);
            fail("no session to end");
         } catch (SyncException expected) {
         }
         try {
            // Applying changes outside a session is refused, even for an empty last batch.
            local.processChangeBatch(ConflictResolutionPolicy.SOURCE_WINS,
                  new ChangeBatch(new ArrayList<ItemChange>(), true), local, null, null);
            fail("no session to apply changes in");
         } catch (SyncException expected) {
         }
         // Read just before close, so the next run's counter can be compared with it.
         tick = local.getReplicaMetadata().getNextTickCount();
      } finally {
         local.close();
      }
      try {
         // The session id kept at login is rejected after close, so close logged out of the local
         // tagging service.
         categoriesBySession(settings.getProperty("hvc.tagging.local.url"), local.faulty().session)
               .list();
         fail("close must log out");
      } catch (Unauthenticated expected) {
      }
      // The store wrote the tick count taken before close, so the next run goes on from it.
      TaggingSyncProvider next = local();
      try {
         assertEquals(tick + 1, next.getReplicaMetadata().getNextTickCount());
      } finally {
         next.close();
      }
   }
}
