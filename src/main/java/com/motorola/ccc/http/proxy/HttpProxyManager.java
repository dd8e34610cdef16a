/*
 * Picks the HTTP proxy host for outgoing connections. When the active network is not a connected
 * Wi-Fi network, it asks each registered provider in turn and uses the first non-null host. On
 * Wi-Fi it uses no proxy. The constructor registers the system-properties provider before any
 * other, so that provider is always asked first.
 */
package com.motorola.ccc.http.proxy;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.motorola.ccc.http.proxy.provider.HttpProxyProvider;
import com.motorola.ccc.http.proxy.provider.HttpProxyProviderFromSystemProperties;

import java.util.Iterator;
import java.util.Stack;

import org.apache.http.HttpHost;

public class HttpProxyManager {

    final ConnectivityManager cm;
    /**
     * Despite the Stack type, providers are asked in the order they were added, because the
     * iterator walks from the bottom of the stack.
     */
    Stack<HttpProxyProvider> providers;

    public HttpProxyManager(ConnectivityManager cm) {
        this.cm = cm;
        providers = new Stack<HttpProxyProvider>();
        HttpProxyProviderFromSystemProperties defaultProvider = new HttpProxyProviderFromSystemProperties();
        addProvider(defaultProvider);
    }

    public void addProvider(HttpProxyProvider provider) {
        if (provider != null) {
            providers.add(provider);
        }
    }

    public HttpHost getProxyHost() {

        HttpHost proxyHost = null;
        if (!isWifi(cm)) {
            Iterator<HttpProxyProvider> it = providers.iterator();
            while (it.hasNext()) {
                HttpProxyProvider provider = it.next();
                proxyHost = provider.getProxyHost();
                if (proxyHost != null) {
                    break;
                }
            }

            if (proxyHost == null) {
                Logger.info(Logger.TAG, "Did not find proxy host and port");
                return null;
            }
        }
        return proxyHost;
    }

    private static boolean hasNetwork(NetworkInfo info) {
        return info != null && info.isConnected();
    }

    /**
     * A missing or disconnected active network counts as not Wi-Fi, so the providers are still
     * asked in that case.
     */
    private static boolean isWifi(final ConnectivityManager cm) {
        NetworkInfo info = cm.getActiveNetworkInfo();
        return hasNetwork(info) ? info.getType() == ConnectivityManager.TYPE_WIFI : false;
    }
}
