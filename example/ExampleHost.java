/*
 * Example host: does the host's part of one tagging sync, as the service that loads this plug-in
 * would. It points the stand-ins at the settings file it is given, asks TaggingProviderConfig for
 * the provider classes and the direction, creates both providers, finds their changes and runs
 * one session from the source to the destination.
 *
 * Usage: ExampleHost <settings file>. The files of the settings file's data/ folder are copied
 * into its run/ folder when missing there; the settings name the copies, so runs change only run/.
 */
import com.vmware.hvc.setup.ServiceUtil;
import com.vmware.sso.interop.ldap.LotusDirectory;
import com.vmware.taggingSyncConfiguration.TaggingProviderConfig;
import com.vmware.vsync.data.SyncBatchParameters;
import com.vmware.vsync.interfaces.SyncProvider;
import com.vmware.vsync.interfaces.VcSyncProvider;
import com.vmware.vsync.sync.SyncDirectionOrder;
import com.vmware.vsync.sync.SyncSessionContext;

import java.io.File;
import java.nio.file.Files;

public class ExampleHost {

   public static void main(String[] args) throws Exception {
      File settings = new File(args.length > 0 ? args[0] : "example/hvc.properties");
      System.setProperty(ServiceUtil.SETTINGS_PROPERTY, settings.getPath());
      File folder = settings.getAbsoluteFile().getParentFile();
      File[] data = new File(folder, "data").listFiles();
      File run = new File(folder, "run");
      run.mkdirs();
      for (File file : data == null ? new File[0] : data) {
         File copy = new File(run, file.getName());
         if (!copy.exists()) {
            Files.copy(file.toPath(), copy.toPath());
         }
      }

      String localDomain = ServiceUtil.readProperty("hvc.local.domain");
      String foreignDomain = ServiceUtil.readProperty("hvc.foreign.domain");
      TaggingProviderConfig config = new TaggingProviderConfig();
      String localClass = config.getProviderClassName(foreignDomain, true);
      String remoteClass = config.getProviderClassName(foreignDomain, false);
      SyncDirectionOrder direction = config.getSyncDirection();
      System.out.println("Local provider:  " + localClass);
      System.out.println("Remote provider: " + remoteClass);
      System.out.println("Direction:       " + direction);

      VcSyncProvider local = create(localClass, localDomain, true, foreignDomain);
      VcSyncProvider remote = create(remoteClass, foreignDomain, false, foreignDomain);
      try {
         VcSyncProvider source = direction == SyncDirectionOrder.UPLOAD ? local : remote;
         VcSyncProvider destination = source == local ? remote : local;
         System.out.println("Local changes found:  " + local.performMetadataMaintenance());
         System.out.println("Remote changes found: " + remote.performMetadataMaintenance());

         SyncSessionContext session = new SyncSessionContext();
         source.beginSession(session);
         destination.beginSession(session);
         boolean last = false;
         for (int batchNo = 1; !last; batchNo++) {
            SyncBatchParameters wanted = destination.getSyncBatchParameters();
            SyncProvider.ChangeBatchParameters batch =
                  source.getChangeBatch(wanted.getBatchSize(), wanted.getKnowledge());
            SyncProvider.SyncStatus status = destination.processChangeBatch(
                  destination.getSyncProviderConfiguration().getConflictResolutionPolicy(),
                  batch.getChangeBatch(), batch.getDataRetriever(), null,
                  new SyncProvider.SyncOperationStats());
            System.out.println("Batch " + batchNo + ": "
                  + batch.getChangeBatch().getChanges().size() + " changes, " + status.getStatus());
            last = batch.getChangeBatch().isLastBatch();
         }
         source.endSession(session);
         destination.endSession(session);
      } finally {
         local.close();
         remote.close();
         LotusDirectory.stopAll();
      }
   }

   private static VcSyncProvider create(String className, String replicaDomainGuid,
         boolean isLocalProvider, String foreignDomainGuid) throws Exception {
      return (VcSyncProvider) Class.forName(className)
            .getConstructor(String.class, boolean.class, String.class)
            .newInstance(replicaDomainGuid, isLocalProvider, foreignDomainGuid);
   }
}
