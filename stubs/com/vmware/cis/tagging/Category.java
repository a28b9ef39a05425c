/*
 * Stand-in for the tagging vAPI's category service.
 */
package com.vmware.cis.tagging;

import java.util.List;

public interface Category {
   List<String> list();

   CategoryModel get(String categoryId);

   String create(CategoryTypes.CreateSpec spec);

   void update(String categoryId, CategoryTypes.UpdateSpec spec);

   /** Deletes the category's tags too. */
   void delete(String categoryId);
}
