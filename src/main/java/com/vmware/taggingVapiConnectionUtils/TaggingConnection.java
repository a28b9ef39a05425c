/*
 * Opens an authenticated vAPI session to a tagging service and wraps its category and tag calls so
 * callers can list, read, create, update and delete them. The constructor records whether the
 * target is the local side or a foreign domain. init then finds the PSC host used for SSO tokens,
 * looks up the tagging endpoint through the lookup service, loads the trusted-roots keystore and
 * logs in. The session id, protocol connection and stub factory are kept on the instance and
 * reused through loginVapiAdminUser until logoutVapiAdminUser or close clears them. Most
 * operations run in a loop that, on an Unauthenticated error, drops the session, logs in again and
 * retries once before rethrowing; the remaining methods make a single attempt.
 */
package com.vmware.taggingVapiConnectionUtils;

import com.vmware.af.VmAfClient;
import com.vmware.cis.tagging.Batch;
import com.vmware.cis.tagging.Category;
import com.vmware.cis.tagging.CategoryModel;
import com.vmware.cis.tagging.CategoryTypes;
import com.vmware.cis.tagging.Tag;
import com.vmware.cis.tagging.TagModel;
import com.vmware.cis.tagging.TagTypes;
import com.vmware.cis.tagging.sessions.SessionManager;
import com.vmware.hvc.service.Utils;
import com.vmware.hvc.setup.ServiceUtil;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.bindings.StubFactory;
import com.vmware.vapi.cis.authn.ProtocolFactory;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.protocol.ProtocolConnection;
import com.vmware.vapi.std.errors.Unauthenticated;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.lookup.client.LookupUtil;
import com.vmware.vim.lookup.client.constants.ServiceTypes;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.Client;

import java.net.URI;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.conn.util.InetAddressUtils;

public class TaggingConnection {
   /**
    * True means the tagging service and SAML token come from the local side; false means both are
    * resolved for the domain in foreignDomainGuid.
    */
   private boolean isLocalProvider;

   private static final Log _log = LogFactory.getLog(TaggingConnection.class);
   // Trusted roots keystore
   private KeyStore vecsRootKeyStore;
   // Hostname of the PSC used to acquire SSO tokens
   private String pscHostNameForSsoTokens = "";
   // Port of the remote provider m/c (reverse proxy port)
   private int remoteReverseProxyPort = 443;
   // Port of the local provider m/c (reverse proxy port)
   private int localReverseProxyPort = 443;
   // Tagging vAPI endpoint object
   private ServiceRegistration.Endpoint taggingEndPoint;
   // Used to log timing events to the audit log
   private final static Log _eventlog = LogFactory
         .getLog("SyncProvider.AuditLog");
   // Vapi Session Id used to invoke tagging vapi APIs
   private char[] vapiSessionId = null;
   // Used to close vapi connection to tagging service during logout.
   private ProtocolConnection connection = null;
   // vapi stub factory used to create different API stubs
   protected StubFactory vapiStubFactory;

   // Domain GUID assigned to this PSC node
   private String replicaDomainGuid;
   // Domain GUID assigned to the partner PSC node
   private String foreignDomainGuid;

   /**
    * Each retrying call makes at most maxRetries + 1 attempts. With 1: the first failure raises
    * retryCnt to 1, which is not above 1, so the loop tries again; a second failure raises it to 2
    * and the exception is rethrown.
    */
   private int maxRetries = 1;
   /**
    * Set true after a successful call to end the retry loop; it is an instance field, so every
    * retrying method resets it first.
    */
   private boolean retryComplete;

   /**
    * Logged with each Unauthenticated error, before the code decides whether another attempt is
    * left.
    */
   private String authErrorString = "Authentication error when connecting "
         + "to tagging service. Retrying with a new " + "connection";

   /**
    * Counts Unauthenticated failures within the current call; shared by all methods on this object
    * and zeroed by resetRetryCounters.
    */
   private int retryCnt = 0;
   /**
    * Created in init against localhost; initVapi reads the lookup service location from it.
    */
   VmAfClient vmAfClient;




