/*
 * Mirrors tagging categories and tags from an LDAP directory into the sync provider's item
 * metadata store, reading only entries whose uSNChanged is above the last-seen value recorded in
 * the foreign domain's join properties file. Construction builds the connection factory and
 * compares the directory's root object GUID with the stored one, zeroing the stored USNs when it
 * differs. performMetadataMaintenance pages through categories, then tags, then deleted objects
 * inside one store transaction. When anything changed, it sets the local tick count and calls
 * postMetadataMaintenanceUpdates, which writes the highest USNs gathered in the maxSeen fields
 * back to the file. The firstSyncOnInstance flag makes the next delete pass only record the
 * current maximum deleted USN instead of applying old deletes.
 */
package com.vmware.tagging60SyncProvider;

import com.vmware.cis.tagging.CategoryModel;
import com.vmware.cis.tagging.TagModel;
import com.vmware.hvc.lotus.LdapUtil;
import com.vmware.hvc.service.Utils;
import com.vmware.hvc.setup.ServiceUtil;
import com.vmware.sso.interop.ldap.ILdapConnection;
import com.vmware.sso.interop.ldap.ILdapEntry;
import com.vmware.sso.interop.ldap.ILdapMessage;
import com.vmware.sso.interop.ldap.ILdapPagedSearchResult;
import com.vmware.taggingLdap.LdapConnectionFactory;
import com.vmware.taggingLdap.LotusLocator;
import com.vmware.taggingLdap.TaggingLdapUtils;
import com.vmware.taggingSyncProvider.ProviderConstants;
import com.vmware.taggingSyncProvider.TaggingDeleteDetector;
import com.vmware.taggingSyncProvider.TaggingSyncProvider;
import com.vmware.vsync.data.ItemSyncVersion;
import com.vmware.vsync.data.knowledge.SyncKnowledge;
import com.vmware.vsync.metadataservices.ItemMetadata;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TaggingLdapReadApiWriteProvider
      extends
         TaggingSyncProvider
{
   protected LotusLocator lotusLocator;
   public LdapConnectionFactory factory;
   protected boolean isLocalProvider;

   /**
    * Connection settings are read only when initLdapConnection builds the factory, so changing
    * them afterwards does not affect the existing factory.
    */
   protected int connectMaxAttempts = 15;
   protected int connectRetryInterval = 5;
   protected int maxIdleInterval = 120;
   protected int maxPoolSize = 1;
   protected int maxWait = 1;
   /**
    * Highest category uSNChanged seen in the current pass. The first page seeds it from the stored
    * last-seen USN, and later pages only raise it.
    */
   long maxSeenCategoryUsn;
   /**
    * Highest tag uSNChanged seen in the current pass, kept the same way as the category maximum.
    */
   long maxSeenTagUsn;
   /**
    * Highest deleted-object uSNChanged. getDeletedItems sets it, and it reaches the file through
    * postMetadataMaintenanceUpdates, or directly on a first-sync delete pass.
    */
   protected long maxSeenDeletedUsn;
   /**
    * Larger of the category and tag maxima, computed only when the USNs are persisted.
    */
   protected long maxSeenUsn;
   private String logPrefix;
   private static final Log _logger = LogFactory.getLog( TaggingLdapReadApiWriteProvider.class );
   private static final Log _eventlog = LogFactory.getLog( "SyncProvider.AuditLog" );
   private String foreignDomainGuid;
   /**
    * All last-seen USN and root GUID properties are read from and written to this file.
    */
   private String joinFilePath;
   /**
    * When true, the next getDeletedItems call stores the current maximum deleted USN and returns
    * without marking any item deleted, then clears the flag.
    */
   protected boolean firstSyncOnInstance;

   /**
    * The two fields set before initLdapConnection are needed there: the join path for the GUID and
    * USN properties, and isLocalProvider to decide whether to connect at all.
    */
   public TaggingLdapReadApiWriteProvider(String replicaDomainGuid,
                                          boolean isLocalProvider,
                                          String foreignDomainGuid) throws Exception
   {
      super( replicaDomainGuid, isLocalProvider, foreignDomainGuid );
      this.foreignDomainGuid = foreignDomainGuid;
      this.joinFilePath = ServiceUtil.getJoinPropFilePathFromForeignDomainId( foreignDomainGuid );

      this.logPrefix = "[ TaggingLdapReadApiWriteProvider (" + ( isLocalProvider ? "local" : "remote" ) + ") ] ";
      this.isLocalProvider = isLocalProvider;
      this.firstSyncOnInstance = false;
      initLdapConnection();
   }

   /**
    * Sets none of this class's own fields, so factory, lotusLocator and joinFilePath stay null and
    * no directory connection is opened.
    */
   public TaggingLdapReadApiWriteProvider(String replicaDomainGuid) throws Exception
   {
      super( replicaDomainGuid );
   }

   /**
    * Each call takes a new connection from the factory; the callers in this class close it in a
    * finally block.
    */
   public ILdapConnection getLdapConnection()
   {
      return factory.getConnection();
   }

   public LotusLocator getLotusLocator()
   {
      return lotusLocator;
   }


   protected void initLdapConnection() throws Exception
   {
      _logger.debug( logPrefix + "Initializing Lotus Conenction" );
      // A local provider builds no LotusLocator and no connection factory.
      if( isLocalProvider )
      {
         // Don't do anything
         // for 6.6 Cloud Provider
         _logger.info( "Skip lotus connection for 6.6 cloud provider" );
         return;
      }
      else
      {
         // The host comes from the inherited connection, and the bind user and password come from
         // the foreign domain's join properties file.
         lotusLocator = new LotusLocator(
               connection.getPscHostName(),
               // Get join user info from the join properties file
               ServiceUtil.readProperty( "hvc.join.vmdir.username",
                     ServiceUtil.getJoinPropFilePathFromForeignDomainId( foreignDomainGuid ) ),
               ServiceUtil.readProperty( "hvc.join.vmdir.pwd",
                     ServiceUtil.getJoinPropFilePathFromForeignDomainId( foreignDomainGuid ) ) );
      }

      factory = new LdapConnectionFactory( lotusLocator, connectMaxAttempts, connectRetryInterval, maxIdleInterval, maxPoolSize, maxWait );
      ILdapConnection conn = null;
      try
      {
         conn = factory.getConnection();
         // A missing root GUID property is treated as the first join against this directory.
         String lastSeenDseRootGuid = ServiceUtil
               .readProperty( ProviderConstants.LAST_SEEN_ROOT_OBJECT_GUID,
                     joinFilePath );

         if( lastSeenDseRootGuid == null )
         {
            /* First time join */
            // Set the lotus object guid
            lastSeenDseRootGuid = LdapUtil.getLotusObjectGuid( conn );
            _logger.info( "Setting Foreign lotus object guid to " + lastSeenDseRootGuid );
            ServiceUtil.writeProperty( ProviderConstants.LAST_SEEN_ROOT_OBJECT_GUID,
                  lastSeenDseRootGuid, joinFilePath );
         }
         else
         {
            // Check if the lotus instance has changed
            String newDseRootGuid = LdapUtil.getLotusObjectGuid( conn );
            // A different GUID means a different directory instance whose USN sequence does not
            // continue the stored one. The counters are zeroed, and the flag stops the first
            // delete pass from replaying that instance's existing deletes.
            if( !lastSeenDseRootGuid.equals( newDseRootGuid ) )
            {
               _logger.info( "Resetting USN Counters . Lotus instance has changed to "
                     + newDseRootGuid + " from " + lastSeenDseRootGuid );
               firstSyncOnInstance = true;
               // If the lotus instance has changed, then reset the last seen USNs to 0 Do not process
               // deletes with seen last deleted usn
               resetUsnCounters( newDseRootGuid );
            }
         }
         // The locator is initialised with the directory's domain only after the GUID check,
         // reusing the same connection.
         String domain = LdapUtil.getDomain( conn );
         lotusLocator.init( domain );
      }
      catch( Exception e )
      {
         // Any failure here, including reading or writing the GUID property, makes the constructor
         // throw.
         throw new RuntimeException( "Unable to initialize lotus baseDn",
               e );
      }
      finally
      {
         if( conn != null )
         {
            conn.close();
         }
      }
   }

   /**
    * The GUID is written first, then both USNs are set to 0. A failure is only logged, and any
    * writes after the failing one are skipped.
    */
   private void resetUsnCounters( String newDseRootGuid )
   {
      try
      {
         ServiceUtil.writeProperty( ProviderConstants.LAST_SEEN_ROOT_OBJECT_GUID,
               newDseRootGuid, joinFilePath );
         ServiceUtil.writeProperty( ProviderConstants.LAST_SEEN_USN_PROP,
               Long.toString( 0 ), joinFilePath );
         ServiceUtil.writeProperty( ProviderConstants.LAST_SEEN_DELETED_USN_PROP,
               Long.toString( 0 ), joinFilePath );
         _logger.debug( "Last Seen USN reset to 0" );
         _logger.debug( "Last Seen Deleted USN reset to 0" );
      }
      catch( Exception e )
      {
         _logger.error( "Failed to reset USN", e );
      }
   }

   /**
    * Fetches one page of categories changed after the stored last-seen USN. The stored value is
    * not updated during a pass, so every page uses the same lower bound and prevPagedSearchResult
    * carries the paging position. For example, with a stored value of 500 the search starts at
    * 501, and a page whose prevMaxUsnChanged is 620 raises maxSeenCategoryUsn to 620.
    */
   private TaggingLdapUtils.CategoryModelPagedResults getCategories(ILdapPagedSearchResult prevPagedSearchResult) throws Exception
   {
      // Read the new last seen USN
      TaggingLdapUtils.CategoryModelPagedResults res = null;
      String lastSeenUsnStr = ServiceUtil
            .readProperty( ProviderConstants.LAST_SEEN_USN_PROP, joinFilePath );
      // A missing property means 0, so the search starts at USN 1. A non-numeric value throws
      // NumberFormatException.
      final long lastSeenUsn = ( lastSeenUsnStr != null ) ? Long.parseLong( lastSeenUsnStr ) : 0;
      // The first page starts from the stored value, so the recorded USN never drops below it;
      // later pages keep the highest USN of the pages before them.
      if( prevPagedSearchResult == null )
      {
         this.maxSeenCategoryUsn = lastSeenUsn;
      }
      _logger.info( "Getting category objects with usn greater than " + lastSeenUsn );
      ILdapConnection conn = null;
      long startTime = Utils.now();

      try
      {
         conn = factory.getConnection();
         res = TaggingLdapUtils
               .getCategoryModels( conn,
                     lotusLocator,
                     ProviderConstants.BATCHSIZE,
                     lastSeenUsn + 1,
                     prevPagedSearchResult );

         if( maxSeenCategoryUsn < res.prevMaxUsnChanged )
         {
            maxSeenCategoryUsn = res.prevMaxUsnChanged;
         }
      }
      catch( Exception e )
      {
         // The connection is closed and the timing is logged in the finally block whether or not
         // the fetch fails.
         _logger.error( "Getting categories failed ", e );
         throw e;
      }
      finally
      {
         if( conn != null )
         {
            conn.close();
         }

         _eventlog
               .debug(
                     "Getting page of category models from LDAP took " + Utils.timeTakenForOp( startTime )
                     + " ms." );
      }

      return res;
   }

   /**
    * Same paging and USN bookkeeping as getCategories, applied to tags and maxSeenTagUsn.
    */
   private TaggingLdapUtils.TagModelPagedResults getTags(ILdapPagedSearchResult prevPagedSearchResult) throws Exception
   {
      // Read the new last seen USN
      TaggingLdapUtils.TagModelPagedResults res = null;
      String lastSeenUsnStr = ServiceUtil
            .readProperty( ProviderConstants.LAST_SEEN_USN_PROP, joinFilePath );
      final long lastSeenUsn = ( lastSeenUsnStr != null ) ? Long.parseLong( lastSeenUsnStr ) : 0;
      if( prevPagedSearchResult == null )
      {
         this.maxSeenTagUsn = lastSeenUsn;
      }
      _logger.debug( "Getting tag objects with usn greater than " + lastSeenUsn );
      ILdapConnection conn = null;
      long startTime = Utils.now();

      try
      {
         conn = factory.getConnection();
         res = TaggingLdapUtils.getTagModels( conn,
               lotusLocator,
               ProviderConstants.BATCHSIZE,
               lastSeenUsn + 1,
               prevPagedSearchResult );
         this.maxSeenTagUsn = Math.max( maxSeenTagUsn, res.prevMaxUsnChanged );
      }
      catch( Exception e )
      {
         _logger.error( "Getting tags failed ", e );
         throw e;
      }
      finally
      {
         if( conn != null )
         {
            conn.close();
         }

         _eventlog
               .debug(
                     "Getting page of tag models from LDAP took " + Utils.timeTakenForOp( startTime )
                     + " ms." );
      }

      return res;
   }


   @Override
   public boolean performMetadataMaintenance() throws Exception
   {
      long totalstartedAt = Utils.now();
      boolean fChanges = false;
      long maxTickCount = 0;

      try
      {
         // Category, tag and delete metadata are saved in one transaction, so a failure in any
         // phase discards all of them.
         store.beginTransaction();
         boolean last = false;
         // A null result asks for the first page. After that it holds the cursor returned with the
         // previous page.
         ILdapPagedSearchResult pagedSearchResult = null;
         while( !last )
         {
            TaggingLdapUtils.CategoryModelPagedResults categoriesPaged = getCategories( pagedSearchResult );
            // A null page or null object list ends the loop early without error, treating the
            // results as complete.
            if( ( categoriesPaged == null ) || ( categoriesPaged.objects == null ) )
            {
               break;
            }
            List<CategoryModel> categoryModels = categoriesPaged.objects;

            // Object type 0: categories
            TaggingSyncProvider.SaveItemStatus statusObj = saveItemMetaData( categoryModels,
                  0,
                  null );

            // Once any page reports a change, the flag stays true. The tick count keeps the
            // highest value across pages.
            fChanges = fChanges || statusObj.changed;
            maxTickCount = Math.max( maxTickCount, statusObj.maxTickCount );

            last = categoriesPaged.last;
            pagedSearchResult = categoriesPaged.prevPagedSearchResult;
         }

         // The paging state is reset so the tag search starts from its own first page.
         last = false;
         pagedSearchResult = null;
         while( !last )
         {
            TaggingLdapUtils.TagModelPagedResults tagsPaged = getTags( pagedSearchResult );
            if( ( tagsPaged == null ) || ( tagsPaged.objects == null ) )
            {
               break;
            }
            List<TagModel> tagModels = tagsPaged.objects;

            // Object type 1: tags
            TaggingSyncProvider.SaveItemStatus statusObj = saveItemMetaData( tagModels,
                  1,
                  null );
            fChanges = fChanges || statusObj.changed;
            maxTickCount = Math.max( maxTickCount, statusObj.maxTickCount );

            last = tagsPaged.last;
            pagedSearchResult = tagsPaged.prevPagedSearchResult;
         }

         // Check for deleted tags and categories
         TaggingSyncProvider.SaveItemStatus deletedObjects = this.getDeletedItems( null, maxTickCount );
         fChanges = fChanges || deletedObjects.changed;
         maxTickCount = Math.max( deletedObjects.maxTickCount, maxTickCount );

         // The transaction is committed before the knowledge and USNs are written. Without changes
         // neither is updated, so the next pass searches from the same stored USN again.
         store.commitTransaction();

         if( fChanges )
         {
            SyncKnowledge knowledge = getReplicaMetadata().getKnowledge();
            knowledge.setLocalTickCount( maxTickCount );
            replicaMetadata.setKnowledge( knowledge );
            replicaMetadata.saveReplicaMetadata();

            postMetadataMaintenanceUpdates();
         }
         return fChanges;
      }
      catch( Exception e )
      {
         _logger.error( logPrefix + "Error in performMetadataMaintenance transaction, "
               + "rollback & rethrow.", e );
         // After a rollback the USN properties are not advanced, so the next pass rereads the same
         // range. A first-sync delete maximum that was already written directly to the file stays
         // written.
         store.rollbackTransaction();
         throw e;
      }
      finally
      {
         _eventlog.debug( logPrefix + "Metadata maintenance took "
               + Utils.timeTakenForOp( totalstartedAt ) + " ms." );

      }
   }

   /**
    * This method will fetch the category object info given the ids.
    */
   @SuppressWarnings ( { "unchecked", "rawtypes" })
   @Override
   protected List<CategoryModel> getCategoriesByIds(List<String> ids)
   {
      long startTime = Utils.now();

      // Any error is logged and swallowed, and the method then returns this empty list.
      List<CategoryModel> res = new ArrayList<CategoryModel>();
      // Open an lotus connection
      ILdapConnection conn = null;

      try
      {
         conn = factory.getConnection();
         // true selects categories. The raw-list cast only changes the static element type; it
         // does not check the elements.
         res = ( List<CategoryModel> ) ( List ) TaggingLdapUtils.getTaggingInfoSubset( conn,
               lotusLocator.fetchTaggingBaseDn(),
               true,
               ids );
      }
      catch( Exception e )
      {
         _logger.warn( "Error while getting category info by ids.", e );
         // no-op
      }
      finally
      {
         if( conn != null )
         {
            conn.close();
         }
      }

      _eventlog.debug( "Getting category info by ids took " + Utils.timeTakenForOp( startTime ) + " ms." );
      return res;
   }

   /**
    * This method will fetch the tag object info given the ids.
    */
   @SuppressWarnings ( { "unchecked", "rawtypes" })
   @Override
   protected List<TagModel> getTagsByIds(List<String> ids)
   {
      long startTime = Utils.now();

      // Any error is logged and swallowed, and the method then returns this empty list.
      List<TagModel> res = new ArrayList<TagModel>();
      // Open an lotus connection
      ILdapConnection conn = null;

      try
      {
         conn = factory.getConnection();
         // false selects tags. The raw-list cast only changes the static element type; it does not
         // check the elements.
         res = ( List<TagModel> ) ( List ) TaggingLdapUtils.getTaggingInfoSubset( conn,
               lotusLocator.fetchTaggingBaseDn(),
               false,
               ids );
      }
      catch( Exception e )
      {
         _logger.warn( "Error while getting tag info by ids.", e );
         // no-op.
      }
      finally
      {
         if( conn != null )
         {
            conn.close();
         }
      }

      _eventlog.debug( "Getting tag info by ids took " + Utils.timeTakenForOp( startTime ) + " ms." );
      return res;
   }

   @Override
   protected void postMetadataMaintenanceUpdates()
   {
      // Categories and tags share one stored USN, so the larger maximum wins. With categories at
      // 620 and tags at 580, 620 is stored and both searches start at 621 next time.
      maxSeenUsn = ( maxSeenCategoryUsn > maxSeenTagUsn ) ? maxSeenCategoryUsn : maxSeenTagUsn;
      try
      {
         ServiceUtil.writeProperty( ProviderConstants.LAST_SEEN_USN_PROP,
               Long.toString( maxSeenUsn ), joinFilePath );
         ServiceUtil.writeProperty( ProviderConstants.LAST_SEEN_DELETED_USN_PROP,
               Long.toString( maxSeenDeletedUsn ), joinFilePath );
         _logger.info( "Last Seen USN updated to " + maxSeenUsn );
         _logger.info( "Last Seen Deleted USN updated to " + maxSeenDeletedUsn );
      }
      catch( Exception e )
      {
         // Write failures are logged and not rethrown, so the stored values may stay at their old
         // numbers.
         _logger.error( "Failed to update Last Seen USN to " + maxSeenUsn );
      }
   }

   /**
    * Marks the local metadata of deleted directory objects as deleted and returns whether anything
    * changed, plus the last tick count used or the one passed in.
    */
   @Override
   protected TaggingSyncProvider.SaveItemStatus getDeletedItems(TaggingDeleteDetector deleteDetector,
         long maxTickCount)
         throws Exception
   {
      String lastSeenDeleteUsnChangedString = ServiceUtil
            .readProperty( ProviderConstants.LAST_SEEN_DELETED_USN_PROP, joinFilePath );

      // If the last seen usn is null, then we should treat this as first time sync
      // In this case, do not process deletes during first sync.
      // Just set the max of deleted usn so we do not process this deletes later, and for subsequent
      // syncs start from this number
      if( lastSeenDeleteUsnChangedString == null )
      {
         _logger.info( "First time sync - last seen deleted usn is null" );
         // A missing deleted-USN property is handled like a new directory instance: only the
         // current maximum is recorded.
         this.firstSyncOnInstance = true;
      }

      final long lastSeenDeleteUsnChanged = ( lastSeenDeleteUsnChangedString != null ) ? Long
            .parseLong( lastSeenDeleteUsnChangedString )
            : 0;

      long tickCount = 0;
      boolean fChanges = false;
      List<ItemMetadata> deletedItems = new ArrayList<ItemMetadata>();

      ILdapConnection conn = null;
      ILdapMessage msg = null;
      // The running maximum is kept as a string and compared after parsing, so "0" stands for no
      // USN seen yet.
      String newMax = "0";
      // Starts from the stored value, so the stored maximum does not move backwards when no delete
      // is applied.
      this.maxSeenDeletedUsn = lastSeenDeleteUsnChanged;
      try
      {
         conn = factory.getConnection();
         final long toSearchFromUsn = lastSeenDeleteUsnChanged + 1;
         _logger.info( "Getting all deleted tag objects with usn greater than or equal to "
               + toSearchFromUsn );

         if( this.firstSyncOnInstance )
         {
            _logger.info( "Getting deletes the first time on this lotus instance. Get only max USN "
                  + "and do not process existing deletes" + toSearchFromUsn );
            // Asks for the highest USN among deleted vmwTagging objects under the factory base DN.
            // For example, with 900 returned, the next pass searches from 901 and ignores every
            // delete at or below 900.
            newMax = TaggingLdapUtils.getDeletedObjectsMaxUsn( conn,
                  factory.getBaseDn(),
                  "vmwTagging" );
            maxSeenDeletedUsn = Long.parseLong( newMax );
            _logger.info( "Max deleted now is " + maxSeenDeletedUsn );
            // Only the first pass skips deletes; later passes on this instance process them.
            this.firstSyncOnInstance = false;

            try
            {
               // Written immediately rather than through postMetadataMaintenanceUpdates, because
               // this branch reports no change and that method would not run.
               ServiceUtil.writeProperty( ProviderConstants.LAST_SEEN_DELETED_USN_PROP,
                     Long.toString( maxSeenDeletedUsn ), joinFilePath );
               _logger.info( "Last Seen Deleted USN updated to " + maxSeenDeletedUsn );
            }
            catch( Exception e )
            {
               _logger.error( "Failed to update Last Seen USN to " + maxSeenUsn );
            }

            // Returns the caller's tick count with no change, so no metadata is marked deleted on
            // this pass.
            return new TaggingSyncProvider.SaveItemStatus( fChanges, maxTickCount );
         }

         // Lists deleted vmwTagging objects with uSNChanged from toSearchFromUsn upward.
         msg = TaggingLdapUtils.getDeletedObjects( conn,
               factory.getBaseDn(),
               "vmwTagging",
               Long.toString( toSearchFromUsn ) );

         ILdapEntry[] entries = msg.getEntries();
         if( entries == null || entries.length == 0 )
         {
            _logger.info( "No deleted objects" );
            return new TaggingSyncProvider.SaveItemStatus( fChanges, maxTickCount );
         }

         for( ILdapEntry entry : entries )
         {
            String objectUsnChanged = TaggingLdapUtils.ldapEntryToString( entry, "uSNChanged" );
            if( objectUsnChanged == null )
            {
               // An entry without uSNChanged neither raises the maximum nor gets its item marked
               // deleted.
               _logger.warn( "Unable to find usnChanged for entry " + entry.toString() );
            }
            else
            {
               _logger.info( "USN Changed for entry  " + entry.getDN() + " is " + objectUsnChanged );
               if( Long.parseLong( objectUsnChanged ) > Long.parseLong( newMax ) )
               {
                  newMax = objectUsnChanged;
               }

               // The cn taken from the deleted entry's current RDN is looked up as the local ID.
               // Entries with no matching item metadata only raise the maximum.
               String currentRdn = TaggingLdapUtils.getCurRdn( entry.getDN() );
               // Get the Id of the object that was deleted
               String objectCn = TaggingLdapUtils.getCnOfDeletedEntry( currentRdn );
               _logger.info( "Searching for item in metadata" + objectCn );
               ItemMetadata deletedItemMetadata = getReplicaMetadata()
                     .findItemMetadataByUniqueIndexedField(
                           ProviderConstants.LOCAL_ID_COLUMN_NAME, objectCn );
               if( deletedItemMetadata != null )
               {
                  deletedItems.add( deletedItemMetadata );
               }
            }
         }

         // With a stored 900 and entries at 905 and 910, newMax is 910 and becomes
         // maxSeenDeletedUsn. If no entry had a USN, newMax stays "0", which passes only when the
         // stored value is 0.
         if( Long.parseLong( newMax ) >= lastSeenDeleteUsnChanged )
         {
            _logger.info( "New deleted items detected" );
            this.maxSeenDeletedUsn = Long.parseLong( newMax );
            _logger.info( "Max deleted now is " + maxSeenDeletedUsn );
         }

         _logger.info( "Size of items to delete " + deletedItems.size() );
         // Each deleted item gets its own new tick count. maxTickCount is overwritten with the
         // last tick obtained, not compared with the value passed in.
         for( ItemMetadata deletedItem : deletedItems )
         {
            // mark item as deleted
            ItemSyncVersion deleteVersion = new ItemSyncVersion();
            deleteVersion.setReplicaId( replicaId );
            tickCount = replicaMetadata.getNextTickCount();
            deleteVersion.setTickCount( tickCount );
            deletedItem.markAsDeleted( deleteVersion );

            replicaMetadata.saveItemMetadata( deletedItem );

            maxTickCount = tickCount;
            fChanges = true;
         }

         return new TaggingSyncProvider.SaveItemStatus( fChanges, maxTickCount );
      }
      finally
      {
         // The connection and the search message are both released on every path, including the
         // early returns.
         if( conn != null )
         {
            conn.close();
         }
         if( msg != null )
         {
            msg.close();
         }
      }
   }

   @Override
   public void close() throws Exception
   {
      // The superclass is closed first, then the directory connection.
      super.close();

      // The factory hands out a connection here only to close it; a local provider has none.
      if( factory != null )
      {
         getLdapConnection().close();
      }
   }

}
