/*
 * Stand-in for the vAPI security context: a SAML token or a session id.
 */
package com.vmware.vapi.core;

import com.vmware.vim.sso.client.SamlToken;

public record SecurityContext(SamlToken samlToken, char[] sessionId) {
}
