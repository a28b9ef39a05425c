/*
 * Stand-in for a sign-in token: the tagging service stand-in only checks that one is given.
 */
package com.vmware.vim.sso.client;

public class SamlToken {
}
