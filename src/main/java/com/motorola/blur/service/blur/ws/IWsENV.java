/*
 * Lists what the web service layer reads from the device, so that layer does not depend on the
 * platform classes directly. Implementations supply settings, credentials and network state, and
 * may return null for values not yet set.
 */
package com.motorola.blur.service.blur.ws;

import android.content.Context;

/**
 * What the web service needs from the device: its context and settings, the cloud host, the
 * device's credentials from provisioning, the CCE app's id and secret, and the network state.
 */
public interface IWsENV {

    Context getContext();

    /**
     * @return the MMAPI_URL host (with its port, if any), without a scheme
     */
    String getMMApiHost();

    /**
     * @return the device id from provisioning, or null before the device is provisioned
     */
    String getDeviceId();

    /**
     * @return the session token of the last login, or null
     */
    String getSessionToken();

    String getLoadBalancerValue();

    String getCCEAppId();

    String getCCEAppSecret();

    /**
     * @return the socket and connect timeout for web requests in milliseconds
     */
    int getSocketTimeout();

    boolean hasNetwork();

    /**
     * Keys are configuration names such as the load balancer entry.
     */
    String getConfigValue(String key);

    boolean setConfigValue(String key, String value);
}