   /**
    * Records the side and domains, then calls init, so a constructed object already holds a
    * logged-in session; any lookup or login failure propagates out of the constructor.
    */
   public TaggingConnection(boolean isLocalProvider, String replicaDomainGuid,
         String foreignDomainGuid) throws Exception {
      this.isLocalProvider = isLocalProvider;
      // Must be set before the foreign PSC lookup below and before init, because initPscHostName
      // and loginVapiAdminUser read it for remote providers.
      this.foreignDomainGuid = foreignDomainGuid;




      if (!isLocalProvider) {
         ServiceUtil.PSCInfo pscInfo = ServiceUtil
               .getForeignPSCInfoForSync(foreignDomainGuid);
         // Replaces the default 443 with the port reported for the foreign PSC; local providers
         // keep 443.
         remoteReverseProxyPort = pscInfo.getPort();

      }



      // Assigned before init because initVapi uses it as the site filter for remote lookups.
      this.replicaDomainGuid = replicaDomainGuid;
      init();
   }




   /**
    * Initializes connection to tagging service
    * throws Exception
    */
   protected void init() throws Exception {
      // Order matters: vmAfClient must exist before initVapi reads the lookup location, and
      // initPscHostName must run before initVapi because the login at its end uses
      // pscHostNameForSsoTokens for local tokens.
      vmAfClient = new VmAfClient("localhost");
      initPscHostName();
      initVapi();
   }

   /**
    * Returns the value set by initPscHostName, which is bracketed when it is an IPv6 literal.
    */
   public String getPscHostName() {
      return pscHostNameForSsoTokens;
   }

   /**
    * Determines local or remote PSCm hostname
    *
    * throws Exception
    */
   private void initPscHostName() throws Exception {

      // Local providers keep this default; remote providers replace it below with the foreign PSC
      // hostname.
      pscHostNameForSsoTokens = "localhost";
      if (_log.isInfoEnabled()) {
         _log.info("Local(Cloud) vmAfClient.getDomainControllerEx() : "
               + pscHostNameForSsoTokens);
      }
      if (!isLocalProvider) {
         // Fetches the foreign PSC info again, as the constructor did, this time for its hostname.
         ServiceUtil.PSCInfo pscInfo = ServiceUtil
               .getForeignPSCInfoForSync(foreignDomainGuid);
         pscHostNameForSsoTokens = pscInfo.getHostname();
      }

      // Wraps IPv6 literals so they can sit in the host part of a URL, e.g. fe80::1 becomes
      // [fe80::1]; hostnames and IPv4 addresses pass through unchanged.
      if (InetAddressUtils.isIPv6Address(pscHostNameForSsoTokens)) {
         pscHostNameForSsoTokens = getUrlFormat(pscHostNameForSsoTokens);
      }
      if (_log.isInfoEnabled()) {
         _log.info("PSC hostname is : " + pscHostNameForSsoTokens);
      }
   }

   /**
    * Adds [ ] to ipv6 address to make it compatible with URL
    * @param ipv6Addr
    * @return
    */
   private String getUrlFormat(String ipv6Addr) {
      // Performs no check of its own; the caller only passes values already recognised as IPv6.
      return ("[" + ipv6Addr + "]");
   }

