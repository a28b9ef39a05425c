/*
 * Tests the static directory helpers for categories against the test directory. Each test gets one
 * connection, opened before it and closed after it, from a locator initialised with the domain.
 * One test creates, updates and deletes a category and reads it back by id with
 * getTaggingInfoSubset, comparing whole models. Others check that ids match only literally, that a
 * category without a name is refused, and how init writes an IPv6 host.
 */
package com.vmware.taggingLdap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.vmware.HostTestBase;
import com.vmware.cis.tagging.CategoryModel;
import com.vmware.sso.interop.ldap.ILdapConnection;
import com.vmware.vapi.std.errors.InvalidArgument;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TaggingLdapUtilsTest extends HostTestBase {
   private final LotusLocator locator =
         new LotusLocator("localhost", "administrator@example.local", "Admin!23");
   private ILdapConnection conn;

   @Before
   public void connect() throws Exception {
      // init runs before fetchTaggingBaseDn is used in read(); the domain given is the one the
      // test directory serves.
      locator.init("example.local");
      conn = TaggingLdapUtils.getLdapConnection(locator);
   }

   @After
   public void disconnect() {
      conn.close();
   }

   private static CategoryModel category(String id, String name, String description) {
      CategoryModel c = new CategoryModel();
      c.setId(id);
      c.setName(name);
      c.setDescription(description);
      c.setCardinality(CategoryModel.Cardinality.SINGLE);
      // Every field is filled, usedBy with an empty set, so comparing with the model read back
      // covers each field.
      c.setAssociableTypes(new HashSet<String>(Arrays.asList("Datastore")));
      c.setUsedBy(new HashSet<String>());
      return c;
   }

   private List<Object> read(String... ids) {
      // Reads only the listed ids below the tagging base DN. An id with no entry adds no element,
      // so a deleted category reads as an empty list.
      return TaggingLdapUtils.getTaggingInfoSubset(conn, locator.fetchTaggingBaseDn(), true,
            Arrays.asList(ids));
   }

   @Test
   public void createdUpdatedAndDeletedCategoryReadsBack() {
      CategoryModel zone = category("zone", "Zone", "Where it runs");
      TaggingLdapUtils.createCategory(conn, zone, locator, null);
      assertEquals(Arrays.asList(zone), read("zone"));
      zone.setName("Area");
      zone.setDescription(""); // an empty optional value is removed
      // The update writes the new name and drops the emptied description, and the model read back
      // still equals the edited one.
      TaggingLdapUtils.updateCategory(conn, zone, locator, null);
      assertEquals(Arrays.asList(zone), read("zone"));
      TaggingLdapUtils.deleteCategory(conn, locator, "zone");
      assertEquals(0, read("zone").size());
   }

   @Test
   public void idsMatchOnlyThemselvesAndNamelessCategoryIsRefused() {
      // These ids hold the filter characters * and (, which must be escaped in a search filter;
      // unescaped, x* would also match xy.
      for (String id : new String[] { "x*", "xy", "y(" }) {
         TaggingLdapUtils.createCategory(conn, category(id, id, null), locator, null);
      }
      Set<String> found = new HashSet<String>();
      for (Object c : read("x*", "y(")) {
         found.add(((CategoryModel) c).getId());
      }
      assertEquals(new HashSet<String>(Arrays.asList("x*", "y(")), found);
      try {
         // A null name is refused with the API's InvalidArgument.
         TaggingLdapUtils.createCategory(conn, category("z", null, null), locator, null);
         fail("a category needs a name");
      } catch (InvalidArgument expected) {
      }
   }

   @Test
   public void initBracketsAnIpv6Host() throws Exception {
      // A host with colons is an IPv6 literal and gets brackets, the form a host takes in a URL
      // before a port.
      LotusLocator ipv6 = new LotusLocator("fe80::1", "u", "p");
      ipv6.init("a.b");
      assertEquals("[fe80::1]", ipv6.getHostname());
   }
}
