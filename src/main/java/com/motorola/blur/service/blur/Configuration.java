/*
 * Lists every setting of the service as a constant carrying its preferences key, its default as a
 * string, and a category that groups it and marks whether it stays internal. A static map from key
 * to constant is built once when the enum loads, and getConfig uses it to turn a stored key back
 * into its setting. All values, numbers and switches alike, are kept as strings. The order of the
 * constants is the order values() returns them in.
 */
package com.motorola.blur.service.blur;

import java.util.HashMap;
import java.util.Map;

/**
 * The service's settings. Each one is kept in the "blur_services_config" preferences under its
 * dbName(); BlurServiceMother writes every non-empty defaultValue() that has no stored value yet.
 * Settings of Category.CCE are internal to the service and are never handed to other apps.
 * Host settings hold a host name only; the start points them at the cloud stand-in.
 */
public enum Configuration {

    // device provisioning and the cloud web API (MMAPI)
    MMAPI_URL("blur.service.mmapi.url", "localhost", Category.MMAPI),
    MMAPI_URL_OVERRIDE("blur.service.mmapi.urlOverride", "", Category.CCE),
    MMAPI_DEVICE_ID("blur.service.mmapi.deviceId", "", Category.MMAPI),
    MMAPI_DEVICE_SECRET("blur.service.mmapi.deviceSecret", "", Category.CCE),
    MMAPI_SESSION_TOKEN("blur.service.mmapi.sessionToken", "", Category.CCE),
    MMAPI_SESSION_EXPIRATION("blur.service.mmapi.sessionExpiration", "", Category.CCE),
    MMAPI_SETTINGS_VERSION("blur.service.mmapi.settingsVersion", "", Category.MMAPI),
    MMAPI_PRIVACY_BITFIELD("blur.service.mmapi.privacyBitfield", "", Category.MMAPI),
    UPGRADE_SERVER_BASE_URL("blur.service.upgrade.serverBaseUrl", "localhost", Category.MMAPI),
    // the web API client (IPlatform.Configurations); back-off values and timeouts in milliseconds
    MMAPI_CCE_APP_ID("blur.service.mmapi.cceAppId", "cce", Category.CCE),
    MMAPI_CCE_APP_SECRET("blur.service.mmapi.cceAppSecret", "cce-secret", Category.CCE),
    /**
     * Six waits, separated by commas, from 30000 ms (30 s) up to 1800000 ms (30 min).
     */
    MMAPI_BACKOFF_VALUES("blur.service.mmapi.backOffValues", "30000,60000,120000,300000,600000,1800000", Category.CCE),
    /**
     * 60000 ms is one minute.
     */
    MMAPI_SOCKET_TIMEOUT("blur.service.mmapi.socketTimeout", "60000", Category.CCE),
    MMAPI_USE_APN_PROXY("blur.service.mmapi.useApnProxy", "0", Category.CCE),
    MMAPI_USE_IMEI_AS_ID("blur.service.mmapi.useImeiAsId", "0", Category.CCE),
    /**
     * 65536 is 64 × 1024, the same figure as CHECKIN_MAX_UPLOAD_SIZE.
     */
    MMAPI_CHUNK_SIZE("blur.service.mmapi.chunkSize", "65536", Category.CCE),
    PROXY_HOST("blur.service.mmapi.proxyHost", "", Category.CCE),
    PROXY_PORT("blur.service.mmapi.proxyPort", "", Category.CCE),
    MOTHER_WAKELOCK_TIME("blur.service.mother.wakeLockTime", "30", Category.CCE),

