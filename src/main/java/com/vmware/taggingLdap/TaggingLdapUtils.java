/*
 * Reads and writes tagging categories and tags stored as LDAP entries. It opens a connection bound
 * with SASL over SRP, pages through category and tag entries whose uSNChanged is at or above a
 * given value, and searches a Deleted Objects container for removed entries. It also creates,
 * updates and deletes category entries. Category entries sit one level below the tagging base DN,
 * and tags are read from the whole subtree, with a tag's category id taken from its parent entry's
 * cn. Writes collect LdapMod operations through addSingleValAttr and addMultiValAttr, which drop
 * empty values, reject missing mandatory ones and choose ADD, REPLACE or DELETE.
 */
package com.vmware.taggingLdap;

import com.vmware.cis.tagging.CategoryModel;
import com.vmware.cis.tagging.TagModel;
import com.vmware.sso.interop.PlatformUtils;
import com.vmware.sso.interop.ldap.AlreadyExistsLdapException;
import com.vmware.sso.interop.ldap.BerValNative;
import com.vmware.sso.interop.ldap.ILdapConnection;
import com.vmware.sso.interop.ldap.ILdapConnectionEx;
import com.vmware.sso.interop.ldap.ILdapConnectionExWithGetConnectionString;
import com.vmware.sso.interop.ldap.ILdapEntry;
import com.vmware.sso.interop.ldap.ILdapMessage;
import com.vmware.sso.interop.ldap.ILdapPagedSearchResult;
import com.vmware.sso.interop.ldap.LdapControlNative;
import com.vmware.sso.interop.ldap.LdapMod;
import com.vmware.sso.interop.ldap.LdapOption;
import com.vmware.sso.interop.ldap.LdapScope;
import com.vmware.sso.interop.ldap.LdapSetting;
import com.vmware.sso.interop.ldap.LdapValue;
import com.vmware.sso.interop.ldap.NoSuchAttributeLdapException;
import com.vmware.sso.interop.ldap.NoSuchObjectLdapException;
import com.vmware.sso.interop.ldap.UnavailableCritExtensionLdapException;
import com.vmware.vapi.std.errors.AlreadyExists;
import com.vmware.vapi.std.errors.InvalidArgument;