   /**
    * Obtains vAPI URI from Lookup service and then uses this endpoint and
    * a SAML token to login
    *
    * throws Exception
    */
   protected void initVapi() throws Exception {

      // Declared outside the try so the finally block can shut the lookup client down.
      Client vmomi = null;





      // TBD: Move these constants to a more accessible place
      final String CIS_INV_VAPI = "com.vmware.cis.inventory.vapi";
      // Endpoint protocol used, together with the endpoint type above, to choose among the lookup
      // registrations.
      final String JSON_HTTPS = "vapi.json.https";
      // create lookup service helper

      URI lsUri = new URI(vmAfClient.getLSLocation());
      // Host and port are used only by the local branch; the remote branch uses the local lookup
      // client with a cross-domain filter.
      String lsHostName = lsUri.getHost();
      int lsPort = lsUri.getPort();
      try {
         ServiceRegistration.Filter filter = LookupUtil
               .typeFilter(ServiceTypes.IS);
         // Remote providers search all SSO domains, restricted to the site replicaDomainGuid;
         // local providers query the lookup service at the address vmAfClient reported.
         if (!isLocalProvider) {
            filter.setSearchAllSsoDomains(true);
            filter.setSiteId(replicaDomainGuid);
            vmomi = ServiceUtil.getLocalLsVmomiClientV4();
         } else {
            vmomi = ServiceUtil.getLookupVmomiClient(lsHostName, lsPort);
         }
         // Only the first matching endpoint is used; any further matches are ignored.
         ServiceRegistration.Endpoint[] endpoints = ServiceUtil
               .getFilteredEndPoints(vmomi, filter, new String[] { CIS_INV_VAPI },
                     JSON_HTTPS);
         taggingEndPoint = endpoints[0];
         if (taggingEndPoint == null) {
            throw new Exception("Could not lookup Tagging vAPI endpoint.");
         }
      } finally {
         // Shut down in finally so the lookup client is closed whether or not the endpoint lookup
         // succeeds.
         if (vmomi != null) {
            vmomi.shutdown();
         }
      }
      _log.info("******VAPI connection to tagging endpoint "
            + taggingEndPoint.getUrl());


      // Runs before login because loginVapiAdminUser opens its connection on taggingEndPoint's
      // URL; the adjustment is applied only for local providers on links that are not V2.
      if (isLocalProvider && !ServiceUtil.isLinkV2()) {
         ServiceUtil.applyLocalUrl(taggingEndPoint);
      }



      // Loading VECS trusted roots keystore
      vecsRootKeyStore = ServiceUtil.loadKeyStore("TRUSTED_ROOTS");





      // Login with a SAML token for the hvc solution user
      loginVapiAdminUser();
   }

   /**
    * Login to Tagging service using a SAML token for the hvc solution user.
    * Reuses the existing session if there is one.
    *
    * throws Exception
    */
   protected char[] loginVapiAdminUser() throws Exception {
      // Returns the cached session, so a full login happens only when vapiSessionId is null: on
      // first use, after logout or after an authentication failure cleared it.
      if (vapiSessionId != null) {
         return vapiSessionId;
      }
      // Start time for the audit-log entry that reports how long the login took.
      long startTime = Utils.now();

      SamlToken token;
         // Token source depends on side and link type: local uses the two SSO/STS endpoints found
         // for pscHostNameForSsoTokens, remote V2 uses atbetForHVCSolutionUser for the foreign
         // domain, and remote V1 uses the foreign endpoints from the local lookup service keyed by
         // the link id.
         if (isLocalProvider) {
            _log.info("Acquiring token for local provider.");
            ServiceRegistration.Endpoint[] endPoints = ServiceUtil.getSsoAndStsEndPoint(pscHostNameForSsoTokens, -1);
            token = ServiceUtil.getHokToken("hvc", endPoints[0], endPoints[1]);
         } else {
            _log.info("Acquiring token for remote provider.");
            if (ServiceUtil.isLinkV2()) {
               _log.info("Detected V2 link, invoking ATBET.");
               token = ServiceUtil.atbetForHVCSolutionUser(foreignDomainGuid);
            } else {
               _log.info("Detected V1 link.");
               String linkId = com.vmware.hvc.vapi.impl.Utils.getLinkId();
               ServiceRegistration.Endpoint[] endPoints = ServiceUtil.getForeignSsoAndStsEndPointFromLocalLs(linkId);
               token = ServiceUtil.getHokToken("hvc", endPoints[0], endPoints[1]);
            }
         }

      // The solution user's private key is paired with the token in the SAML security context
      // below.
      PrivateKey pk = ServiceUtil.getPrivateKey("hvc");
      ProtocolFactory protFactory = new ProtocolFactory();
      // A new connection is opened on every fresh login and replaces the field, so logout and
      // disconnect always act on the most recent connection.
      connection = protFactory.getConnection(
            ProtocolFactory.Protocol.http.toString(), taggingEndPoint.getUrl()
                  .toString(), vecsRootKeyStore);

      // The stub factory is rebuilt with each connection, which is why every operation creates its
      // stubs after calling loginVapiAdminUser.
      vapiStubFactory = new StubFactory(connection.getApiProvider());
      StubConfiguration stubConfiguration = new StubConfiguration();
      stubConfiguration.setSecurityContext(SecurityContextFactory
            .createSamlSecurityContext(token, pk));

      SessionManager sessionManager = vapiStubFactory.createStub(
            SessionManager.class, stubConfiguration);
      try {
         // Exchanges the SAML context for a session id; every later call authenticates with this
         // session id instead of the token.
         vapiSessionId = sessionManager.login();
      } catch (Exception e) {
         _log.error("Failed to login into Tagging vapi session", e);
         // Disconnects so a failed login leaves no open connection; vapiSessionId stays null, so
         // the next call attempts a full login again.
         connection.disconnect();
         throw e;
      }

      _eventlog.debug("Logging into Tagging vapi session "
            + taggingEndPoint.getUrl() + " took "
            + Utils.timeTakenForOp(startTime));
      return vapiSessionId;
   }

