/*
 * Tests the provider chosen for a foreign side registered at version 60000. It reads categories
 * and tags from the directory server and keeps its progress in the foreign join file: the last
 * seen USN, the last seen deleted USN and the root object GUID. Every provider is made through
 * provider(), which records it so closeProviders closes all of them after the test. Directory
 * changes are made through connections the provider lends, or by editing the LDIF the directory
 * restarts from. The kept values are read back from the join file.
 */
package com.vmware.tagging60SyncProvider;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.HostTestBase;
import com.vmware.cis.tagging.CategoryModel;
import com.vmware.cis.tagging.TagModel;
import com.vmware.hvc.setup.ServiceUtil;
import com.vmware.sso.interop.ldap.ILdapConnection;
import com.vmware.sso.interop.ldap.LdapMod;
import com.vmware.sso.interop.ldap.LotusDirectory;
import com.vmware.taggingLdap.TaggingLdapUtils;
import com.vmware.vsync.data.GlobalSyncId;
import com.vmware.vsync.data.ItemChange;
import com.vmware.vsync.data.LoadChangeContext;
import com.vmware.vsync.data.knowledge.SyncKnowledge;
import com.vmware.vsync.metadataservices.ItemMetadata;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

public class TaggingLdapReadApiWriteProviderTest extends HostTestBase {
   /**
    * The root object GUID the test directory reports; set-up stores it as the last seen one.
    */
   private static final String GUID = "51fe7365-bbf2-43c1-8961-6310b3a262e0";
   private static final String REGION =
         "urn:vmomi:InventoryServiceCategory:4b2e8f61-0c7d-4e95-a1f3-6d8c2b9e7a54:GLOBAL";
   private final List<TaggingLdapReadApiWriteProvider> providers =
         new ArrayList<TaggingLdapReadApiWriteProvider>();

   /**
    * Always a remote provider for the foreign domain. Building it already binds to the directory,
    * as the set-up test shows by failing on a bad password.
    */
   private TaggingLdapReadApiWriteProvider provider() throws Exception {
      TaggingLdapReadApiWriteProvider p =
            new TaggingLdapReadApiWriteProvider("foreign-domain", false, "foreign-domain");
      providers.add(p);
      return p;
   }

   @After
   public void closeProviders() throws Exception {
      for (TaggingLdapReadApiWriteProvider p : providers) {
         p.close();
      }
   }

   private String joinFile() {
      return runFile("foreign-join.properties").getPath();
   }

   /** What the provider keeps in the join file. */
   private String kept(String name) {
      // Reads the persisted value from the join file, not from the provider, so the assertions see
      // what a later run would start from.
      return ServiceUtil.readProperty("hvc.sync.tagging.ldapProvider." + name, joinFile());
   }

   /** Deletes the Region category through a connection the provider lends. */
   private static void deleteRegion(TaggingLdapReadApiWriteProvider p) {
      // The lent connection is closed in finally, so it is released even when the delete throws.
      ILdapConnection c = p.getLdapConnection();
      try {
         TaggingLdapUtils.deleteCategory(c, p.getLotusLocator(), REGION);
      } finally {
         c.close();
      }
   }

   private static ItemMetadata item(TaggingLdapReadApiWriteProvider p, String id) {
      // Finds the row by tagging id in the LOCAL_ID column; a tombstone keeps its row, so deleted
      // items are found too.
      return p.getReplicaMetadata().findItemMetadataByUniqueIndexedField("LOCAL_ID", id);
   }

   /** Edits the LDIF by hand, keeping its USNs, and restarts the directory from it. */
   private void editLdif(String from, String to) throws Exception {
      // The directory is stopped before the file is rewritten, so the next connection starts it
      // from the edited text. Only the text changes, so an edit that leaves uSNChanged alone is
      // not seen by USN-based maintenance.
      LotusDirectory.stopAll();
      Path ldif = runFile("lotus.ldif").toPath();
      Files.write(ldif, new String(Files.readAllBytes(ldif), UTF_8).replace(from, to).getBytes(UTF_8));
   }

   @Test
   public void setUpBindsAsJoinUserKeepsRootGuidAndInitsLocator() throws Exception {
      assertEquals("cn=urn:vmomi:InventoryServiceScope:default-scope:GLOBAL,cn=Tagging,"
            + "cn=services,dc=example,dc=local", provider().getLotusLocator().fetchTaggingBaseDn());
      assertEquals(GUID, kept("lastSeenRootObjectGuid"));
      // Overwriting the stored join password makes the next bind fail, and the constructor must
      // throw rather than come up without a connection.
      ServiceUtil.writeProperty("hvc.join.vmdir.pwd", "wrong", joinFile());
      try {
         provider();
         fail("a join user that cannot bind must fail the set-up");
      } catch (RuntimeException expected) {
      }
      // A local provider opens no directory connection.
      new TaggingLdapReadApiWriteProvider("local-domain", true, "foreign-domain").close();
   }