import java.lang.reflect.Array;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TaggingLdapUtils {
   static private final Log _log = LogFactory.getLog(TaggingLdapUtils.class);

   private final static long DEFAULT_LDAP_NETWORK_TIMEOUT = 30; // seconds
   /**
    * Marker that starts the suffix on names in the Deleted Objects container;
    * getRefUriForDeletedItem and getCnOfDeletedEntry cut the value at this point.
    */
   private static final String DELETED_OBJECTS_DN_OBJECT_GUID_SUBSTR = "#objectGUID";
   public static final String INVALID_USN_CHANGED = "-1";
   public static final String INVALID_OBJECT_GUID = "INVALID_OBJECT_GUID";

   public static final String TAG_INFO_OBJ_FILTER = "objectClass=vmwTaggingTagModel";
   /**
    * Attributes fetched for tag entries by getTagModels and getTaggingInfoSubset. uSNChanged must
    * stay in the list, because the paged reader parses it from every entry to track the largest
    * value.
    */
   public static final String[] TAG_INFO_ATTRS = { "cn",
                                                   "vmwTaggingTagName",
                                                   "vmwTaggingTagDescription",
                                                   "vmwTaggingTagUsedBy",
                                                   "vmwTaggingTagVersion",
                                                   "uSNChanged" };

   public static final String[] TAG_INFO_ONLY_CN_ATTRS = {
      "cn" };

   /**
    * Attributes fetched for category entries. As with the tag list, uSNChanged is required,
    * because getCategoryModels parses it from every returned entry.
    */
   public static final String[] CATEGORY_INFO_ATTRS = {
      "cn",
      "vmwTaggingCategoryName",
      "vmwTaggingCategoryCardinality",
      "vmwTaggingCategoryVersion",
      "vmwTaggingCategoryDescription",
      "vmwTaggingCategoryAssociableType",
      "vmwTaggingCategoryUsedBy",
      "uSNChanged" };

   public static final String CATEGORY_INFO_OBJ_FILTER = "objectClass=vmwTaggingCategoryModel";

   private static final String LDAP_SERVER_SHOW_DELETED_OID = "1.2.840.113556.1.4.417";

   /**
    * @return an {@code ILdapConnection} bound to the Lotus server.
    */
   public static ILdapConnection getLdapConnection(LotusLocator locator) {
      // Times the connect-and-bind. A bind slower than 10000 ms still succeeds but leaves a
      // warning.
      long start = System.currentTimeMillis();
      ILdapConnection conn = getLdapConnectionInt(locator.getHostname(), locator.getPort(),
                                                  locator.getUsername(), locator.getPassword());
      long duration = System.currentTimeMillis() - start;
      if (duration > 10000L && _log.isWarnEnabled()) {
         _log.warn("Connection to Lotus took " + duration + "ms");
      }
      return conn;
   }

   /**
    * Returns a connection only after the bind succeeds. Any exception thrown on the way still
    * propagates. The finally block logs it and closes a connection that was opened but not bound.
    */
   private static ILdapConnection getLdapConnectionInt(String hostname, String port,
         String username, String pwd) {
      URI ldapsURI = null;
      ILdapConnectionEx ldapConn = null;
      boolean normalExit = false;
      try {
         // A port that is not a decimal integer throws NumberFormatException here, before ldapsURI
         // is set, so the error log shows a null uri.
         ldapsURI = PlatformUtils.getConnectionUriDefaultScheme(hostname, Integer.parseInt(port));
         // Uses LDAP protocol version 3, does not follow referrals, and sets a network timeout of
         // DEFAULT_LDAP_NETWORK_TIMEOUT (30 seconds).
         List<LdapSetting> connOptions = Arrays.asList(
               new LdapSetting(LdapOption.LDAP_OPT_PROTOCOL_VERSION, 3),
               new LdapSetting(LdapOption.LDAP_OPT_REFERRALS, Boolean.FALSE),
               new LdapSetting(LdapOption.LDAP_OPT_NETWORK_TIMEOUT, DEFAULT_LDAP_NETWORK_TIMEOUT));
         ldapConn = (ILdapConnectionEx)com.vmware.sso.interop.ldap.LdapConnectionFactory.getInstance()
               .getLdapConnection(ldapsURI, connOptions, true);
         // Use SASL over SRP
         ((ILdapConnectionExWithGetConnectionString)ldapConn).bindSaslSrpConnection(username, pwd);
         // The flag is set only after the bind returns, so a bind failure makes the finally block
         // close ldapConn.
         normalExit = true; // If we got here then the connection was successful.
         return ldapConn;
      } finally {
         if (!normalExit) {
            _log.error(String.format("Failed to connect to LDAP; uri: %s", ldapsURI));
            if (ldapConn != null) {
               ldapConn.close();
            }
         }
      }
   }

   /**
    * Convert all string values of the {@code attribute} attribute in
    * {@code entry} to a set.
    */
   public static Set<String> ldapToStringSet(ILdapEntry entry, String attribute) {
      // A missing attribute is treated as having no values and yields an empty set rather than an
      // exception.
      LdapValue[] vals = null;
      try {
         vals = entry.getAttributeValues(attribute);
      } catch (NoSuchAttributeLdapException nle) {
         if (_log.isTraceEnabled()) {
            _log.trace(String.format("ldapToStringSet caught %s", nle));
         }
      }
      return ldapToStringSet(vals);
   }

   /**
    * Convert the values of the {@code attribute} attribute in {@code entry}
    * into a String.  If there is not exactly one value of this attribute,
    * return null.
    */
   public static String ldapToString(ILdapEntry entry, String attribute) {
      // vals stays null when the attribute is absent, and getSingleValue also gives null for zero
      // or for two or more values. So the result is a string only when there is exactly one raw
      // value.
      LdapValue val = null;
      try {
         LdapValue[] vals = entry.getAttributeValues(attribute);
         val = getSingleValue(vals);
      } catch (NoSuchAttributeLdapException nle) {
         if (_log.isTraceEnabled()) {
            _log.trace(String.format("ldapToString caught %s", nle));
         }
      }
      return val != null ? val.toString() : null;
   }

   /**
    * Convert an {@code LdapValue[]} to a set of strings.
    */
   public static Set<String> ldapToStringSet(LdapValue[] attrValues) {
      // Null input gives an empty set. Values with the same string form collapse into one element.
      Set<String> strValues = new HashSet<String>();
      if (attrValues == null) {
         return strValues;
      }
      for (int i = 0; i < attrValues.length; i++) {
         strValues.add(attrValues[i].toString());
      }
      return strValues;
   }

   /**
    * Extract the refUri from an RDN, if any
    *
    * @param rdn
    *           DN's leading RDN
    * @return extracted refUri value
    */
   public static String getRefUri(String rdn) {
      // Splits at the first '=' and trims the rest, so "cn= abc " yields "abc". A string without
      // '=' gives null.
      int index = rdn.indexOf("=");
      if (index == -1) {
         return null;
      }
      return rdn.substring(index + 1).trim();
   }

  /**
   * Extract the refUri value for a deleted object from an RDN, if any. Deleted
   * items' values carry a {@code #objectGUID} suffix, which is stripped.
   *
   * <p>E.g. a value of
   * <code>
   * /resources/66f9c5cc-9ed0-47c9-9baf-05a62ab032f5#objectGUID:4878051e-f600-4e02-9fb2-905810fc958c
   * </code>
   * yields
   * <code>
   * /resources/66f9c5cc-9ed0-47c9-9baf-05a62ab032f5
   * </code>
   *
   * @param rdn
   *           DN's reference to the deleted object
   * @return extracted refUri value
   */
   public static String getRefUriForDeletedItem(String rdn) {
      int index = rdn.indexOf("=");
      if (index == -1) {
        return null;
      }
      // Keeps everything after the first '=' before looking for the suffix, so an '=' inside the
      // value is kept.
      rdn = rdn.substring(index + 1).trim();
      index = rdn.indexOf(DELETED_OBJECTS_DN_OBJECT_GUID_SUBSTR);
      if (index == -1) {
          return rdn;
      } else {
          return rdn.substring(0,index).trim();
      }
   }

   /**
    * @return The next usnChanged value; "0" is returned unchanged.
    */
   public static String getNextUsnChanged(String lastSeenChange) {
      // "0" is passed back as it is. Any other value must parse as a long, so "41" becomes "42". A
      // non-numeric string throws NumberFormatException, and null throws NullPointerException.
      if (lastSeenChange.equals("0")) {
         return lastSeenChange;
      }
      return String.valueOf(Long.parseLong(lastSeenChange) + 1);
   }

  /**
   * Unlike ldapToString, values are deduplicated into a set before the single-value check. Two
   * values with the same string form therefore still produce that string, while two different
   * values produce null.
   */
  public static String ldapEntryToString(ILdapEntry entry, String attr) {
     Set<String> vals = ldapEntryToStringSet(entry, attr);
     return getSingleValue(vals.toArray(new String[vals.size()]));
  }

  public static Set<String> ldapEntryToStringSet(ILdapEntry entry, String attr) {
     LdapValue[] vals = null;
     try {
        vals = entry.getAttributeValues(attr);
     } catch (NoSuchAttributeLdapException nle) {
        if (_log.isDebugEnabled()) {
           _log.debug("No attribute found or is unset: " + attr);
        }
     }
     return ldapValsToStringSet(vals);
  }

  private static Set<String> ldapValsToStringSet(LdapValue[] vals) {
     Set<String> strVals = new HashSet<String>();
     if (vals == null) {
        return strVals;
     }
     for (LdapValue val : vals) {
        strVals.add(val.toString());
     }
     return strVals;
  }

  /**
   * Returns the only element of a one-element array. Null, empty and longer arrays all give null.
   */
  private static <T> T getSingleValue(T[] arr) {
     return arr != null && arr.length == 1 ? arr[0] : null;
  }

  /**
   * Takes the cn of the second RDN. For "cn=tag1,cn=cat1,cn=base", getParentRdn gives "cn=cat1"
   * and getCn gives "cat1". The dn needs at least one comma, because otherwise getParentRdn
   * returns null and getCn receives null.
   */
  public static String getParentCn(String dn) {
     return getCn(getParentRdn(dn));
  }

  private static String getParentRdn(String dn) {
     int index = dn.indexOf(",");
     if (index == -1) {
        return null;
     }
     // Cuts at the first comma and then takes the leading RDN of what remains.
     return getCurRdn(dn.substring(index + 1)).trim();
  }

  /**
   * A dn without a comma is returned whole, untrimmed. Otherwise the part before the first comma
   * is returned, trimmed.
   */
  public static String getCurRdn(String dn) {
     int index = dn.indexOf(",");
     if (index == -1) {
        return dn;
     }
     return dn.substring(0, index).trim();
  }

  private static String getCn(String rdn) {
     int index = rdn.indexOf("=");
     if (index == -1) {
        return null;
     }
     return rdn.substring(index + 1).trim();
  }

  /**
   * Holder for one page of categories. Pass prevPagedSearchResult back into the next
   * getCategoryModels call to continue the same paged search, and stop once last is true.
   */
  public static class CategoryModelPagedResults {
    public List<CategoryModel> objects = new ArrayList<CategoryModel>();
    public ILdapPagedSearchResult prevPagedSearchResult = null;
    public boolean last = false;
    public long prevMaxUsnChanged = 0;  // Max UsnChanged seen from previous page batch
  }

  /**
   * Runs one page of a one-level search under the tagging base, filtered on uSNChanged >=
   * usnChanged. For usnChanged 42 the filter is
   * "(&(objectClass=vmwTaggingCategoryModel)(uSNChanged>=42))". Each entry becomes a
   * CategoryModel, and the largest uSNChanged on the page is recorded.
   */
  public static CategoryModelPagedResults getCategoryModels(
      final ILdapConnection conn,LotusLocator lotusLocator,
      int pageSize, long usnChanged, ILdapPagedSearchResult prevPagedSearchResult) {

     ILdapPagedSearchResult message = null;

     CategoryModelPagedResults result = new CategoryModelPagedResults();
     List<CategoryModel> catResults = new ArrayList<CategoryModel>();

     long seen = 0;
     // max starts at 0, so an empty page reports prevMaxUsnChanged 0.
     long max = 0;
     try  {

       String filter = String.format("(&(%s)(%s>=%s))", CATEGORY_INFO_OBJ_FILTER,
             "uSNChanged", usnChanged);

       // Search and get next page handler if any
       message = conn.search_one_page(lotusLocator.fetchTaggingBaseDn(),
             LdapScope.SCOPE_ONE_LEVEL, filter, new ArrayList<String>(Arrays.asList(CATEGORY_INFO_ATTRS)),
          pageSize, prevPagedSearchResult);

       ILdapEntry[] entries = message.getEntries();
       if (entries != null) {
         for (ILdapEntry entry : entries) {
           catResults.add(parseCategoryEntry(entry));
           // Every entry must carry exactly one uSNChanged value. Otherwise ldapEntryToString
           // returns null and Long.parseLong throws NumberFormatException.
           seen = Long.parseLong(ldapEntryToString(entry, "uSNChanged"));
           if (seen > max) {
             max = seen;
           }
         }
       }
     }
     catch (NoSuchObjectLdapException noe) {
       // When the search throws this exception, message is still null. The caller then gets an
       // empty holder with last false and a null search handle.
       return result;
     } finally {
      // Runs on both the normal and the exception path. A finished search is closed here, yet the
      // closed handle is still stored in the result below, so callers must check last before
      // reusing it.
      if (message != null && message.isSearchFinished()) {
        // If recieved all LDAP entries, don't need the handler
        message.close();
        result.last = true;
      }
     }

     result.prevPagedSearchResult = message;
     result.objects = catResults;
     // Provides the current max USN so we can use to get next page of LDAP results
     result.prevMaxUsnChanged = max;

     return result;
  }

  /**
   * Missing optional attributes fall back to an empty description and to empty sets. Cardinality
   * must be present and must match a Cardinality constant once upper-cased, so "single" maps to
   * SINGLE; a missing value throws NullPointerException and an unknown one throws
   * IllegalArgumentException.
   */
  private static CategoryModel parseCategoryEntry(ILdapEntry entry) {
     final CategoryModel category = new CategoryModel();
     category.setId( ldapEntryToString(
           entry, "cn"));
     category.setName(ldapEntryToString(
           entry, "vmwTaggingCategoryName"));
     category.setCardinality(CategoryModel.Cardinality.valueOf( ldapEntryToString(
           entry, "vmwTaggingCategoryCardinality").toUpperCase()));
     String desc = ldapEntryToString(
           entry, "vmwTaggingCategoryDescription");
     if (desc == null) {
      category.setDescription("");
     } else {
      category.setDescription(desc);
     }
     category.setAssociableTypes(ldapEntryToStringSet(
           entry, "vmwTaggingCategoryAssociableType"));
     category.setUsedBy(ldapEntryToStringSet(
           entry, "vmwTaggingCategoryUsedBy"));
     return category;
  }

  /**
   * Tag counterpart of CategoryModelPagedResults, with the same paging rules for
   * prevPagedSearchResult, last and prevMaxUsnChanged.
   */
  public static class TagModelPagedResults {
    public List<TagModel> objects = new ArrayList<TagModel>();
    public ILdapPagedSearchResult prevPagedSearchResult = null;
    public boolean last = false;
    public long prevMaxUsnChanged = 0;  // Max UsnChanged seen from previous page batch
  }

  /**
   * Same paging flow as getCategoryModels, but it searches the whole subtree, because tag entries
   * are found below category entries. Each tag's category id comes from its parent dn.
   */
  public static TagModelPagedResults getTagModels(
      final ILdapConnection conn, LotusLocator lotusLocator,
      int pageSize, long usnChanged, ILdapPagedSearchResult prevPagedSearchResult) {

     ILdapPagedSearchResult message = null;

     TagModelPagedResults result = new TagModelPagedResults();
     List<TagModel> tagResults = new ArrayList<TagModel>();

     long seen = 0;
     long max = 0;
     try {
       String filter = String.format("(&(%s)(%s>=%s))", TAG_INFO_OBJ_FILTER,
          "uSNChanged", usnChanged);

       // Search and get next page handler if any
       message = conn.search_one_page(lotusLocator.fetchTaggingBaseDn(),
             LdapScope.SCOPE_SUBTREE, filter, new ArrayList<String>(Arrays.asList(TAG_INFO_ATTRS)),
          pageSize,
          prevPagedSearchResult);

       ILdapEntry[] entries = message.getEntries();
       if (entries != null) {
         for (ILdapEntry entry : entries) {
           tagResults.add(parseTagEntry(entry));
           // As for categories, an entry without a single uSNChanged value makes Long.parseLong
           // throw NumberFormatException.
           seen = Long.parseLong(ldapEntryToString(entry, "uSNChanged"));
           if (seen > max) {
             max = seen;
           }
         }
       }
     }
     catch (NoSuchObjectLdapException noe) {
      return result;
     } finally {
      if (message != null && message.isSearchFinished()) {
        // If recieved all LDAP entries, don't need the handler
        message.close();
        result.last = true;
      }
     }

     result.prevPagedSearchResult = message;
     result.objects = tagResults;
     // Provides the current max USN so we can use to get next page of LDAP results
     result.prevMaxUsnChanged = max;

     return result;
  }

  /**
   * Fills a TagModel from one entry. A missing description becomes "", and a missing used-by
   * attribute becomes an empty set.
   */
  private static TagModel parseTagEntry(ILdapEntry entry) {
     final TagModel tag = new TagModel();
     tag.setId(ldapEntryToString(
           entry, "cn"));
     tag.setName(ldapEntryToString(
           entry, "vmwTaggingTagName"));
     String desc = ldapEntryToString(
           entry, "vmwTaggingTagDescription");
     if (desc == null) {
      tag.setDescription("");
     } else {
      tag.setDescription(desc);
     }
     tag.setUsedBy(ldapEntryToStringSet(
           entry, "vmwTaggingTagUsedBy"));
     // The category id is the cn of the parent entry.
     tag.setCategoryId(getParentCn(entry.getDN()));
     return tag;
  }

  /**
   * Search Delete Objects container looking for attribute objectClass according
   * to the supplied filter. Look outside the entry subtree for this filter. This
   * can be done by querying the cn=Deleted Objects container object, as opposed
   * to using a subtree search since deleted entries belong to that container,
   * and not necessarily to the corresponding object in the hierarchy.
   *
   * @param baseDn   baseDn of the search
   * @param objectClassPrefix prefix to match objectClass attribute
   * @param lastSeenChange value of last replicated change
   * @return <code>ILdapMessage</code> object.
   */
  public static ILdapMessage getDeletedObjects( final ILdapConnection ldapConn,
        final String baseDn, final String objectClassPrefix, final String lastSeenChange ) {

     // Asks for values as well as attribute names. The list also carries a trailing null entry,
     // which is passed on unchanged.
     boolean attributesOnly = false;
     List<String> changeDetectionAttrs = new ArrayList<String>();
     changeDetectionAttrs.add("objectClass");
     changeDetectionAttrs.add("uSNChanged");
     changeDetectionAttrs.add(null);

     return searchDeletedContainer(ldapConn, baseDn, objectClassPrefix, lastSeenChange,
           attributesOnly, changeDetectionAttrs);
  }

  /**
   * Searches the subtree of "cn=Deleted Objects,<baseDn>" with a show-deleted server control. The
   * objectClass filter is a prefix match, so prefix "vmwTagging" and lastSeenChange "100" give
   * "(&(objectClass=vmwTagging*)(uSNChanged>=100))". The returned message stays open, and the
   * caller must close it.
   */
  private static ILdapMessage searchDeletedContainer(ILdapConnection ldapConn, String baseDn,
        String objectClassPrefix, String lastSeenChange, boolean attributesOnly,
        List<String> changeDetectionAttrs) {
     // Create server controls
     LdapControlNative delObjCtrl = new LdapControlNative(
           LDAP_SERVER_SHOW_DELETED_OID,
           new BerValNative(), '1');
     List<LdapControlNative> changeDetectionSctrls = new ArrayList<LdapControlNative>();
     changeDetectionSctrls.add(delObjCtrl);

     String baseDeletedObjDn = "cn=Deleted Objects," + baseDn;
     String filterPlaceholder = "(&(objectClass=%1$s*)(%2$s>=%3$s))";
     String filter = String.format(filterPlaceholder, objectClassPrefix,
           "uSNChanged", lastSeenChange);


     try {
        return ldapConn.search_ext(baseDeletedObjDn, LdapScope.SCOPE_SUBTREE, filter,
              changeDetectionAttrs, attributesOnly, changeDetectionSctrls, null , null ,
              0);
     } catch ( UnavailableCritExtensionLdapException e ) {
        // Unsupported critical extension
        if ( _log.isWarnEnabled() ) {
           _log.warn(String.format("Extension LDAP_SERVER_SHOW_DELETED_OID unavailable; oid:'%s'",
                 LDAP_SERVER_SHOW_DELETED_OID) + e.getMessage());
        }
        // Logs that the control is not supported and rethrows the same exception, so callers still
        // see the failure.
        throw e;
     }
  }

  /**
   * Returns the largest uSNChanged among deleted entries that match the prefix, as a string, or
   * "0" when there are none.
   */
  public static String getDeletedObjectsMaxUsn( final ILdapConnection ldapConn,
        final String baseDn, final String objectClassPrefix ) {
     boolean attributesOnly = false;
     List<String> changeDetectionAttrs = new ArrayList<String>();
     changeDetectionAttrs.add("uSNChanged");
     changeDetectionAttrs.add(null);
     String newMax = "0"; //Assume "0" for max USN if no deleted objects at all.

     String lastSeenChange = "1";  //simply initializing
     // A lower bound of "1" matches every entry with a positive uSNChanged.
     ILdapMessage msg = searchDeletedContainer(ldapConn, baseDn, objectClassPrefix,
           lastSeenChange, attributesOnly, changeDetectionAttrs);

     ILdapEntry[] entries = msg.getEntries();
     if ((entries == null) || (entries.length == 0)) {
       // There are no deleted objects
       _log.info("no deleted tagging objects");
       msg.close();
       return newMax;
     }

     for (ILdapEntry entry : entries) {
        String objectUsnChanged = ldapEntryToString(
              entry, "uSNChanged");
        // Compares the values as numbers while keeping the string form, so "12" beats "7" even
        // though it sorts before it as text.
        if ( Long.parseLong(objectUsnChanged) > Long.parseLong(newMax) ) {
           newMax = objectUsnChanged;
        }
     }
     // The message is closed on both return paths.
     msg.close();
     return newMax;
  }

  /*
   * Example rdn and resulting cn output
   * cn=TAG-urn:com:vmware:tagging-skyscraper~tag1#objectGUID:beca082c-f8c7-4653-9bbf-c33d6818abb4
   * output -> TAG-urn:com:vmware:tagging-skyscraper~tag1
   */
  public static String getCnOfDeletedEntry(String rdn) {
      _log.debug("Deleted rdn " + rdn);
      // rdn must contain '='. Otherwise getCn returns null and the indexOf call below throws
      // NullPointerException.
      rdn =  getCn(rdn);
      int index = rdn.indexOf(DELETED_OBJECTS_DN_OBJECT_GUID_SUBSTR);
      if (index == -1) {
          return rdn;
      } else {
         return rdn.substring(0,index).trim();
      }
  }

  /**
   * Fetches only the categories or tags whose cn is in ids, and returns CategoryModel or TagModel
   * objects according to isCategory. For ids ["a","b"], the tag filter is
   * "(&(|(cn=a)(cn=b))(objectClass=vmwTaggingTagModel))".
   */
  public static List<Object> getTaggingInfoSubset(
      ILdapConnection conn, String baseDn,
      boolean isCategory, List<String> ids) {

    LdapScope scope = LdapScope.SCOPE_SUBTREE;
    String[] attrs = TAG_INFO_ATTRS;
    String objectType = TAG_INFO_OBJ_FILTER;

    // Categories are searched one level down and tags across the subtree, matching the paged
    // readers.
    if (isCategory) {
      scope = LdapScope.SCOPE_ONE_LEVEL;
      attrs = CATEGORY_INFO_ATTRS;
      objectType = CATEGORY_INFO_OBJ_FILTER;
    }

    StringBuilder filterIds = new StringBuilder();
    filterIds.append("|");
    for (String id : ids) {
        // Each id is escaped so that filter characters in an id cannot change the filter's
        // structure.
        filterIds.append(String.format("(%s=%s)", "cn", escapeFilterValue(id)));
    }

    ILdapMessage message = null;
    List<Object> result = new ArrayList<Object>();

    // An empty id list returns before any search, since "(|)" would match no entries anyway.
    if (ids.isEmpty()) {
      return result;
    }

    try {

       String filter = String.format("(&(%s)(%s))", filterIds, objectType);

       message = conn.search(baseDn, scope, filter, attrs, false);

       ILdapEntry[] entries = message.getEntries();
       if (entries != null) {
         for (ILdapEntry entry : entries) {
           result.add(isCategory ? parseCategoryEntry(entry) : parseTagEntry(entry));
         }
       }
    }
    catch (NoSuchObjectLdapException noe) {
      _log.info("getTaggingInfoSubset: No objects found");
      return result;
    } finally {
     // The message is closed whether entries were read or the search failed.
     if (message != null) {
       message.close();
     }
    }
    return result;
  }

  // Escapes LDAP filter special characters in an assertion value.
  private static String escapeFilterValue(String value) {
    if (value == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '\\': sb.append("\\5c"); break;
        case '*': sb.append("\\2a"); break;
        case '(': sb.append("\\28"); break;
        case ')': sb.append("\\29"); break;
        case '\0': sb.append("\\00"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Adds a new category entry at "cn=<id>,<tagging base DN>" with version 0 and state CREATE.
   * Every mandatory value must be non-empty. info.getCardinality() must not be null, because
   * name() is called on it before any check.
   */
  public static void createCategory(ILdapConnection conn, final CategoryModel info,
   LotusLocator lotusLocator, String usnChanged) throws AlreadyExists, InvalidArgument {

   if (_log.isDebugEnabled()) {
      _log.debug("Creating category start - " + info.getId());
   }
   String id = info.getId();
   try {
     List<LdapMod> attrs = new ArrayList<LdapMod>();
     addSingleValAttr(attrs, true, true, "cn", id);
     addSingleValAttr(attrs, true, true, "objectClass",
           "vmwTaggingCategoryModel");
     addSingleValAttr(attrs, true, true, "vmwTaggingCategoryName", info.getName());
     addSingleValAttr(attrs, true, true, "vmwTaggingCategoryCardinality", info.getCardinality().name());
     addSingleValAttr(attrs, true, true, "vmwTaggingCategoryVersion", String.valueOf(0));
     addSingleValAttr(attrs, true, true, "vmwTaggingObjectState",
           "CREATE");
     // uSNChanged is written only when the caller supplies a value.
     if (usnChanged != null) {
       addSingleValAttr(attrs, true, true, "uSNChanged", usnChanged);
     }
     addSingleValAttr(attrs, false, true, "vmwTaggingCategoryDescription", info.getDescription());
     addMultiValAttr(attrs, false, true, "vmwTaggingCategoryAssociableType",
           info.getAssociableTypes() == null ? null : info.getAssociableTypes().toArray(new String[info.getAssociableTypes().size()]));
     // Passing null for an optional attribute of a new entry adds no operation, so a new category
     // starts with no used-by values.
     addMultiValAttr(attrs, false, true, "vmwTaggingCategoryUsedBy", null);

     String cn = composeDn("cn", id, lotusLocator.fetchTaggingBaseDn());
     conn.addObject(cn, attrs.toArray(new LdapMod[attrs.size()]));

     if (_log.isDebugEnabled()) {
        _log.debug("Creating category end - " + info.getId());
     }
   } catch (AlreadyExistsLdapException ale) {
     // Maps the LDAP duplicate-entry error to the vAPI AlreadyExists error.
     throw new AlreadyExists();
   } catch (IllegalArgumentException iae) {
     // Catches the IllegalArgumentException that addMultiValAttr throws for a missing mandatory
     // value and maps it to InvalidArgument.
     throw new InvalidArgument();
   }
  }

  /**
   * Replaces the category's attributes in a single modify call, resetting version to 0 and state
   * to EDIT. An empty description or associable-type set turns into a DELETE of that attribute. A
   * missing mandatory value propagates as IllegalArgumentException, because nothing here catches
   * it. Used-by values are not touched.
   */
  public static void updateCategory(ILdapConnection conn, final CategoryModel info,
   LotusLocator lotusLocator, String usnChanged) throws AlreadyExists, InvalidArgument {

   String id = info.getId();
   List<LdapMod> attrs = new ArrayList<LdapMod>();
   addSingleValAttr(attrs, true, false, "vmwTaggingCategoryName", info.getName());
   addSingleValAttr(attrs, true, false, "vmwTaggingCategoryCardinality", info.getCardinality().name());
   addSingleValAttr(attrs, true, false, "vmwTaggingCategoryVersion",
         String.valueOf(0));
   addSingleValAttr(attrs, true, false, "vmwTaggingObjectState",
         "EDIT");
   addSingleValAttr(attrs, false, false, "vmwTaggingCategoryDescription", info.getDescription());
   addMultiValAttr(attrs, false, false, "vmwTaggingCategoryAssociableType",
         info.getAssociableTypes() == null ? null : info.getAssociableTypes().toArray(new String[info.getAssociableTypes().size()]));

   if (usnChanged != null) {
     // Update the current USN; the entry has one already, so it is replaced.
     addSingleValAttr(attrs, true, false, "uSNChanged", usnChanged);
   }

   String cn = composeDn("cn", id, lotusLocator.fetchTaggingBaseDn());
   conn.modifyObject(cn, attrs.toArray(new LdapMod[attrs.size()]));

   if (_log.isDebugEnabled()) {
      _log.debug("Update category info end - " + info.getId());
   }
  }

  /**
   * Wraps one value in an array, so a null or "" value counts as empty after sanitizeInput.
   */
  public static void addSingleValAttr(List<LdapMod> attrs, boolean isMandatory,
        boolean isNewEntry, String attrName, String attrValue) {
     addMultiValAttr(attrs, isMandatory, isNewEntry, attrName, new String[] {attrValue});
  }

  /**
   * Values present: ADD for a new entry, otherwise REPLACE. No values and mandatory: throws
   * IllegalArgumentException. No values, optional and new entry: nothing is added. No values,
   * optional and existing entry: a DELETE of the whole attribute.
   */
  public static void addMultiValAttr(List<LdapMod> attrs, boolean isMandatory,
        boolean isNewEntry, String attrName, String[] attrValues) {
     attrValues = sanitizeInput(attrValues);
     if (!isEmptyAttribute(attrValues)) {
        LdapMod.LdapModOperation op = isNewEntry ? LdapMod.LdapModOperation.ADD : LdapMod.LdapModOperation.REPLACE;
        attrs.add(new LdapMod(op, attrName, attrValues));
     } else {
        if (isMandatory) {
           String message = "Missing required attribute : " + attrName;
           if (_log.isErrorEnabled()) {
              _log.error(message);
           }
           throw new IllegalArgumentException(message);
        }
        if (!isNewEntry) {
          attrs.add(new LdapMod(LdapMod.LdapModOperation.DELETE, attrName, (String[])null));
        }
     }
  }

  /**
   * Drops every null and "" element, so {"a", "", null} becomes {"a"}. A null array stays null.
   */
  private static String[] sanitizeInput(String[] values) {
    if (values == null) {
      return values;
    }
    List<String> list = new ArrayList<String>(Arrays.asList(values));
    list.removeAll(Arrays.asList("", null));
    return list.toArray(new String[list.size()]);
  }

  /**
   * Inside this class it is only called with String arrays, so the array branch decides. Strings
   * and collections are also checked for emptiness, and any other type throws
   * IllegalArgumentException.
   */
  private static boolean isEmptyAttribute(Object obj) {
     if (obj == null) {
        return true;
     }
     if (obj.getClass().equals(String.class)) {
        return ((String)obj).isEmpty();
     }
     if (obj.getClass().isArray()) {
        return Array.getLength(obj) == 0;
     }
     if (obj instanceof java.util.Collection<?>) {
        return ((Collection<?>)obj).isEmpty();
     }
     String message = "String, java.lang.Array or java.util.Collection expected " +
           "but " + obj.getClass().getName() + " was found ";
     if (_log.isErrorEnabled()) {
        _log.error(message);
     }
     throw new IllegalArgumentException(message);
  }

  /**
   * Joins the parts as they are, so composeDn("cn", "c1", "cn=base") gives "cn=c1,cn=base".
   */
  public static String composeDn(String rdnAttrName, String rdnAttrValue, String parentDn) {
     return String.format("%s=%s,%s", rdnAttrName, rdnAttrValue, parentDn);
  }

  /**
   * Deletes the category entry together with its whole subtree, which includes tag entries stored
   * beneath it. NoSuchObjectLdapException reaches the caller when the entry does not exist.
   */
  public static void deleteCategory(ILdapConnection conn, LotusLocator locator, String id) {
    try {
      conn.deleteObjectTree(composeDn(
          "cn", id, locator.fetchTaggingBaseDn()));
    } catch (NoSuchObjectLdapException noe) {
      throw noe;
    }
  }
}
