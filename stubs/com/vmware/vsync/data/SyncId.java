/*
 * Stand-in for the sync framework's id of a replica or an item: bytes compared by value.
 */
package com.vmware.vsync.data;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

public class SyncId implements Serializable, Comparable<SyncId> {
   protected final byte[] bytes;
   private final boolean variable;

   protected SyncId(byte[] bytes, boolean variable) {
      this.bytes = bytes.clone();
      this.variable = variable;
   }

   /** A fixed-size id of the UUID's 16 bytes. */
   public SyncId(UUID uuid) {
      this(toBytes(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits()), false);
   }

   protected static byte[] toBytes(long... values) {
      ByteBuffer buffer = ByteBuffer.allocate(8 * values.length);
      for (long value : values) {
         buffer.putLong(value);
      }
      return buffer.array();
   }

   public boolean isVariable() {
      return variable;
   }

   public int size() {
      return bytes.length;
   }

   @Override
   public boolean equals(Object other) {
      return other instanceof SyncId && Arrays.equals(bytes, ((SyncId) other).bytes);
   }

   @Override
   public int hashCode() {
      return Arrays.hashCode(bytes);
   }

   @Override
   public int compareTo(SyncId other) {
      return Arrays.compare(bytes, other.bytes);
   }

   @Override
   public String toString() {
      StringBuilder hex = new StringBuilder();
      for (byte b : bytes) {
         hex.append(String.format("%02x", b));
      }
      return hex.toString();
   }
}
