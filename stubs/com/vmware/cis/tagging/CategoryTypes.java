/*
 * Stand-in for the tagging vAPI's category create and update specs.
 */
package com.vmware.cis.tagging;

import java.util.Set;

public class CategoryTypes {

   /** A field left null keeps its value. */
   public static class UpdateSpec {
      private String name;
      private String description;
      private CategoryModel.Cardinality cardinality;
      private Set<String> associableTypes;

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String getDescription() {
         return description;
      }

      public void setDescription(String description) {
         this.description = description;
      }

      public CategoryModel.Cardinality getCardinality() {
         return cardinality;
      }

      public void setCardinality(CategoryModel.Cardinality cardinality) {
         this.cardinality = cardinality;
      }

      public Set<String> getAssociableTypes() {
         return associableTypes;
      }

      public void setAssociableTypes(Set<String> associableTypes) {
         this.associableTypes = associableTypes;
      }
   }

   /** Also the id to create with (null: a new one). */
   public static class CreateSpec extends UpdateSpec {
      private String categoryId;

      public String getCategoryId() {
         return categoryId;
      }

      public void setCategoryId(String categoryId) {
         this.categoryId = categoryId;
      }
   }
}
