/*
 * Stand-in for the sync framework's declaration of a custom item field: name, type, size.
 */
package com.vmware.vsync.metadataservices;

import java.io.Serializable;

public class FieldSchema implements Serializable {
   private final String name;
   private final Class<?> type;
   private final int size;

   public FieldSchema(String name, Class<?> type, int size) {
      this.name = name;
      this.type = type;
      this.size = size;
   }

   /** Whether value may be stored in this field (a string no longer than size). */
   boolean fits(Object value) {
      return value == null || type.isInstance(value)
            && !(value instanceof String && ((String) value).length() > size);
   }

   String getName() {
      return name;
   }
}
