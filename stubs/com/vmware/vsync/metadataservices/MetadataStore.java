/*
 * Stand-in for the sync framework's metadata store (a database in the product): a file with the
 * replica id and the replica metadata, by Java serialization, written on commit, on
 * saveReplicaMetadata outside a transaction, and on close. A rollback puts the state at begin
 * back into the same replica metadata object.
 */
package com.vmware.vsync.metadataservices;

import com.vmware.vsync.data.SyncId;
import com.vmware.vsync.data.SyncIdFormatGroup;
import com.vmware.vsync.exceptions.ArgumentNullException;
import com.vmware.vsync.exceptions.SyncException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.UUID;

public class MetadataStore {
   private final File file;
   private final SyncId replicaId;
   private JavaSQLReplicaMetadata metadata;
   /** The serialized metadata at the open transaction's begin, else null. */
   private byte[] transactionStart;

   /** Opens the store's file, or creates it with a new replica id. */
   public MetadataStore(File file) throws IOException {
      this.file = file;
      if (file.isFile()) {
         Object[] state = (Object[]) deserialize(Files.readAllBytes(file.toPath()));
         replicaId = (SyncId) state[0];
         metadata = (JavaSQLReplicaMetadata) state[1];
      } else {
         replicaId = new SyncId(UUID.randomUUID());
         write();
      }
   }

   public SyncId getReplicaId() {
      return replicaId;
   }

   /** The store's replica metadata (as last stored, if any), with these custom fields. */
   public ReplicaMetadata initializeReplicaMetadata(SyncIdFormatGroup idFormats, SyncId replicaId,
         List<FieldSchema> fields, List<IndexSchema> indexes) throws SyncException {
      if (idFormats == null || replicaId == null || fields == null || indexes == null) {
         throw new ArgumentNullException("Id formats, replica id, fields and indexes are required");
      }
      if (!replicaId.equals(this.replicaId)) {
         throw new SyncException("The store " + file + " is replica " + this.replicaId + "'s");
      }
      if (metadata == null) {
         metadata = new JavaSQLReplicaMetadata(replicaId);
      }
      metadata.open(this, fields, indexes);
      return metadata;
   }

   public void beginTransaction() throws IOException {
      if (transactionStart != null) {
         throw new IllegalStateException("A transaction is already open on " + file);
      }
      transactionStart = serialize(metadata);
   }

   public void commitTransaction() throws IOException {
      write();
      transactionStart = null;
   }

   /** Without an open transaction, nothing happens. */
   public void rollbackTransaction() throws IOException {
      if (transactionStart != null && metadata != null) {
         metadata.restore((JavaSQLReplicaMetadata) deserialize(transactionStart));
      }
      transactionStart = null;
   }

   /** An open transaction is rolled back first. */
   public void close() throws IOException {
      rollbackTransaction();
      write();
   }

   void replicaMetadataSaved() throws IOException {
      if (transactionStart == null) {
         write();
      }
   }

   private void write() throws IOException {
      file.getAbsoluteFile().getParentFile().mkdirs();
      File temporary = new File(file.getPath() + ".tmp");
      Files.write(temporary.toPath(), serialize(new Object[] { replicaId, metadata }));
      Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
   }

   private static byte[] serialize(Object object) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
         out.writeObject(object);
      }
      return bytes.toByteArray();
   }

   private static Object deserialize(byte[] bytes) throws IOException {
      try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
         return in.readObject();
      } catch (ClassNotFoundException e) {
         throw new IOException(e);
      }
   }
}
