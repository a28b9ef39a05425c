/*
 * Stand-in for the lookup service's registration types.
 */
package com.vmware.vim.binding.lookup;

import java.net.URI;

public interface ServiceRegistration {

   class ServiceType {
      private String product;
      private String type;

      public void setProduct(String product) {
         this.product = product;
      }

      public String getType() {
         return type;
      }

      public void setType(String type) {
         this.type = type;
      }
   }

   class Info {
      private final ServiceType serviceType;
      private final String serviceVersion;

      public Info(ServiceType serviceType, String serviceVersion) {
         this.serviceType = serviceType;
         this.serviceVersion = serviceVersion;
      }

      public String getServiceVersion() {
         return serviceVersion;
      }
   }

   class Endpoint {
      private URI url;

      public Endpoint(URI url) {
         this.url = url;
      }

      public URI getUrl() {
         return url;
      }

      public void setUrl(URI url) {
         this.url = url;
      }
   }

   class Filter {
      private ServiceType serviceType;
      private boolean searchAllSsoDomains;
      private String siteId;

      public void setServiceType(ServiceType serviceType) {
         this.serviceType = serviceType;
      }

      public void setSearchAllSsoDomains(boolean searchAllSsoDomains) {
         this.searchAllSsoDomains = searchAllSsoDomains;
      }

      public String getSiteId() {
         return siteId;
      }

      public void setSiteId(String siteId) {
         this.siteId = siteId;
      }
   }
}
