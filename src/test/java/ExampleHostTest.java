/*
 * Runs the example host from start to end against the settings file and run/ folder that
 * HostTestBase lays out, then reads the tagging text files in run/ to see what crossed over. Each
 * run restarts the tagging services, so a second run in one test starts only from what the files
 * and settings hold.
 */
import static org.junit.Assert.assertTrue;

import com.vmware.HostTestBase;
import com.vmware.cis.tagging.server.TaggingServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * A whole sync from the start, as the example host runs it.
 */
public class ExampleHostTest extends HostTestBase {

   /** One run of the host; each run starts the tagging services afresh, as a new process does. */
   private void runHost() throws Exception {
      TaggingServer.restartAll();
      // The temporary root has no data/ folder, so the copy step in main finds nothing and the run
      // uses the run/ files the base class already copied.
      ExampleHost.main(new String[] { new File(folder.getRoot(), "hvc.properties").getPath() });
   }

   private String read(String name) throws Exception {
      return new String(Files.readAllBytes(runFile(name).toPath()));
   }

   @Test
   public void uploadsThenDownloadsWithANewerForeignSide() throws Exception {
      runHost();
      assertTrue(read("foreign-tagging.txt").contains("|Staging|"));

      // The tag is renamed in the foreign file between runs and the direction switched to
      // DOWNLOAD, so the second run must bring the rename into the local file and leave "Platform
      // team" there.
      Files.write(runFile("foreign-tagging.txt").toPath(),
            read("foreign-tagging.txt").replace("|Staging|", "|QA|").getBytes());
      set("hvc.sync.tag.direction", "DOWNLOAD");
      runHost();
      assertTrue(read("local-tagging.txt").contains("|QA|"));
      assertTrue(read("local-tagging.txt").contains("|Platform team|"));
   }

   @Test
   public void downloadsFromA60ForeignDirectory() throws Exception {
      set("hvc.60support.enabled", "true");
      set("hvc.foreign.foreign-domain.vc.versions", "60000");
      set("hvc.sync.tag.direction", "DOWNLOAD");
      // With hvc.60support.enabled on and only version 60000 registered for the foreign domain,
      // the remote side gets the directory-reading provider, as TaggingProviderConfigTest checks.
      runHost();
      assertTrue(read("local-tagging.txt").contains("|Department|"));
      assertTrue(read("local-tagging.txt").contains("|Finance|"));
   }
}