   /**
    * Logout of tagging service using session Id
    *
    * throws Exception
    */
   protected void logoutVapiAdminUser() throws Exception {

      // Server logout is attempted only when both a session and a connection exist; otherwise the
      // method just clears the fields.
      if (vapiSessionId != null && connection != null) {

         long startTime = Utils.now();
         StubConfiguration stubConfiguration = new StubConfiguration();
         stubConfiguration
               .setSecurityContext(SecurityContextFactory.createSessionSecurityContext(vapiSessionId));
         SessionManager sessionManager = vapiStubFactory.createStub(
               SessionManager.class, stubConfiguration);
         try {
            // Disconnect sits in finally so the connection is closed even when the server logout
            // fails; that failure then propagates.
            sessionManager.logout();
         } finally {
            connection.disconnect();
         }
         _log.debug("Logged out of Tagging vapi session");
         _eventlog.debug("Logging out of Tagging session manager took "
               + Utils.timeTakenForOp(startTime));
      }

      // Reached only when logout did not throw, so a failed logout leaves the old session id in
      // place unless the caller clears it.
      vapiSessionId = null;
      connection = null;

   }

   /**
    * Called at the start of every retrying method so counts from an earlier call on this object do
    * not carry over.
    */
   private void resetRetryCounters() {
      retryCnt = 0;
      retryComplete = false;
   }

   /**
    * Drops the current session after an authentication failure so the next
    * attempt logs in again; rethrows once the retries are used up
    *
    * throws Unauthenticated
    */
   private void handleUnAuthenticatedException(Unauthenticated exception)
         throws Unauthenticated {
      // Other exception types never reach this method; they leave the retry loops directly without
      // a retry.
      _log.error(authErrorString, exception);
      try {
         // Logout failures are logged and swallowed so the retry can proceed with a new login.
         logoutVapiAdminUser();
      } catch (Exception logOutException) {
         _log.warn("Unable to logout of tagging vapi session"
               + logOutException);
      }

      // Needed because logoutVapiAdminUser skips its own clearing when it throws; this guarantees
      // the next loginVapiAdminUser creates a new session.
      vapiSessionId = null;
      retryCnt++;
      // Returning normally lets the caller's loop try again; once the limit is passed, the
      // original Unauthenticated error is rethrown.
      if (retryCnt > maxRetries) {
         throw exception;
      }

   }

   /**
    * Invokes Category API to get all the categories
    * @return
    * throws Exception
    */
   public List<String> vapiListAllCategories() throws Exception {

      // Lists category ids with the shared retry pattern: each pass logs in if needed, builds a
      // session-authenticated stub and calls the service.
      resetRetryCounters();
      List<String> res = null;

      long startTime = Utils.now();
      // Ends on success via retryComplete or by an exception; the count check alone never ends it,
      // since handleUnAuthenticatedException throws first.
      while (retryCnt <= maxRetries && !retryComplete) {
         // Called inside the loop so a retry after the session was cleared gets a new session and
         // a stub from the rebuilt factory.
         char[] sessionId = loginVapiAdminUser();
         StubConfiguration stubConfiguration = new StubConfiguration();
         stubConfiguration
               .setSecurityContext(SecurityContextFactory.createSessionSecurityContext(sessionId));
         Category categoryProvider = vapiStubFactory.createStub(Category.class,
               stubConfiguration);
         _log.info("Invoking list categories api");

         try {
            // Returns category ids only; vapiGetCategories or vapiGetCategory fetch the full
            // models.
            res = categoryProvider.list();
            retryComplete = true;
            _log.info("Number of categories returned: " + res.size());
         } catch (Unauthenticated e) {
            handleUnAuthenticatedException(e);

         }
      }
      // The measured time includes any re-login and retry.
      _eventlog.debug("vapiListAllCategories took "
            + Utils.timeTakenForOp(startTime));
      return res;

   }

