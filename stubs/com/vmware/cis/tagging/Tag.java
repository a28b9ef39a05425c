/*
 * Stand-in for the tagging vAPI's tag service.
 */
package com.vmware.cis.tagging;

import java.util.List;

public interface Tag {
   List<String> list();

   TagModel get(String tagId);

   String create(TagTypes.CreateSpec spec);

   void update(String tagId, TagTypes.UpdateSpec spec);

   void delete(String tagId);
}
