/*
 * Gives each test its own settings file and run/ folder. setUpHost copies example/data into a
 * temporary run/ and loads example/hvc.properties, and set() rewrites the whole file and points
 * the settings system property at it after every change. The tagging services are restarted before
 * and after each test and the directory is stopped after it. Subclasses read results through
 * runFile() and open API stubs with categoriesBySession().
 */
package com.vmware;

import com.vmware.cis.tagging.Category;
import com.vmware.cis.tagging.server.TaggingServer;
import com.vmware.hvc.setup.ServiceUtil;
import com.vmware.sso.interop.ldap.LotusDirectory;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.bindings.StubFactory;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.protocol.ProtocolConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Lays out the example's settings and data in a temporary folder, as the example host does, and
 * points the stand-ins at it. Tests change settings with set().
 */
public abstract class HostTestBase {
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();
   protected final Properties settings = new Properties();
   protected File run;

   @Before
   public void setUpHost() throws Exception {
      run = folder.newFolder("run");
      for (File file : new File("example/data").listFiles()) {
         Files.copy(file.toPath(), new File(run, file.getName()).toPath());
      }
      try (InputStream in = new FileInputStream("example/hvc.properties")) {
         settings.load(in);
      }
      set("hvc.sync.tag.direction", "UPLOAD");
      // Restarted here and again in tearDownHost, so a test does not begin with service state left
      // by the one before.
      TaggingServer.restartAll();
   }

   @After
   public void tearDownHost() {
      LotusDirectory.stopAll();
      TaggingServer.restartAll();
   }

   protected void set(String key, String value) throws Exception {
      // A null value removes the key, so a test can check what a reader does when the setting is
      // absent.
      if (value == null) {
         settings.remove(key);
      } else {
         settings.setProperty(key, value);
      }
      // The whole Properties set is written each time, so the file holds every change the test has
      // made so far.
      File file = new File(folder.getRoot(), "hvc.properties");
      try (OutputStream out = new FileOutputStream(file)) {
         settings.store(out, null);
      }
      // The property is set again after each write, so code that reads settings later uses this
      // file and not the example one.
      System.setProperty(ServiceUtil.SETTINGS_PROPERTY, file.getPath());
   }

   protected File runFile(String name) {
      return new File(run, name);
   }

   /** The categories of the tagging service at url, called with the session. */
   protected static Category categoriesBySession(String url, char[] session) {
      // The stub carries the given session id, so a call succeeds only while that session is
      // logged in. TaggingSyncProviderTest uses this to check that close logs out.
      StubConfiguration config = new StubConfiguration();
      config.setSecurityContext(SecurityContextFactory.createSessionSecurityContext(session));
      return new StubFactory(new ProtocolConnection(url).getApiProvider())
            .createStub(Category.class, config);
   }
}
