/*
 * Stand-in for a lookup service client; it holds no connection.
 */
package com.vmware.vim.vmomi.client;

public class Client {
   public void shutdown() {
   }
}
