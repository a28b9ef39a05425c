/*
 * Shared constants for the tagging provider module: file paths, replica-mapping column names, a
 * batch size and property keys.
 */
package com.vmware.taggingSyncProvider;

/*
 * The constant definitions needed for provider module
 */

public class ProviderConstants 
{
   public static final String VCDB_CONFIG_FILE =
         "/etc/vmware-vpx/vcdb.properties";
   
   public static final String REPLICA_ID_DIR =
         "/usr/lib/vmware-hvc/config/";
   
   public static final String REPLICA_ID_MAP_FILE_NAME =
         "taggingReplicaMapping.properties";
   
   /**
    * Spells out REPLICA_ID_DIR followed by REPLICA_ID_MAP_FILE_NAME, so changing either of those
    * requires changing this too.
    */
   public static final String REPLICA_ID_FILE =
         "/usr/lib/vmware-hvc/config/taggingReplicaMapping.properties";
   public static final String LOCAL_ID_COLUMN_NAME =
         "LOCAL_ID";
   
   public static final String HASHCODE_COLUMN_NAME =
         "HASHCODE";
   
   public static final int BATCHSIZE = 200;
   
   /**
    * Property keys under which LDAP provider progress is stored.
    */
   public static final String LAST_SEEN_USN_PROP =
         "hvc.sync.tagging.ldapProvider.lastSeenUsn";
   
   public static final String LAST_SEEN_DELETED_USN_PROP =
         "hvc.sync.tagging.ldapProvider.lastSeenDeletedUsn";
   
   public static final String LAST_SEEN_ROOT_OBJECT_GUID =
         "hvc.sync.tagging.ldapProvider.lastSeenRootObjectGuid";
}
