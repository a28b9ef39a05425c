/*
 * Stand-in for the tagging vAPI's category model.
 */
package com.vmware.cis.tagging;

import java.util.Objects;
import java.util.Set;

public class CategoryModel {
   public enum Cardinality { SINGLE, MULTIPLE }

   private String id;
   private String name;
   private String description;
   private Cardinality cardinality;
   private Set<String> associableTypes;
   private Set<String> usedBy;

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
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

   public Cardinality getCardinality() {
      return cardinality;
   }

   public void setCardinality(Cardinality cardinality) {
      this.cardinality = cardinality;
   }

   public Set<String> getAssociableTypes() {
      return associableTypes;
   }

   public void setAssociableTypes(Set<String> associableTypes) {
      this.associableTypes = associableTypes;
   }

   public Set<String> getUsedBy() {
      return usedBy;
   }

   public void setUsedBy(Set<String> usedBy) {
      this.usedBy = usedBy;
   }

   @Override
   public boolean equals(Object o) {
      if (!(o instanceof CategoryModel)) {
         return false;
      }
      CategoryModel m = (CategoryModel) o;
      return Objects.equals(id, m.id) && Objects.equals(name, m.name)
            && Objects.equals(description, m.description) && cardinality == m.cardinality
            && Objects.equals(associableTypes, m.associableTypes) && Objects.equals(usedBy, m.usedBy);
   }

   /** The same in every run: strings and sets hash by content, the enum by its name. */
   @Override
   public int hashCode() {
      return Objects.hash(id, name, description, cardinality == null ? null : cardinality.name(),
            associableTypes, usedBy);
   }

   @Override
   public String toString() {
      return "CategoryModel{id=" + id + ", name=" + name + ", description=" + description
            + ", cardinality=" + cardinality + ", associableTypes=" + associableTypes
            + ", usedBy=" + usedBy + "}";
   }
}
