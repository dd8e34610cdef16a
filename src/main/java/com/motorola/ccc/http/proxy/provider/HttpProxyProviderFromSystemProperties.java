/*
 * Reads the proxy host and port from JVM system properties and builds an HttpHost from them, or
 * returns null when no host is set.
 */
package com.motorola.ccc.http.proxy.provider;

import com.motorola.ccc.http.proxy.Logger;

import org.apache.http.HttpHost;

/**
 * The proxy named by the system properties http.proxyHost and http.proxyPort. Without a port
 * (or with one that is not a number) the scheme's default port is used.
 */
public class HttpProxyProviderFromSystemProperties implements HttpProxyProvider {

    public static final String PROPERTY_HOST = "http.proxyHost";
    public static final String PROPERTY_PORT = "http.proxyPort";

    @Override
    public HttpHost getProxyHost() {
        String host = System.getProperty(PROPERTY_HOST);
        // A host that is only whitespace counts as unset, so no proxy is returned.
        if (host == null || host.trim().length() == 0) {
            return null;
        }
        // HttpHost takes -1 as the scheme's default port; it stays -1 when the property is
        // missing, blank or not a number, so " 8080 " gives 8080 after trimming but "80a" leaves
        // -1.
        int port = -1;
        String portValue = System.getProperty(PROPERTY_PORT);
        if (portValue != null && portValue.trim().length() > 0) {
            try {
                port = Integer.parseInt(portValue.trim());
            } catch (NumberFormatException e) {
                // The bad value is only logged, and the method still returns a proxy on the
                // default port.
                Logger.warn(Logger.TAG, "ignoring invalid " + PROPERTY_PORT + ": " + portValue);
            }
        }
        Logger.debug(Logger.TAG, "proxy from system properties: " + host + ":" + port);
        return new HttpHost(host.trim(), port);
    }
}
