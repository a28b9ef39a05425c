/*
 * Stand-in for the tagging vAPI's batch read service.
 */
package com.vmware.cis.tagging;

import java.util.List;

/** The get methods skip ids that do not exist and keep the requested order. */
public interface Batch {
   List<CategoryModel> getCategories(List<String> categoryIds);

   List<TagModel> getTags(List<String> tagIds);

   List<CategoryModel> getAllCategories();

   List<TagModel> getAllTags();
}