   @Test
   public void changedRootGuidResetsUsnsAndOnlyRecordsExistingDeletes() throws Exception {
      TaggingLdapReadApiWriteProvider p = provider();
      p.performMetadataMaintenance();
      deleteRegion(p); // USN 9
      // A stored GUID other than the directory's makes the next provider's set-up store the
      // current GUID and reset both USNs to 0.
      ServiceUtil.writeProperty("hvc.sync.tagging.ldapProvider.lastSeenRootObjectGuid", "old",
            joinFile());
      TaggingLdapReadApiWriteProvider q = provider();
      assertEquals(GUID, kept("lastSeenRootObjectGuid"));
      assertEquals("0", kept("lastSeenUsn"));
      assertEquals("0", kept("lastSeenDeletedUsn"));
      // With the deleted USN back at 0, the pass treats deletes as a first sync does. The delete
      // at USN 9 only moves lastSeenDeletedUsn to 9, and Region, already recorded live, is not
      // tombstoned.
      q.performMetadataMaintenance();
      assertFalse(item(q, REGION).getIsDeleted());
      assertEquals("9", kept("lastSeenDeletedUsn"));
   }

   @Test
   public void maintenanceReadsAboveLastUsnAndTombstonesLaterDeletes() throws Exception {
      TaggingLdapReadApiWriteProvider p = provider();
      // On the first pass every entry is above USN 0, so it reports changes and keeps the highest
      // uSNChanged seen, 8.
      assertTrue(p.performMetadataMaintenance());
      assertEquals("8", kept("lastSeenUsn"));
      assertEquals("7", kept("lastSeenDeletedUsn")); // first sync: existing deletes only recorded
      Set<String> names = new HashSet<String>();
      // Empty knowledge asks for every change, and each is loaded from the directory, so the name
      // set shows exactly the three entries the LDIF holds.
      for (ItemChange change : p.getChangeBatch(200, new SyncKnowledge(new GlobalSyncId()))
            .getChangeBatch().getChanges()) {
         Object model = p.loadChangeData(new LoadChangeContext(change)); // read from the directory
         names.add(model instanceof TagModel ? ((TagModel) model).getName()
               : ((CategoryModel) model).getName());
      }
      assertEquals(new HashSet<String>(Arrays.asList("Department", "Finance", "Region")), names);

      // Renaming without touching uSNChanged leaves nothing above 8, so the pass reports no
      // change. Raising that entry's USN to 20 makes it visible and moves lastSeenUsn to 20.
      editLdif("Name: Region", "Name: Area");
      assertFalse(p.performMetadataMaintenance());
      editLdif("uSNChanged: 8", "uSNChanged: 20");
      assertTrue(p.performMetadataMaintenance());
      assertEquals("20", kept("lastSeenUsn"));

      // Now that deletes above lastSeenDeletedUsn are tombstoned, this delete at 21 marks Region
      // deleted and moves lastSeenDeletedUsn to 21.
      deleteRegion(p); // USN 21
      assertTrue(p.performMetadataMaintenance());
      assertTrue(item(p, REGION).getIsDeleted());
      assertEquals("21", kept("lastSeenDeletedUsn"));
   }

   @Test
   public void maintenancePagesPast200CategoriesAndTagsKeepingTheHighestUsnOfAllPages()
         throws Exception {
      TaggingLdapReadApiWriteProvider p = provider();
      ILdapConnection c = p.getLdapConnection();
      try {
         // 201 categories are one more than a page of 200, so reading them takes a second page.
         for (int i = 0; i < 201; i++) {
            CategoryModel m = new CategoryModel();
            m.setId("c" + i);
            m.setName("c" + i);
            m.setCardinality(CategoryModel.Cardinality.SINGLE);
            TaggingLdapUtils.createCategory(c, m, p.getLotusLocator(), null); // USNs 9 to 209
         }
      } finally {
         c.close();
      }
      // After both pages, lastSeenUsn must be 209, the highest of all of them; the first page
      // alone would give a lower value.
      p.performMetadataMaintenance();
      for (int i = 0; i < 201; i++) {
         assertNotNull(item(p, "c" + i));
      }
      assertEquals("209", kept("lastSeenUsn"));

      c = p.getLdapConnection();
      try {
         for (int i = 0; i < 201; i++) { // USNs 210 to 410
            List<LdapMod> attrs = new ArrayList<LdapMod>();
            // Tags go in as raw entries below category c0, carrying only object class, cn and
            // name, so maintenance must page over tags as well as categories.
            TaggingLdapUtils.addSingleValAttr(attrs, true, true, "objectClass", "vmwTaggingTagModel");
            TaggingLdapUtils.addSingleValAttr(attrs, true, true, "cn", "t" + i);
            TaggingLdapUtils.addSingleValAttr(attrs, true, true, "vmwTaggingTagName", "t" + i);
            c.addObject("cn=t" + i + ",cn=c0," + p.getLotusLocator().fetchTaggingBaseDn(),
                  attrs.toArray(new LdapMod[attrs.size()]));
         }
      } finally {
         c.close();
      }
      p.performMetadataMaintenance();
      // t200 is the 201st tag, so it lies past the first page.
      assertNotNull(item(p, "t200"));
      assertEquals("410", kept("lastSeenUsn"));
   }
}