    // the service itself
    MOTHER_THREAD_POOL_SIZE("blur.service.mother.threadPoolSize", "5", Category.CCE),
    MOTHER_SCHEDULER_POOL_SIZE("blur.service.mother.schedulerPoolSize", "2", Category.CCE),
    MOTHER_MAX_SERVICE_DOWN_COUNT("blur.service.mother.maxServiceDownCount", "3", Category.CCE),
    MOTHER_GLOBAL_PROVISION_ENABLED("blur.service.mother.globalProvisionEnabled", "1", Category.MOTHER),
    MOTHER_SINGLE_PARENT_MODE("blur.service.mother.singleParentMode", "1", Category.MOTHER),
    MOTHER_SEND_PERSONAL_INFO("blur.service.mother.sendPersonalInfo", "1", Category.MOTHER),
    // -1 none, 0 push, a positive value polls every that many minutes (one of the intervals)
    MOTHER_NOTIFICATION_MECHANISM("blur.service.mother.notificationMechanism", "0", Category.MOTHER),
    /**
     * Minutes, separated by commas. With this list, setting MOTHER_NOTIFICATION_MECHANISM to 30
     * polls every half hour, while its default of 0 picks push.
     */
    MOTHER_POLLING_MODE_INTERVALS("blur.service.mother.pollingModeIntervals", "15,30,60,120,240", Category.MOTHER),
    MOTHER_FIRST_POLLING_INTERVAL("blur.service.mother.firstPollingInterval", "0", Category.MOTHER),
    MOTHER_CHECKIN_ENABLED("blur.service.mother.checkinEnabled", "1", Category.MOTHER),
    MOTHER_OTA_ENABLED("blur.service.mother.otaEnabled", "1", Category.MOTHER),
    MOTHER_SSO_ENABLED("blur.service.mother.ssoEnabled", "1", Category.MOTHER),
    MOTHER_USE_CUSTOM_KEYSTORE("blur.service.mother.useCustomKeystore", "0", Category.CCE),
    /**
     * 15, the same as the smallest of the polling intervals above.
     */
    MIN_POLL_TIME("blur.service.mother.minPollTime", "15", Category.MOTHER),
    SETUP_APP_PACKAGE_NAME("blur.service.mother.setupAppPackageName", "com.motorola.setup", Category.MOTHER),
    TOS_ACCEPTED("blur.service.mother.tosAccepted", "0", Category.MOTHER),
    DEVICE_ADMIN_MOTOCARE_ABILITIES("blur.service.deviceadmin.motocareAbilities", "", Category.MOTHER),

    // GCM (formerly C2DM)
    C2DM_ENABLED("blur.service.c2dm.enabled", "0", Category.PUSH),
    C2DM_SENDER("blur.service.c2dm.sender", "", Category.CCE),
    C2DM_REG_ID("blur.service.c2dm.regId", "", Category.CCE),

    // push channel (XMPP); intervals, tolerances and timeouts in milliseconds
    XMPP_SERVICE("blur.service.push.xmppService", "localhost", Category.PUSH),
    XMPP_HOST_PRIVATE("blur.service.push.xmppHostPrivate", "localhost", Category.PUSH),
    XMPP_PORT_PRIVATE("blur.service.push.xmppPortPrivate", "5222", Category.PUSH),
    XMPP_HOST_PUBLIC("blur.service.push.xmppHostPublic", "localhost", Category.PUSH),
    XMPP_PORT_PUBLIC("blur.service.push.xmppPortPublic", "5222", Category.PUSH),
    /**
     * 600000 ms is ten minutes.
     */
    HEARTBEAT_INTERVAL_PRIVATE("blur.service.push.heartbeatIntervalPrivate", "600000", Category.PUSH),
    HEARTBEAT_INTERVAL_PUBLIC("blur.service.push.heartbeatIntervalPublic", "600000", Category.PUSH),
    // MCC:MNC:interval entries separated by commas
    HEARTBEAT_INTERVAL_SPECIFIC("blur.service.push.heartbeatIntervalSpecific", "", Category.PUSH),
    /**
     * 60000 ms, one minute.
     */
    KEEP_ALIVE_TOLERANCE("blur.service.push.keepAliveTolerance", "60000", Category.PUSH),
    MAX_THREAD_COUNT_KEY("blur.service.push.maxThreadCount", "5", Category.CCE),
    /**
     * 30000 ms, half a minute.
     */
    XMPP_EVENT_TIMEOUT_KEY("blur.service.push.xmppEventTimeout", "30000", Category.PUSH),
    /**
     * 10000 ms, ten seconds.
     */
    PUSH_WAKE_LOCK_TIME("blur.service.push.wakeLockTime", "10000", Category.PUSH),
    XMPP_SERVICE_SESSION_ENABLE_PUSH_APP("blur.service.push.sessionEnablePushApp", "1", Category.PUSH),

