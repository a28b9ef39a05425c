/*
 * Derives the directory layout for a domain: a base DN from the dot-separated domain name, then
 * the services DN and tagging DN beneath it. It also wraps an IPv6 hostname in brackets. The DN
 * getters return null until init has run. The port is fixed.
 */
package com.vmware.taggingLdap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.conn.util.InetAddressUtils;

/**
 * The locator is responsible for holding connection parameters used to establish
 * connection to a particular endpoint host. Specifically it provides:
 *
 * host, port, baseDn (root of the repository), services and tagging DNs,
 * and the login credentials.
 */
public class LotusLocator {

    private static final Log _log = LogFactory.getLog(LotusLocator.class);

    private String hostname;
    private final String port = "389";

    protected String baseDn;
    private String username;
    private String password;

    protected String taggingBaseDn;
    protected String servicesDn;

    public LotusLocator(String hostname, String username, String password) {

        this.hostname = hostname;
        this.username = username;
        this.password = password;
    }

    /**
     * Positional format, e.g. ("InventoryServiceScope", "default-scope") gives
     * "urn:vmomi:InventoryServiceScope:default-scope:GLOBAL".
     */
    protected String getTaggingBaseScopeUri(String type, String val) {
        return String.format("urn:vmomi:%1$s:%2$s:%3$s", type, val, "GLOBAL");
    }

    public String fetchTaggingBaseDn() {
        return taggingBaseDn;
    }

    public String fetchServicesDn() {
        return servicesDn;
    }

    /**
     * For "example.com": baseDn "dc=example,dc=com", servicesDn "cn=services,dc=example,dc=com",
     * and taggingBaseDn
     * "cn=urn:vmomi:InventoryServiceScope:default-scope:GLOBAL,cn=Tagging,cn=services,dc=example,dc=com".
     * A bracketed address no longer parses as IPv6, so a second init does not add brackets again.
     */
    public void init(String domainName) throws Exception {
        baseDn = fetchBaseDn(domainName);
        servicesDn = "cn=services," + getBaseDn();
        String taggingRootDn = "cn=Tagging," + servicesDn;
        taggingBaseDn = "cn=" + getTaggingBaseScopeUri("InventoryServiceScope", "default-scope") + "," +
                taggingRootDn;
        if (InetAddressUtils.isIPv6Address(this.hostname)) {
            this.hostname = getUrlFormat(this.hostname);
            _log.info("Lotus Locator hostname is " + this.hostname);
        }
    }

    private static String getUrlFormat(String ipv6Addr) {
        return "[" + ipv6Addr + "]";
    }

    /**
     * Each label becomes "dc=<label>," and the final comma is cut, so "a.b.c" gives
     * "dc=a,dc=b,dc=c".
     */
    protected static String fetchBaseDn(String domainName) {
        String[] fields = domainName.split("\\.");
        StringBuilder sb = new StringBuilder();
        for (String field : fields) {
            sb.append("dc=").append(field).append(",");
        }
        return sb.substring(0, sb.length() - 1);
    }

    public String getHostname() {
        return hostname;
    }

    public String getPort() {
        return port;
    }

    public String getBaseDn() {
        return baseDn;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