   /**
    * Returns all the tag ids
    * @return
    * throws Exception
    */
   public List<String> vapiListAllTags() throws Exception {
      // Same retry pattern as vapiListAllCategories, for tag ids.
      resetRetryCounters();
      List<String> res = null;

      long startTime = Utils.now();
      while (retryCnt <= maxRetries && !retryComplete) {
         char[] sessionId = loginVapiAdminUser();
         StubConfiguration stubConfiguration = new StubConfiguration();
         stubConfiguration
               .setSecurityContext(SecurityContextFactory.createSessionSecurityContext(sessionId));
         Tag tagProvider = vapiStubFactory.createStub(Tag.class,
               stubConfiguration);
         _log.info("Invoking list tags api");
         try {
            res = tagProvider.list();
            retryComplete = true;
            _log.info("Number of tags returned: " + res.size());
         } catch (Unauthenticated e) {
            handleUnAuthenticatedException(e);
         }
      }
      // The measured time includes any re-login and retry.
      _eventlog.debug("vapiListAllTags took " + Utils.timeTakenForOp(startTime));
      return res;

   }

   /**
    * Gets Categoty Model from categoryId
    * @param categoryId
    * @return
    * throws Exception
    */
   public CategoryModel vapiGetCategory(String categoryId) throws Exception {
      // Fetches one category model, with one re-login retry on Unauthenticated.
      resetRetryCounters();
      long startTime = Utils.now();
      CategoryModel res = null;

      while (retryCnt <= maxRetries && !retryComplete) {
         char[] sessionId = loginVapiAdminUser();
         StubConfiguration stubConfiguration = new StubConfiguration();
         stubConfiguration
               .setSecurityContext(SecurityContextFactory.createSessionSecurityContext(sessionId));
         Category categoryProvider = vapiStubFactory.createStub(
               Category.class, stubConfiguration);

         try {
            // Non-authentication errors from the service, such as an unknown id, propagate without
            // retry.
            res = categoryProvider.get(categoryId);
            retryComplete = true;
         } catch (Unauthenticated e) {
            handleUnAuthenticatedException(e);
         }
      }
      _eventlog.debug("Getting category took " + Utils.timeTakenForOp(startTime));
      return res;

   }

   /**
    * Gets Tag model from tagId
    * @param tagId
    * @return
    * throws Exception
    */
   public TagModel vapiGetTag(String tagId) throws Exception {
      // Fetches one tag model, with one re-login retry on Unauthenticated.
      resetRetryCounters();
      long startTime = Utils.now();
      TagModel res = null;

      while (retryCnt <= maxRetries && !retryComplete) {
         char[] sessionId = loginVapiAdminUser();
         StubConfiguration stubConfiguration = new StubConfiguration();
         stubConfiguration
               .setSecurityContext(SecurityContextFactory.createSessionSecurityContext(sessionId));
         Tag tagProvider = vapiStubFactory.createStub(Tag.class,
               stubConfiguration);

         try {
            res = tagProvider.get(tagId);
            retryComplete = true;
         } catch (Unauthenticated e) {
            handleUnAuthenticatedException(e);
         }
      }
      _eventlog.debug("Getting tag took " + Utils.timeTakenForOp(startTime));
      return res;

   }

   /**
    * Returns the Tags
    * @param tagIds
    * @return
    * throws Exception
    */
   public List<TagModel> vapiGetTags(List<String> tagIds) throws Exception {
      // Fetches the models for all given tag ids in one batch request, with the same retry
      // pattern.
      resetRetryCounters();
      long startTime = Utils.now();
      List<TagModel> res = null;

      while (retryCnt <= maxRetries && !retryComplete) {
         char[] sessionId = loginVapiAdminUser();
         StubConfiguration stubConfiguration = new StubConfiguration();
         stubConfiguration
               .setSecurityContext(SecurityContextFactory.createSessionSecurityContext(sessionId));
         Batch batchProvider = vapiStubFactory.createStub(Batch.class,
               stubConfiguration);
         try {
            // Reads every id in a single call instead of one get per tag.
            res = batchProvider.getTags(tagIds);
            retryComplete = true;
         } catch (Unauthenticated e) {
            handleUnAuthenticatedException(e);
         }
      }
      _eventlog.debug("vapiGetTags " + tagIds.size() + " took "
            + Utils.timeTakenForOp(startTime));
      return res;

   }

