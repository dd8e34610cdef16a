package com.motorola.ccc.http.proxy.provider;

import org.apache.http.HttpHost;

/**
 * A source of the HTTP proxy to use on a mobile connection.
 */
public interface HttpProxyProvider {
    /**
     * @return the proxy, or null when this source knows none
     */
    public HttpHost getProxyHost();
}
