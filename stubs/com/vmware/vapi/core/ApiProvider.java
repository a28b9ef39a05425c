/*
 * Stand-in for the vAPI provider behind a connection: it carries a stub's call to the service.
 */
package com.vmware.vapi.core;

import java.lang.reflect.Method;

public interface ApiProvider {
   Object invoke(Class<?> service, Method method, Object[] args, SecurityContext context)
         throws Throwable;
}
