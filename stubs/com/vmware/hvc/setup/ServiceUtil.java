/*
 * Stand-in for the host's setup utilities (settings, lookup service, sign-in and the foreign
 * domains' registrations). Settings, registrations and endpoints are read from the settings file
 * that the system property "hvc.settings" names; a relative path in it is taken from the settings
 * file's folder. readProperty(key, file) and writeProperty read and write the join file that the
 * caller names. The trusted-roots store, the private key and the tokens are made, not read.
 */
package com.vmware.hvc.setup;

import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.Client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ServiceUtil {

   public static final String SETTINGS_PROPERTY = "hvc.settings";

   public static class PSCInfo {
      private final String hostname;
      private final int port;

      public PSCInfo(String hostname, int port) {
         this.hostname = hostname;
         this.port = port;
      }

      public String getHostname() {
         return hostname;
      }

      public int getPort() {
         return port;
      }
   }

   /** The settings, read anew on every call so that a changed file is seen at once. */
   public static Properties settings() {
      String path = System.getProperty(SETTINGS_PROPERTY);
      if (path == null) {
         throw new IllegalStateException("System property " + SETTINGS_PROPERTY + " is not set");
      }
      Properties props = load(new File(path));
      if (props == null) {
         throw new IllegalStateException("Settings file " + path + " not found");
      }
      return props;
   }

   /** The file a setting names, relative to the settings file's folder; null when unset. */
   public static File settingsFile(String key) {
      String value = readProperty(key);
      if (value == null) {
         return null;
      }
      File file = new File(value);
      return file.isAbsolute() ? file
            : new File(new File(System.getProperty(SETTINGS_PROPERTY)).getAbsoluteFile()
                  .getParentFile(), value);
   }

   private static Properties load(File file) {
      if (!file.isFile()) {
         return null;
      }
      Properties props = new Properties();
      try (InputStream in = new FileInputStream(file)) {
         props.load(in);
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
      return props;
   }

   public static String readProperty(String key) {
      String value = settings().getProperty(key);
      return value == null ? null : value.trim();
   }

   public static String readProperty(String key, String file) {
      Properties props = file == null ? null : load(new File(file));
      return props == null ? null : props.getProperty(key);
   }

   public static void writeProperty(String key, String value, String file) {
      Properties props = load(new File(file));
      if (props == null) {
         props = new Properties();
      }
      props.setProperty(key, value);
      try (OutputStream out = new FileOutputStream(file)) {
         props.store(out, null);
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   private static boolean flag(String key) {
      return Boolean.parseBoolean(readProperty(key));
   }

   public static boolean isLinkV2() {
      return flag("hvc.link.v2");
   }

   public static boolean is60SupportEnabled() {
      return flag("hvc.60support.enabled");
   }

   public static boolean isManagedCloud() {
      return flag("hvc.managed.cloud");
   }

   public static PSCInfo getForeignPSCInfoForSync(String foreignDomainId) throws Exception {
      String host = readProperty("hvc.foreign." + foreignDomainId + ".psc.host");
      if (host == null) {
         throw new Exception("No PSC registered for foreign domain " + foreignDomainId);
      }
      String port = readProperty("hvc.foreign." + foreignDomainId + ".psc.port");
      return new PSCInfo(host, port == null ? 443 : Integer.parseInt(port));
   }

   /** One registration per version listed for the foreign domain, for "vcenterserver" only. */
   public static ServiceRegistration.Info[] getForeignSvcInfosByType(String foreignDomainId,
         ServiceRegistration.ServiceType type) {
      String versions = readProperty("hvc.foreign." + foreignDomainId + ".vc.versions");
      List<ServiceRegistration.Info> infos = new ArrayList<ServiceRegistration.Info>();
      if (versions != null && "vcenterserver".equals(type.getType())) {
         for (String version : versions.split(",")) {
            if (!version.trim().isEmpty()) {
               infos.add(new ServiceRegistration.Info(type, version.trim()));
            }
         }
      }
      return infos.toArray(new ServiceRegistration.Info[0]);
   }

   public static String getLowestVcVersion(List<String> versions) {
      String lowest = null;
      for (String version : versions) {
         if (lowest == null || Long.parseLong(version) < Long.parseLong(lowest)) {
            lowest = version;
         }
      }
      return lowest;
   }

   public static String getJoinPropFilePathFromForeignDomainId(String foreignDomainId) {
      File file = settingsFile("hvc.foreign." + foreignDomainId + ".join.file");
      return file == null ? null : file.getPath();
   }

   public static Client getLocalLsVmomiClientV4() {
      return new Client();
   }

   public static Client getLookupVmomiClient(String host, int port) {
      return new Client();
   }

   /** The tagging endpoint registered for the filter's site, or the local one. */
   public static ServiceRegistration.Endpoint[] getFilteredEndPoints(Client client,
         ServiceRegistration.Filter filter, String[] endpointTypes, String protocol)
         throws URISyntaxException {
      String site = filter.getSiteId() == null ? "local" : filter.getSiteId();
      String url = readProperty("hvc.tagging." + site + ".url");
      if (url == null) {
         return new ServiceRegistration.Endpoint[0];
      }
      return new ServiceRegistration.Endpoint[] { new ServiceRegistration.Endpoint(new URI(url)) };
   }

   public static void applyLocalUrl(ServiceRegistration.Endpoint endpoint)
         throws URISyntaxException {
      URI url = endpoint.getUrl();
      endpoint.setUrl(new URI(url.getScheme(), url.getUserInfo(), "localhost", url.getPort(),
            url.getPath(), url.getQuery(), url.getFragment()));
   }

   /** An empty trusted-roots store. */
   public static KeyStore loadKeyStore(String name) throws Exception {
      KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
      store.load(null, null);
      return store;
   }

   public static PrivateKey getPrivateKey(String user) throws Exception {
      return KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate();
   }

   private static ServiceRegistration.Endpoint[] ssoAndSts(String host, int port, String domain)
         throws URISyntaxException {
      return new ServiceRegistration.Endpoint[] {
            new ServiceRegistration.Endpoint(new URI("https", null, host, port, "/sso/" + domain, null, null)),
            new ServiceRegistration.Endpoint(new URI("https", null, host, port, "/sts/" + domain, null, null)) };
   }

   public static ServiceRegistration.Endpoint[] getSsoAndStsEndPoint(String host, int port)
         throws URISyntaxException {
      return ssoAndSts(host, port, readProperty("hvc.local.domain"));
   }

   public static ServiceRegistration.Endpoint[] getForeignSsoAndStsEndPointFromLocalLs(
         String linkId) throws Exception {
      return ssoAndSts(getForeignPSCInfoForSync(linkId).getHostname(), -1, linkId);
   }

   public static SamlToken getHokToken(String user, ServiceRegistration.Endpoint sso,
         ServiceRegistration.Endpoint sts) {
      return new SamlToken();
   }

   public static SamlToken atbetForHVCSolutionUser(String foreignDomainId) {
      return new SamlToken();
   }
}
