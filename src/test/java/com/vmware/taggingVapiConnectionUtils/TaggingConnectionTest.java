/*
 * Runs TaggingConnection against TaggingServer, which keeps each endpoint's categories and tags in
 * a data file, and checks the results of the connection's vapi helpers. One test reads the local
 * and the remote side under both values of hvc.link.v2. One walks a category and a tag through
 * create, read, update and delete. One uses the Watched subclass to count logins while
 * TaggingServer.restartAll drops every open session. The expected data is the category ENV, named
 * Environment, with tags Production and Staging on the local side, and only OWNER on the remote
 * side.
 */
package com.vmware.taggingVapiConnectionUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.HostTestBase;
import com.vmware.cis.tagging.Category;
import com.vmware.cis.tagging.CategoryModel;
import com.vmware.cis.tagging.CategoryTypes;
import com.vmware.cis.tagging.TagModel;
import com.vmware.cis.tagging.TagTypes;
import com.vmware.cis.tagging.server.TaggingServer;
import com.vmware.vapi.std.errors.Unauthenticated;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class TaggingConnectionTest extends HostTestBase {
   /**
    * Id of the only category the local service is expected to list.
    */
   private static final String ENV =
         "urn:vmomi:InventoryServiceCategory:6f1f0a3e-2c4b-4a57-9a39-0d5b1e7c2a10:GLOBAL";
   /**
    * Id of the only category the remote service is expected to list.
    */
   private static final String OWNER =
         "urn:vmomi:InventoryServiceCategory:9a7b6c5d-4e3f-4a1b-8c2d-1e0f9a8b7c66:GLOBAL";

   /** As TaggingSyncProvider creates it for the local or the remote side. */
   private static TaggingConnection connect(boolean local) throws Exception {
      // Both sides pass the same third argument, so only the flag and the second argument tell
      // them apart.
      return new TaggingConnection(local, local ? "local-domain" : "foreign-domain",
            "foreign-domain");
   }

   /** Counts loginVapiAdminUser calls; with restart set, each session dies once handed out. */
   static class Watched extends TaggingConnection {
      /**
       * These fields have no initializers on purpose. The test reads session straight after
       * construction, so the super constructor's login has already run through the override below.
       * An initializer would run after that login and wipe what it stored.
       */
      int logins;
      char[] session;
      boolean restart;

      Watched() throws Exception {
         super(true, "local-domain", "foreign-domain");
      }

      @Override
      protected char[] loginVapiAdminUser() throws Exception {
         // Keeps the latest session so a test can reach the service with it directly.
         session = super.loginVapiAdminUser();
         logins++;
         // The restart makes the server forget every session, this one included, so any call made
         // with it fails Unauthenticated.
         if (restart) {
            TaggingServer.restartAll();
         }
         return session;
      }
   }

   @Test
   public void localAndRemoteConnectionsReachTheirOwnServiceOnBothLinks() throws Exception {
      // The same two checks run with the setting off and then on, and neither side may see the
      // other's category.
      for (String linkV2 : new String[] { "false", "true" }) {
         set("hvc.link.v2", linkV2);
         assertEquals(Arrays.asList(ENV), connect(true).vapiListAllCategories());
         assertEquals(Arrays.asList(OWNER), connect(false).vapiListAllCategories());
      }
   }

   @Test
   public void helpersListGetCreateUpdateAndDelete() throws Exception {
      TaggingConnection c = connect(true);
      List<String> tags = c.vapiListAllTags();
      List<String> names = new ArrayList<String>();
      for (TagModel tag : c.vapiGetTags(tags)) {
         names.add(tag.getName());
      }
      assertEquals(Arrays.asList("Production", "Staging"), names);
      // Reading every tag in one batch must give the same models, in the same order, as reading
      // the listed ids.
      assertEquals(c.vapiGetTags(tags), c.vapiGetAllTagsBatch());
      CategoryModel env = c.vapiGetCategory(ENV);
      assertEquals("Environment", env.getName());
      assertEquals(Arrays.asList(env), c.vapiGetAllCategoriesBatch());

      // A category keeps the id it is created with; a tag without one gets a new id.
      String site = ENV.replace("6f1f", "aaaa");
      env.setId(site);
      assertEquals(site, c.vapiCreateCategory(env));
      // OWNER exists only on the remote service, so the batch read skips it and returns just the
      // new category, equal field by field to env.
      assertEquals(Arrays.asList(env), c.vapiGetCategories(Arrays.asList(site, OWNER)));
      TagModel lab = new TagModel();
      lab.setCategoryId(site);
      lab.setName("Lab");
      String labId = c.vapiCreateTag(lab);
      assertEquals("Lab", c.vapiGetTag(labId).getName());

      TagTypes.UpdateSpec tagUpdate = new TagTypes.UpdateSpec();
      tagUpdate.setName("Lab 2");
      c.vapiUpdateTag(labId, tagUpdate);
      CategoryTypes.UpdateSpec categoryUpdate = new CategoryTypes.UpdateSpec();
      categoryUpdate.setName("Site");
      c.vapiUpdateCategory(site, categoryUpdate);
      // The overloads without a spec must keep the names set above and stamp a description that
      // begins with "updated at", as the next four checks require.
      c.vapiUpdateTag(labId);
      c.vapiUpdateCategory(site);
      assertEquals("Lab 2", c.vapiGetTag(labId).getName());
      assertTrue(c.vapiGetTag(labId).getDescription().startsWith("updated at"));
      assertEquals("Site", c.vapiGetCategory(site).getName());
      assertTrue(c.vapiGetCategory(site).getDescription().startsWith("updated at"));

      c.vapiDeleteTag(labId);
      // With Lab gone, the tag list must match the two ids read at the start, in the same order.
      assertEquals(tags, c.vapiListAllTags());
      c.vapiDeleteCategory(site);
      assertEquals(Arrays.asList(ENV), c.vapiListAllCategories());
      c.vapiDeleteAllTaggingEntities();
      assertEquals(Collections.emptyList(), c.vapiListAllCategories());
      assertEquals(Collections.emptyList(), c.vapiListAllTags());
   }

   @Test
   public void closeLogsOutAndUnauthenticatedCallsLogInAgainOnce() throws Exception {
      Watched c = new Watched();
      // A client bound to the connection's first session, used apart from the connection, shows
      // whether close really ends that session on the server.
      Category byOldSession =
            categoriesBySession(settings.getProperty("hvc.tagging.local.url"), c.session);
      assertEquals(Arrays.asList(ENV), byOldSession.list());
      c.close();
      try {
         byOldSession.list();
         fail("close must log out");
      } catch (Unauthenticated expected) {
      }

      // After close, the connection must still work by opening a new session by itself. The
      // restart then drops that session, and the next call must recover and return ENV.
      c.vapiListAllCategories();
      TaggingServer.restartAll();
      assertEquals(Arrays.asList(ENV), c.vapiListAllCategories());

      // From here each session dies as soon as it is handed out, so every attempt fails. Exactly
      // two logins before the error reaches the caller means a failed call is retried only once.
      c.restart = true;
      c.logins = 0;
      try {
         c.vapiListAllCategories();
         fail("the second Unauthenticated must reach the caller");
      } catch (Unauthenticated expected) {
      }
      assertEquals(2, c.logins);
   }
}
