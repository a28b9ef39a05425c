/*
 * Stand-in for the interop library's BER value of a control. The callers only send the empty
 * value (of the show-deleted control), so it holds nothing.
 */
package com.vmware.sso.interop.ldap;

public class BerValNative {
}