   /**
    * Returns Category Model details for a given list of categoryIds
    * @param categoryIds
    * @return
    * throws Exception
    */
   public List<CategoryModel> vapiGetCategories(List<String> categoryIds)
         throws Exception {
      // Batch counterpart of vapiGetCategory for a list of ids, with the same retry pattern.
      resetRetryCounters();
      long startTime = Utils.now();
      List<CategoryModel> res = null;

      while (retryCnt <= maxRetries && !retryComplete) {
         char[] sessionId = loginVapiAdminUser();
         StubConfiguration stubConfiguration = new StubConfiguration();
         stubConfiguration
               .setSecurityContext(SecurityContextFactory.createSessionSecurityContext(sessionId));
         Batch batchProvider = vapiStubFactory.createStub(Batch.class,
               stubConfiguration);
         try {
            // Reads every id in a single call instead of one get per category.
            res = batchProvider.getCategories(categoryIds);
            retryComplete = true;
         } catch (Unauthenticated e) {

            handleUnAuthenticatedException(e);
         }
      }

      _eventlog.debug("vapiGetCategories " + categoryIds.size() + " took "
            + Utils.timeTakenForOp(startTime));
      return res;

   }

   /**
    * PUT category
    * @param categoryId
    * @param update
    * throws Exception
    */
   public void vapiUpdateCategory(String categoryId, CategoryTypes.UpdateSpec update)
         throws Exception {

      // Applies an update spec to a category with the shared retry; there is no result, so
      // retryComplete alone signals success.
      resetRetryCounters();
      while (retryCnt <= maxRetries && !retryComplete) {
         char[] sessionId = loginVapiAdminUser();
         StubConfiguration stubConfiguration = new StubConfiguration();
         stubConfiguration
               .setSecurityContext(SecurityContextFactory.createSessionSecurityContext(sessionId));

         Category categoryProvider = vapiStubFactory.createStub(
               Category.class, stubConfiguration);

         try {
            categoryProvider.update(categoryId, update);
            retryComplete = true;
         } catch (Unauthenticated e) {
            handleUnAuthenticatedException(e);
         }
      }
   }

   /**
    * PUT tag
    * @param tagId
    * @param update
    * throws Exception
    */
   public void vapiUpdateTag(String tagId, TagTypes.UpdateSpec update) throws Exception {
      // Applies an update spec to a tag with the shared retry; retryComplete alone signals
      // success.
      resetRetryCounters();
      while (retryCnt <= maxRetries && !retryComplete) {
         char[] sessionId = loginVapiAdminUser();
         StubConfiguration stubConfiguration = new StubConfiguration();
         stubConfiguration
               .setSecurityContext(SecurityContextFactory.createSessionSecurityContext(sessionId));
         Tag tagProvider = vapiStubFactory.createStub(Tag.class,
               stubConfiguration);

         try {
            tagProvider.update(tagId, update);
            retryComplete = true;
         } catch (Unauthenticated e) {
            handleUnAuthenticatedException(e);
         }
      }
   }

