/*
 * Stand-in for the host's vAPI helpers: the link's id is the foreign domain's id that the settings
 * name under "hvc.foreign.domain".
 */
package com.vmware.hvc.vapi.impl;

import com.vmware.hvc.setup.ServiceUtil;

public class Utils {
   public static String getLinkId() {
      return ServiceUtil.readProperty("hvc.foreign.domain");
   }
}