    // checkin
    CHECKIN_INTERVAL("blur.service.checkin.interval", "86400", Category.CHECKIN),
    /**
     * A log level name held as text, not a number.
     */
    CHECKIN_LOG_LEVEL("blur.service.checkin.logLevel", "INFO", Category.CHECKIN),
    CHECKIN_EVENT_LIMIT("blur.service.checkin.eventLimit", "100", Category.CHECKIN),
    CHECKIN_MAX_UPLOAD_SIZE("blur.service.checkin.maxUploadSize", "65536", Category.CHECKIN),
    CHECKIN_FORCE("blur.service.checkin.force", "0", Category.CHECKIN),
    CHECKIN_DROPBOX_DISABLE("blur.service.checkin.dropboxDisable", "0", Category.CHECKIN),
    CHECKIN_DROPBOX_DISABLE_PRIV("blur.service.checkin.dropboxDisablePriv", "0", Category.CHECKIN),
    CHECKIN_DROPBOX_LOGCAT("blur.service.checkin.dropboxLogcat", "0", Category.CHECKIN),
    CHECKIN_DROPBOX_LOGCAT_PRIV("blur.service.checkin.dropboxLogcatPriv", "0", Category.CHECKIN),

    // Moto ID sign-in
    MOTOID_PROVIDERS("blur.service.motoid.providers", "motorola", Category.MOTOID),
    MOTOID_GOOGLE_TOKEN_VALIDITY_INTERVAL("blur.service.motoid.googleTokenValidityInterval", "86400", Category.MOTOID),
    MOTOID_PASSWORD_HELP_URL("blur.service.motoid.passwordHelpUrl", "", Category.MOTOID),

    // activation location reporting
    ACTIVATION_LOCATION_ENABLED("blur.service.activationLocation.enabled", "true", Category.ACTIVATION),
    /**
     * Its default doubles as the built-in URL that getActivationLocationUrl returns.
     */
    ACTIVATION_LOCATION_URL("blur.service.activationLocation.url", "http://localhost/activationlocation",
            Category.ACTIVATION);

    /** Where a setting belongs; CCE settings stay inside the service. */
    public enum Category {
        /**
         * Only CCE is marked as internal; the other categories group settings by the part of the
         * service they belong to.
         */
        CCE, MOTHER, MMAPI, PUSH, CHECKIN, MOTOID, ACTIVATION
    }

    /** The kind of cloud a build talks to (CloudConfig.MMAPI_URL_TYPE). */
    public enum MMApiUrlType {
        QA, PRODUCTION
    }

    /**
     * Key-to-constant index for getConfig. Keys must stay unique, because a repeated key would
     * leave only the later constant reachable.
     */
    private static final Map<String, Configuration> BY_DB_NAME = new HashMap<String, Configuration>();
    static {
        // Enum constants are created before this static block runs, so values() is complete here.
        for (Configuration config : values()) {
            BY_DB_NAME.put(config.mDbName, config);
        }
    }

    private final String mDbName;
    private final String mDefaultValue;
    private final Category mCategory;

    Configuration(String dbName, String defaultValue, Category category) {
        mDbName = dbName;
        mDefaultValue = defaultValue;
        mCategory = category;
    }

    public String dbName() {
        return mDbName;
    }

    /** Never null; an empty default is not written to the preferences. */
    public String defaultValue() {
        return mDefaultValue;
    }

    public Category category() {
        return mCategory;
    }

    /**
     * @return the setting kept under this preferences key, or null for a key that is no setting
     */
    public static Configuration getConfig(String dbName) {
        // The null check keeps a null key from reaching the map. Lookup is by exact key; for
        // example, blur.service.push.xmppService gives XMPP_SERVICE.
        return dbName != null ? BY_DB_NAME.get(dbName) : null;
    }

    /**
     * The built-in activation location URL that QA builds use instead of the setting.
     */
    public static String getActivationLocationUrl() {
        // Returns the default rather than a stored value, so changing the setting does not affect
        // the result.
        return ACTIVATION_LOCATION_URL.defaultValue();
    }
}
