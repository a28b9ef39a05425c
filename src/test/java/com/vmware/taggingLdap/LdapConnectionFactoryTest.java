/*
 * Tests the pooled directory connection factory with a locator that counts connect attempts. Tests
 * compare the count before and after an action: an unchanged count means a pooled or open
 * connection was reused. The factory takes the locator, the maximum attempts, a value held at 0,
 * an idle limit in seconds, the pool size and a value held at 1. Connections are exercised with
 * LdapUtil.getDomain, a search and a delete, and the directory is stopped mid-test to force
 * reconnects.
 */
package com.vmware.taggingLdap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.vmware.HostTestBase;
import com.vmware.hvc.lotus.LdapUtil;
import com.vmware.sso.interop.ldap.ILdapConnection;
import com.vmware.sso.interop.ldap.InsufficientRightsLdapException;
import com.vmware.sso.interop.ldap.LdapScope;
import com.vmware.sso.interop.ldap.LotusDirectory;
import com.vmware.sso.interop.ldap.NoSuchObjectLdapException;

import org.junit.Test;

public class LdapConnectionFactoryTest extends HostTestBase {
   /** Counts connect attempts (each reads the user name); the host can be changed. */
   static class Locator extends LotusLocator {
      String host = "localhost";
      int calls;

      /**
       * The constructor takes host, user and password. getHostname is overridden so a test can
       * move the host after connections exist.
       */
      Locator(String password) {
         super("localhost", "administrator@example.local", password);
      }

      @Override
      public String getHostname() {
         return host;
      }

      @Override
      public String getUsername() {
         calls++;
         return super.getUsername();
      }
   }

   private final Locator locator = new Locator("Admin!23");

   private LdapConnectionFactory factory(Locator l, int attempts, int poolSize) {
      return new LdapConnectionFactory(l, attempts, 0, 60, poolSize, 1);
   }

   @Test
   public void closeReturnsLentConnectionToPoolOnce() throws Exception {
      LdapConnectionFactory f = factory(locator, 1, 2);
      ILdapConnection c1 = f.getConnection();
      assertEquals("example.local", LdapUtil.getDomain(c1));
      // Closing twice must return the connection to the pool only once: the next get reuses it
      // without a connect, and the get after that needs a new one.
      c1.close();
      c1.close();
      int connects = locator.calls;
      ILdapConnection c2 = f.getConnection(); // the returned one
      assertEquals(connects, locator.calls);
      f.getConnection(); // a new one: the second close returned nothing
      assertEquals(connects + 1, locator.calls);
      c2.close();
   }

   @Test
   public void reconnectsWhenIdlePastLimitOrLocatorHostChanges() throws Exception {
      // One attempt, an idle limit of 1 second and a pool of one.
      ILdapConnection c = new LdapConnectionFactory(locator, 1, 0, 1, 1, 1).getConnection();
      LdapUtil.getDomain(c);
      int connects = locator.calls;
      Thread.sleep(1100); // idle for the whole 1 s limit
      // The call after the idle time reconnects before it runs, which costs exactly one more
      // connect.
      LdapUtil.getDomain(c);
      assertEquals(connects + 1, locator.calls);
      // A changed locator host is noticed on the next call even without idling, so the call
      // reconnects to a host that does not answer and fails.
      locator.host = "nowhere.invalid"; // nothing answers there
      try {
         LdapUtil.getDomain(c);
         fail("the call must reconnect to the new host");
      } catch (RuntimeException expected) {
      }
   }

   @Test
   public void retriesOnlyConnectErrorsUpToMaxAttempts() throws Exception {
      Locator wrongPassword = new Locator("wrong");
      // A wrong password fails after one attempt despite a limit of 3, so a bind refusal is not
      // retried as a connect error.
      connectFails(factory(wrongPassword, 3, 1));
      assertEquals(1, wrongPassword.calls);
      LotusDirectory.stopAll();
      set("hvc.lotus.localhost.ldif", null);
      // With the directory stopped and the hvc.lotus.localhost.ldif setting removed, connecting
      // fails, and all 3 allowed attempts are made.
      connectFails(factory(locator, 3, 1));
      assertEquals(3, locator.calls);
   }

   private static void connectFails(LdapConnectionFactory f) {
      try {
         f.getConnection();
         fail("connecting must fail");
      } catch (RuntimeException expected) {
      }
   }

   @Test
   public void failedCallReconnectsAndRetriesOnce() throws Exception {
      ILdapConnection c = factory(locator, 1, 1).getConnection();
      LdapUtil.getDomain(c);
      LotusDirectory.stopAll();
      assertEquals("example.local", LdapUtil.getDomain(c)); // restarted from the LDIF
      try {
         // A search for a missing entry throws NoSuchObjectLdapException straight to the caller,
         // with no reconnect.
         c.search("cn=none,dc=example,dc=local", LdapScope.SCOPE_BASE, "(cn=*)", null, false);
         fail("a missing entry must fail the search");
      } catch (NoSuchObjectLdapException expected) { // other errors pass unchanged
      }

      // Insufficient rights get one reconnect and retry; the retry's failure reaches the caller.
      Locator anonymous = new Locator("") {
         @Override
         public String getUsername() {
            calls++;
            return ""; // an anonymous bind, which may not write
         }
      };
      ILdapConnection a = factory(anonymous, 1, 1).getConnection();
      try {
         a.deleteObjectTree("cn=users,dc=example,dc=local");
         fail("an anonymous delete must fail");
      } catch (InsufficientRightsLdapException expected) {
      }
      // One connect at get and one more on the single retry after the rights error make 2.
      assertEquals(2, anonymous.calls);
   }
}