   /**
    * Create Category
    * @param model
    * @return
    * throws Exception
    */
   public String vapiCreateCategory(CategoryModel model) throws Exception {
      // Please populate Description, Name, Cardinality, Id, Associable Types
      resetRetryCounters();
      // Start time for the audit entry; the measured time covers every attempt.
      long startTime = Utils.now();
      String categoryId = null;

      while (retryCnt <= maxRetries && !retryComplete) {
         // TBD:
         // If categories creation is allowed on both sides then we might get
         // errors indicating same categories exist on both sides in which
         // case we should first list the category and check if it is same as
         // the one being created

         char[] sessionId = loginVapiAdminUser();
         StubConfiguration stubConfiguration = new StubConfiguration();
         stubConfiguration
               .setSecurityContext(SecurityContextFactory.createSessionSecurityContext(sessionId));
         Category categoryProvider = vapiStubFactory.createStub(
               Category.class, stubConfiguration);


         // The spec is rebuilt on each attempt from the model's name, description, cardinality and
         // associable types.
         CategoryTypes.CreateSpec createSpec = new CategoryTypes.CreateSpec();
         createSpec.setName(model.getName());
         createSpec.setDescription(model.getDescription());
         createSpec.setCardinality(model.getCardinality());
         createSpec.setAssociableTypes(model.getAssociableTypes());

         // If categoryID is set then it needs to be maintained while we
         // create the category.

         if (model.getId() != null && !model.getId().isEmpty()) {
            // Keeps the given id so the created category matches the source; a null or empty id
            // lets the service assign one.
            createSpec.setCategoryId(model.getId());
         }


         try {
            // The service returns the id of the new category, which is what the method returns.
            categoryId = categoryProvider.create(createSpec);
            retryComplete = true;
         } catch (Unauthenticated e) {
            handleUnAuthenticatedException(e);
         }
      }

      _eventlog
            .debug("Creating category took " + Utils.timeTakenForOp(startTime));
      return categoryId;

   }

   /**
    * Delete Category
    * @param categoryId
    * throws Exception
    */
   public void vapiDeleteCategory(String categoryId) throws Exception {
      // Deletes one category with the shared retry pattern.
      resetRetryCounters();

      while (retryCnt <= maxRetries && !retryComplete) {

         char[] sessionId = loginVapiAdminUser();
         StubConfiguration stubConfiguration = new StubConfiguration();
         stubConfiguration
               .setSecurityContext(SecurityContextFactory.createSessionSecurityContext(sessionId));
         Category categoryProvider = vapiStubFactory.createStub(
               Category.class, stubConfiguration);

         try {
            categoryProvider.delete(categoryId);
            retryComplete = true;
         } catch (Unauthenticated e) {
            handleUnAuthenticatedException(e);
         }
      }
   }

   /**
    * Delete Tag by tagId
    * @param tagId
    * throws Exception
    */
   public void vapiDeleteTag(String tagId) throws Exception {
      // Deletes one tag with the shared retry pattern.
      resetRetryCounters();

      while (retryCnt <= maxRetries && !retryComplete) {

         char[] sessionId = loginVapiAdminUser();
         StubConfiguration stubConfiguration = new StubConfiguration();
         stubConfiguration
               .setSecurityContext(SecurityContextFactory.createSessionSecurityContext(sessionId));
         Tag tagProvider = vapiStubFactory.createStub(Tag.class,
               stubConfiguration);

         try {
            tagProvider.delete(tagId);
            retryComplete = true;
         } catch (Unauthenticated e) {
            handleUnAuthenticatedException(e);
         }

      }
   }

   /**
    * Create Tag
    * @param model
    * @return
    * throws Exception
    */
   public String vapiCreateTag(TagModel model) throws Exception {

      // Creates a tag with the shared retry pattern and returns the id the service assigns or
      // keeps.
      resetRetryCounters();
      long startTime = Utils.now();
      String tagId = null;

      while (retryCnt <= maxRetries && !retryComplete) {

         char[] sessionId = loginVapiAdminUser();
         StubConfiguration stubConfiguration = new StubConfiguration();
         stubConfiguration
               .setSecurityContext(SecurityContextFactory.createSessionSecurityContext(sessionId));
         Tag tagProvider = vapiStubFactory.createStub(Tag.class,
               stubConfiguration);

         // The spec is rebuilt on each attempt from the model.
         TagTypes.CreateSpec createSpec = new TagTypes.CreateSpec();
         createSpec.setName(model.getName());
         createSpec.setDescription(model.getDescription());

         // Links the new tag to its category; the tag takes the category id carried in the model.
         createSpec.setCategoryId(model.getCategoryId());

         // If tag Id is set then we should retain it on replication
         if (model.getId() != null && !model.getId().isEmpty()) {
            // Keeps the given tag id on the created tag; a null or empty id lets the service
            // choose one.
            createSpec.setTagId(model.getId());
         }


         try {
            tagId = tagProvider.create(createSpec);
            retryComplete = true;
         } catch (Unauthenticated e) {
            handleUnAuthenticatedException(e);
         }

      }

      // The measured time covers every attempt.
      _eventlog.debug("creating tag took " + Utils.timeTakenForOp(startTime));
      return tagId;

   }

