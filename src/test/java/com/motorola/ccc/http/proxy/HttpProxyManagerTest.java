/*
 * Checks that HttpProxyManager gives a proxy only while the active network is mobile. It prefers
 * the http.proxyHost and http.proxyPort system properties over providers added with addProvider.
 * Robolectric's shadow ConnectivityManager sets which network is active.
 */
package com.motorola.ccc.http.proxy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.http.HttpHost;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class HttpProxyManagerTest {

    /**
     * Also called partway through the test to drop the properties; they are JVM-wide, so a host
     * left set would reach other tests.
     */
    @After
    public void clearProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Makes a connected network of this type the active one.
     */
    private static void _network(ConnectivityManager cm, int type) {
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void proxyOnlyOnMobileAndOnlyWhenOneIsSet() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        HttpProxyManager manager = new HttpProxyManager(cm);
        System.setProperty("http.proxyHost", "proxy.local");
        System.setProperty("http.proxyPort", "3128");
        // The properties name a proxy, but Wi-Fi is active, so none is expected.
        _network(cm, ConnectivityManager.TYPE_WIFI);
        assertNull(manager.getProxyHost());

        _network(cm, ConnectivityManager.TYPE_MOBILE);
        assertEquals(new HttpHost("proxy.local", 3128), manager.getProxyHost());
        // a provider added later is asked only when the system properties name none
        manager.addProvider(() -> new HttpHost("carrier.proxy", 8080));
        assertEquals(new HttpHost("proxy.local", 3128), manager.getProxyHost());
        clearProxy();
        // With the properties cleared, the provider's host becomes the answer.
        assertEquals(new HttpHost("carrier.proxy", 8080), manager.getProxyHost());
        // A new manager has no provider, and with no properties set it gives null.
        assertNull(new HttpProxyManager(cm).getProxyHost());
    }
}
