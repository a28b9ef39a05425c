/*
 * Stand-in for the sync framework's item id: a long prefix followed by a random UUID.
 */
package com.vmware.vsync.data;

import java.nio.ByteBuffer;
import java.util.UUID;

public class GlobalSyncId extends SyncId {

   public GlobalSyncId() {
      this(0L);
   }

   public GlobalSyncId(long prefix) {
      this(prefix, UUID.randomUUID());
   }

   private GlobalSyncId(long prefix, UUID uuid) {
      super(toBytes(prefix, uuid.getMostSignificantBits(), uuid.getLeastSignificantBits()), false);
   }

   public long getPrefix() {
      return ByteBuffer.wrap(bytes).getLong(0);
   }

   @Override
   public String toString() {
      ByteBuffer buffer = ByteBuffer.wrap(bytes);
      return getPrefix() + ":" + new UUID(buffer.getLong(8), buffer.getLong(16));
   }
}
