/*
 * Tests how the configuration picks provider classes, the service name, an interval and the sync
 * direction from settings written through set(). The remote side's provider depends on
 * hvc.60support.enabled and on the versions registered for the foreign domain; in the cases shown
 * the local side gets TaggingSyncProvider. Direction comes from hvc.sync.tag.direction, or from
 * hvc.managed.cloud when that setting is absent or manageddefault.
 */
package com.vmware.taggingSyncConfiguration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.vmware.HostTestBase;
import com.vmware.tagging60SyncProvider.TaggingLdapReadApiWriteProvider;
import com.vmware.taggingSyncProvider.TaggingSyncProvider;
import com.vmware.vsync.sync.SyncDirectionOrder;

import org.junit.Test;

public class TaggingProviderConfigTest extends HostTestBase {
   private static final String FOREIGN = "foreign-domain";
   private static final String VERSIONS = "hvc.foreign.foreign-domain.vc.versions";
   private final TaggingProviderConfig config = new TaggingProviderConfig();

   @Test
   public void choosesProviderByForeignVersionWhen60SupportIsOn() throws Exception {
      set("hvc.60support.enabled", "true");
      set(VERSIONS, "65000,60000");
      // Version 60000 among the registered versions selects the directory-reading provider for the
      // remote side, even next to 65000.
      assertEquals(TaggingLdapReadApiWriteProvider.class.getName(),
            config.getProviderClassName(FOREIGN, false));
      assertEquals(TaggingSyncProvider.class.getName(), config.getProviderClassName(FOREIGN, true));
      assertEquals("tagservice", config.getProviderServiceName());
      assertEquals(0, config.getIntervalForVersion("60000"));

      set(VERSIONS, "65000,67000");
      // With no 60000 version registered, the remote side gets TaggingSyncProvider.
      assertEquals(TaggingSyncProvider.class.getName(), config.getProviderClassName(FOREIGN, false));
   }

   @Test
   public void withoutRegistrationsLookupFailsOnlyWhen60SupportIsOn() throws Exception {
      set(VERSIONS, null);
      set("hvc.60support.enabled", "false");
      // With support off, the versions are not looked up, so their absence does not matter.
      assertEquals(TaggingSyncProvider.class.getName(), config.getProviderClassName(FOREIGN, false));
      set("hvc.60support.enabled", "true");
      try {
         // With support on, the missing registration makes the lookup throw instead of falling
         // back.
         config.getProviderClassName(FOREIGN, false);
         fail("a failed lookup must fail the choice");
      } catch (RuntimeException expected) {
      }
   }

   @Test
   public void directionComesFromSettingOrManagedCloudDefault() throws Exception {
      set("hvc.sync.tag.direction", "DOWNLOAD");
      assertEquals(SyncDirectionOrder.DOWNLOAD, config.getSyncDirection());
      set("hvc.sync.tag.direction", null);
      set("hvc.managed.cloud", "true");
      // With no direction set, a managed cloud gives DOWNLOAD; manageddefault on a cloud that is
      // not managed gives UPLOAD.
      assertEquals(SyncDirectionOrder.DOWNLOAD, config.getSyncDirection());
      set("hvc.sync.tag.direction", "manageddefault");
      set("hvc.managed.cloud", "false");
      assertEquals(SyncDirectionOrder.UPLOAD, config.getSyncDirection());
      set("hvc.sync.tag.direction", "upload");
      // Values are matched exactly, so lowercase upload is refused rather than read as UPLOAD.
      try {
         config.getSyncDirection();
         fail("an unknown direction must be refused");
      } catch (RuntimeException expected) {
      }
   }
}
