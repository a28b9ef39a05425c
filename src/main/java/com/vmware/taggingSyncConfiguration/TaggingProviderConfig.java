/*
 * Chooses which tagging sync provider class the sync service loads for a domain and how tag sync
 * runs, based on service settings. For a remote domain with 6.0 support enabled,
 * getProviderClassName asks the lookup service for the vCenter registrations in that foreign
 * domain and reduces their versions to the lowest one. Only when that value is "60000" is the 6.0
 * provider chosen; every other path gets the newer provider. getSyncDirection reads the
 * "hvc.sync.tag.direction" property and maps it to a SyncDirectionOrder. Checked failures from
 * both lookups are logged and rethrown as RuntimeException.
 */
package com.vmware.taggingSyncConfiguration;

import com.vmware.hvc.service.ProviderConfiguration;
import com.vmware.hvc.setup.ServiceUtil;
import com.vmware.tagging60SyncProvider.TaggingLdapReadApiWriteProvider;
import com.vmware.taggingSyncProvider.TaggingSyncProvider;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vsync.sync.SyncDirectionOrder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TaggingProviderConfig implements ProviderConfiguration {

   private static final Log _logger = LogFactory.getLog(
         TaggingProviderConfig.class);
   
   // tag provider for vc versions newer than 6.0
   private String classNameForHigherVersions = TaggingSyncProvider.class.getName();
   // tag provider for vc versions = 6.0
   private String classNameFor60 = TaggingLdapReadApiWriteProvider.class.getName();     
   
   /**
    * Throws when the foreign domain has no vCenter registrations, because there is then no version
    * to compare.
    */
   private String getRemoteVcVersionFromLsForeignInfo(String linkForeignDomainId) throws Exception {
      
      ServiceRegistration.ServiceType svcType = new ServiceRegistration.ServiceType();
      svcType.setProduct("com.vmware.cis");
      svcType.setType("vcenterserver");
      
      ServiceRegistration.Info[] svcInfos = ServiceUtil.getForeignSvcInfosByType(linkForeignDomainId, svcType);
      if (svcInfos == null || svcInfos.length == 0) {
         throw new Exception("Could not get the foreign vc info from foreign container under local.");
      }
      
      List<String> vcVersions = new ArrayList<String>();
      for (ServiceRegistration.Info svcInfo : svcInfos) {
         vcVersions.add(svcInfo.getServiceVersion());
      }

      // A domain with several vCenters yields a single value here, and getProviderClassName
      // compares only that value.
      return ServiceUtil.getLowestVcVersion(vcVersions);
   }
   
   @Override
   public String getProviderClassName(String foreignDomainId, boolean isLocalProvider) { 
      /*
       * Get the tagging Provider className for backward compatibility to 6.0
       */
      if (!isLocalProvider) {
         // With 6.0 support off, the lookup-service query is skipped entirely.
         if (!ServiceUtil.is60SupportEnabled()) {
            return classNameForHigherVersions;
         }
         
         String lowestVcVersion = null;
         try {
            // Remote provider, check if we need to handle 6.0 VC as well
            lowestVcVersion = getRemoteVcVersionFromLsForeignInfo(foreignDomainId);
         } catch (Exception e) {
            _logger.error("Failed to get remote VC versions", e);
            // The interface method declares no checked exceptions, so a lookup failure aborts
            // provider selection unchecked.
            throw new RuntimeException(e);
         }
         
         if (lowestVcVersion.equals("60000")) {
            return classNameFor60;
         }
         
      }
      
      // Local providers, and remote domains whose lowest version is not "60000", land here.
      return classNameForHigherVersions;
   }

   @Override
   public String getProviderServiceName() {
      return "tagservice";
   }

   /**
    * Don't need to wait for anytime before polling
    */
   @Override
   public long getIntervalForVersion(String version) {
      // Returns zero for every version string, so polling is never delayed.
      return 0;
   }
   
   /**
    * An unset property behaves like "manageddefault": managed cloud downloads and anything else
    * uploads. Any other value must exactly match a SyncDirectionOrder constant name; otherwise
    * valueOf throws IllegalArgumentException.
    */
   private SyncDirectionOrder getTagSyncDirection() throws Exception {
      String tagSyncDirection = ServiceUtil.readProperty(
            "hvc.sync.tag.direction");
      if (tagSyncDirection == null) {
         tagSyncDirection = "manageddefault";
      }
      SyncDirectionOrder res;
      if (tagSyncDirection.equals("manageddefault")) {
         if (ServiceUtil.isManagedCloud()) {
            res = SyncDirectionOrder.DOWNLOAD;
         } else {
            res = SyncDirectionOrder.UPLOAD;
         }
      } else {
         res = SyncDirectionOrder.valueOf(tagSyncDirection);
      }
      return res;
   }

   @Override
   public SyncDirectionOrder getSyncDirection() {
      try {
         return getTagSyncDirection();
      } catch (Exception e) {
         // The exception is logged at info level, then rethrown wrapped so callers cannot continue
         // without a direction.
         _logger.info("Failed to get sync direction ", e);
         throw
         new RuntimeException("Not able to determine tag sync direction", e);
      }
   }
}