   /**
    * Logs out of the tagging session and closes the connection
    *
    *  throws Exception
    */
   public void close() throws Exception {
      // After a logout that does not throw, the session is cleared, so a later call on this object
      // logs in again through loginVapiAdminUser.
      logoutVapiAdminUser();
   }

   /**
    * Makes a single attempt without the retry loop, so an Unauthenticated error reaches the caller
    * and the cached session is not cleared.
    */
   public List<CategoryModel> vapiGetAllCategoriesBatch() throws Exception {
   char[] sessionId = loginVapiAdminUser();
   StubConfiguration stubConfiguration = new StubConfiguration();
   stubConfiguration
         .setSecurityContext(SecurityContextFactory.createSessionSecurityContext(sessionId));
   Batch batchProvider = vapiStubFactory.createStub(Batch.class,
         stubConfiguration);
   // Returns full category models in one request instead of listing ids and fetching each one.
   return batchProvider.getAllCategories();

   }

   /**
    * Single attempt like vapiGetAllCategoriesBatch, returning all tag models in one request.
    */
   public List<TagModel> vapiGetAllTagsBatch() throws Exception {
      char[] sessionId = loginVapiAdminUser();
      StubConfiguration stubConfiguration = new StubConfiguration();
      stubConfiguration
            .setSecurityContext(SecurityContextFactory.createSessionSecurityContext(sessionId));
      Batch batchProvider = vapiStubFactory.createStub(Batch.class,
            stubConfiguration);
      return batchProvider.getAllTags();


   }

   /**
    * Used only by Tests to cleanup
    *
    */
   public void vapiDeleteAllTaggingEntities() throws Exception {
      // Deletes categories one at a time with no retry; the first failure stops the loop and
      // leaves the remaining categories in place.
      char[] sessionId = loginVapiAdminUser();
      StubConfiguration stubConfiguration = new StubConfiguration();
      stubConfiguration
            .setSecurityContext(SecurityContextFactory.createSessionSecurityContext(sessionId));

      Category categoryProvider = vapiStubFactory.createStub(
            Category.class, stubConfiguration);
      // Takes a snapshot of category ids before deleting; categories created afterwards are not
      // removed.
      List<String> categoryIds = categoryProvider.list();

      for (String categoryId: categoryIds) {
         categoryProvider.delete(categoryId);
      }
   }


   /**
    * Used only by Tests to update Tag descrition
    *
    */
   public void vapiUpdateTag(String tagId) throws Exception {
      char[] sessionId = loginVapiAdminUser();
      StubConfiguration stubConfiguration = new StubConfiguration();
      stubConfiguration
            .setSecurityContext(SecurityContextFactory.createSessionSecurityContext(sessionId));
      Tag tagProvider = vapiStubFactory.createStub(Tag.class,
            stubConfiguration);

      TagTypes.UpdateSpec update = new TagTypes.UpdateSpec();
      // Uses the current time in milliseconds so each call writes a different description.
      update.setDescription("updated at " + System.currentTimeMillis());
      tagProvider.update(tagId, update);



   }

   /**
    * Used only by Tests to update category desription
    *
    */
   public void vapiUpdateCategory(String categoryId) throws Exception {
      // Single attempt without retry, like the other helpers at the end of the class.
      char[] sessionId = loginVapiAdminUser();
      StubConfiguration stubConfiguration = new StubConfiguration();
      stubConfiguration
            .setSecurityContext(SecurityContextFactory.createSessionSecurityContext(sessionId));

      Category categoryProvider = vapiStubFactory.createStub(
            Category.class, stubConfiguration);
      CategoryTypes.UpdateSpec update = new CategoryTypes.UpdateSpec();

      // Uses the current time in milliseconds so each call writes a different description.
      update.setDescription("updated at " + System.currentTimeMillis());
      categoryProvider.update(categoryId, update);

   }

   /**
    * Skips init, so the object has no endpoint, keystore, session or stub factory until fields
    * such as the stub factory are supplied through setStubForTest.
    */
   public TaggingConnection() throws Exception {
   }
   public void setStubForTest(StubFactory testInstance) {
      // Replaces the factory used to build stubs; the next full login in loginVapiAdminUser
      // overwrites it with a new factory.
      vapiStubFactory = testInstance;
   }

}
