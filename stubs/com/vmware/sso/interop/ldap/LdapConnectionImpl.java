/*
 * Stand-in for the interop library's LDAP connection implementation, over an UnboundID
 * LDAPConnection. LDAP errors become LdapExceptions.
 */
package com.vmware.sso.interop.ldap;

import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.DereferencePolicy;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class LdapConnectionImpl implements ILdapConnectionExWithGetConnectionString {
   private final LDAPConnection conn;

   LdapConnectionImpl(LDAPConnection conn) {
      this.conn = conn;
   }

   /** Binds as the entry whose userPrincipalName is the user (or as the user, taken as a DN). */
   @Override
   public void bindSaslSrpConnection(String user, String password) {
      try {
         String dn = user;
         Filter upn = Filter.createEqualityFilter("userPrincipalName", user);
         for (String base : conn.getRootDSE().getNamingContextDNs()) {
            SearchResultEntry entry = conn.searchForEntry(base, SearchScope.SUB, upn, "1.1");
            if (entry != null) {
               dn = entry.getDN();
            }
         }
         conn.bind(dn, password);
      } catch (LDAPException e) {
         throw LdapException.of(e);
      }
   }

   @Override
   public ILdapMessage search(String base, LdapScope scope, String filter, String[] attributes,
         boolean attributesOnly) {
      return search_ext(base, scope, filter, attributes == null ? null : Arrays.asList(attributes),
            attributesOnly, null, null, null, 0);
   }

   @Override
   public ILdapMessage search_ext(String base, LdapScope scope, String filter,
         List<String> attributes, boolean attributesOnly, List<LdapControlNative> serverControls,
         List<LdapControlNative> clientControls, Integer timeLimitSeconds, int sizeLimit) {
      SearchRequest request = request(base, scope, filter, attributes, attributesOnly,
            timeLimitSeconds == null ? 0 : timeLimitSeconds, sizeLimit);
      for (LdapControlNative c : serverControls == null ? Collections.<LdapControlNative>emptyList()
            : serverControls) {
         request.addControl(c.toControl());
      }
      return run(request);
   }

   @Override
   public ILdapPagedSearchResult search_one_page(String base, LdapScope scope, String filter,
         List<String> attributes, int pageSize, ILdapPagedSearchResult previous) {
      SearchRequest request = request(base, scope, filter, attributes, false, 0, 0);
      request.addControl(new SimplePagedResultsControl(pageSize,
            previous == null ? null : ((Message) previous).cookie));
      return run(request);
   }

   private static SearchRequest request(String base, LdapScope scope, String filter,
         List<String> attributes, boolean attributesOnly, int timeLimit, int sizeLimit) {
      List<String> attrs = new ArrayList<String>();
      if (attributes != null) {
         for (String a : attributes) {
            if (a != null) {
               attrs.add(a);
            }
         }
      }
      try {
         return new SearchRequest(base, scope.scope, DereferencePolicy.NEVER, sizeLimit, timeLimit,
               attributesOnly, filter, attrs.toArray(new String[0]));
      } catch (LDAPException e) {
         throw LdapException.of(e);
      }
   }

   private Message run(SearchRequest request) {
      try {
         SearchResult result = conn.search(request);
         SimplePagedResultsControl paged = SimplePagedResultsControl.get(result);
         List<SearchResultEntry> found = result.getSearchEntries();
         ILdapEntry[] entries = new ILdapEntry[found.size()];
         for (int i = 0; i < entries.length; i++) {
            entries[i] = new LdapEntry(found.get(i));
         }
         return new Message(entries,
               paged != null && paged.moreResultsToReturn() ? paged.getCookie() : null);
      } catch (LDAPException e) {
         throw LdapException.of(e);
      }
   }

   @Override
   public void addObject(String dn, LdapMod[] attributes) {
      Entry entry = new Entry(dn);
      for (LdapMod mod : attributes) {
         entry.addAttribute(mod.name, mod.values);
      }
      try {
         conn.add(entry);
      } catch (LDAPException e) {
         throw LdapException.of(e);
      }
   }

   @Override
   public void modifyObject(String dn, LdapMod[] mods) {
      List<Modification> changes = new ArrayList<Modification>();
      for (LdapMod m : mods) {
         changes.add(m.values == null ? new Modification(m.operation.type, m.name)
               : new Modification(m.operation.type, m.name, m.values));
      }
      try {
         conn.modify(dn, changes);
      } catch (LDAPException e) {
         throw LdapException.of(e);
      }
   }

   @Override
   public void deleteObjectTree(String dn) {
      try {
         List<DN> dns = new ArrayList<DN>();
         for (SearchResultEntry e : conn.search(dn, SearchScope.SUB, "(objectClass=*)", "1.1")
               .getSearchEntries()) {
            dns.add(e.getParsedDN());
         }
         // DNs sort parents before their children, so the reverse order deletes children first.
         dns.sort(Collections.reverseOrder());
         for (DN d : dns) {
            conn.delete(d.toString());
         }
      } catch (LDAPException e) {
         throw LdapException.of(e);
      }
   }

   @Override
   public void close() {
      conn.close();
   }

   private static class LdapEntry implements ILdapEntry {
      private final Entry entry;

      LdapEntry(Entry entry) {
         this.entry = entry;
      }

      @Override
      public String getDN() {
         return entry.getDN();
      }

      @Override
      public LdapValue[] getAttributeValues(String name) {
         Attribute a = entry.getAttribute(name);
         if (a == null) {
            throw new NoSuchAttributeLdapException("No " + name + " in " + entry.getDN(), null);
         }
         String[] values = a.getValues();
         LdapValue[] result = new LdapValue[values.length];
         for (int i = 0; i < values.length; i++) {
            result[i] = new LdapValue(values[i]);
         }
         return result;
      }

      @Override
      public String toString() {
         return entry.getDN();
      }
   }

   /** A search result; a page of a paged search keeps the server's cookie (null when done). */
   private static class Message implements ILdapPagedSearchResult {
      private ILdapEntry[] entries;
      private final ASN1OctetString cookie;

      Message(ILdapEntry[] entries, ASN1OctetString cookie) {
         this.entries = entries;
         this.cookie = cookie;
      }

      @Override
      public ILdapEntry[] getEntries() {
         return entries;
      }

      @Override
      public boolean isSearchFinished() {
         return cookie == null;
      }

      @Override
      public void close() {
         entries = null;
      }
   }
}
