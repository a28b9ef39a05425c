/*
 * Stand-in for the tagging vAPI's tag model.
 */
package com.vmware.cis.tagging;

import java.util.Objects;
import java.util.Set;

public class TagModel {
   private String id;
   private String categoryId;
   private String name;
   private String description;
   private Set<String> usedBy;

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getCategoryId() {
      return categoryId;
   }

   public void setCategoryId(String categoryId) {
      this.categoryId = categoryId;
   }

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

   public Set<String> getUsedBy() {
      return usedBy;
   }

   public void setUsedBy(Set<String> usedBy) {
      this.usedBy = usedBy;
   }

   @Override
   public boolean equals(Object o) {
      if (!(o instanceof TagModel)) {
         return false;
      }
      TagModel m = (TagModel) o;
      return Objects.equals(id, m.id) && Objects.equals(categoryId, m.categoryId)
            && Objects.equals(name, m.name) && Objects.equals(description, m.description)
            && Objects.equals(usedBy, m.usedBy);
   }

   /** The same in every run: strings and sets hash by content. */
   @Override
   public int hashCode() {
      return Objects.hash(id, categoryId, name, description, usedBy);
   }

   @Override
   public String toString() {
      return "TagModel{id=" + id + ", categoryId=" + categoryId + ", name=" + name
            + ", description=" + description + ", usedBy=" + usedBy + "}";
   }
}
