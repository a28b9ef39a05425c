/*
 * Keeps the categories and tags of a tagging service in step with replica metadata held in a
 * metadata store, so that a sync framework can exchange them between replicas.
 * performMetadataMaintenance lists every category and tag, fetches them in batches and compares
 * each model's hash code with the stored one. From that it creates metadata, gives changed items a
 * new version, and tombstones items that are no longer listed, all inside one store transaction.
 * As a source, getChangeBatch returns the pending changes and prefetches their models into
 * objectMap, and loadChangeData then reads that map. As a destination, processChangeBatch walks
 * the incoming changes with ChangeApplicationServices and creates, updates or deletes items
 * through the connection before saving their metadata. beginSession must be called before
 * processChangeBatch, because the stored session context is handed to the change applier.
 */
package com.vmware.taggingSyncProvider;

import com.vmware.cis.tagging.CategoryModel;
import com.vmware.cis.tagging.CategoryTypes;
import com.vmware.cis.tagging.TagModel;
import com.vmware.cis.tagging.TagTypes;
import com.vmware.hvc.providers.VCDBPostgresBaseSyncProvider;
import com.vmware.hvc.service.Utils;
import com.vmware.hvc.setup.ServiceUtil;
import com.vmware.taggingVapiConnectionUtils.TaggingConnection;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vsync.changeapplicationservices.ChangeApplicationAction;
import com.vmware.vsync.changeapplicationservices.ChangeApplicationContext;
import com.vmware.vsync.changeapplicationservices.ChangeApplicationServices;
import com.vmware.vsync.changeapplicationservices.RecoverableErrorData;
import com.vmware.vsync.data.ChangeBatch;
import com.vmware.vsync.data.ChangeData;
import com.vmware.vsync.data.GlobalSyncId;
import com.vmware.vsync.data.ItemChange;
import com.vmware.vsync.data.ItemSyncVersion;
import com.vmware.vsync.data.LoadChangeContext;
import com.vmware.vsync.data.SyncBatchParameters;
import com.vmware.vsync.data.SyncId;
import com.vmware.vsync.data.SyncIdFormat;
import com.vmware.vsync.data.SyncIdFormatGroup;
import com.vmware.vsync.data.SyncProviderConfiguration;
import com.vmware.vsync.data.knowledge.SyncKnowledge;
import com.vmware.vsync.exceptions.ActiveChangeApplicationContextException;
import com.vmware.vsync.exceptions.ArgumentNullException;
import com.vmware.vsync.exceptions.ArgumentOutOfRangeException;
import com.vmware.vsync.exceptions.ChangeNeedsKnowledgeException;
import com.vmware.vsync.exceptions.ChangeNotExpectedException;
import com.vmware.vsync.exceptions.ChangeVersionNotInKnowledgeException;
import com.vmware.vsync.exceptions.InvalidOperationException;
import com.vmware.vsync.exceptions.SyncException;
import com.vmware.vsync.exceptions.SyncIdFormatMismatchException;
import com.vmware.vsync.exceptions.SyncInvalidOperationException;
import com.vmware.vsync.interfaces.ChangeDataRetriever;
import com.vmware.vsync.interfaces.SyncProvider;
import com.vmware.vsync.interfaces.VcSyncProvider;
import com.vmware.vsync.metadataservices.FieldSchema;
import com.vmware.vsync.metadataservices.IndexSchema;
import com.vmware.vsync.metadataservices.ItemMetadata;
import com.vmware.vsync.metadataservices.JavaSQLReplicaMetadata;
import com.vmware.vsync.metadataservices.MetadataStore;
import com.vmware.vsync.metadataservices.ReplicaMetadata;
import com.vmware.vsync.sync.ConflictResolutionPolicy;
import com.vmware.vsync.sync.SyncEventHandler;
import com.vmware.vsync.sync.SyncSessionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TaggingSyncProvider extends VCDBPostgresBaseSyncProvider
        implements VcSyncProvider, ChangeDataRetriever {

    /**
     * Built fresh in init; its conflict resolution policy, not the policy passed into
     * processChangeBatch, decides whether conflicts are settled in favour of the source.
     */
    private SyncProviderConfiguration providerConfig;
    /**
     * Created by init with two custom per-item columns, a local id and a hash code. It holds both
     * the item versions and the replica knowledge that every sync step reads and writes.
     */
    protected ReplicaMetadata replicaMetadata;
    /**
     * Non-null only between beginSession and endSession; processChangeBatch passes it to
     * ChangeApplicationServices.
     */
    private SyncSessionContext syncSessionContext;
    /**
     * Set by the first and third constructors; the single-argument constructor leaves it null.
     */
    protected String replicaDomainGuid;
    /**
     * Assigned only through initTaggingConnection, which only the first constructor calls, so it
     * stays null after the other two constructors.
     */
    protected TaggingConnection connection;
    private static final Log _logger = LogFactory.getLog(TaggingSyncProvider.class);
    private static final Log _eventlog = LogFactory.getLog("SyncProvider.AuditLog");
    /**
     * Maps a category or tag id to its CategoryModel or TagModel. Each getChangeBatch replaces it,
     * and loadChangeData uses it as a cache before it falls back to a single remote get.
     */
    protected Map<String, Object> objectMap = new HashMap<String, Object>();
    /**
     * Stays false in the constructors that do not take it; init reads it to choose the conflict
     * policy.
     */
    private boolean isLocalProvider;
    private String perfLogPrefix;

    /**
     * Builds a provider for one replica domain and opens the tagging connection before the
     * metadata is initialised.
     */
    public TaggingSyncProvider(String replicaDomainGuid, boolean isLocalProvider, String foreignDomainGuid)
            throws Exception {
        // The base class gets the guid with a suffix, so a guid of "abc" becomes "abc_tagservice".
        super(replicaDomainGuid + "_" + "tagservice");
        this.replicaDomainGuid = replicaDomainGuid;
        this.initTaggingConnection(replicaDomainGuid, isLocalProvider, foreignDomainGuid);
        // Must be assigned before init() runs, because init picks the conflict resolution policy
        // from this flag.
        this.isLocalProvider = isLocalProvider;
        this.perfLogPrefix = "[ TaggingSyncProvider (" + (isLocalProvider ? "local" : "remote")
                + ") ] ";
        // Runs last, after the connection, flag and log prefix are set, because it initialises the
        // replica metadata through the inherited store.
        init();
        _logger.info(this.perfLogPrefix + " Initialization completed ");
    }

    /**
     * A protected hook, so a subclass can supply its own connection; the base version builds a
     * TaggingConnection from the same three arguments.
     */
    protected void initTaggingConnection(String replicaDomainGuid, boolean isLocalProvider,
            String foreignDomainGuid) throws Exception {
        this.connection = new TaggingConnection(isLocalProvider, replicaDomainGuid, foreignDomainGuid);
    }

    /**
     * Sets up only the base class and the metadata; the connection, replicaDomainGuid and log
     * prefix are left unset, and isLocalProvider stays false.
     */
    public TaggingSyncProvider(String replicaDomainGuid) throws Exception {
        super(replicaDomainGuid + "_" + "tagservice");
        init();
    }

    /**
     * Creates the provider configuration, sets the replica and item id formats on the inherited
     * idFormats, and declares the custom columns before it initialises the replica metadata, which
     * needs both.
     */
    private void init() throws Exception {
        this.providerConfig = new SyncProviderConfiguration();
        // With link v2 the remote provider uses source wins, otherwise the local provider does.
        if (ServiceUtil.isLinkV2()) {
            if (!this.isLocalProvider) {
                this.getSyncProviderConfiguration().setConflictResolutionPolicy(
                        ConflictResolutionPolicy.SOURCE_WINS);
            }
        } else {
            if (this.isLocalProvider) {
                this.getSyncProviderConfiguration().setConflictResolutionPolicy(
                        ConflictResolutionPolicy.SOURCE_WINS);
            }
        }
        // The replica id format copies the variability and size of this replica's own id.
        idFormats.setReplicaIdFormat(
                new SyncIdFormat(this.replicaId.isVariable(), this.replicaId.size()));

        // This GlobalSyncId is made only to read the variability and size that item ids will have.
        SyncId itemId = new GlobalSyncId();
        idFormats.setItemIdFormat(new SyncIdFormat(itemId.isVariable(), itemId.size()));

        // Declare any custom replica metadata fields for storage.
        List<FieldSchema> itemFields = new ArrayList<FieldSchema>();
        // Holds the category or tag id from the tagging service, up to 256 characters, and links a
        // metadata item to its remote object.
        itemFields.add(new FieldSchema(ProviderConstants.LOCAL_ID_COLUMN_NAME, String.class, 256));
        // Holds the model's hashCode from its last save; comparing against it is how maintenance
        // spots a changed category or tag.
        itemFields.add(new FieldSchema(ProviderConstants.HASHCODE_COLUMN_NAME, Integer.class,
                Integer.MAX_VALUE));

        List<IndexSchema> indexFields = new ArrayList<IndexSchema>();
        // A unique index on the local id lets detectChangeAndSaveMetadata find an item by its
        // remote id.
        indexFields.add(new IndexSchema(ProviderConstants.LOCAL_ID_COLUMN_NAME, true));

        // Must come after both id formats are set, since the formats are passed in here.
        this.replicaMetadata = this.store.initializeReplicaMetadata(this.idFormats,
                this.replicaId, itemFields, indexFields);
    }

    /**
     * Passes hostName to the base class without the "_tagservice" suffix and also keeps it as
     * replicaDomainGuid; no connection is created.
     */
    public TaggingSyncProvider(String hostName, String replicaIdMappingFilePath) throws Exception {
        super(hostName);
        this.replicaDomainGuid = hostName;
        init();
    }

    /**
     * Returns null when the provider was built by a constructor that creates no connection.
     */
    public TaggingConnection getTaggingConnectionStub() {
        return this.connection;
    }

    public MetadataStore getStore() {
        return this.store;
    }

    @Override
    public SyncProviderConfiguration getSyncProviderConfiguration() {
        return this.providerConfig;
    }

    @Override
    public SyncIdFormatGroup getIdFormats() {
        return this.idFormats;
    }

    @Override
    public void beginSession(SyncSessionContext syncSessionContext) throws SyncException {
        if (syncSessionContext == null) {
            throw new InvalidOperationException("SyncSessionContext is null");
        }
        this.syncSessionContext = syncSessionContext;
    }

    @Override
    public void endSession(SyncSessionContext syncSessionContext) throws SyncException {
        if (this.syncSessionContext == null) {
            throw new InvalidOperationException("not in a sync session");
        }
        if (this.syncSessionContext != syncSessionContext) {
            throw new SyncException("wrong sync session");
        }
        this.syncSessionContext = null;
    }

    @Override
    public SyncBatchParameters getSyncBatchParameters() throws Exception {
        // Each batch is at most ProviderConstants.BATCHSIZE changes and carries this replica's
        // current knowledge.
        return new SyncBatchParameters(ProviderConstants.BATCHSIZE, replicaMetadata.getKnowledge());
    }

    @Override
    public SyncProvider.ChangeBatchParameters getChangeBatch(int batchSize,
            SyncKnowledge destinationKnowledge) throws Exception {
        long startTime = Utils.now();
        ChangeBatch changeBatch = replicaMetadata.getChangeBatch(batchSize, destinationKnowledge);
        _logger.info("Size of changed items from source is " + changeBatch.getChanges().size());
        _eventlog.debug(this.perfLogPrefix + "Getting Change Batch from source provider took "
                + Utils.timeTakenForOp(startTime) + " ms.");
        // Collect the local ids of the changed items so their data can be fetched up front.
        objectMap = new HashMap<String, Object>();
        // Separate id lists allow one bulk category request and one bulk tag request instead of
        // one request per changed item.
        List<String> categoryIds = new ArrayList<String>();
        List<String> tagIds = new ArrayList<String>();
        startTime = Utils.now();
        try {
            for (ItemChange itemchange : changeBatch.getChanges()) {
                ItemMetadata item =
                        this.replicaMetadata.findItemMetadataById(itemchange.getItemId());
                // Tombstoned items are skipped, since their data is never loaded; loadChangeData
                // returns null for them.
                if (!item.getIsDeleted()) {
                    GlobalSyncId globalId = (GlobalSyncId) item.getGlobalId();
                    // A GlobalSyncId prefix of 0 marks a category, and any other prefix is treated
                    // as a tag, the same rule used in loadChangeData, create, update and delete.
                    if (globalId.getPrefix() == 0L) {
                        String categoryId =
                                (String) item.getCustomField(ProviderConstants.LOCAL_ID_COLUMN_NAME);
                        categoryIds.add(categoryId);
                    } else {
                        String tagId =
                                (String) item.getCustomField(ProviderConstants.LOCAL_ID_COLUMN_NAME);
                        tagIds.add(tagId);
                    }

                }
            }
        } finally {
            // Logs the elapsed time even when a metadata lookup throws.
            _eventlog.debug(this.perfLogPrefix
                    + "Getting local ids from Change Batch from source provider took "
                    + Utils.timeTakenForOp(startTime) + " ms.");
        }

        // get category & tag objects from VAPI url
        for (CategoryModel obj : getCategoriesByIds(categoryIds)) {
            // Keys are model ids, which match the stored local ids because maintenance and create
            // save model.getId() there. If a bulk fetch fails it returns an empty list, so those
            // items simply miss the cache.
            objectMap.put(obj.getId(), obj);
        }

        for (TagModel obj : getTagsByIds(tagIds)) {
            objectMap.put(obj.getId(), obj);
        }

        // Passing this as the ChangeDataRetriever means the destination pulls item data back
        // through loadChangeData, which reads the objectMap filled above.
        return new SyncProvider.ChangeBatchParameters(changeBatch, this);
    }

    /**
     * Get categories for a list of category ids
     */
    protected List<CategoryModel> getCategoriesByIds(final List<String> ids) {
        long startTime = Utils.now();
        List<CategoryModel> res = new ArrayList<CategoryModel>();
        try {
            if (ids == null || ids.isEmpty()) {
                return res;
            }
            // The connection's result replaces the empty default; the early return above never
            // reaches this call.
            res = connection.vapiGetCategories(ids);
        } catch (Exception e) {
            _logger.warn("Error while getting category info by ids.", e);
            return res;
        } finally {
            _eventlog.debug(this.perfLogPrefix + "Getting category info by ids took "
                    + Utils.timeTakenForOp(startTime) + " ms.");
        }
        return res;
    }

    /**
     * Get tags for a list of tag ids
     */
    protected List<TagModel> getTagsByIds(final List<String> ids) {
        long startTime = Utils.now();
        List<TagModel> res = new ArrayList<TagModel>();
        try {
            if (ids == null || ids.isEmpty()) {
                return res;
            }
            res = connection.vapiGetTags(ids);
        } catch (Exception e) {
            _logger.warn("Error while getting tag info by ids.", e);
            return res;
        } finally {
            _eventlog.debug(this.perfLogPrefix + "Getting tag info by ids took "
                    + Utils.timeTakenForOp(startTime) + " ms.");
        }
        return res;

    }

    @Override
    public SyncProvider.SyncStatus processChangeBatch(ConflictResolutionPolicy resolutionPolicy,
            ChangeBatch sourceChanges, ChangeDataRetriever sourceChangeDataRetriever,
            SyncEventHandler syncEventHandler, SyncProvider.SyncOperationStats stats) throws Exception {
        long startTimeOfProcess = Utils.now();
        // Returns the destination's version of each source change in the same order, which is why
        // the loop below reads it by position.
        List<ItemChange> localVersions = replicaMetadata.getLocalVersions(sourceChanges);
        ChangeApplicationServices changeApplier = null;

        try {
            // Uses the session context stored by beginSession, so beginSession must come before
            // this call.
            changeApplier = new ChangeApplicationServices(this.idFormats,
                    this.providerConfig.getConflictResolutionPolicy(),
                    this.syncSessionContext);
        } catch (ArgumentOutOfRangeException | ArgumentNullException e) {
            throw e;
        }

        try {
            // Starts application against this replica's current knowledge, with this provider as
            // the destination and the source's retriever supplying item data.
            changeApplier.beginChangeApplication(this.replicaMetadata.getKnowledge(),
                    syncEventHandler, sourceChangeDataRetriever, this);
        } catch (Exception e) {
            throw e;
        }

        int count = 0;
        // loop through changes individually
        for (ItemChange sourceChange : sourceChanges.getChanges()) {
            long startTime = Utils.now();
            // count is the position of sourceChange within the batch, which assumes localVersions
            // lines up one-to-one with sourceChanges.getChanges().
            ItemChange itemAtDestination = localVersions.get(count);

            boolean finished = false;

            // get change apply context
            while (!finished) {
                ChangeApplicationAction action;
                ChangeApplicationContext context;
                long startTimeForContext;
                try {
                    startTimeForContext = Utils.now();
                    // A fresh context is requested on each pass, and each one says what to do next
                    // with the same change until the applier returns FINISHED.
                    context = changeApplier.getChangeApplicationContext(sourceChange,
                            itemAtDestination);
                    _eventlog.trace(this.perfLogPrefix + "Getting CAC for "
                            + sourceChange.getItemId() + " took "
                            + Utils.timeTakenForOp(startTimeForContext) + " ms.");
                } catch (ActiveChangeApplicationContextException
                        | ChangeNeedsKnowledgeException
                        | ChangeVersionNotInKnowledgeException
                        | SyncIdFormatMismatchException
                        | SyncInvalidOperationException
                        | ChangeNotExpectedException e) {
                    throw e;
                }

                action = context.getChangeApplicationAction();
                if (action == ChangeApplicationAction.SAVECONFLICT) {
                    // Saving a conflict on the replica is not supported.
                    throw new Exception("Not Implemented");
                }

                // check conflict
                if ((action == ChangeApplicationAction.SET_CONFLICT_WINNER_INFORMATION) &&
                        this.getSyncProviderConfiguration().getConflictResolutionPolicy().equals(
                                ConflictResolutionPolicy.SOURCE_WINS)) {
                    // When this provider's policy is SOURCE_WINS, conflict-winner information is
                    // handled like an ordinary save, so the save action chosen in the context
                    // decides what is written.
                    action = ChangeApplicationAction.SAVECHANGE;
                }

                if (action == ChangeApplicationAction.SAVECHANGE) {
                    // We perform the actions necessary to locally save a category
                    // or tag item.
                    switch (context.getItemChangeSaveAction()) {
                        // These save actions are not supported
                        case DELETE_AND_REMOVE_TOMBSTONE:
                        // These two save actions throw out of processChangeBatch and stop the
                        // whole batch instead of being reported for the one item.
                        case UPDATE_VERSION_AND_MERGE_DATA:
                            throw new SyncException("Not implemented");
                        // Passing null makes create build new item metadata under the
                        // destination's item id.
                        case CREATE:
                            // A failed create is reported as a recoverable error, so the next
                            // sync sends the change again.
                            try {
                                this.create(sourceChange, context, itemAtDestination,
                                        changeApplier, null);
                            } catch (Exception e) {
                                _logger.error("Failed to create item ", e);
                                changeApplier.reportRecoverableErrorOnItemChange(sourceChange,
                                        new RecoverableErrorData(e));
                            }
                            break;
                        case UPDATE_VERSION_AND_DATA:
                            // A failed update is reported as a recoverable error, the same way a
                            // failed create is.
                            try {
                                this.update(sourceChange, context, itemAtDestination,
                                        changeApplier);
                            } catch (Exception e) {
                                _logger.error("Updating object failed ", e);
                                changeApplier.reportRecoverableErrorOnItemChange(sourceChange,
                                        new RecoverableErrorData(e));
                            }
                            break;
                        case UPDATE_VERSION_ONLY:

                            // Fetch the item metadata for the unchanged item
                            // from the replica metadata.
                            // Update the change version for the item and
                            // write
                            // back the item to the replica meta-data.
                            try {
                                // Only the version moves: no item data is loaded and the tagging
                                // service is not called, because the data is already the same.
                                ItemMetadata item = this.replicaMetadata
                                        .findItemMetadataById(sourceChange.getItemId());
                                item.setChangeVersion(sourceChange.getChangeVersion());
                                this.replicaMetadata.saveItemMetadata(item);
                                changeApplier.reportItemChangeApplied(sourceChange);
                            } catch (Exception e) {
                                changeApplier.reportRecoverableErrorOnItemChange(sourceChange,
                                        new RecoverableErrorData(e));
                            }
                            break;
                        case DELETE_AND_STORE_TOMBSTONE:
                            try {
                                _logger.info("Deleting item " + sourceChange.getItemId());
                                this.delete(sourceChange, changeApplier);
                            } catch (NoSuchElementException nse) {
                                _logger.info(
                                        "Metadata for item was not found in destination." +
                                                "Delete" +
                                                "likely" +
                                                " invoked before original creation.. ");
                                changeApplier.reportItemChangeApplied(sourceChange);
                            } catch (Exception e) {
                                _logger.error("Deleting object failed ", e);
                                changeApplier.reportRecoverableErrorOnItemChange(sourceChange,
                                        new RecoverableErrorData(e));
                            }
                            break;
                        // Settled by conflictHandlerSourceWins, which recreates a tombstoned local
                        // item or overwrites a live one with the source data.
                        case DELETE_CONFLICTING_AND_SAVE_SOURCE_ITEM:
                            try {
                                _logger.info("Saving source data on conflicting item ");
                                this.conflictHandlerSourceWins(sourceChange, context,
                                        itemAtDestination,
                                        changeApplier);
                            } catch (Exception e) {
                                _logger.error("Action on conflict object failed ", e);
                                changeApplier.reportRecoverableErrorOnItemChange(sourceChange,
                                        new RecoverableErrorData(e));
                            }
                            break;
                        // Any other save action is ignored, and the loop asks for the next
                        // context.
                        default:
                            break;
                    } // end switch (context.getItemChangeSaveAction())
                }

                // Only FINISHED ends the loop; every other action goes round again for the same
                // source change.
                if (action == ChangeApplicationAction.FINISHED) {
                    finished = true;
                    break;
                }
            } // end while(!finished)
            // Advanced once per source change, after its loop ends, so it stays aligned with
            // localVersions.
            count++;
            _eventlog.debug(this.perfLogPrefix + "Processing item " + sourceChange.getItemId()
                    + "took " + Utils.timeTakenForOp(startTime) + " ms.");
        }

        // After all of the changes have been applied perform any cleanup
        // required before the change application session ends. The
        // change applier is passed in the current destination knowledge.
        SyncKnowledge knowledge = changeApplier.endChangeApplication(getReplicaMetadata().getKnowledge());
        // Items that failed were reported as recoverable errors, so they are left out of the
        // knowledge returned here and will be offered again later.
        replicaMetadata.setKnowledge(knowledge);
        replicaMetadata.saveReplicaMetadata();
        _eventlog.debug(
                this.perfLogPrefix + "Procesing of changes at destination took "
                        + Utils.timeTakenForOp(startTimeOfProcess));
        // Returns SUCCESS whenever this point is reached, even if single items failed; those
        // failures were reported through the change applier.
        return new SyncProvider.SyncStatus(SyncProvider.SyncStatus.SyncStatusEnum.SUCCESS, null, stats);
    }

    @Override
    public Object loadChangeData(LoadChangeContext itemContext) throws Exception {
        // Assumes item ids are GlobalSyncIds, as every id this provider creates is.
        GlobalSyncId itemId = (GlobalSyncId) itemContext.getItemChange().getItemId();
        ItemMetadata itemMetadata = replicaMetadata.findItemMetadataById(itemId);
        if (itemMetadata.getIsDeleted()) {
            _logger.error("Source cannot retrieve data for deleted item");
            return null;
        }
        // category
        if (itemId.getPrefix() == 0L) {
            String categoryId =
                    itemMetadata.getCustomField(ProviderConstants.LOCAL_ID_COLUMN_NAME).toString();
            _logger.debug("Getting category model for " + categoryId);
            // get from cache
            CategoryModel res = (CategoryModel) objectMap.get(categoryId);
            // A miss happens when the bulk fetch failed, or when the item was not in the batch
            // last prepared by getChangeBatch.
            if (res == null) {
                // do the get
                _logger.info("obj not found in cache, do API get " + categoryId);
                try {
                    res = connection.vapiGetCategory(categoryId);
                } catch (Exception e) {
                    _logger.warn("Unexpected exception while getting category ", e);
                }
            }
            return res;
        }
        // tag
        else {
            String tagId =
                    itemMetadata.getCustomField(ProviderConstants.LOCAL_ID_COLUMN_NAME).toString();
            _logger.debug("Getting tag model for " + tagId);
            // Casts to TagModel; a category stored under the same key would fail here, since
            // category and tag models share one map.
            TagModel res = (TagModel) objectMap.get(tagId);
            if (res == null) {
                // do the get
                _logger.info("obj not found in cache, do API get " + tagId);
                try {
                    res = connection.vapiGetTag(tagId);
                } catch (Exception e) {
                    _logger.warn("Unexpected exception while getting tag ", e);
                }
            }
            return res;
        }
    }

    public ReplicaMetadata getReplicaMetadata() {
        return this.replicaMetadata;
    }

    // container class
    public class SaveItemStatus {
        public boolean changed;
        public long maxTickCount;

        public SaveItemStatus(boolean changed, long maxTickCount) {
            this.changed = changed;
            this.maxTickCount = maxTickCount;
        }
    }

    // handle category or tag
    private SaveItemStatus detectChangeAndSaveMetadata(String id, int hashCode, int objectType,
            TaggingDeleteDetector deleteDetector) throws Exception {
        long tickCount = 0;
        boolean fChanges = false;
        ItemMetadata itemMetadata;
        if (deleteDetector == null) {
            itemMetadata =
                    replicaMetadata.findItemMetadataByUniqueIndexedField(
                            ProviderConstants.LOCAL_ID_COLUMN_NAME, id);
        } else {
            // Found by local id in the detector's map, which keeps the lookup off the index for
            // every item during a full scan.
            itemMetadata = deleteDetector.getAllItems().get(id);
        }

        if (itemMetadata == null) {
            _logger.debug("Creating metadata information during metadata maintenance");
            ItemSyncVersion newVersion = new ItemSyncVersion();
            newVersion.setReplicaId(replicaId);
            // Every new version takes the next tick of this replica, so later changes always carry
            // higher ticks than earlier ones.
            tickCount = replicaMetadata.getNextTickCount();

            newVersion.setTickCount(tickCount);

            // Create the new metadata item against the new, created version.
            SyncId itemId = new GlobalSyncId(objectType);

            // The item id is a GlobalSyncId built from the object type, 0 for categories and 1 for
            // tags, which is how the prefix checks elsewhere tell the two apart.
            ItemMetadata newItem = replicaMetadata.createItemMetadata(itemId, newVersion);

            newItem.setCustomField(ProviderConstants.LOCAL_ID_COLUMN_NAME, id);
            newItem.setCustomField(ProviderConstants.HASHCODE_COLUMN_NAME, hashCode);
            replicaMetadata.saveItemMetadata(newItem);
            fChanges = true;
        } else {
            int hashCodeOfItemMetadata =
                    (Integer) itemMetadata.getCustomField(ProviderConstants.HASHCODE_COLUMN_NAME);
            // Change detection rests on the model's hashCode alone; a change that leaves hashCode
            // the same is not seen.
            if (hashCodeOfItemMetadata != hashCode) {
                _logger.debug("Change detected for " + id);
                // An item that was tombstoned but is listed again by the service is resurrected
                // before it gets its new version.
                if (itemMetadata.getIsDeleted()) {
                    itemMetadata.resurrectDeletedItem();
                }
                ItemSyncVersion newVersion = new ItemSyncVersion();
                newVersion.setReplicaId(replicaId);
                tickCount = replicaMetadata.getNextTickCount();
                newVersion.setTickCount(tickCount);
                itemMetadata.setChangeVersion(newVersion);
                itemMetadata.setCustomField(ProviderConstants.HASHCODE_COLUMN_NAME, hashCode);
                replicaMetadata.saveItemMetadata(itemMetadata);
                fChanges = true;
            }
            // detect delete
            if (deleteDetector != null) {
                // Reported live whether or not its hash changed, which keeps it out of
                // findUnreportedItems and so stops getDeletedItems from tombstoning it.
                deleteDetector.reportLiveItemById(itemMetadata.getGlobalId());
            }
        }
        return new SaveItemStatus(fChanges, tickCount);
    }

    /**
     * Casts every object to CategoryModel for type 0 or TagModel for type 1. Any other type
     * touches nothing and returns (false, 0). Of the ticks taken it keeps the last nonzero one:
     * per-item ticks 0, 15, 0, 16 give 16.
     */
    protected SaveItemStatus saveItemMetaData(List<? extends Object> objects, int objectType,
            TaggingDeleteDetector deleteDetector)
            throws Exception {
        boolean fChanges = false;
        long maxTickCount = 0;
        SaveItemStatus status;
        // object type 0 is a category, 1 is a tag
        if (objectType == 0) {
            for (Object object : objects) {
                CategoryModel model = (CategoryModel) object;
                status = detectChangeAndSaveMetadata(model.getId(), model.hashCode(), objectType,
                        deleteDetector);
                // Ticks come from getNextTickCount in order, so the last nonzero tick in a batch
                // is also its highest.
                if (status.maxTickCount != 0) {
                    maxTickCount = status.maxTickCount;
                }
                if (status.changed) {
                    fChanges = status.changed;
                }

            }
        } else if (objectType == 1) {
            for (Object object : objects) {
                TagModel model = (TagModel) object;
                status = detectChangeAndSaveMetadata(model.getId(), model.hashCode(), objectType,
                        deleteDetector);
                if (status.maxTickCount != 0) {
                    maxTickCount = status.maxTickCount;
                }
                if (status.changed) {
                    fChanges = status.changed;
                }
            }
        }
        return new SaveItemStatus(fChanges, maxTickCount);
    }

    /**
     * Hook called after metadata maintenance has saved changes.
     */
    protected void postMetadataMaintenanceUpdates() {
    }

    /**
     * Detect deleted items
     *
     * @throws Exception
     */
    protected SaveItemStatus getDeletedItems(TaggingDeleteDetector deleteDetector,
            long maxTickCount)
            throws Exception {
        long tickCount = 0;
        boolean fChanges = false;
        List<ItemMetadata> deletedItems = deleteDetector.findUnreportedItems();
        for (ItemMetadata deletedItem : deletedItems) {
            ItemSyncVersion deleteVersion = new ItemSyncVersion();
            deleteVersion.setReplicaId(replicaId);
            tickCount = replicaMetadata.getNextTickCount();

            deleteVersion.setTickCount(tickCount);

            // The tombstone gets its own new version, so the deletion syncs out like any other
            // change.
            deletedItem.markAsDeleted(deleteVersion);
            replicaMetadata.saveItemMetadata(deletedItem);
            maxTickCount = tickCount;
            fChanges = true;
        }
        return new SaveItemStatus(fChanges, maxTickCount);
    }

    /**
     * Detects created, changed and deleted categories and tags and records them
     * in the replica metadata.
     *
     * @see
     * com.vmware.vsync.interfaces.SyncProvider#performMetadataMaintenance()
     */
    @Override
    public boolean performMetadataMaintenance() throws Exception {
        _logger.info(this.perfLogPrefix + "performMetadataMaintenance invoked");
        long totalstartedAt = Utils.now();
        boolean fChanges = false;
        // start new delete detection session
        replicaMetadata.setDeleteDetector(
                new TaggingDeleteDetector((JavaSQLReplicaMetadata) replicaMetadata));
        TaggingDeleteDetector deleteDetector =
                (TaggingDeleteDetector) replicaMetadata.getDeleteDetector();
        // Starts every item as unreported, so any item missing from the lists fetched below ends
        // up tombstoned by getDeletedItems.
        deleteDetector.markAllItemsUnreported();

        long maxTickCount = 0;
        try {
            // Get the ids of all tags and categories
            List<String> tagIds = connection.vapiListAllTags();
            // Both id lists are fetched before the transaction begins.
            List<String> categoryIds = connection.vapiListAllCategories();

            // From here until the commit every metadata write belongs to one transaction, so a
            // scan that fails partway leaves the stored metadata as it was.
            store.beginTransaction();

            // perform dirty check
            // include delete check
            // this could be long operation

            // handle category paging
            int index = 0;
            List<String> subIds = new ArrayList<String>();
            List<CategoryModel> categoryModels = new ArrayList<CategoryModel>();
            int numCategories = categoryIds.size();
            // Walks the ids in windows of BATCHSIZE; with a size of 100 and 250 ids the windows
            // are [0,100), [100,200) and [200,250), each fetched in one call.
            for (; index < numCategories; index += ProviderConstants.BATCHSIZE) {
                int toNum = Math.min(numCategories, index + ProviderConstants.BATCHSIZE);
                subIds = categoryIds.subList(index, toNum);
                if (subIds.isEmpty()) {
                    break;
                }
                categoryModels = connection.vapiGetCategories(subIds);
                SaveItemStatus statusObj =
                        saveItemMetaData(categoryModels,
                                0,
                                deleteDetector);
                // Once any batch reports a change the flag stays true, and maxTickCount keeps the
                // highest tick across batches.
                fChanges = fChanges || statusObj.changed;
                maxTickCount = Math.max(maxTickCount, statusObj.maxTickCount);
            }

            // handle Tag paging
            int numTags = tagIds.size();
            index = 0;
            List<TagModel> tagModels = new ArrayList<TagModel>();
            for (; index < numTags; index += ProviderConstants.BATCHSIZE) {
                int toNum = Math.min(numTags, index + ProviderConstants.BATCHSIZE);
                subIds = tagIds.subList(index, toNum);
                if (subIds.isEmpty()) {
                    break;
                }
                tagModels = connection.vapiGetTags(subIds);
                SaveItemStatus statusObj =
                        saveItemMetaData(tagModels, 1,
                                deleteDetector);
                fChanges = fChanges || statusObj.changed;
                maxTickCount = Math.max(maxTickCount, statusObj.maxTickCount);
            }

            // Process deleted items.
            SaveItemStatus deletedObjects = getDeletedItems(deleteDetector, maxTickCount);
            // Deletions are merged in the same way, after every category and tag has been reported
            // live.
            fChanges = fChanges || deletedObjects.changed;
            maxTickCount = Math.max(deletedObjects.maxTickCount, maxTickCount);

            //
            // If anything changed save the replica metadata
            // and call the implementation's post save method
            //
            if (fChanges) {
                // Raising the local tick count to the highest tick used means the knowledge covers
                // the new versions, so later change batches can offer them.
                SyncKnowledge knowledge = this.getReplicaMetadata().getKnowledge();
                knowledge.setLocalTickCount(maxTickCount);
                replicaMetadata.setKnowledge(knowledge);
                replicaMetadata.saveReplicaMetadata();
                postMetadataMaintenanceUpdates();
            }
            store.commitTransaction();
            // The detector is cleared only after a commit; on failure it stays set until the next
            // maintenance run replaces it.
            replicaMetadata.setDeleteDetector(null);
            return fChanges;
        } catch (Exception e) {
            _logger.error("Error in performMetadataMaintenance transaction, rollback & rethrow.",
                    e);
            // The rollback undoes this run's metadata writes before the exception is passed on to
            // the caller.
            store.rollbackTransaction();
            throw e;
        } finally {
            _eventlog.debug(
                    this.perfLogPrefix + "Metadata maintenance took "
                            + Utils.timeTakenForOp(totalstartedAt) + " ms.");
        }

    }

    /**
     * Creates the category or tag through the connection from the source model, then records
     * metadata for it. The given item is reused when it is not null, otherwise a new one is made
     * under the destination's item id with the source's creation version. The stored local id is
     * the model's own id; the id returned by the create call is only logged.
     */
    private void create(ItemChange sourceChange, ChangeApplicationContext context,
            ItemChange itemAtDestination,
            ChangeApplicationServices changeApplier,
            ItemMetadata item) throws Exception {
        ChangeData changeData = context.getChangeData();
        GlobalSyncId itemId = (GlobalSyncId) sourceChange.getItemId();
        String localId = null;
        int hashcode;
        if (itemId.getPrefix() == 0L) {
            CategoryModel data = (CategoryModel) changeData.getData();
            // create category
            _logger.info("Attempting to create category " + data.toString() + " with item Id "
                    + itemId.toString());
            hashcode = data.hashCode();
            String categoryId = null;
            try {
                categoryId = connection.vapiCreateCategory(data);
            } catch (Exception e) {
                // Wrapped with the category id so the caller's log names the item before it
                // reports a recoverable error.
                throw new Exception("Failed to create category " + data.getId(), e);
            }
            _logger.info("Created category with Id " + categoryId);
            localId = data.getId();
        } else {
            TagModel data = (TagModel) changeData.getData();
            // create tag
            _logger.info("Attempting to create tag " + data.toString() + " with item Id "
                    + itemId.toString());
            String tagId = null;
            try {
                tagId = connection.vapiCreateTag(data);
            } catch (Exception e) {
                throw new Exception("Failed to create tag " + data.getId(), e);
            }
            _logger.info("Created tag with Id " + tagId);
            localId = data.getId();
            hashcode = data.hashCode();
        }
        if (item == null) {
            // Create a corresponding item metadata for the newly created item.
            _logger.info("Creating new item metadata ");
            // Reached on a plain create; the conflict handler passes in a resurrected item so that
            // its existing metadata is reused.
            item = replicaMetadata.createItemMetadata(itemAtDestination.getItemId(),
                    sourceChange.getCreationVersion());
        }

        // Taking the source's change version marks the destination as holding exactly that
        // version, so the same change is not offered again.
        item.setChangeVersion(sourceChange.getChangeVersion());
        item.setCustomField(ProviderConstants.LOCAL_ID_COLUMN_NAME, localId);
        item.setCustomField(ProviderConstants.HASHCODE_COLUMN_NAME, hashcode);
        long timeSaveItem = Utils.now();
        replicaMetadata.saveItemMetadata(item);
        _eventlog.debug(this.perfLogPrefix + "Saving item metadata took "
                + Utils.timeTakenForOp(timeSaveItem) + " ms.");
        long timereportItem = Utils.now();
        // Need to report that the item has been applied
        changeApplier.reportItemChangeApplied(sourceChange);
        _eventlog.debug(this.perfLogPrefix + "Reporting item change took "
                + Utils.timeTakenForOp(timereportItem) + " ms.");
    }

    /**
     * Sends an update spec built from the source model: name, description, cardinality and
     * associable types for a category, and name and description for a tag. It then stores the
     * source's change version, the id and the new hash on the destination's metadata and reports
     * the change applied. A failed remote update throws before any metadata is touched.
     */
    private void update(ItemChange sourceChange, ChangeApplicationContext context,
            ItemChange itemAtDestination,
            ChangeApplicationServices changeApplier) throws Exception {
        // item details from source
        GlobalSyncId itemId = (GlobalSyncId) sourceChange.getItemId();
        ChangeData changeData = context.getChangeData();
        String localId = null;
        int hashcode = 0;
        if (itemId.getPrefix() == 0L) {
            CategoryModel data = (CategoryModel) changeData.getData();
            CategoryTypes.UpdateSpec updateSpec = new CategoryTypes.UpdateSpec();
            updateSpec.setAssociableTypes(data.getAssociableTypes());
            updateSpec.setCardinality(data.getCardinality());
            updateSpec.setDescription(data.getDescription());
            updateSpec.setName(data.getName());
            // update cateogry
            localId = data.getId();
            hashcode = data.hashCode();
            try {
                connection.vapiUpdateCategory(localId, updateSpec);
            } catch (Exception e) {
                throw new Exception("Failed to update category " + localId, e);
            }
            _logger.info("Updated category " + localId);
        } else {
            TagModel data = (TagModel) changeData.getData();
            // update tag
            TagTypes.UpdateSpec updateSpec = new TagTypes.UpdateSpec();
            updateSpec.setDescription(data.getDescription());
            updateSpec.setName(data.getName());
            localId = data.getId();
            hashcode = data.hashCode();
            try {
                // No success line is logged for tags, unlike the category branch.
                connection.vapiUpdateTag(localId, updateSpec);
            } catch (Exception e) {
                throw new Exception("Failed to update tag " + localId, e);
            }
        }
        // update metadata
        ItemMetadata item =
                this.replicaMetadata.findItemMetadataById(itemAtDestination.getItemId());

        // Since we are applying the change from the source we need to
        // update the change version for the item.
        item.setChangeVersion(sourceChange.getChangeVersion());
        item.setCustomField(ProviderConstants.LOCAL_ID_COLUMN_NAME, localId);
        item.setCustomField(ProviderConstants.HASHCODE_COLUMN_NAME, hashcode);
        // Saving the new hash means the next maintenance run sees no difference for this item and
        // does not give it a local version.
        replicaMetadata.saveItemMetadata(item);

        // report item change saved
        changeApplier.reportItemChangeApplied(sourceChange);
    }

    /**
     * Deletes the remote category or tag named by the item's stored local id, then tombstones the
     * metadata with the source's change version and reports the change applied. Missing metadata
     * throws NoSuchElementException, which processChangeBatch treats as already applied.
     */
    private void delete(ItemChange sourceChange,
            ChangeApplicationServices changeApplier) throws Exception {
        ItemMetadata item = this.replicaMetadata.findItemMetadataById(sourceChange.getItemId());
        // if item is null, stop processing this change by throwing NoSuchElementException
        if (item == null) {
            throw new NoSuchElementException();
        }
        GlobalSyncId globalId = (GlobalSyncId) item.getGlobalId();
        // category
        if (globalId.getPrefix() == 0L) {
            String categoryId = (String) item.getCustomField(ProviderConstants.LOCAL_ID_COLUMN_NAME);
            try {
                connection.vapiDeleteCategory(categoryId);
            } catch (NotFound e) {
                _logger.info("Category already deleted " + categoryId);
            } catch (Exception e) {
                throw new Exception("Failed to delete category " + categoryId, e);
            }
            _logger.info("Deleted category " + categoryId);

        } else {
            // delete tag
            String tagId = (String) item.getCustomField(ProviderConstants.LOCAL_ID_COLUMN_NAME);
            try {
                connection.vapiDeleteTag(tagId);
            } catch (NotFound e) {
                _logger.info("Tag already deleted " + tagId);
            } catch (Exception e) {
                throw new Exception("Failed to delete tag " + tagId, e);
            }
            _logger.info("Deleted tag " + tagId);
        }
        // Using the source's change version for the tombstone makes the destination hold the same
        // deletion version as the source.
        item.markAsDeleted(sourceChange.getChangeVersion());
        replicaMetadata.saveItemMetadata(item);
        changeApplier.reportItemChangeApplied(sourceChange);
    }

    /**
     * With the source winning, a tombstoned destination item is resurrected and recreated from the
     * source data, reusing its metadata, while a live one is overwritten through update.
     */
    private void conflictHandlerSourceWins(ItemChange sourceChange, ChangeApplicationContext context,
            ItemChange itemAtDestination,
            ChangeApplicationServices changeApplier) throws Exception {
        ItemMetadata item = this.replicaMetadata.findItemMetadataById(sourceChange.getItemId());
        _logger.info("Conflicting item: " + item.getGlobalId().toString());
        // if item is deleted on target, re-create
        // A tombstoned destination is brought back and recreated from the source data. A live
        // destination is overwritten with an update.
        if (item.getIsDeleted()) {
            item.resurrectDeletedItem();
            _logger.info("Re-surrecting deleted item ");
            // The resurrected item is passed in, so create updates it instead of creating a second
            // metadata item for the same id.
            create(sourceChange, context, itemAtDestination, changeApplier, item);
        } else {
            update(sourceChange, context, itemAtDestination, changeApplier);
        }
    }

    /**
     * The connection, where there is one, is closed before the store; the store is closed even
     * when closing the connection fails.
     */
    public void close() throws Exception {
        try {
            if (connection != null) {
                connection.close();
            }
        } finally {
            // Runs in finally, so the store is closed even when closing the connection throws.
            store.close();
        }
    }
}
