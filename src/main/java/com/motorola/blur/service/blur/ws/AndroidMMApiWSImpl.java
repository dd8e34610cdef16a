/*
 * Serves the web service's IWsENV view by reading through the platform: most values come from its
 * configuration, the network state from its network, and the context is the one passed in. Nothing
 * is cached, so every call sees the current settings.
 */
package com.motorola.blur.service.blur.ws;

import android.content.Context;

import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.platform.IPlatform;

/**
 * IWsENV over the platform: the service's settings (the same preferences the platform's
 * Configurations read and write) and its network state.
 */
public class AndroidMMApiWSImpl implements IWsENV {

    /**
     * 30 * 1000 gives 30000 milliseconds.
     */
    private static final int DEFAULT_SOCKET_TIMEOUT = 30 * 1000;

    private final Context mContext;
    private final IPlatform mPlatform;

    public AndroidMMApiWSImpl(Context context, IPlatform platform) {
        mContext = context;
        mPlatform = platform;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public String getMMApiHost() {
        return mPlatform.getConfiguration().getMmiApiBaseUrl();
    }

    @Override
    public String getDeviceId() {
        // An empty string is turned into null, so callers see the same null whether the value is
        // unset or blank.
        return _nonEmpty(mPlatform.getConfiguration().getMMApiDeviceID());
    }

    @Override
    public String getSessionToken() {
        return _nonEmpty(mPlatform.getConfiguration().getMMApiSessionToken());
    }

    @Override
    public String getLoadBalancerValue() {
        // The load balancer value has no dedicated getter and is read by key through the generic
        // config lookup.
        return getConfigValue(BlurServiceMother.CREDENTIAL_CONFIG_NAMES.LB_INFO);
    }

    @Override
    public String getCCEAppId() {
        return mPlatform.getConfiguration().getCCEAppId();
    }

    @Override
    public String getCCEAppSecret() {
        return mPlatform.getConfiguration().getCCEAppSecret();
    }

    @Override
    public int getSocketTimeout() {
        Integer timeout = mPlatform.getConfiguration().getSocketTimeout();
        // Null, zero and negative values all fall back; a stored 0 yields 30000, a stored 15000 is
        // used as is.
        return timeout != null && timeout > 0 ? timeout : DEFAULT_SOCKET_TIMEOUT;
    }

    @Override
    public boolean hasNetwork() {
        return mPlatform.getNetwork().hasNetwork();
    }

    @Override
    public String getConfigValue(String key) {
        return mPlatform.getConfiguration().getConfigValue(key);
    }

    @Override
    public boolean setConfigValue(String key, String value) {
        return mPlatform.getConfiguration().setConfigValue(key, value);
    }

    private static String _nonEmpty(String value) {
        return value != null && value.length() > 0 ? value : null;
    }
}
