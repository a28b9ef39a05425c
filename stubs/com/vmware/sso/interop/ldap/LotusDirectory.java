/*
 * Stand-in for the Lotus directory (the LDAP directory of a foreign 6.0 domain): an UnboundID
 * in-memory directory server on the loopback address, loaded from the LDIF file that the setting
 * "hvc.lotus.<host>.ldif" names and started in process by the first connection to that host and
 * port. Its first LDIF entry is the domain entry. Each write stamps the next uSNChanged (one
 * counter, above the highest in the LDIF) and gives an entry added without one an objectGUID; a
 * deleted entry is kept as cn=<cn>#objectGUID:<guid> under cn=Deleted Objects,<domain DN> with a
 * new uSNChanged; searches accept the show-deleted control; every write is saved to the LDIF file.
 * stopAll() stops every directory started here.
 */
package com.vmware.sso.interop.ldap;

import com.vmware.hvc.setup.ServiceUtil;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedDeleteRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedDeleteResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.AddRequest;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.OperationType;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.schema.Schema;
import com.unboundid.ldif.LDIFReader;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class LotusDirectory extends InMemoryOperationInterceptor {
   private static final String SHOW_DELETED_OID = "1.2.840.113556.1.4.417";
   private static final Map<String, LotusDirectory> RUNNING = new HashMap<String, LotusDirectory>();

   private final File ldif;
   private final AtomicLong usn = new AtomicLong();
   private final DN deletedObjects;
   private final InMemoryDirectoryServer server;

   /** Starts the directory for host:port unless one runs there or no LDIF is set for the host. */
   static synchronized void startIfConfigured(String host, int port) {
      if (RUNNING.containsKey(host + ":" + port)) {
         return;
      }
      File ldif = ServiceUtil.settingsFile("hvc.lotus." + host + ".ldif");
      if (ldif != null) {
         try {
            RUNNING.put(host + ":" + port, new LotusDirectory(ldif, port));
         } catch (Exception e) {
            throw new LdapException("Cannot start the Lotus directory " + host + ":" + port
                  + " from " + ldif + ": " + e, e);
         }
      }
   }

   /** Stops every directory started here, so the next connection starts a new one. */
   public static synchronized void stopAll() {
      for (LotusDirectory d : RUNNING.values()) {
         d.server.shutDown(true);
      }
      RUNNING.clear();
   }

   private LotusDirectory(File ldif, int port) throws Exception {
      this.ldif = ldif;
      List<Entry> entries = new ArrayList<Entry>();
      try (LDIFReader reader = new LDIFReader(ldif)) {
         for (Entry e = reader.readEntry(); e != null; e = reader.readEntry()) {
            Long n = e.getAttributeValueAsLong("uSNChanged");
            usn.set(Math.max(usn.get(), n == null ? 0 : n));
            entries.add(e);
         }
      }
      DN domain = entries.get(0).getParsedDN();
      // Parents before children, whatever order the file has after a hand edit.
      Collections.sort(entries, new Comparator<Entry>() {
         public int compare(Entry a, Entry b) {
            return Integer.compare(a.getDN().split(",").length, b.getDN().split(",").length);
         }
      });
      deletedObjects = new DN(new RDN("cn", "Deleted Objects"), domain);
      InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(domain);
      config.setSchema(schema());
      config.setGenerateOperationalAttributes(false);
      config.setAuthenticationRequiredOperationTypes(OperationType.ADD, OperationType.MODIFY,
            OperationType.DELETE, OperationType.MODIFY_DN);
      config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
            InetAddress.getLoopbackAddress(), port, null));
      config.addInMemoryOperationInterceptor(this);
      server = new InMemoryDirectoryServer(config);
      server.addEntries(entries);
      server.startListening();
   }

   /** The standard schema plus the tagging, user and container definitions and the USN. */
   private static Schema schema() throws LDAPException {
      String oid = "( 1.3.6.1.4.1.32473.1."; // RFC 5612 example arc
      String text = "' SYNTAX 1.3.6.1.4.1.1466.115.121.1.15 EQUALITY caseExactMatch"
            + " SUBSTR caseExactSubstringsMatch";
      List<String> types = new ArrayList<String>();
      String[] single = { "vmwTaggingCategoryName", "vmwTaggingCategoryCardinality",
            "vmwTaggingCategoryVersion", "vmwTaggingCategoryDescription", "vmwTaggingTagName",
            "vmwTaggingTagDescription", "vmwTaggingTagVersion", "vmwTaggingObjectState",
            "userPrincipalName" };
      for (String name : single) {
         types.add(oid + types.size() + " NAME '" + name + text + " SINGLE-VALUE )");
      }
      for (String name : new String[] { "vmwTaggingCategoryAssociableType",
            "vmwTaggingCategoryUsedBy", "vmwTaggingTagUsedBy" }) {
         types.add(oid + types.size() + " NAME '" + name + text + " )");
      }
      // Kept on every entry, whatever its object classes.
      types.add(oid + types.size() + " NAME 'objectGUID" + text
            + " SINGLE-VALUE USAGE directoryOperation )");
      types.add(oid + types.size() + " NAME 'uSNChanged' EQUALITY integerMatch"
            + " ORDERING integerOrderingMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.27 SINGLE-VALUE"
            + " USAGE directoryOperation )");
      Attribute classes = new Attribute("objectClasses",
            oid + "100 NAME 'vmwTaggingCategoryModel' SUP top STRUCTURAL MUST ( cn $"
                  + " vmwTaggingCategoryName $ vmwTaggingCategoryCardinality ) MAY ("
                  + " vmwTaggingCategoryVersion $ vmwTaggingCategoryDescription $"
                  + " vmwTaggingCategoryAssociableType $ vmwTaggingCategoryUsedBy $"
                  + " vmwTaggingObjectState ) )",
            oid + "101 NAME 'vmwTaggingTagModel' SUP top STRUCTURAL MUST ( cn $ vmwTaggingTagName )"
                  + " MAY ( vmwTaggingTagDescription $ vmwTaggingTagUsedBy $ vmwTaggingTagVersion $"
                  + " vmwTaggingObjectState ) )",
            oid + "102 NAME 'container' SUP top STRUCTURAL MUST cn )",
            oid + "103 NAME 'user' SUP person STRUCTURAL MAY userPrincipalName )");
      return Schema.mergeSchemas(Schema.getDefaultStandardSchema(), new Schema(
            new Entry("cn=schema", new Attribute("attributeTypes", types), classes)));
   }

   private String nextUsn() {
      return String.valueOf(usn.incrementAndGet());
   }

   @Override
   public void processSearchRequest(InMemoryInterceptedSearchRequest request) {
      // Entries under cn=Deleted Objects are ordinary entries here, so a search over their subtree
      // returns them whether or not this control is sent, unlike a directory that hides deleted
      // objects unless the control is present.
      if (request.getRequest().hasControl(SHOW_DELETED_OID)) {
         SearchRequest search = request.getRequest().duplicate();
         search.removeControl(SHOW_DELETED_OID);
         request.setRequest(search);
      }
   }

   @Override
   public void processAddRequest(InMemoryInterceptedAddRequest request) {
      AddRequest add = request.getRequest().duplicate();
      add.replaceAttribute("uSNChanged", nextUsn());
      if (!add.hasAttribute("objectGUID")) {
         add.addAttribute("objectGUID", UUID.randomUUID().toString());
      }
      request.setRequest(add);
   }

   @Override
   public void processAddResult(InMemoryInterceptedAddResult result) {
      save(result.getResult());
   }

   @Override
   public void processModifyRequest(InMemoryInterceptedModifyRequest request) {
      List<Modification> mods = new ArrayList<Modification>();
      for (Modification m : request.getRequest().getModifications()) {
         // Removing a whole attribute the entry lacks is not an error here.
         boolean removeAll = m.getModificationType() == ModificationType.DELETE && !m.hasValue();
         // A standard LDAP server answers noSuchAttribute to a value-less DELETE of an absent
         // attribute, whereas a REPLACE with no values removes the attribute if it is present and
         // succeeds when it is absent.
         mods.add(removeAll ? new Modification(ModificationType.REPLACE, m.getAttributeName()) : m);
      }
      mods.add(new Modification(ModificationType.REPLACE, "uSNChanged", nextUsn()));
      request.setRequest(new ModifyRequest(request.getRequest().getDN(), mods,
            request.getRequest().getControls()));
   }

   @Override
   public void processModifyResult(InMemoryInterceptedModifyResult result) {
      save(result.getResult());
   }

   @Override
   public void processDeleteRequest(InMemoryInterceptedDeleteRequest request) throws LDAPException {
      DN dn = new DN(request.getRequest().getDN());
      if (!dn.isDescendantOf(deletedObjects, true)) {
         request.setProperty("entry", server.getEntry(dn.toString(), "*", "+"));
      }
   }

   /** After a delete, keeps the entry under cn=Deleted Objects. */
   @Override
   public void processDeleteResult(InMemoryInterceptedDeleteResult result) {
      Entry entry = (Entry) result.getProperty("entry");
      if (entry != null && result.getResult().getResultCode() == ResultCode.SUCCESS) {
         try {
            String cn = entry.getRDN().getAttributeValues()[0] + "#objectGUID:"
                  + entry.getAttributeValue("objectGUID");
            Entry deleted = entry.duplicate();
            deleted.setDN(new DN(new RDN("cn", cn), deletedObjects));
            deleted.setAttribute("cn", cn);
            deleted.setAttribute("uSNChanged", nextUsn());
            server.add(deleted);
         } catch (LDAPException e) {
            result.setResult(new LDAPResult(result.getMessageID(), e.getResultCode(),
                  "Deleted, but not kept under " + deletedObjects + ": " + e.getMessage(), null,
                  (String[]) null, null));
         }
      }
      save(result.getResult());
   }

   private synchronized void save(LDAPResult result) {
      if (result.getResultCode() == ResultCode.SUCCESS) {
         try {
            server.exportToLDIF(ldif.getPath(), true, true);
         } catch (LDAPException e) {
            throw new IllegalStateException("Cannot save " + ldif, e);
         }
      }
   }
}
