/*
 * Implements IPlatform with four inner objects created once per instance. Configuration values are
 * stored as strings in the SharedPreferences opened at construction and parsed on each read.
 * Device identity is read on demand from telephony, Build, system properties and the blur version
 * string, and network state is asked of ConnectivityManager on every call. The logger forwards to
 * the service's Log. Nothing is cached, so each getter reflects the latest preference write or
 * connectivity change, and each newWakeLock call wraps a fresh partial wake lock.
 */
package com.motorola.blur.service.blur.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.Log;
import com.motorola.blur.service.blur.Version;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * IPlatform over Android: the service's context and its SharedPreferences, which also hold the
 * Configurations (string values under the Configuration keys), the device's identity from
 * TelephonyManager, Build and system properties, the network from ConnectivityManager, logging
 * through the service's Log and wake locks from PowerManager.
 */
public class AndroidPlatformImpl implements IPlatform {
    private static final String LOG_TAG = "AndroidPlatformImpl";

    // The key BlurServiceMother keeps the provision time under.
    private static final String PROVISION_TIME = "blur.service.mother.provisionTime";

    private final Context mContext;
    private final SharedPreferences mPrefs;
    /**
     * Created once with the platform and shared by every caller; the inner classes read this
     * instance's mContext and mPrefs.
     */
    private final Configurations mConfig = new AndroidConfigurations();
    private final DeviceInfo mDeviceInfo = new AndroidDeviceInfo();
    private final Network mNetwork = new AndroidNetwork();
    private final Logger mLogger = new AndroidLogger();

