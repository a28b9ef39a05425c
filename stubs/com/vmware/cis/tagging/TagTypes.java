/*
 * Stand-in for the tagging vAPI's tag create and update specs.
 */
package com.vmware.cis.tagging;

public class TagTypes {

   /** A field left null keeps its value. */
   public static class UpdateSpec {
      private String name;
      private String description;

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
   }

   /** Also the category, and the id to create with (null: a new one). */
   public static class CreateSpec extends UpdateSpec {
      private String tagId;
      private String categoryId;

      public String getTagId() {
         return tagId;
      }

      public void setTagId(String tagId) {
         this.tagId = tagId;
      }

      public String getCategoryId() {
         return categoryId;
      }

      public void setCategoryId(String categoryId) {
         this.categoryId = categoryId;
      }
   }
}
