/*
 * Stand-in for the sync framework's declaration of an index over a custom item metadata field.
 */
package com.vmware.vsync.metadataservices;

import java.io.Serializable;

public class IndexSchema implements Serializable {
   private final String fieldName;
   private final boolean unique;

   public IndexSchema(String fieldName, boolean unique) {
      this.fieldName = fieldName;
      this.unique = unique;
   }

   String getFieldName() {
      return fieldName;
   }

   boolean isUnique() {
      return unique;
   }
}