    public AndroidPlatformImpl(Context context, String prefsName) {
        mContext = context;
        // This file holds every configuration value, the provision time and the credential entries
        // read below.
        mPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        return mPrefs;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    @Override
    public Configurations getConfiguration() {
        return mConfig;
    }

    @Override
    public Network getNetwork() {
        return mNetwork;
    }

    @Override
    public Logger getLogger() {
        return mLogger;
    }

    @Override
    public PowerManagerWakeLock newWakeLock() {
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen may be off; every lock made
        // here carries the tag "CCE".
        final PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CCE");
        // Reference counted: each acquire needs its own release before the lock lets go, so after
        // two acquires one release still leaves it held.
        lock.setReferenceCounted(true);
        return new PowerManagerWakeLock() {
            @Override
            public void acquire() {
                lock.acquire();
            }

            @Override
            public void release() {
                // PowerManager throws when a lock is released more often than acquired; this check
                // makes extra releases do nothing.
                if (lock.isHeld()) {
                    lock.release();
                }
            }
        };
    }

    private class AndroidConfigurations implements Configurations {

        private String _get(String key) {
            // Reads and writes both synchronize on mPrefs, so a read is ordered with respect to a
            // setConfigValue commit on this instance.
            synchronized (mPrefs) {
                return mPrefs.getString(key, null);
            }
        }

        private String _get(Configuration config) {
            return _get(config.dbName());
        }

        private Integer _getInteger(Configuration config) {
            String value = _get(config);
            try {
                // Surrounding spaces are ignored, so " 30 " reads as 30; a non-number logs a
                // warning and reads as unset.
                return value != null ? Integer.valueOf(value.trim()) : null;
            } catch (NumberFormatException e) {
                Log.w(LOG_TAG, "not a number: " + config.dbName() + "=" + value);
                return null;
            }
        }

        private Boolean _getBoolean(Configuration config) {
            String value = _get(config);
            return value != null ? _toBoolean(value, null) : null;
        }

        private Boolean _toBoolean(String value, Boolean defaultValue) {
            String v = value.trim();
            // Only 1, 0, true and false (in any case) are recognised; a value such as "yes"
            // returns defaultValue, which is null for _getBoolean.
            if (v.equals("1") || v.equalsIgnoreCase("true")) {
                return Boolean.TRUE;
            } else if (v.equals("0") || v.equalsIgnoreCase("false")) {
                return Boolean.FALSE;
            }
            return defaultValue;
        }

        @Override
        public boolean getBoolean(String key, boolean defaultValue) {
            String value = _get(key);
            return value != null ? _toBoolean(value, defaultValue) : defaultValue;
        }

        @Override
        public String getString(String key, String defaultValue) {
            String value = _get(key);
            return value != null ? value : defaultValue;
        }

        @Override
        public String getConfigValue(String key) {
            return _get(key);
        }

        @Override
        public int getInt(String key, int defaultValue) {
            String value = _get(key);
            try {
                // An unparsable value falls back to defaultValue without a log, unlike
                // _getInteger, which warns.
                return value != null ? Integer.parseInt(value.trim()) : defaultValue;
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        @Override
        public boolean setConfigValue(String key, String value) {
            synchronized (mPrefs) {
                // commit writes synchronously and reports whether the write succeeded; a null
                // value removes the key, so it then reads as unset.
                return mPrefs.edit().putString(key, value).commit();
            }
        }

        /**
         * The comma separated milliseconds of MMAPI_BACKOFF_VALUES; entries that are not numbers
         * are skipped.
         */
        @Override
        public int[] getBackOffTimeValues() {
            String value = _get(Configuration.MMAPI_BACKOFF_VALUES);
            if (value == null) {
                value = Configuration.MMAPI_BACKOFF_VALUES.defaultValue();
            }
            List<Integer> values = new ArrayList<Integer>();
            // Each entry is trimmed before parsing, so "1000, x ,5000" gives [1000, 5000].
            for (String v : value.split(",")) {
                try {
                    values.add(Integer.valueOf(v.trim()));
                } catch (NumberFormatException e) {
                    Log.w(LOG_TAG, "getBackOffTimeValues(): skipping " + v);
                }
            }
            int[] ret = new int[values.size()];
            for (int i = 0; i < ret.length; i++) {
                ret[i] = values.get(i);
            }
            return ret;
        }

        @Override
        public String getProxyHost() {
            String host = _get(Configuration.PROXY_HOST);
            // A missing or empty stored host falls back to the JVM's http.proxyHost property,
            // which may itself be null.
            return host != null && host.length() > 0 ? host : System.getProperty("http.proxyHost");
        }

        @Override
        public int getProxyPort() {
            Integer port = _getInteger(Configuration.PROXY_PORT);
            if (port == null) {
                // A stored port wins; otherwise http.proxyPort is used, and -1 when that property
                // is missing or not a number.
                try {
                    port = Integer.valueOf(System.getProperty("http.proxyPort", "-1"));
                } catch (NumberFormatException e) {
                    port = -1;
                }
            }
            return port;
        }

        @Override
        public Long getTimeSkew() {
            // Time skew is kept under a credential key rather than a Configuration one; a bad
            // value reads as unset without a log.
            String value = _get(BlurServiceMother.CREDENTIAL_CONFIG_NAMES.TIMESKEW);
            try {
                return value != null ? Long.valueOf(value.trim()) : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }

        @Override
        public Integer getSocketTimeout() {
            return _getInteger(Configuration.MMAPI_SOCKET_TIMEOUT);
        }

        @Override
        public Boolean useApnProxy() {
            return _getBoolean(Configuration.MMAPI_USE_APN_PROXY);
        }

        @Override
        public String getMmiApiBaseUrl() {
            return _get(Configuration.MMAPI_URL);
        }

        @Override
        public String getMMApiDeviceID() {
            return _get(Configuration.MMAPI_DEVICE_ID);
        }

        @Override
        public String getMMApiSessionToken() {
            return _get(Configuration.MMAPI_SESSION_TOKEN);
        }

        @Override
        public String getMMApiSettingsVersion() {
            return _get(Configuration.MMAPI_SETTINGS_VERSION);
        }

        @Override
        public String getCCEAppId() {
            return _get(Configuration.MMAPI_CCE_APP_ID);
        }

        @Override
        public String getCCEAppSecret() {
            return _get(Configuration.MMAPI_CCE_APP_SECRET);
        }

        @Override
        public String getOAuthToken() {
            return _get(BlurServiceMother.CREDENTIAL_CONFIG_NAMES.OAUTH_TOKEN);
        }

        @Override
        public String getOAuthSecret() {
            return _get(BlurServiceMother.CREDENTIAL_CONFIG_NAMES.OAUTH_TOKEN_SECRET);
        }

        /**
         * "1" (or true) sends personal info; any other value, or none, does not.
         */
        @Override
        public Boolean getSendPersonalInfo() {
            Boolean send = _getBoolean(Configuration.MOTHER_SEND_PERSONAL_INFO);
            return send != null ? send : Boolean.FALSE;
        }

        @Override
        public String getDeviceProvisionedTime() {
            // Reads the key that MMApiProvisionService writes after each OK answer, as a string of
            // epoch milliseconds.
            return _get(PROVISION_TIME);
        }

        @Override
        public Integer getSchedulerPoolSize() {
            return _getInteger(Configuration.MOTHER_SCHEDULER_POOL_SIZE);
        }

        @Override
        public Integer getThreadPoolSize() {
            return _getInteger(Configuration.MOTHER_THREAD_POOL_SIZE);
        }

        @Override
        public Integer getWakelockTime() {
            return _getInteger(Configuration.MOTHER_WAKELOCK_TIME);
        }

        @Override
        public Boolean useIMEIAsUniqueIdentifier() {
            return _getBoolean(Configuration.MMAPI_USE_IMEI_AS_ID);
        }

        @Override
        public Integer getChunkSize() {
            Integer size = _getInteger(Configuration.MMAPI_CHUNK_SIZE);
            // A stored chunk size wins; otherwise the Configuration default is used.
            return size != null ? size : getChunkSizeDefault();
        }

        @Override
        public Integer getChunkSizeDefault() {
            try {
                // A non-numeric default gives null, which getChunkSize then passes on.
                return Integer.valueOf(Configuration.MMAPI_CHUNK_SIZE.defaultValue());
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    private class AndroidDeviceInfo implements DeviceInfo {

        private TelephonyManager _tm() {
            return (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        }

        /**
         * The manager of the subscription in SIM slot slotId, or null with no such subscription.
         */
        private TelephonyManager _tm(int slotId) {
            try {
                // Both the subscription lookup and creating the manager can fail without the phone
                // state permission; either failure reads as no manager.
                SubscriptionManager sm = (SubscriptionManager) mContext.getSystemService(
                        Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                SubscriptionInfo info = sm != null
                        ? sm.getActiveSubscriptionInfoForSimSlotIndex(slotId) : null;
                TelephonyManager tm = _tm();
                // The manager is bound to that slot's subscription, so the per-slot getters read
                // values for that SIM rather than the default one.
                return info != null && tm != null
                        ? tm.createForSubscriptionId(info.getSubscriptionId()) : null;
            } catch (SecurityException e) {
                Log.w(LOG_TAG, "no access to subscriptions: " + e);
                return null;
            }
        }

        private Version _blurVersion() {
            // The BSUtils value comes first. BlurServiceMother is asked only when that value is
            // missing or empty, and its IllegalStateException is treated as no version.
            String v = BSUtils.getBlurVersion();
            if (v == null || v.length() == 0) {
                try {
                    v = BlurServiceMother.getBlurVersion();
                } catch (IllegalStateException e) {
                    v = null;
                }
            }
            try {
                // A missing or malformed string gives null, so the FromBlurVersion getters return
                // empty strings.
                return Version.fromString(v);
            } catch (java.io.IOException e) {
                return null;
            }
        }

        private String _nn(String s) {
            return s != null ? s : "";
        }

        private String _prop(String name, String defaultValue) {
            String value = BSUtils.getSystemStringProperty(name);
            // An empty property falls back to the given default, or an empty string when that is
            // null; getSWVersion therefore uses the baseband property first and then
            // Build.getRadioVersion().
            return value.length() > 0 ? value : _nn(defaultValue);
        }

        /**
         * Telephony getters throw SecurityException without the phone state permission; that
         * reads as an unknown value.
         */
        private interface TmGetter {
            String get(TelephonyManager tm);
        }

        private String _fromTm(TelephonyManager tm, TmGetter getter) {
            // Every telephony value passes through here. No manager, a null value, a permission
            // failure or an operation the device does not support all give an empty string, never
            // null.
            if (tm == null) {
                return "";
            }
            try {
                return _nn(getter.get(tm));
            } catch (SecurityException e) {
                Log.w(LOG_TAG, "telephony value not readable: " + e);
                return "";
            } catch (UnsupportedOperationException e) {
                return "";
            }
        }

        @Override
        public String getSWVersion() {
            return _prop("gsm.version.baseband", Build.getRadioVersion());
        }

        @Override
        public String getSWChksum() {
            return _prop("ro.build.swchksum", "");
        }

        @Override
        public String getOSVersion() {
            return _nn(Build.ID);
        }

        @Override
        public String getSerialNumber() {
            return _prop("ro.serialno", "");
        }

        @Override
        public String getHardwareType() {
            return _nn(Build.HARDWARE);
        }

        @Override
        public String getHardwareRevision() {
            return _prop("ro.revision", "");
        }

        @Override
        public String getIMEI() {
            return _fromTm(_tm(), new TmGetter() {
                public String get(TelephonyManager tm) {
                    return tm.getDeviceId();
                }
            });
        }

        @Override
        public String getIMEI(final int slotId) {
            // Uses the default manager and passes the slot to getDeviceId, while the slot forms of
            // getIMSI and getPhoneNumber use a per-subscription manager.
            return _fromTm(_tm(), new TmGetter() {
                public String get(TelephonyManager tm) {
                    return tm.getDeviceId(slotId);
                }
            });
        }

        @Override
        public String getIMSI() {
            return _fromTm(_tm(), new TmGetter() {
                public String get(TelephonyManager tm) {
                    return tm.getSubscriberId();
                }
            });
        }

        @Override
        public String getIMSI(int slotId) {
            // A slot without an active subscription has no manager, so its value reads as empty.
            return _fromTm(_tm(slotId), new TmGetter() {
                public String get(TelephonyManager tm) {
                    return tm.getSubscriberId();
                }
            });
        }

        @Override
        public String getMEID() {
            return _fromTm(_tm(), new TmGetter() {
                public String get(TelephonyManager tm) {
                    return tm.getMeid();
                }
            });
        }

        @Override
        public String getCarrierFromBlurVersion() {
            Version v = _blurVersion();
            return v != null ? v.carrier : "";
        }

        @Override
        public String getCarrier() {
            return _fromTm(_tm(), new TmGetter() {
                public String get(TelephonyManager tm) {
                    return tm.getNetworkOperatorName();
                }
            });
        }

        @Override
        public String getCountry() {
            // Locale.getDefault() is the process default locale, which is not always the locale
            // getUserLanguage reads from the resources configuration.
            return Locale.getDefault().getCountry();
        }

        @Override
        public String getCountryFromBlurVersion() {
            Version v = _blurVersion();
            return v != null ? v.country : "";
        }

        @Override
        public String getLanguage() {
            return Locale.getDefault().getLanguage();
        }

        /**
         * The locale the user chose for the device, e.g. "en_US".
         */
        @Override
        public String getUserLanguage() {
            Locale locale = mContext.getResources().getConfiguration().getLocales().get(0);
            // Locale.toString joins the language and country with an underscore, or gives just the
            // language when there is no country.
            return locale.toString();
        }

        @Override
        public String getHardwareTypeFromBlurVersion() {
            Version v = _blurVersion();
            return v != null ? v.hardwareType : "";
        }

        @Override
        public String getBarcode() {
            return BSUtils.readBarcode();
        }

        @Override
        public String getPhoneNumber() {
            return _fromTm(_tm(), new TmGetter() {
                public String get(TelephonyManager tm) {
                    return tm.getLine1Number();
                }
            });
        }

        @Override
        public String getPhoneNumber(int slotId) {
            return _fromTm(_tm(slotId), new TmGetter() {
                public String get(TelephonyManager tm) {
                    return tm.getLine1Number();
                }
            });
        }

        @Override
        public String getBuildNumber() {
            return _nn(Build.DISPLAY);
        }

        @Override
        public String getBuildFingerprint() {
            return _nn(Build.FINGERPRINT);
        }

        /**
         * The BotA (software update) configuration id from the system properties, or null.
         */
        @Override
        public String getBotaConfigId() {
            String id = _prop("ro.bota.configid", "");
            // Unlike the other property getters, an unset id gives null rather than an empty
            // string.
            return id.length() > 0 ? id : null;
        }
    }

    private class AndroidNetwork implements Network {

        private NetworkInfo _active() {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
            // A network that exists but is not connected counts as none, so every check below sees
            // no network while one is still connecting.
            return info != null && info.isConnected() ? info : null;
        }

        /**
         * True when the connected network's type matches any of the given types; false with no
         * connected network.
         */
        private boolean _isType(int... types) {
            NetworkInfo info = _active();
            if (info != null) {
                for (int type : types) {
                    if (info.getType() == type) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public boolean hasNetwork() {
            return _active() != null;
        }

        /**
         * The TelephonyManager network type of the mobile network in use, null off mobile.
         */
        @Override
        public Integer getWanType() {
            NetworkInfo info = _active();
            // For mobile networks the NetworkInfo subtype is the TelephonyManager network type,
            // such as NETWORK_TYPE_LTE.
            return info != null && isMobile() ? Integer.valueOf(info.getSubtype()) : null;
        }

        @Override
        public String getWanTypeAsString() {
            // Wi-Fi is checked before Ethernet and mobile, and each check asks ConnectivityManager
            // again.
            if (isWifi()) {
                return "Wi-Fi";
            } else if (isEthernet()) {
                return "Ethernet";
            } else if (!isMobile()) {
                return "Unknown";
            }
            // Maps the subtype to a family and generation label; any type not listed, such as
            // HSPA+ or NR, reads as "Unknown".
            switch (getWanType()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return "GSM - GPRS";
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return "GSM - EDGE";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return "GSM - UMTS";
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return "GSM - HSDPA";
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return "GSM - HSUPA";
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return "GSM - HSPA";
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return "CDMA - IS95";
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return "CDMA - 1xRTT";
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return "CDMA - EvDo rev. 0";
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return "CDMA - EvDo rev. A";
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return "CDMA - EvDo rev. B";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "LTE";
                default:
                    return "Unknown";
            }
        }

        @Override
        public boolean isWifi() {
            return _isType(ConnectivityManager.TYPE_WIFI);
        }

        @Override
        public boolean isWan() {
            // Defined as the same test as isMobile.
            return isMobile();
        }

        @Override
        public boolean isEthernet() {
            return _isType(ConnectivityManager.TYPE_ETHERNET);
        }

        @Override
        public boolean isMobile() {
            // DUN and high-priority mobile connections count as mobile too.
            return _isType(ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_MOBILE_DUN,
                    ConnectivityManager.TYPE_MOBILE_HIPRI);
        }

        /**
         * The APN of the mobile network in use, null off mobile.
         */
        @Override
        public String getApnName() {
            NetworkInfo info = _active();
            return info != null && isMobile() ? info.getExtraInfo() : null;
        }
    }

    private static class AndroidLogger implements Logger {
        @Override
        public boolean isLoggable(String tag, int level) {
            // Forwards to the service's Log, so v, d and i are subject to its level threshold,
            // while w and e always reach logcat.
            return Log.isLoggable(tag, level);
        }

        @Override
        public boolean isDebugLoggable(String tag) {
            return Log.isDebugLoggable(tag);
        }

        @Override
        public void v(String tag, String msg) {
            Log.v(tag, msg);
        }

        /**
         * The service's Log takes any tag, so there is nothing to register.
         */
        @Override
        public void registerTag(String tag) {
        }

        @Override
        public void d(String tag, String msg) {
            Log.d(tag, msg);
        }

        @Override
        public void i(String tag, String msg) {
            Log.i(tag, msg);
        }

        @Override
        public void w(String tag, String msg) {
            Log.w(tag, msg);
        }

        @Override
        public void w(String tag, String msg, Throwable throwable) {
            Log.w(tag, msg, throwable);
        }

        @Override
        public void e(String tag, String msg) {
            Log.e(tag, msg);
        }

        @Override
        public void e(String tag, String msg, Throwable throwable) {
            Log.e(tag, msg, throwable);
        }
    }
}
