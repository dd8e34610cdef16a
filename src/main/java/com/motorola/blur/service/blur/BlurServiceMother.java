/*
 * Runs as a long-lived Android service that owns the CCE configuration store, selects how the
 * device hears from the server (push, timed polling or nothing) and starts device provisioning,
 * GCM registration, SSO and checkin. _init builds the SharedPreferences-backed configuration
 * (stored values, resource overlays, compiled defaults and an optional override file) and the web
 * service objects, and onCreate then registers broadcast receivers and applies the notification
 * mechanism. Every configuration read and write locks mPrefs, while the notification state and the
 * receivers' handling share the instance monitor. The static accessors all go through getInstance,
 * so they work only after _init has stored the instance.
 */
package com.motorola.blur.service.blur;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Environment;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.google.android.gcm.GCMRegistrar;
import com.motorola.blur.push.PushDataParser;
import com.motorola.blur.service.blur.deviceprovisioning.IDeviceProvisioning;
import com.motorola.blur.service.blur.deviceprovisioning.MMApiProvisionService;
import com.motorola.blur.service.blur.mama.MamaService;
import com.motorola.blur.service.blur.platform.AndroidPlatformImpl;
import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.service.blur.pollingmanager.IPollingManagerService;
import com.motorola.blur.service.blur.pollingmanager.PollingManagerService;
import com.motorola.blur.service.blur.push.DevicePushListener;
import com.motorola.blur.service.blur.push.FeedDataListener;
import com.motorola.blur.service.blur.push.NotifDataListener;
import com.motorola.blur.service.blur.push.StatusDataListener;
import com.motorola.blur.service.blur.ws.AndroidMMApiWSImpl;
import com.motorola.blur.service.blur.ws.AppWSProxy;
import com.motorola.blur.service.blur.ws.IWsENV;
import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWebService;
import com.motorola.blur.service.blur.xmpp.XmppAppSessionManager;
import com.motorola.blur.service.push.PushDataListener;
import com.motorola.blur.util.BlurSyncPolicy;
import com.motorola.blur.util.concurrent.BlurThreadFactory;
import com.motorola.ccc.cce.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Service that acts as the process-wide singleton; most other code reaches it through the static
 * accessors, which delegate to the private underscore-prefixed methods of the one running
 * instance.
 */
public class BlurServiceMother extends Service {

	public static final String LOG_TAG = "CCE";
    public static final boolean LOCAL_LOGV = false;
	
    public static final String CLOUD_ID = "blur.service.mother.cloudId";
    /**
     * Preference key holding the provisioning time in milliseconds as a decimal string; read into
     * mProvisionTime and used by _getVitalStats as the base for the session expiry.
     */
    private static final String PROVISION_TIME = "blur.service.mother.provisionTime";
    private static final String SERVER_VERSION = "blur.service.mother.serverVersion";
    public static final String SETTINGS_DATA = "blur.service.mother.settingsdata";
    /**
     * Suffix for the keys that hold push settings while push is off: _disablePush moves each XMPP
     * value to its name plus this suffix, and _reenablePush moves it back and removes the suffixed
     * key.
     */
    private static final String ACCOUNT_DISABLED_PUSH_POSTFIX = ".accountDisabled";
    public static final String MOTHER_TRY_NOW_ACTION = "com.motorola.blur.service.mother.trynow";
    /**
     * Action of mPendingIntent. The restart alarm fires it, and MyIntentReceiver handles it by
     * re-arming the alarm unless push is enabled and the polling manager reports a connection.
     */
    private static final String CCE_RESTART_ACTION = "com.motorola.ccc.cce.alarmintent";

    /**
     * Action handed to the polling manager in registerApp; the polling manager broadcasts it at
     * each interval and MyIntentReceiver treats it as a poll tick.
     */
    private static final String INTENT_ACTION_POLLING_MANAGER =
    	"com.motorola.blur.service.blur.BlurServiceMother.pollingManagerIntent";
    /**
     * Name and secret together identify this service to the polling manager, so registerApp,
     * modifyApp and unregisterApp must all pass the same pair.
     */
    private static final String APP_NAME_POLLING_MANAGER = "CCE";
    private static final String APP_SECRET_POLLING_MANAGER = "shhh, it's a secret";
    
    // Fallback location of the override properties file
    public static final String OVERRIDE_FILE_DIR = "/sdcard/blur_overrides";
    public static final String OVERRIDE_FILENAME = "blur_override.properties";

    /**
     * Searched first under the SECONDARY_STORAGE directory and then under external storage when
     * that is mounted.
     */
    public static final String CLOUD_OVERRIDE_FILENAME = "cloud_override.prop";
    
    //TODO: hide this in our apps area directory
    private static final String PREFS_NAME = "blur_services_config";

    /**
     * Sent by _setConfigValue (when asked), _removeConfigValue (when asked) and _resetDB, and also
     * received by MyIntentReceiver, which calls serverSettingsUpdated, so a broadcast config
     * change also re-applies the notification mechanism and the GCM setup.
     */
    public static final String CCE_CONFIG_UPDATED_ACTION = 
        "com.motorola.blur.service.mother.mmapi.config.updated";

    /**
     * Sent only when _disablePush or _reenablePush moved push settings, or when _reenablePush is
     * forced.
     */
    public static final String MOTHER_CONFIG_UPDATED_ACTION = "com.motorola.blur.service.mother.config.updated";
    
    // todo: account for roaming
    private static final int NOTIFICATION_MECHANISM_NONE = -1;
    private static final int NOTIFICATION_MECHANISM_PUSH = 0;
    
    private static final String BLUR_VERSION_PROP = "ro.build.version.full";
    
    static final String BLUR_INFRASTRUCTURE_VERSION_1_0 = "1.0";
    static final String BLUR_INFRASTRUCTURE_VERSION_1_1 = "1.1";

    /**
     * Lower bound applied to the configured pool size, and keep-alive in seconds given to
     * MyThreadPool.
     */
    static final int THREAD_POOL_MIN_THREAD_COUNT = 1;
    static final int THREAD_POOL_THREAD_TIMEOUT = 60;
    
    /**
     * Outcome a request check can report. setError stores the code on the enum constant itself,
     * and each constant is one shared instance, so the code set on, say, TRY_AGAIN_LATER is what
     * every later holder of TRY_AGAIN_LATER reads.
     */
    public enum RequestActions {
    	CONTINUE, TRY_AGAIN_LATER, DO_NOT_ALLOW;
    	
    	private ErrorTranslator.ErrorCodes mErr = ErrorTranslator.ErrorCodes.None;
    	
    	public void setError(ErrorTranslator.ErrorCodes err) {
    		mErr = err;
    	}
    	
    	public ErrorTranslator.ErrorCodes getError() {
    		return mErr;
    	}
    };

    public enum ResponseActions {
    	CONTINUE, TRY_AGAIN_LATER, TRY_AGAIN_NOW, FORGET
    };
    
    /**
     * Preference key names for the credential values.
     */
    public static class CREDENTIAL_CONFIG_NAMES {
        public static final String IMSI = "blur.service.cred.imsi";
        public static final String PHONE_NUM = "blur.service.cred.phoneNum";
        public static final String SERIAL_NUM = "blur.service.cred.serialNum";
        public static final String TIMESKEW = "blur.service.cred.timeskew";
        public static final String ACCOUNT_ID = "blur.service.cred.accountID";
        public static final String DEVICE_ID = "blur.service.cred.deviceID";
        public static final String CHUNK_TOKEN = "blur.service.cred.chunkToken";
        public static final String CHUNK_TOKEN_SECRET = "blur.service.cred.chunkTokenSecret";
        public static final String OAUTH_TOKEN = "blur.service.cred.oauthToken";
        public static final String OAUTH_TOKEN_SECRET = "blur.service.cred.oauthTokenSecret";
        public static final String LOCATION_TOKEN = "blur.service.cred.locationToken";
        public static final String EMAIL = "blur.service.cred.email";
        public static final String USERS_NAME = "blur.service.cred.usersName";
        public static final String AUTO_LOGIN_KEY = "blur.service.cred.autoLoginKey";
        public static final String LB_INFO = "blur.service.cred.lbInfo";
        public static final String PASSWORD = "blur.service.cred.password";
    }
    
    /**
     * Compared in _init with the subscriber ID reported by the telephony service to pick a
     * fallback version string when the build gives none.
     */
    private static final String EMULATOR_IMSI = "310260000000000";
    
    private IPlatform mIPlatform;
    private PollingManagerService mPollingManager;
    /**
     * Restart-alarm intent built once in _init. _registerRestartAlarm schedules it, and onDestroy
     * and the connectivity handler cancel it by passing this same object.
     */
    private PendingIntent mPendingIntent;

    /**
     * Created only in onCreate and only when mGlobalProvisioningEnabled is set; otherwise it stays
     * null.
     */
    private MMApiProvisionService mDMService;
    /**
     * Created in onCreate when isSsoEnabled is true, and that method always returns true.
     */
    private MamaService mMama;
    /**
     * Assigned on a separate thread started by _initPush, so it can still be null just after
     * _initPush returns.
     */
    private XmppAppSessionManager mXmppAppSessionManager;
    
    private IWsENV mIWebServiceENV;
    private MMApiWebService mMMApiWebService;
    private AppWSProxy mAppWsProxy;
    
    //Need a Singleton
    private static BlurServiceMother _instance;
    private String mBlurVersion;
    /**
     * Set only by _findMMApiMasterCloud when the override file names an accepted cloud URL.
     * _setupDefaults writes it over MMAPI_URL, so a later _resetDB or _removeConfigValue puts the
     * override back.
     */
    private String mMasterCloud;
    private Locale mLocale;
    /**
     * Set when the system locale changes and cleared by a successful login; while set, regained
     * connectivity triggers a login so the server learns the new language.
     */
    private boolean mLocaleChanged;
    
    private MyIntentReceiver mRecv = new MyIntentReceiver();
    private MyLocaleChangedReceiver mLocaleRecv = new MyLocaleChangedReceiver();
    private MyPolicyReceiver mPolicyRecv = null;
    
    /**
     * Set by the successful-login broadcast. Until then _startPush does nothing unless its
     * override flag is passed.
     */
    private boolean mLoggedInSinceStarted;
    private boolean mOkayToRemoveAccount;
    
    /**
     * Incremented by pushHavingConnectIssues; the limit comes from MOTHER_MAX_SERVICE_DOWN_COUNT
     * in _init.
     */
    private int mServiceDownCount = 0;
    private int mMaxServiceDownCount;

    /**
     * 0 when PROVISION_TIME is not stored.
     */
    private long mProvisionTime;

    /**
     * Stats keyed by name. _registerStat uses putIfAbsent, so the first registration for a name
     * wins and later ones return false.
     */
    private ConcurrentHashMap<String, StatWrapper> mStats = 
        new ConcurrentHashMap<String, StatWrapper>();

    /**
     * Created lazily by _initPush the first time push starts, and stays null while push has never
     * started.
     */
    DevicePushListener mPushListener;
    /**
     * Set only after mPushListener.init succeeds and not cleared in this class, so later
     * _startPush calls return early and _configureNotificationMechanism can skip an unchanged push
     * setting.
     */
    private boolean mPushStarted;

    /**
     * Static and also the lock object for every configuration read and write, so code that edits
     * preferences in several steps holds it for the whole sequence.
     */
    private static SharedPreferences mPrefs;
    
    private ExecutorService mThreadPool;
    
    /**
     * Last policy seen by _updateSyncPolicy; onCreate uses it with the background-data flag to
     * decide whether to start any notification mechanism.
     */
    private int mSyncPolicy = BlurSyncPolicy.SYNC_POLICY_NORMAL;
    /**
     * Last mechanism applied, or the first-poll interval while that override is in force. It
     * starts at NONE, so an initial request for NONE returns immediately without disabling push or
     * unregistering from the polling manager.
     */
    private int mNotificationMechanism = NOTIFICATION_MECHANISM_NONE;
    
    /**
     * Stays false until the first poll tick, which lets _configureNotificationMechanism swap in
     * MOTHER_FIRST_POLLING_INTERVAL for the first polling registration only.
     */
    private boolean mDidFirstPoll = false;
    
    private static final String FORCE_SYNC_APP_IDS_DELIM = ",";

    private static AtomicBoolean mRequestedSettingsBroadcast = new AtomicBoolean(false);
    private static AtomicBoolean mBroadcastSettings = new AtomicBoolean(false);
    
    private static Set<String> uniqueProps = new HashSet<String>();
    
    static {
    	uniqueProps.add(Configuration.MOTHER_SINGLE_PARENT_MODE.dbName());
    	uniqueProps.add(Configuration.MOTHER_SEND_PERSONAL_INFO.dbName());
    	uniqueProps.add(Configuration.MOTHER_POLLING_MODE_INTERVALS.dbName());
    	uniqueProps.add(Configuration.MOTHER_NOTIFICATION_MECHANISM.dbName());
    	uniqueProps.add(Configuration.MOTHER_CHECKIN_ENABLED.dbName());
    	uniqueProps.add(Configuration.MOTHER_SSO_ENABLED.dbName());
    	uniqueProps.add(Configuration.CHECKIN_INTERVAL.dbName());
    	uniqueProps.add(Configuration.CHECKIN_LOG_LEVEL.dbName());
    	uniqueProps.add(Configuration.CHECKIN_EVENT_LIMIT.dbName());
    	uniqueProps.add(Configuration.CHECKIN_MAX_UPLOAD_SIZE.dbName());
    	uniqueProps.add(Configuration.CHECKIN_FORCE.dbName());
    	uniqueProps.add(Configuration.CHECKIN_DROPBOX_DISABLE.dbName());
    	uniqueProps.add(Configuration.CHECKIN_DROPBOX_DISABLE_PRIV.dbName());
    	uniqueProps.add(Configuration.CHECKIN_DROPBOX_LOGCAT.dbName());
    	uniqueProps.add(Configuration.CHECKIN_DROPBOX_LOGCAT_PRIV.dbName());
    	uniqueProps.add(Configuration.MIN_POLL_TIME.dbName());
    	uniqueProps.add(Configuration.XMPP_SERVICE_SESSION_ENABLE_PUSH_APP.dbName());
    }
    
    // Defines a Mapping of CCE Platform settings and common android settings provider
    // keys used to keep the common credentials in-sync for device provisioning
    private static final Map<String, String> CREDS_SETTINGS_TO_BACKUP;
    static {
    	CREDS_SETTINGS_TO_BACKUP = new HashMap<String, String>();
    	CREDS_SETTINGS_TO_BACKUP.put(Configuration.MMAPI_SESSION_TOKEN.dbName(), BlurServiceMother.SETTINGS_SESSION_TOKEN_NAME);
    	CREDS_SETTINGS_TO_BACKUP.put(Configuration.MMAPI_DEVICE_SECRET.dbName(), BlurServiceMother.SETTINGS_DEVICE_SECRET_NAME);
    	CREDS_SETTINGS_TO_BACKUP.put(Configuration.MMAPI_DEVICE_ID.dbName(), BlurServiceMother.SETTINGS_DEVICE_ID_NAME);
    }
    
    /**
     * Current GCM retry delay in seconds; 0 means no failure yet. It grows in gcmRegisterFailed
     * and is not reset in this class.
     */
    private int mGcmRetryInterval = 0;
    
    /**
     * Bounds in seconds for the GCM retry backoff: 60 seconds up to 7200 seconds.
     */
    private static final int MIN_GCM_RETRY_INTERVAL = 60; //1 minute
    private static final int MAX_GCM_RETRY_INTERVAL = 60 * 60 * 2; //2 hours
    private static final String SETTINGS_DEVICE_ID_NAME = "ccc.did";
    private static final String SETTINGS_DEVICE_SECRET_NAME = "ccc.dsec";
    private static final String SETTINGS_SESSION_TOKEN_NAME = "ccc.sst";
    private static final String ACTION_GCM_REGISTRATION = 
        "com.motorola.ccc.gcm.ACTION_GCM_REGISTRATION";
    
    /**
     * 30 minutes in milliseconds, measured on the elapsed-realtime clock.
     */
    private static final int CCE_WAKE_UP_ALARM_TIME = 1000 * 60 * 30;

    /**
     * Snapshot taken in _init. onCreate, onDestroy and the poll-tick handler use this value, while
     * other paths re-read the stored setting through _useGlobalDeviceProvisioning.
     */
    private boolean mGlobalProvisioningEnabled = false;

    /**
     * Order matters. Preferences must exist and _setupDefaults must fill defaults before any
     * config read, because the numeric settings below are parsed with Integer.parseInt and a
     * missing value would throw. _setupGlobalConfig runs before mGlobalProvisioningEnabled is
     * read, so a forced re-enable is already visible.
     */
    private synchronized void _init() {
        _instance = this;

        Log.setContext(this);

        mIPlatform = new AndroidPlatformImpl(this, PREFS_NAME);
        mPrefs = mIPlatform.getSharedPreferences();
        _setupDefaults();

        // Reads a value that _setupDefaults may have just filled in, so the log level comes from
        // storage, a resource overlay or the compiled default, in that order of precedence.
        Log.setLogLevel(_getConfigValue(Configuration.CHECKIN_LOG_LEVEL.dbName()));
        _setupGlobalConfig();

        mGlobalProvisioningEnabled = _useGlobalDeviceProvisioning();
        
        // Example: a stored size of "0" is raised to THREAD_POOL_MIN_THREAD_COUNT, giving a pool
        // with one thread.
        int numThreads = Integer.parseInt(_getConfigValue(
                      Configuration.MOTHER_THREAD_POOL_SIZE.dbName()));
        if (numThreads < THREAD_POOL_MIN_THREAD_COUNT) {
        	numThreads = THREAD_POOL_MIN_THREAD_COUNT;
        }
        // Fixed-size pool used by _runTask and the static runTask.
        mThreadPool = new MyThreadPool(numThreads, THREAD_POOL_THREAD_TIMEOUT);
        
        int numSchedulerThreads = Integer.parseInt(_getConfigValue(
                      Configuration.MOTHER_SCHEDULER_POOL_SIZE.dbName()));
        if (numSchedulerThreads < 1){
        }
        
        // Threshold that pushHavingConnectIssues compares mServiceDownCount against.
        mMaxServiceDownCount = Integer.parseInt(_getConfigValue(
                        Configuration.MOTHER_MAX_SERVICE_DOWN_COUNT.dbName()));
        
        mBlurVersion = BSUtils.getBlurVersion();
                        
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // With no version from the build, the choice rests on the subscriber ID: a missing ID or
        // one equal to EMULATOR_IMSI selects the first fallback string, and any other ID selects
        // the second.
        if((mBlurVersion == null || mBlurVersion.equals(""))) {
        	if(tm != null && tm.getSubscriberId() != null ) {
        		if (tm.getSubscriberId().equals(EMULATOR_IMSI)) {
        			mBlurVersion = "Blur_Version.0.0.1.MB200.Blurdev.en.US";
        		} else {
        			mBlurVersion = "Blur_Version.1.0.8.MB200.T-Mobile.en.US";
        		}
	        } else {
        		mBlurVersion = "Blur_Version.0.0.1.MB200.Blurdev.en.US";
        	}
        }

        Log.d(LOG_TAG, "blur version: " + mBlurVersion);
        
        // Version.fromString declares IOException for text it can't parse; such a version ends the
        // whole process with status -1.
        try {
        	Version.fromString(mBlurVersion);
        } catch(java.io.IOException e) {
        	Log.e(LOG_TAG, "invalid blur version :" + mBlurVersion + ":" + e.toString());
        	System.exit(-1);
        }
        
        mLocale = Locale.getDefault();
        
        String t = _getConfigValue(PROVISION_TIME);
        // Long.parseLong throws on a stored value that is not a number; only a missing key yields
        // 0.
        mProvisionTime = t != null ? Long.parseLong(t) : 0;

        mIWebServiceENV = new AndroidMMApiWSImpl(this, mIPlatform);
        
        // Runs before the web service objects are built, so any accepted override URL is already
        // in the preferences when they are constructed.
        _findMMApiMasterCloud();
        
        mMMApiWebService = MMApiWebService.getInstance(mIPlatform, mIWebServiceENV);
        mAppWsProxy = new AppWSProxy(mMMApiWebService, mIPlatform);

        // Request code 0 with no flags; later calls that pass this object to AlarmManager.set or
        // cancel all refer to the same alarm.
        mPendingIntent = PendingIntent.getBroadcast(this, 0,
                              new Intent(CCE_RESTART_ACTION), 0);
    }
    
    /**
     * Null until _init has run.
     */
    public IPlatform getPlatform() {
    	return mIPlatform;
    }
    
    public MMApiWebService getMMApiWebService() {
    	return mMMApiWebService;
    }
    
    public IWsENV getEnv() {
    	return mIWebServiceENV;
    }

    // TODO: Re-write/Improve the logic for determining the Device Provisioning status
    private boolean _isDeviceProvisioned() {
        boolean isProvisioned = false;
        String deviceID = this.getPlatform().getConfiguration().getMMApiDeviceID();
        if (deviceID != null && !deviceID.equals(""))
            isProvisioned = true;
        
        return isProvisioned;
    }
    
    /**
     * Returns a File whether or not it exists, because the last candidate is returned without a
     * check; callers must test exists(). Candidates are tried in order: CLOUD_OVERRIDE_FILENAME
     * under SECONDARY_STORAGE, the same name under external storage when mounted, then
     * OVERRIDE_FILENAME under OVERRIDE_FILE_DIR. A null SECONDARY_STORAGE gives a File made from
     * the bare file name. Any exception yields null.
     */
    private File _getOverrideFileIfExists() {

    	File file;
        String sPath = System.getenv("SECONDARY_STORAGE");
        try {
	        file = new File(sPath, CLOUD_OVERRIDE_FILENAME);
	        
	        if (!file.exists() && Environment.getExternalStorageState().equals(
	        		Environment.MEDIA_MOUNTED)) {
	        	File sdcardPath = Environment.getExternalStorageDirectory();
	        	file = new File(sdcardPath, CLOUD_OVERRIDE_FILENAME);
	         }
	        
	        if(!file.exists()) {
	        	file = new File(OVERRIDE_FILE_DIR, OVERRIDE_FILENAME);
	        }
        } catch(Exception e) {
        	Log.e(LOG_TAG, "_getOverrideFileIfExists(): Exception while attempting to read override file: ", e);
        	file = null;
        }
        
        return file;
        
    }
    
    /**
     * Reads MMAPI_URL from the override properties file and keeps it only if
     * R.string.validIndigoMasters contains it. The check is String.contains on the whole resource
     * string, not a match against a list. An accepted URL is stored together with
     * MMAPI_URL_OVERRIDE set to "true", which keeps _setupDefaults from wiping the configuration
     * later.
     */
    private void _findMMApiMasterCloud() {

    	if(_isDeviceProvisioned()) {
    		// Cloud Setting has been finalized already..
    		return;
    	}
        
        Resources res = this.getResources();
        synchronized(mPrefs) {
            SharedPreferences.Editor edit = mPrefs.edit();

            File filename = _getOverrideFileIfExists();
            // Returning here also leaves the synchronized block, so no lock is held past the
            // return.
            if(filename == null || !filename.exists()) {
            	return;
            }

            // Look for overrides
            String validIndigoMasters = res.getString(R.string.validIndigoMasters);
            InputStream is = null;

            try {
                is = new FileInputStream(filename);
                Properties props = new Properties();
                props.load(is);
                String master = props.getProperty(Configuration.MMAPI_URL.dbName());
                // A file without an MMAPI_URL entry changes nothing, and the apply in finally then
                // writes nothing.
                if(master != null) {
                    if(validIndigoMasters.contains(master)) {
                        mMasterCloud = master;
                        edit.putString(Configuration.MMAPI_URL.dbName(), mMasterCloud);
                        // Avoid re-adjusting the Cloud Url settings at _setupDefaults()
                        edit.putString(Configuration.MMAPI_URL_OVERRIDE.dbName(), "true");
                    } else {
                        Log.w(LOG_TAG, "_findMMApiMasterCloud(): ignoring override master cloud: " + master);
                    }
                }
            } catch(IOException e) {
                Log.e(LOG_TAG, "override file, io ex", e);
            } finally {
                // The editor is applied even after an IOException, so a URL and override flag set
                // before the failure are still saved.
                edit.apply();
                if(is != null) {
                    try {
                        is.close();
                    } catch(IOException e) {
                        Log.e(LOG_TAG, "_findMMApiMasterCloud(): exception closing input stream", e);
                    }
                }
            }

        }
        
    }
    
    /**
     * Runs in three stages under the mPrefs lock: wipe the store when the cloud URL no longer
     * matches, copy resource overlays for keys not yet set, then fill every Configuration entry
     * that has a non-empty default and no stored value. Because each stage only fills keys that
     * are absent, a stored value is never replaced, apart from the wipe and mMasterCloud. Called
     * from _init, _removeConfigValue and _resetDB.
     */
    private void _setupDefaults() {
        synchronized(mPrefs) {
            SharedPreferences.Editor edit = mPrefs.edit();

            Resources res = this.getResources();
            String[] overlayedConfigs = null;
            String[] overlayedConfigsValues = null;
            try {
                overlayedConfigs = res.getStringArray(R.array.overlayed_configs);
                overlayedConfigsValues = res.getStringArray(R.array.overlayed_configs_values);
            } catch (Resources.NotFoundException e) {
                Log.d(LOG_TAG, "No overlayed resource found");
            }

            // If the stored Cloud URL differs from the default one and was not
            // set through an override, clear the settings so the device
            // re-provisions against the current Master Cloud
            String localCloudUrl = mPrefs.getString(Configuration.MMAPI_URL.dbName(), null);
            // Example: the stored URL differs from MMAPI_URL's default and MMAPI_URL_OVERRIDE is
            // absent, so everything is cleared and single-parent mode is set to "1". If the
            // override flag is "true", the stored URL stays. A fresh store has no URL, so nothing
            // is wiped.
            if(localCloudUrl != null) {
            	if(!localCloudUrl.equals(Configuration.MMAPI_URL.defaultValue()) 
            			&& !(mPrefs.getString(Configuration.MMAPI_URL_OVERRIDE.dbName(), "").equals("true"))) {
                    Log.i(LOG_TAG, "Default cloud URL does not match to one in our config .. deleting config to force device to reprovision");
                    edit.clear();
                    
                    // Ensure that the migrated device settles as Single Parent device
                    edit.putString(Configuration.MOTHER_SINGLE_PARENT_MODE.dbName(), "1");
                    // commit is synchronous, so the getString checks in the later stages already
                    // see the wiped store and refill every default.
                    edit.commit();
                    
                    // Also wipe out the backed-up credentials in the common settings
                    _clearDeviceCredsInSettings();
                }
            }

            if (overlayedConfigs != null && overlayedConfigsValues != null) {
                // Arrays of unequal length make the whole overlay be skipped, because names and
                // values are paired by index.
                if (overlayedConfigs.length == overlayedConfigsValues.length) {
                    for (int i = 0; i < overlayedConfigs.length; i++) {
                        String config = overlayedConfigs[i];
                        String value = overlayedConfigsValues[i];
                        // An overlay is used only if Configuration knows the key and the value is
                        // non-empty; an empty string in the values array leaves that key to its
                        // compiled default.
                        if (Configuration.getConfig(config) != null && value.length() > 0) {
                            if (mPrefs.getString(config, null) == null) {
                                Log.d(LOG_TAG, "_setupDefaults() applying overlayed setting: " + config);
                                edit.putString(config, value);
                                edit.commit();
                            }
                        } else {
                            Log.d(LOG_TAG, "_setupDefaults() ignoring overlayed setting " + config + " as it is not defined in our Configuration");
                        }
                    }
                }
            }

            // A Configuration with an empty default is never written here, so _getConfigValue
            // returns null for it until something stores a value.
            for(Configuration config : Configuration.values()) {
                if(config.defaultValue().length() > 0 && mPrefs.getString(config.dbName(), null) == null) {
                    edit.putString(config.dbName(), config.defaultValue());
                }
            }
            
            if(mMasterCloud != null) {
            	edit.putString(Configuration.MMAPI_URL.dbName(), mMasterCloud);
            }
            
            edit.apply();
        }
    }

    // Do global configuration settings ...
    // Force Configuration if the Cloud has an updated URL ...
    private void _setupGlobalConfig() {
        synchronized(mPrefs) {
            SharedPreferences.Editor edit = mPrefs.edit();
        	
            if(Configuration.MOTHER_GLOBAL_PROVISION_ENABLED.defaultValue().equals("1")) {
            	// Default config asks for Global Provisioning but the stored setting has it disabled,
            	// so inject the default cloud settings
            	if(mPrefs.getString(Configuration.MOTHER_GLOBAL_PROVISION_ENABLED.dbName(), "").equals("0")) {
                	Log.i(LOG_TAG, "_setupGlobalConfig() updating global provisioning settings");
                	edit.putString(Configuration.MOTHER_GLOBAL_PROVISION_ENABLED.dbName(), 
                			Configuration.MOTHER_GLOBAL_PROVISION_ENABLED.defaultValue());
                	
                	edit.putString(Configuration.MMAPI_URL.dbName(), Configuration.MMAPI_URL.defaultValue());
                	edit.putString(Configuration.UPGRADE_SERVER_BASE_URL.dbName(), Configuration.UPGRADE_SERVER_BASE_URL.defaultValue());
            	}
            }
            

            edit.apply();
        }
    }

    /**
     * _init must come first because everything below reads configuration or mPollingManager. The
     * polling manager is set up before its background-data and connectivity state are queried.
     * _updateSyncPolicy applies a mechanism itself, and the block after it applies one again; when
     * both pick the same non-push value, the second call returns early because
     * mNotificationMechanism already matches.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        _init();
        
        mPollingManager = PollingManagerService.getInstance(this);
        mPollingManager.init();
        
        IntentFilter filter = new IntentFilter("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY");
        filter.addAction("com.motorola.blur.service.blur.Actions.MOTHER_RESET_DB");
        filter.addAction("com.motorola.blur.service.blur.Actions.POLLINGMGR_BACKGROUND_DATA_CHANGE");
        filter.addAction(INTENT_ACTION_POLLING_MANAGER);
        filter.addAction(CCE_CONFIG_UPDATED_ACTION);
        filter.addAction("com.motorola.blur.service.mmapi.succesful.login");
        filter.addAction("com.motorola.cce.Actions.CCE_SEND_DEVICE_INFO");
        filter.addAction("com.motorola.blur.service.blur.Actions.PRIVACY_SELECTION_CHANGE");
        filter.addAction(CCE_RESTART_ACTION);
        filter.addAction("com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE_RESPONSE");
        filter.addAction(ACTION_GCM_REGISTRATION);
        
        BSUtils.registerReceiver(this, mRecv, filter);
        
        mPolicyRecv = new MyPolicyReceiver();
        IntentFilter connFilter = new IntentFilter();
        connFilter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        // The same receiver is registered twice, directly for connectivity changes and through
        // BSUtils for the sync-change action, which is why onDestroy unregisters it both ways.
        registerReceiver(mPolicyRecv, connFilter);

        IntentFilter syncPolicyFilter = new IntentFilter();
        syncPolicyFilter.addAction("com.motorola.blur.provider.BLUR_MOTHER_SYNC_CHANGE");
        BSUtils.registerReceiver(this, mPolicyRecv, syncPolicyFilter);
        
        registerReceiver(mLocaleRecv, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        
        Intent myIntent = new Intent("com.motorola.blur.service.blur.Actions.SERVICES_STARTED");
        BSUtils.sendBroadcast(this, myIntent);
        
        _updateSyncPolicy();
        
        // at this point we do get the actual state of the connection from
        // the polling manager so we should base our decision off of that
        if (!mPollingManager.getBackgroundDataOkay() || mSyncPolicy != BlurSyncPolicy.SYNC_POLICY_NORMAL) {
        	Log.d(LOG_TAG, "started with background data disabled, making sure our notification mechanism is disabled");
        	_configureNotificationMechanism(NOTIFICATION_MECHANISM_NONE, false);
      	} else {
        	Log.d(LOG_TAG, "started with background data enabled, making sure notification mechanism is enabled");
	        _configureNotificationMechanism(Integer.valueOf(
	        		_getConfigValue(Configuration.MOTHER_NOTIFICATION_MECHANISM.dbName())), false);
      	}
                
        // GCM is configured now only with a connection; otherwise the connectivity broadcast calls
        // configC2DM once the connection is up.
        if (mPollingManager.isConnected()) {
        	configC2DM();
        }
        
        boolean isSsoEnabled = isSsoEnabled();
        setSsoComponentEnabled(isSsoEnabled);
        
        if (isSsoEnabled) {
            mMama = new MamaService(this);
            mMama.init();
        }
        
        // Switch to single parent mode when the moto-setup app does not exist
        if(!_isMotoSetupAppAvailable()) {
            _setSingleParentMode(true);
        }
        
        // Set up the device provisioning agent:
        //   a) by default do the automatic login (update_device call)
        //   b) if not provisioned, no backed-up credentials could be restored
        //      and in single parent mode, create the device instead
        if (mGlobalProvisioningEnabled) {
            mDMService = MMApiProvisionService.getInstance(mIPlatform, mMMApiWebService);
            IDeviceProvisioning.request_type reqType =  IDeviceProvisioning.request_type.update_device;
            if(!mDMService.isDeviceProvisioned()) {
               if(!_restoreDeviceCredsFromSettings() && _amSingleParent()) {
                  reqType = IDeviceProvisioning.request_type.create_device;
               }
            }
            Log.d(LOG_TAG, "sending request: ("+reqType+") to MMApiprovisionService");
            
            mDMService.createDeviceIdOrLogin(reqType);
        }

        // Only a stored MOTHER_CHECKIN_ENABLED of "1" launches checkin, and it does so through a
        // broadcast.
        if (isCheckinEnabled()) {
        	Log.d(LOG_TAG, "Checkin is enabled ... launching it.");
        	Intent intent = new Intent("com.motorola.cce.Actions.CCE_LAUNCH_CHECKIN");
        	BSUtils.sendBroadcast(this, intent);
        }
    }

    /**
     * Only the two bind actions return a binder; any other action returns null, so that bind gets
     * no interface. The polling-manager binder also depends on onCreate having set
     * mPollingManager.
     */
    @Override
    public IBinder onBind(Intent intent) {
        IBinder ret = null;
        Log.d(LOG_TAG, "onBind() called: " + intent.getAction());

        if(intent.getAction().equals("com.motorola.blur.service.blur.Actions.BIND_POLLINGMANAGER_WSPROXY_SVC")) {
            if(mPollingManager != null) {
                ret = mPollingManager.getBinder();
            }
        } else if(intent.getAction().equals("com.motorola.blur.service.blur.Actions.BIND_WSPROXY_SVC") && mAppWsProxy != null) {
            ret = mAppWsProxy.getBinder();
        }

        return ret;
    }
    
    /**
     * All teardown runs in one try, so an exception from one step skips the remaining steps; it is
     * logged and not rethrown. The restart alarm is cancelled by passing the same mPendingIntent
     * that _registerRestartAlarm scheduled.
     */
    @Override
    public void onDestroy() {
    	try {
	        BSUtils.unregisterReceiver(this, mRecv);
	        unregisterReceiver(mLocaleRecv);
	        unregisterReceiver(mPolicyRecv);
	        BSUtils.unregisterReceiver(this, mPolicyRecv);
	        if (mXmppAppSessionManager != null){
	    		mXmppAppSessionManager.destroy();
	    	}
            if (mPushListener != null) {
                mPushListener.destroy();
            }
	        mPollingManager.shutdown();
	        if (mGlobalProvisioningEnabled) {
	          mDMService.shutdown();
	        }

            if (mMama != null) {
                mMama.shutdown();
            }
            mThreadPool.shutdown();

            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManager.cancel(mPendingIntent);

            Log.d(LOG_TAG, "onDestroy() called");
        } catch(Exception e) {
            Log.e(LOG_TAG, "onDestroy() caught an exception - which is odd", e);
        }
    }

    /**
     * Called on every CCE_CONFIG_UPDATED_ACTION. Passing isSettingUpdated as true makes
     * _configureNotificationMechanism redo the push path even when push is already running, so
     * changed push hosts get re-broadcast through _reenablePush.
     */
    public synchronized void serverSettingsUpdated() {
        Log.setLogLevel(_getConfigValue(Configuration.CHECKIN_LOG_LEVEL.dbName()));        

        _configureNotificationMechanism(Integer.valueOf(_getConfigValue(
                Configuration.MOTHER_NOTIFICATION_MECHANISM.dbName())), true);

        configC2DM();
    }

    private synchronized void _setSingleParentMode(boolean on) {
        Log.d(LOG_TAG, "_setSingleParentMode(): setting single parent mode setting to:" + on);
        // Saved without the config-updated broadcast, so no reconfiguration follows from this
        // write.
        _setConfigValue(Configuration.MOTHER_SINGLE_PARENT_MODE.dbName(), on ? "1" : "0", false);
    }
    
    /**
     * Any stored value other than "0" counts as enabled.
     */
    private boolean _useGlobalDeviceProvisioning() {
       return (!_getConfigValue(Configuration.MOTHER_GLOBAL_PROVISION_ENABLED.dbName()).equals("0"));
    }
    
    /**
     * Any stored value other than "0" counts as single-parent mode.
     */
    private boolean _amSingleParent() {
       return (!_getConfigValue(Configuration.MOTHER_SINGLE_PARENT_MODE.dbName()).equals("0"));
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed; that case
     * is logged and returns false.
     */
    private boolean _isMotoSetupAppAvailable() {
        boolean available = false;
        PackageManager pm = this.getPackageManager();
        String setupPackageName = _getConfigValue(Configuration.SETUP_APP_PACKAGE_NAME.dbName());
        try {
            pm.getPackageInfo(setupPackageName, 0);
            available=true;
        }catch (PackageManager.NameNotFoundException e){
            Log.e(LOG_TAG, "_isMotoSetupAppAvailable(): Setup App not available, Exception: "+e);
        }
        return available;
    }
    
    // Restores AuthToken/DeviceID from common settings db 
    // Returns true if a full backup set has been restored.
    private boolean _restoreDeviceCredsFromSettings() {
    	Iterator<Map.Entry<String,String>> iter = CREDS_SETTINGS_TO_BACKUP.entrySet().iterator();
    	while(iter.hasNext()) {
    		synchronized(mPrefs) {
    			Map.Entry<String,String> entry = iter.next();
    			
                String localConfigName = entry.getKey();
    	        String settingsConfigName = entry.getValue();
    			
    	        // Check if value is empty ...
    	        String settingsValue = BSUtils.getStringFromSettingsProvider(this, settingsConfigName);
    	        // An entry holding an empty or blank string counts as missing, which matches
    	        // _clearDeviceCredsInSettings writing "" to clear it.
    	        if (settingsValue == null || settingsValue.trim().isEmpty()){
    	        	// no data to restore ...
    	        	return false;
    	        }
    	        
    	        // Let's Decrypt it first !!
    	        try {
    	        	settingsValue = CryptoHelper.decryptString(settingsValue);
    	        }catch(Exception e) {
    	        	Log.e(LOG_TAG, "_restoreDeviceCredsFromSettings(): Error derypting config " + 
    	                                        settingsConfigName + " error: " + e);
    	        	return false;
    	        }
    	        
    	        if (settingsValue == null){
    	        	return false;
    	        }
    	        
    	        Log.i(LOG_TAG, "_restoreDeviceCredsFromSettings(): Restoring " + localConfigName);
				SharedPreferences.Editor edit = mPrefs.edit();
				edit.putString(localConfigName, settingsValue);
				edit.apply();
    		}
    	}
    	return true;
    }
    
    // Copies AuthToken/DeviceID to common settings db ...
    private void _backupDeviceCredsToSettings() {
    	Iterator<Map.Entry<String,String>> iter = CREDS_SETTINGS_TO_BACKUP.entrySet().iterator();
    	while(iter.hasNext()) {
    		Map.Entry<String,String> entry = iter.next();
    		
            String localConfigName = entry.getKey();
	        String settingsConfigName = entry.getValue();
	        String configValue = _getConfigValue(localConfigName);
	        
	        // Let's Encrypt it first !!
	        try {
	        	configValue = CryptoHelper.encryptString(configValue);
	        }catch(Exception e) {
	        	Log.e(LOG_TAG, "_backupDeviceCredToSettings(): Error enrypting config " + 
	                                            localConfigName + "error: " + e);
	        	break;
	        }
	        
	        if(!BSUtils.storeStringToSettingsProvider(this, settingsConfigName, configValue)) {
	        	Log.e(LOG_TAG, "_backupDeviceCredToSettings(): Error storing " + localConfigName + " to settings db");
	        }
    	}
    }
    
    // Clear AuthToken/DeviceID from common settings db ...
    private void _clearDeviceCredsInSettings() {
    	Iterator<Map.Entry<String,String>> iter = CREDS_SETTINGS_TO_BACKUP.entrySet().iterator();
    	while(iter.hasNext()) {
    		Map.Entry<String,String> entry = iter.next();
    		
            String localConfigName = entry.getKey();
	        String settingsConfigName = entry.getValue();
	        String configValue = "";
	        
	        if(!BSUtils.storeStringToSettingsProvider(this, settingsConfigName, configValue)) {
	        	Log.e(LOG_TAG, "_clearDeviceCredsInSettings(): Error storing " + localConfigName + " to settings db");
	        }
    	}
    }

    /**
     * Only the stored value 1 enables checkin; Integer.valueOf throws on a value that is not a
     * number.
     */
    private boolean isCheckinEnabled() {
        Integer val = Integer.valueOf(_getConfigValue(Configuration.MOTHER_CHECKIN_ENABLED.dbName()));
        return (val != null && val == 1);
    }

    /**
     * Compares the stored setting, not mNotificationMechanism, so it reports push as configured
     * even while background data or sync policy has it turned off.
     */
    private boolean isPushEnabled() {
        Integer val = Integer.valueOf(_getConfigValue(Configuration.MOTHER_NOTIFICATION_MECHANISM.dbName()));
        return (val == NOTIFICATION_MECHANISM_PUSH);
    }

    /**
     * Fixed to true, so onCreate always enables the SSO package and creates MamaService.
     */
    private boolean isSsoEnabled() {
        return true;
    }

    /**
     * Switches the SSO package on or off without killing it; any exception from the package
     * manager is logged and swallowed.
     */
    private void setSsoComponentEnabled(boolean enabled) {
        try {
            final String ssoPackageName = "com.motorola.ccc.sso.app";
            int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            getPackageManager().setApplicationEnabledSetting(ssoPackageName, state, PackageManager.DONT_KILL_APP);
            Log.d(LOG_TAG, "set sso " + (enabled ? "enabled" : "disabled"));
        } catch (Exception e) {
            Log.e(LOG_TAG, "unable enable/disable sso: " + e);
        }
    }
    
    /**
     * Static and goes through getInstance, so it throws IllegalStateException before the service
     * is initialised; any stored value other than "0" means true.
     */
    public static boolean useCustomKeystore() {
        return (!getConfigValue(Configuration.MOTHER_USE_CUSTOM_KEYSTORE.dbName()).equals("0"));
    }
    
    /**
     * SYNC_POLICY_OFF forces notifications off. Any other value restores the configured mechanism,
     * and mSyncPolicy is updated before that call.
     */
    private void _updateSyncPolicy() {	
        if (BlurSyncPolicy.getSyncPolicy(this) == BlurSyncPolicy.SYNC_POLICY_OFF) {
            _configureNotificationMechanism(NOTIFICATION_MECHANISM_NONE, false);
            mSyncPolicy = BlurSyncPolicy.SYNC_POLICY_OFF;
        } else {
            mSyncPolicy = BlurSyncPolicy.SYNC_POLICY_NORMAL;
            _configureNotificationMechanism(Integer.valueOf(
	            	_getConfigValue(Configuration.MOTHER_NOTIFICATION_MECHANISM.dbName())), false);
        }
    }
        
    /**
     * Does nothing when the stored mechanism is not push or push has already started. Otherwise it
     * needs either overrideCheck or a login since start. A failed mPushListener.init leaves
     * mPushStarted false, so the next call tries again, reusing the listener that _initPush
     * created the first time.
     */
    private void _startPush(boolean overrideCheck) {
        if (!isPushEnabled() || mPushStarted) {
            return;
        }
        if (overrideCheck || (mLoggedInSinceStarted)) {
            _initPush();
            try{
                mPushListener.init();
                mPushStarted = true;
                Log.d(LOG_TAG, "started push");
            }catch(Exception e){
                Log.e(LOG_TAG, "Error initializing the push channel", e);
            }
        }
    }
          
    /**
     * Moves each present XMPP setting to its suffixed key and removes the original, so the push
     * client sees no servers. Example: with XMPP_HOST_PRIVATE stored, both the private host and
     * port are stashed, the port as "" if it is missing. A second call finds no originals, changes
     * nothing and sends no broadcast.
     */
    private void _disablePush() {
        synchronized(mPrefs) {
        	boolean mods = false;
            SharedPreferences.Editor edit = mPrefs.edit();
            
            if (mPrefs.getString(Configuration.XMPP_SERVICE.dbName(), null) != null) {
                edit.putString(Configuration.XMPP_SERVICE.dbName() + ACCOUNT_DISABLED_PUSH_POSTFIX,
                    mPrefs.getString(Configuration.XMPP_SERVICE.dbName(), ""));
                edit.remove(Configuration.XMPP_SERVICE.dbName());
                mods = true;
            }

            if (mPrefs.getString(Configuration.XMPP_HOST_PRIVATE.dbName(), null) != null) {
                Log.d(LOG_TAG, "_disablePush(): found private push settings, hiding them for now");

                edit.putString(Configuration.XMPP_HOST_PRIVATE.dbName() + ACCOUNT_DISABLED_PUSH_POSTFIX,
                    mPrefs.getString(Configuration.XMPP_HOST_PRIVATE.dbName(), ""));

                edit.putString(Configuration.XMPP_PORT_PRIVATE.dbName() + ACCOUNT_DISABLED_PUSH_POSTFIX,
                    mPrefs.getString(Configuration.XMPP_PORT_PRIVATE.dbName(), ""));

                edit.remove(Configuration.XMPP_HOST_PRIVATE.dbName());
                edit.remove(Configuration.XMPP_PORT_PRIVATE.dbName());
                mods = true;
            }

            if (mPrefs.getString(Configuration.XMPP_HOST_PUBLIC.dbName(), null) != null) {
                Log.d(LOG_TAG, "_disablePush(): found public push settings, hiding them for now");

                edit.putString(Configuration.XMPP_HOST_PUBLIC.dbName() + ACCOUNT_DISABLED_PUSH_POSTFIX,
                    mPrefs.getString(Configuration.XMPP_HOST_PUBLIC.dbName(), ""));

                edit.putString(Configuration.XMPP_PORT_PUBLIC.dbName() + ACCOUNT_DISABLED_PUSH_POSTFIX,
                    mPrefs.getString(Configuration.XMPP_PORT_PUBLIC.dbName(), ""));

                edit.remove(Configuration.XMPP_HOST_PUBLIC.dbName());
                edit.remove(Configuration.XMPP_PORT_PUBLIC.dbName());
                mods = true;
            }

            edit.apply();
            if(mods) {
                BSUtils.sendBroadcast(this, new Intent(MOTHER_CONFIG_UPDATED_ACTION));
            }
        }
    }
    
    /**
     * Reverse of _disablePush: each stashed value moves back to its original key and the stash is
     * removed. The broadcast goes out when something moved or when force is set, which
     * serverSettingsUpdated uses to resend push settings that did not move.
     */
    private void _reenablePush(boolean force) {
        synchronized(mPrefs) {
        	boolean mods = false;
            SharedPreferences.Editor edit = mPrefs.edit();
            
            if (mPrefs.getString(Configuration.XMPP_SERVICE.dbName() + ACCOUNT_DISABLED_PUSH_POSTFIX, null) != null) {
                edit.putString(Configuration.XMPP_SERVICE.dbName(),
                    mPrefs.getString(Configuration.XMPP_SERVICE.dbName() + ACCOUNT_DISABLED_PUSH_POSTFIX, ""));
                edit.remove(Configuration.XMPP_SERVICE.dbName() + ACCOUNT_DISABLED_PUSH_POSTFIX);
                mods = true;
            }
            
            if (mPrefs.getString(Configuration.XMPP_HOST_PRIVATE.dbName() + ACCOUNT_DISABLED_PUSH_POSTFIX, null) != null) {
                Log.d(LOG_TAG, "_reenablePush(): found disabled private push settings, restoring them");
                edit.putString(Configuration.XMPP_HOST_PRIVATE.dbName(),
                        mPrefs.getString(Configuration.XMPP_HOST_PRIVATE.dbName() + ACCOUNT_DISABLED_PUSH_POSTFIX, ""));

                edit.putString(Configuration.XMPP_PORT_PRIVATE.dbName(),
                        mPrefs.getString(Configuration.XMPP_PORT_PRIVATE.dbName() + ACCOUNT_DISABLED_PUSH_POSTFIX, ""));

                edit.remove(Configuration.XMPP_HOST_PRIVATE.dbName() + ACCOUNT_DISABLED_PUSH_POSTFIX);
                edit.remove(Configuration.XMPP_PORT_PRIVATE.dbName() + ACCOUNT_DISABLED_PUSH_POSTFIX);
                mods = true;
            }

            if (mPrefs.getString(Configuration.XMPP_HOST_PUBLIC.dbName() + ACCOUNT_DISABLED_PUSH_POSTFIX, null) != null) {
                Log.d(LOG_TAG, "_reenablePush(): found disabled public push settings, restoring them");
                edit.putString(Configuration.XMPP_HOST_PUBLIC.dbName(),
                        mPrefs.getString(Configuration.XMPP_HOST_PUBLIC.dbName() + ACCOUNT_DISABLED_PUSH_POSTFIX, ""));

                edit.putString(Configuration.XMPP_PORT_PUBLIC.dbName(),
                        mPrefs.getString(Configuration.XMPP_PORT_PUBLIC.dbName() + ACCOUNT_DISABLED_PUSH_POSTFIX, ""));

                edit.remove(Configuration.XMPP_HOST_PUBLIC.dbName() + ACCOUNT_DISABLED_PUSH_POSTFIX);
                edit.remove(Configuration.XMPP_PORT_PUBLIC.dbName() + ACCOUNT_DISABLED_PUSH_POSTFIX);
                mods = true;
            }

            edit.apply();
            if(mods || force) {
                BSUtils.sendBroadcast(this, new Intent(MOTHER_CONFIG_UPDATED_ACTION));
            }
        }
    }

    /**
     * Returns false only when a polling interval is not allowed or polling registration fails, and
     * then mNotificationMechanism keeps its old value. An exception inside the try is logged, and
     * the new value is still recorded with true returned. Runs under the instance monitor shared
     * with the receivers.
     */
    private synchronized boolean _configureNotificationMechanism(int newValue, boolean isSettingUpdated) {
        //no point doing the work if we're not changing anything
    	if (mNotificationMechanism == newValue && 
    			(newValue != NOTIFICATION_MECHANISM_PUSH || (mPushStarted && !isSettingUpdated))) {
    		return true;
    	}        
        IPollingManagerService pm = IPollingManagerService.Stub.asInterface(mPollingManager.getBinder());
        try {
        	if (newValue > 0) {
	            // Example: with intervals "15,30,60" a request for 20 matches none and returns
	            // false, while 30 passes. Each entry is parsed with Integer.valueOf, so an entry
	            // that is not a plain number throws and ends up in the catch below.
	            String pollingModeIntervals = _getConfigValue(
	                      Configuration.MOTHER_POLLING_MODE_INTERVALS.dbName());
	            String[] intervals = pollingModeIntervals.split(",");
	            boolean valid = false;
	            for (int i = 0; i < intervals.length; i++) {
	            	int val = Integer.valueOf(intervals[i]);
	            	if (val == newValue) {
	            		valid = true;
	            		break;
	            	}
	            }
	            if (!valid) {
	            	Log.e(LOG_TAG, "_configureNotificationMechanism(): polling mode value: " + newValue + " is not in supported list: " + pollingModeIntervals);
	            	return false;
	            }
        	}
            
            // Turning everything off also arms the restart alarm, so the service wakes every 30
            // minutes even with no push or polling.
            if (newValue < 0) {
                //get push and polling turned off
            	Log.i(LOG_TAG, "_configureNotificationMechanism(): told to shutdown notification mechanism between Mother and the server.  Doing so now...");
            	_disablePush();
                
            	int err = pm.unregisterApp(APP_NAME_POLLING_MANAGER, APP_SECRET_POLLING_MANAGER);
            	// Unregister results RESULT_OK and RESULT_NOT_REGISTERED are not logged as errors; any
            	// other code is logged but does not stop the switch.
            	if (err != PollingManagerService.RESULT_OK && err != PollingManagerService.RESULT_NOT_REGISTERED) {
            		Log.e(LOG_TAG, "_configureNotificationMechanism(): got an error trying to unregister with polling manager: " + err);
            	}
            	
            	_registerRestartAlarm();
            } else if (newValue == NOTIFICATION_MECHANISM_PUSH) {
            	// With background data disabled, push stays down, yet the value is still recorded
            	// as push. The background-data broadcast later re-applies the stored setting.
            	if (!mPollingManager.getBackgroundDataOkay()) {
	            	Log.d(LOG_TAG, "background data is disabled, so do not start push");
	            } else {
		            //get push turned on	            
		            _startPush(false);
		            // Runs after _startPush and on every pass through this branch, so the stashed
		            // push settings return even when push was already running.
		            _reenablePush(isSettingUpdated);
	                
	            	// Leaving polling registered would keep poll ticks arriving while on push, so
	            	// unregistering comes after push has started.
	            	int err = pm.unregisterApp(APP_NAME_POLLING_MANAGER, APP_SECRET_POLLING_MANAGER);
	            	if (err != PollingManagerService.RESULT_OK && err != PollingManagerService.RESULT_NOT_REGISTERED) {
	            		Log.e(LOG_TAG, "_configureNotificationMechanism(): got an error trying to unregister with polling manager: " + err);
	            	}
	            }
            } else {
            	// Only before the first tick. A positive MOTHER_FIRST_POLLING_INTERVAL replaces
            	// newValue and is what gets recorded; a missing or invalid one sets mDidFirstPoll
            	// so the override is never tried again. Example: configured 60, first interval 5,
            	// so polling starts at 5 minutes, and the first tick re-applies 60.
            	if(!mDidFirstPoll){
            		int setFirstPollInterval = -1;
                    try {
                    	
                        setFirstPollInterval = Integer.valueOf(
                                _getConfigValue(Configuration.MOTHER_FIRST_POLLING_INTERVAL.dbName()));
                    } catch(Exception e) {
                    	Log.e(LOG_TAG, "exception while parsing config MOTHER_FIRST_POLLING_INTERVAL");
                    }
                    // if firstPollInterval is positive number
                    // then override the pollingInterval for the 1st polling.
                    // If mDidFirstPoll is still false, it means this is the 1st polling
                    if(setFirstPollInterval >= 1) {
                    	Log.i(LOG_TAG, "!!First poll - Overriding pollingInterval by " + setFirstPollInterval + " mins");
                    	newValue = setFirstPollInterval;
                    } else { 
                    	Log.i(LOG_TAG, "invalid or no value set for firstPollInterval");
                        mDidFirstPoll = true;
                    }
            	}
	            //use polling
	        	int interval = newValue * 60 * 1000;
	        	
	            int err = pm.registerApp(APP_NAME_POLLING_MANAGER, APP_SECRET_POLLING_MANAGER, INTENT_ACTION_POLLING_MANAGER, null, System.currentTimeMillis() + interval, interval, -1, -1, true);
	            
	            // An existing registration is changed in place, so switching from 30 to 60 minutes
	            // reuses the same registration.
	            if (PollingManagerService.RESULT_ALREADY_REGISTERED == err) {
	            	//app is already registered, modify it instead
	            	err = pm.modifyApp(APP_NAME_POLLING_MANAGER, APP_SECRET_POLLING_MANAGER, interval + System.currentTimeMillis(), interval, -1, -1, true);
	            }
	            
	            if (PollingManagerService.RESULT_OK != err) {
	            	Log.e(LOG_TAG, "_configureNotificationMechanism(): got an error trying to register with polling manager: " + err);
	            	return false;
	            } else {
	            	Log.i(LOG_TAG, "_configureNotificationMechanism(): successfully turned off push and starting polling at interval " + newValue);
	            }
	            
	            //make sure push is turned off
	            _disablePush();
	            _registerRestartAlarm();
            }
        } catch(Exception ex) {
            Log.e(LOG_TAG, "_configureNotificationMechanism(): got exception ", ex);
        }
        mNotificationMechanism = newValue;
        return true;
    }

    /**
     * Counts reported push connection problems; the count is compared against mMaxServiceDownCount
     * read in _init and is not reset here.
     */
    public synchronized void pushHavingConnectIssues() {
        mServiceDownCount++;
        
        if (mServiceDownCount >= mMaxServiceDownCount) {

        }
    }
    
    /**
     * Returns null for a key that is not stored. It must not run before _init, since synchronizing
     * on a null mPrefs throws NullPointerException.
     */
    private String _getConfigValue(String name) {
        synchronized(mPrefs) {
            return mPrefs.getString(name, null);
        }
    }

    /**
     * Always returns true. apply updates the in-memory store at once, so a read right after sees
     * the new value even before it reaches disk.
     */
    private boolean _setConfigValue(String name, String value, boolean sendUpdate) {
        synchronized(mPrefs) {
            SharedPreferences.Editor edit = mPrefs.edit();
            edit.putString(name, value);
            edit.apply();
            if(sendUpdate) {
                BSUtils.sendBroadcast(this, new Intent(CCE_CONFIG_UPDATED_ACTION));
            }
        }
        return true;
    }

    /**
     * Removing a key that has a non-empty default effectively resets it, because _setupDefaults
     * writes the default straight back. Example: removing CHECKIN_LOG_LEVEL leaves its compiled
     * default stored.
     */
    private boolean _removeConfigValue(String name, boolean sendUpdate) {
        synchronized(mPrefs) {
            SharedPreferences.Editor edit = mPrefs.edit();
            edit.remove(name);
            edit.apply();
            _setupDefaults();
            if(sendUpdate) {
                BSUtils.sendBroadcast(this, new Intent(CCE_CONFIG_UPDATED_ACTION));
            }
        }
        return true;
    }
      
    /**
     * Tasks handed over after onDestroy shut the pool down are logged and dropped instead of being
     * rejected with an exception.
     */
    private void _runTask(Runnable task) {
	    if (!mThreadPool.isShutdown()) {
	    	mThreadPool.execute(task);
	    } else {
	    	Log.e(LOG_TAG, "_runTask(): trying to execute task after I've been killed: " + task);
	    }
    }
    
    /**
     * Core and maximum size are equal and the queue is unbounded, so at most maxPoolSize tasks run
     * at once and the rest wait in order without being rejected.
     */
    private static class MyThreadPool extends ThreadPoolExecutor {
    	MyThreadPool(int maxPoolSize, int threadTimeOut) {
    		super(maxPoolSize, maxPoolSize, threadTimeOut, TimeUnit.SECONDS, 
    				new LinkedBlockingQueue<Runnable>(), 
    				new BlurThreadFactory("Mother-MyThreadPool", 
    					Process.THREAD_PRIORITY_BACKGROUND));
    	}
    	
		@Override
		protected void afterExecute(Runnable r, Throwable t) {
			super.afterExecute(r, t);
			if (t != null) {
				Log.i(LOG_TAG, "got uncaught exception: " + t + " from runnable: " + r + " stack: " + android.util.Log.getStackTraceString(t));
			}
		}
    }
    
    private String _getBlurVersion() {
    	return mBlurVersion;
    }

    /**
     * Builds a human-readable dump of the version, cloud, credential and push settings; the cloud
     * and session lines appear only when global provisioning is on.
     */
    private String _getVitalStats() {
        StringBuilder ret = new StringBuilder("\nBlur Version: ");
        ret.append(_getBlurVersion()).append("\n");

        String t = _getConfigValue(SERVER_VERSION);
        ret.append("Server Version: ").append(t).append("\n\n");
        
        if(_useGlobalDeviceProvisioning()) {
	        t = _getConfigValue(Configuration.MMAPI_URL.dbName());
	        ret.append("Master Cloud: ").append(t).append("\n\n");
	
	        t = _getConfigValue(Configuration.MMAPI_DEVICE_ID.dbName());
	        ret.append("DeviceID: ").append(t).append("\n\n");
	
	        t = _getConfigValue(Configuration.MMAPI_SESSION_TOKEN.dbName());
	        ret.append("Session Token: ").append(t).append("\n\n");

	        t = _getConfigValue(Configuration.MMAPI_SETTINGS_VERSION.dbName());
	        ret.append("Settings Version: ").append(t).append("\n\n");
	
	        // Expiry is the provision time plus the stored seconds, scaled to milliseconds:
	        // provisioned at 1000000 ms with 3600 s gives 4600000 ms. If the expiration is missing
	        // or unparsable, the date shown is the epoch.
	        long sExpiration = 0;
	        try {
	            sExpiration = Long.parseLong(_getConfigValue(Configuration.MMAPI_SESSION_EXPIRATION.dbName()));
	            long provisionTime = Long.parseLong(_getConfigValue(PROVISION_TIME));
	            sExpiration = provisionTime + 1000*sExpiration;
	        } catch (Exception e) {
	        	Log.i(LOG_TAG, "_getVitalStats() Unable to parse the session expiration value");
	        }
	        Date dt = new Date(sExpiration);
	        ret.append("Session Expiration: ").append(dt.toString()).append("\n\n");
        }
        
        t = _getConfigValue(Configuration.XMPP_HOST_PRIVATE.dbName());
        ret.append("Push host private: ").append(t).append("\n");
        t = _getConfigValue(Configuration.XMPP_PORT_PRIVATE.dbName());
        ret.append("Push port private: ").append(t).append("\n");
        t = _getConfigValue(Configuration.XMPP_HOST_PUBLIC.dbName());
        ret.append("Push host public: ").append(t).append("\n");
        t = _getConfigValue(Configuration.XMPP_PORT_PUBLIC.dbName());
        ret.append("Push port public: ").append(t).append("\n");
        t = _getConfigValue(Configuration.XMPP_SERVICE.dbName());
        ret.append("Push service: ").append(t).append("\n");
        t = _getConfigValue(Configuration.HEARTBEAT_INTERVAL_PRIVATE.dbName());
        ret.append("Push heartbeat interval private: ").append(t).append("\n");
        t = _getConfigValue(Configuration.HEARTBEAT_INTERVAL_PUBLIC.dbName());
        ret.append("Push heartbeat interval public: ").append(t).append("\n");
        // The push lines check mPushListener for null because it exists only after push has
        // started once.
        ret.append("Push Jid: ").append(mPushListener == null ? "" : mPushListener.getJid()).append("\n");
        ret.append("Push Connected: ").append(mPushListener == null ? false : mPushListener.isConnected()).append("\n\n");
        
        t = _getConfigValue(Configuration.MOTHER_POLLING_MODE_INTERVALS.dbName());
        ret.append("Notification mechanism: polling intervals: ").append(t).append("\n");

        t = _getConfigValue(Configuration.MOTHER_NOTIFICATION_MECHANISM.dbName());
        ret.append("Notification mechanism: current value: ").append(t).append("\n\n");
        
        return ret.toString();
    }
    
    /**
     * Clears every stored setting, then _setupDefaults refills resource overlays and defaults, and
     * mMasterCloud if set. The broadcast then reaches this service's own receiver, which
     * re-applies the notification mechanism from the new defaults.
     */
    private void _resetDB() {
    	Log.i(LOG_TAG, "resetDB(): say bye bye to mother's settings.");
    	
        if (mXmppAppSessionManager != null){
        	mXmppAppSessionManager.reset();
        }
        
        synchronized(mPrefs) {
            SharedPreferences.Editor edit = mPrefs.edit();
            edit.clear();
            edit.apply();
            _setupDefaults();
            BSUtils.sendBroadcast(this, new Intent(CCE_CONFIG_UPDATED_ACTION));
        }
    }
    
    /**
     * Returns false and keeps the existing stat when the name is already registered.
     */
    private boolean _registerStat(String name, IStat stat, StatLevels level) {
        return mStats.putIfAbsent(name, new StatWrapper(stat, level)) == null;
    }
    
    private IStat _getStat(String name) {
        StatWrapper wrap = mStats.get(name);
    	return  wrap != null ? wrap.mStat : null;
    }    
    
    /**
     * Reports are grouped by level, high first, and each group is sorted by string through its
     * TreeSet. A null report is skipped, identical report strings collapse into one line, and each
     * group ends with a blank line even when it is empty.
     */
    private String _getRunningStats(boolean dateFirst) {
    	TreeSet<String> high = new TreeSet<String>();
    	TreeSet<String> medium = new TreeSet<String>();
    	TreeSet<String> low = new TreeSet<String>();
        	
        Iterator<Map.Entry<String, StatWrapper>> iter = mStats.entrySet().iterator();
        
        while(iter.hasNext()) {
	        Map.Entry<String, StatWrapper> entry = iter.next();
	        StatWrapper stat = entry.getValue();
	    
	        String rep = stat.mStat.report(dateFirst);
	        if (rep != null) {
		        switch (stat.mLevel) {
		        case HIGH:
		        	high.add(rep);
		        	break;
		        case MEDIUM:
		        	medium.add(rep);
		        	break;
		        case LOW:
		        	low.add(rep);
		        }
	        }
        }	
	    
	    final StringBuilder ret = new StringBuilder("\nRunning Stats\n");
	    
	    Iterator<String> iterString = high.iterator();
	    while (iterString.hasNext()) {
	    	String v = iterString.next();
	    	ret.append(v).append("\n");
	    }
	    
	    ret.append("\n");
	    
	    iterString = medium.iterator();
	    while (iterString.hasNext()) {
	    	String v = iterString.next();
	    	ret.append(v).append("\n");
	    }
	    
	    ret.append("\n");
	    iterString = low.iterator();
	    while (iterString.hasNext()) {
	    	String v = iterString.next();
	    	ret.append(v).append("\n");
	    }
	        	
	    ret.append("\n");
        
    	return ret.toString();
    }    
    
    /**
     * Checks the stored setting, not the snapshot taken at _init, and asks the provisioning
     * service for an update_device login.
     */
    private void _pushAuthFailed() {
    	if(_useGlobalDeviceProvisioning()) {
	    	Log.i(LOG_TAG, "push auth failed - sending login request to MMApiprovisionService");
	        mDMService.createDeviceIdOrLogin(IDeviceProvisioning.request_type.update_device);
    	}
    }
    
    private void _initiateWebRequest(MMApiWSRequest req, MMApiWebService.WSRequestCallback callback) {
        mMMApiWebService.initiateWebRequest(req, callback);
    }

    /**
     * Every static accessor below calls this, so all of them throw IllegalStateException until
     * _init has stored the instance.
     */
    public static BlurServiceMother getInstance() {
        if (_instance == null) {        	
            throw new IllegalStateException("Blur Services Mother is not initialized");
        }
        return _instance;
    }
    
    /**
     * A non-numeric argument throws NumberFormatException. The value is saved before it is
     * applied, since starting push reads it back, and the old value is put back if it was not
     * applied; both without the config-updated broadcast.
     */
    public boolean setNotificationValue(String newValue) {
        final int newVal = Integer.valueOf(newValue);
            	
    	StringBuilder msg = new StringBuilder("mother asked to change her notification mechanism to: ").append(newVal).append(" and it ");

        boolean ret = true;
        String oldVal = _getConfigValue(Configuration.MOTHER_NOTIFICATION_MECHANISM.dbName());
        _setConfigValue(Configuration.MOTHER_NOTIFICATION_MECHANISM.dbName(), String.valueOf(newVal), false);
    	if (_configureNotificationMechanism(newVal, false)) {
    		msg.append("worked.  Saving new value");
    	} else {
    		msg.append("didn't work!  Not saving new value");
            _setConfigValue(Configuration.MOTHER_NOTIFICATION_MECHANISM.dbName(), oldVal, false);
            ret = false;
    	}
    	Log.i(LOG_TAG, msg.toString());
        return ret;
    }
    
    /**
     * Runs the task on the pool, or logs and drops it once the pool has been shut down.
     */
    public static void runTask(Runnable task) {
    	getInstance()._runTask(task);
    }
    
	public static String getConfigValue(String name) {
        return getInstance()._getConfigValue(name);
    }

    public static boolean setConfigValue(String name, String value, boolean sendUpdate) {
        return getInstance()._setConfigValue(name, value, sendUpdate);
    }

    public static boolean removeConfigValue(String name, boolean sendUpdate) {
        return getInstance()._removeConfigValue(name, sendUpdate);
    }
    
    public static boolean registerStat(String name, IStat stat, StatLevels level) {
        return getInstance()._registerStat(name, stat, level);
    }
    
    public static IStat getStat(String name) {
            return getInstance()._getStat(name);
    }
    
    public static PollingManagerService getPollingManager() {
        return getInstance().mPollingManager;
    }

    public static MamaService getMama() {
        return getInstance().mMama;
    }

    public static String getBlurVersion() {
    	return getInstance()._getBlurVersion();
    }
    public static String getVitalStats() {
    	return getInstance()._getVitalStats();
    }
    
    public static void resetDB() {
    	getInstance()._resetDB();
    }
    
    public static String getRunningStats(boolean dateFirst) {
    	return getInstance()._getRunningStats(dateFirst);
    }  
    
    public static void pushAuthFailed() {
    	getInstance()._pushAuthFailed();
    }
    
    public static long getProvisionTime() {
        return getInstance().mProvisionTime;
    }
    
    public static DevicePushListener getDevicePushListener() {
        return getInstance().mPushListener;
    }

    public static void setSingleParentMode(boolean on) {
        getInstance()._setSingleParentMode(on);
    }
    
    /**
     * Does nothing when a registration ID is already stored. If the GCM library already holds an
     * ID, it is saved and a forced login is broadcast with reason "c2dm", so the server learns it.
     * Otherwise registration starts with the sender from C2DM_SENDER. checkDevice and
     * checkManifest throw when the device or the manifest can't use GCM.
     */
    private void registerForC2DM() {
        String regId = _getConfigValue(Configuration.C2DM_REG_ID.dbName());
        
        if (regId == null || regId.equals("")) {
	            GCMRegistrar.checkDevice(this);
	            GCMRegistrar.checkManifest(this);

	            String id = GCMRegistrar.getRegistrationId(this);
	            if (id.equals("")) {
		            Log.d(LOG_TAG, "start c2dm registration process");
		            String sender = _getConfigValue(Configuration.C2DM_SENDER.dbName());
	                GCMRegistrar.register(this, sender);            	
	            } else {
	            	Log.d(LOG_TAG, "Previously finished c2dm registration process");
	                _setConfigValue(Configuration.C2DM_REG_ID.dbName(), id, false);
	                
	                Intent loginIntent = new Intent("com.motorola.blur.service.mmapi.force.login");
	                loginIntent.putExtra("KEY_REQUEST_REASON", "c2dm");
	                BSUtils.sendBroadcast(this, loginIntent);
	            }
        }
    }
    
    /**
     * Does nothing when no ID is stored. While GCM still reports a registration, this only starts
     * unregistration; once it no longer does, the stored ID is blanked and a forced login tells
     * the server.
     */
    private void unregisterForC2DM() {
        String regId = _getConfigValue(Configuration.C2DM_REG_ID.dbName());
        
        // check if there is an id and go through the unregister process
        if (regId != null && !regId.equals("")) {
        	if (GCMRegistrar.isRegistered(this)) {
        		Log.d(LOG_TAG, "start c2dm unregistration process");
        		
        		GCMRegistrar.unregister(this);	
        	} else {
        		Log.d(LOG_TAG, "Previously finished c2dm unregistration process");
                _setConfigValue(Configuration.C2DM_REG_ID.dbName(), "", false);
                
                Intent loginIntent = new Intent("com.motorola.blur.service.mmapi.force.login");
                loginIntent.putExtra("KEY_REQUEST_REASON", "c2dm");
                BSUtils.sendBroadcast(this, loginIntent);        		
        	}
        }
    }
    
    /**
     * Only "1" registers, and any other value unregisters. Called on creation when connected, on
     * regained connectivity, on settings updates and when the GCM retry alarm fires. A missing
     * C2DM_ENABLED value throws NullPointerException.
     */
    private void configC2DM() {
        if (_getConfigValue(Configuration.C2DM_ENABLED.dbName()).equals("1")) {
        	registerForC2DM();
        } else {
        	unregisterForC2DM();
        }
    }

    public static void initiateWebRequest(MMApiWSRequest req, MMApiWebService.WSRequestCallback callback) {
        getInstance()._initiateWebRequest(req, callback);
    }
    
    public static boolean useGlobalDeviceProvisioning(){
        return getInstance()._useGlobalDeviceProvisioning();
    }
    
    /**
     * Data listeners are registered only the first time, when mPushListener is created. The Status
     * filter needs exactly appId "Status" and type "DATA", the Feeds filter "Feeds" and "SYNC"; the notif
     * filter ignores case.
     */
    private void _initPush() {
        if (mPushListener == null){
        	mPushListener = new DevicePushListener(this);
        	// Wake-lock time from configuration, shared by the Status and notif listeners.
        	long dataListenerTimeout = Long.parseLong(
    			        _getConfigValue(Configuration.PUSH_WAKE_LOCK_TIME.dbName()));
        	mPushListener.registerPushDataListener(new StatusDataListener(this, dataListenerTimeout),
                    new PushDataListener.AppDataFilter() {
                        @Override
                        public boolean matches(PushDataParser.AppData appData) {
                            return "Status".equals(appData.appId) &&
                                    "DATA".equals(appData.dataType);
                        }
                    });
        	mPushListener.registerPushDataListener(new NotifDataListener(this, dataListenerTimeout),
                    new PushDataListener.AppDataFilter() {
                        @Override
                        public boolean matches(PushDataParser.AppData appData) {
                            return "notif".equalsIgnoreCase(appData.appId);
                        }
                    });
        	mPushListener.registerPushDataListener(new FeedDataListener(this),
                    new PushDataListener.AppDataFilter() {
                        @Override
                        public boolean matches(PushDataParser.AppData appData) {
                            return "Feeds".equals(appData.appId) &&
                                    "SYNC".equals(appData.dataType);
                        }
                    });
        }
        
        // The XMPP session manager starts only when global provisioning is on and a device ID is
        // stored. It is created and initialised on a new plain thread, not on mThreadPool, so
        // mXmppAppSessionManager is set some time after this method returns.
        if ( mXmppAppSessionManager == null || ! mXmppAppSessionManager.isInitialized() ){
	        boolean provisioned = false;
	        if (_useGlobalDeviceProvisioning()) {
                if(_getConfigValue(Configuration.MMAPI_DEVICE_ID.dbName()) != null) {
                	provisioned = true;
                }
            }
	        if(provisioned) {
	            Runnable xmppInitThread = new Runnable() {
		            @Override
		            public void run() {
		            	mXmppAppSessionManager = XmppAppSessionManager.createInstance(BlurServiceMother.this);
		            	if (mXmppAppSessionManager != null){
		            		mXmppAppSessionManager.init();
		            		Log.d(LOG_TAG, "XmppAppSessionManager is initialized");
		            	}
		            }
		        };
		        new Thread(xmppInitThread).start();
            }
        }
    }
    
    /**
     * One-shot wakeup alarm 30 minutes ahead on the elapsed-realtime clock. Setting it again with
     * the same mPendingIntent replaces the earlier one, so at most one restart alarm is pending.
     * The CCE_RESTART_ACTION handler re-arms it, which keeps it repeating while push is off or
     * there is no connection.
     */
    private void _registerRestartAlarm() {
    	Log.d(LOG_TAG, "Registering with Alarm Manager to restart CCE");
    	AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
    	
        alarmManager.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + CCE_WAKE_UP_ALARM_TIME,
                mPendingIntent
        );   	
    }

    /**
     * Doubling backoff in seconds: 60, 120, 240 and so on. The eighth failure would give 7680 and
     * is capped at 7200. FLAG_CANCEL_CURRENT replaces any pending retry, and the alarm's broadcast
     * reaches MyIntentReceiver, which calls configC2DM again.
     */
    public void gcmRegisterFailed() {
        final Intent intent = new Intent(ACTION_GCM_REGISTRATION);
        
        if (mGcmRetryInterval == 0) {
        	mGcmRetryInterval = MIN_GCM_RETRY_INTERVAL;
        } else {
        	mGcmRetryInterval *= 2;
        	if (mGcmRetryInterval > MAX_GCM_RETRY_INTERVAL) {
        		mGcmRetryInterval = MAX_GCM_RETRY_INTERVAL;
        	}
        }
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(
            this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT
            );

        long now = SystemClock.elapsedRealtime();
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, now + mGcmRetryInterval*1000, pendingIntent);
    }
    
	/**
	 * Pairs a stat with the level that decides which group of _getRunningStats reports it in.
	 */
	private static class StatWrapper {
        
        public final IStat mStat;
        public final StatLevels mLevel;
        
        public StatWrapper(IStat stat, StatLevels level) {
            mStat = stat;
            mLevel = level;
        }
    }
	
	/**
	 * Order of the groups in _getRunningStats, high first.
	 */
	public enum StatLevels {
		HIGH, MEDIUM, LOW
	}
	    
	/**
	 * Every action is handled under the service's monitor, the same lock held by
	 * _configureNotificationMechanism and serverSettingsUpdated, so broadcasts never interleave
	 * with a mechanism change.
	 */
	private class MyIntentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized(BlurServiceMother.this) {
                String action = intent.getAction();

                if(action.equals("com.motorola.blur.service.blur.Actions.PRIVACY_SELECTION_CHANGE")) {
                    String privBitfield = intent.getStringExtra("com.motorola.cce.Actions.KEY_EXTRA");
                    if(privBitfield != null) {
                        // Stored without the config-updated broadcast.
                        _setConfigValue(Configuration.MMAPI_PRIVACY_BITFIELD.dbName(), privBitfield, false);
                        Log.d(LOG_TAG, "CCE got new privacy settings");
                    }else {
                        Log.e(LOG_TAG, "CCE missing extra in PRIVACY_SELECTION_CHANGE intent!");
                    }
                } else if(action.equals("com.motorola.cce.Actions.CCE_SEND_DEVICE_INFO")) {
                    Intent devInfoIntent = new Intent("com.motorola.cce.Actions.CCE_SEND_DEVICE_INFO_RESPONSE");
                    // The caller's KEY_EXTRA, when present, is echoed back in the response so the
                    // caller can match the reply to its request.
                    String extra = intent.getStringExtra("com.motorola.cce.Actions.KEY_EXTRA");
                    devInfoIntent.putExtra("com.motorola.cce.Actions.KEY_DEVICE_INFO", DeviceInfo.getDeviceInfoJsonObj(false).toString());
                    if(extra != null) {
                        devInfoIntent.putExtra("com.motorola.cce.Actions.KEY_EXTRA", extra);
                    }
                    BSUtils.sendBroadcast(BlurServiceMother.this, devInfoIntent);
                } else if (action.equals("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY")) {
                    boolean connected = intent.getBooleanExtra("com.motorola.blur.service.blur.pm.connectivity", false);
                    if (connected) {
                    	
                    	configC2DM();
                    	
                        // Once the radio is up, an unprovisioned single-parent device asks to be
                        // created. Separately, a device that has not logged in since start, or
                        // whose locale changed since its last login, asks for a login. Both
                        // depend on mDMService, which exists only when global provisioning was
                        // on at onCreate.
                        if((_amSingleParent()) && _useGlobalDeviceProvisioning() && !(mDMService.isDeviceProvisioned())) {
                          mDMService.createDeviceIdOrLogin(IDeviceProvisioning.request_type.create_device);
                          Log.i(LOG_TAG, "trying to provision device since I haven't yet and the radio is up now");
                        }
                        if ((!mLoggedInSinceStarted || mLocaleChanged) && _useGlobalDeviceProvisioning()){
                          Log.d(LOG_TAG, "trying to auto login since I haven't yet and the radio is up now");
                          mDMService.createDeviceIdOrLogin(IDeviceProvisioning.request_type.update_device);
                        }
                        // With push configured and a connection available, the restart alarm is
                        // cancelled; losing the connection arms it again in the branch below.
                        if ( isPushEnabled() ) {
                        	AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                        	alarmManager.cancel(mPendingIntent);
                        }

                    }else {
                    	_registerRestartAlarm();
                    }
                } else if (action.equals(CCE_CONFIG_UPDATED_ACTION)) {
                    serverSettingsUpdated();
                } else if(action.equals("com.motorola.blur.service.mmapi.succesful.login")) {
                    // Clearing mLocaleChanged here means a later reconnect triggers no extra login
                    // for a locale change the server already has.
                    mLoggedInSinceStarted = true;
                    mLocaleChanged = false;
                    _startPush(false);
                } else if (action.equals("com.motorola.blur.service.blur.Actions.POLLINGMGR_ROAMING_CHANGE")) {
                    boolean inRoaming = intent.getBooleanExtra("com.motorola.blur.service.blur.pm.roaming", false);
                    boolean inDataRoaming = intent.getBooleanExtra("com.motorola.blur.service.blur.pm.dataroaming", false);
                    
                    //at the current time, we only use one notification mechanism, so roaming is not handled
                    
                } else if (action.equals("com.motorola.blur.service.blur.Actions.MOTHER_RESET_DB")) {
                	Log.i(LOG_TAG, "mother asked to reset her db from outside source!");
                	BlurServiceMother.this._resetDB();
                } else if (action.equals("com.motorola.blur.provider.BLUR_MOTHER_SYNC_CHANGE")) {
                    _updateSyncPolicy();
                }else if (action.equals("com.motorola.blur.service.blur.Actions.POLLINGMGR_BACKGROUND_DATA_CHANGE")) {
                    boolean background = intent.getBooleanExtra("com.motorola.blur.service.blur.pm.backgroundData", false);
                    Log.d(LOG_TAG,"background data sync state changed to: " + background);
                    // False forces NONE; true re-applies the stored mechanism, which also restarts
                    // push or re-registers polling.
                    int mechanism = (background ? 
                    		Integer.valueOf(_getConfigValue(Configuration.MOTHER_NOTIFICATION_MECHANISM.dbName())) : NOTIFICATION_MECHANISM_NONE);
                    _configureNotificationMechanism(mechanism, false);
                } else if (action.equals(INTENT_ACTION_POLLING_MANAGER)) {
                    // Polling manager intent
                    // only polls if polled mode and a valid interval is set
                	if (mNotificationMechanism < 0 || mNotificationMechanism == NOTIFICATION_MECHANISM_PUSH) {
                		Log.i(LOG_TAG, "told by polling manager to do a sync but I'm in the incorrect state: " + mNotificationMechanism);
                        IPollingManagerService pm = IPollingManagerService.Stub.asInterface(mPollingManager.getBinder());
                        try {
                        	int err = pm.unregisterApp(APP_NAME_POLLING_MANAGER, APP_SECRET_POLLING_MANAGER);
                        	if (err != PollingManagerService.RESULT_OK && err != PollingManagerService.RESULT_NOT_REGISTERED) {
                        		Log.e(LOG_TAG, "got an error trying to unregister with polling manager: " + err);
                        	}
            	        } catch (Exception ex) {
            	        	Log.e(LOG_TAG, "got exception trying to unregister with polling manager", ex);
            	        }
                	} else {
                		// At the first alarm triggering, reconfigure with the real polling
                		// interval in place of the first-poll interval
                		if (!mDidFirstPoll) {
                			mDidFirstPoll = true;
                			BlurServiceMother.this._configureNotificationMechanism(Integer.valueOf(
                		                  _getConfigValue(Configuration.MOTHER_NOTIFICATION_MECHANISM.dbName())), true);
                		}
                		// Uses the snapshot from _init, so whether notifications are fetched on a
                		// tick follows that, not the current stored setting.
                		if (mGlobalProvisioningEnabled) {
                			BSUtils.sendBroadcast(BlurServiceMother.this, new Intent("com.motorola.notification.RETREIVE_NOTIFICATIONS"));
                		}
                	}
                } else if(action.equals(CCE_RESTART_ACTION)) {
                	// Re-arms only when push is not configured or there is no connection, so with
                	// push running and connected the alarm stops.
                	if(!isPushEnabled() || !mPollingManager.isConnected()){
                		_registerRestartAlarm();
                	}

                } else if (action.equals("com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE_RESPONSE")) {
                    // Back up the device provisioning credentials to the common settings db
                    Runnable task = new Runnable() {
                        public void run() {
                    	
                        	Log.d(LOG_TAG, "Backing Up config ...");
                    	
                    	
                        	_backupDeviceCredsToSettings();
                        }
                    };
                    
                    BlurServiceMother.runTask(task);
                } else if (action.equals(ACTION_GCM_REGISTRATION)) {
                	// Fired by the retry alarm set in gcmRegisterFailed.
                	configC2DM();
                }else{
                	Log.w(LOG_TAG, "ignoring intent with action: "+intent.getAction());
                }
            }
        }
    }

    /**
     * Compares the system default with mLocale, which was captured in _init and is updated here,
     * so repeated broadcasts for the same locale do nothing.
     */
    private class MyLocaleChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized(BlurServiceMother.this) {
                Locale newLocale = Locale.getDefault();
                if (!mLocale.equals(newLocale)) {
                    mLocale = newLocale;
                    Log.i(LOG_TAG, "MyLocaleChangedReceiver(): locale changed, logging in to tell server: " + BSUtils.composeLangString());
                    // Without a connection, the flag carries the login over to the next regained
                    // connectivity; a successful login clears it.
                    mLocaleChanged = true;
                    if (mPollingManager.isConnected()) {
                        if (_useGlobalDeviceProvisioning()) {
                            // The login happens now only with a connection and global provisioning
                            // on; without a connection the set flag makes the connectivity handler
                            // log in later.
                            mDMService.createDeviceIdOrLogin(IDeviceProvisioning.request_type.update_device);
                        }
                    }
                }
            }
        }
    }

    /**
     * Connectivity changes and the sync-change action both re-read the sync policy and re-apply or
     * turn off the notification mechanism.
     */
    private class MyPolicyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            _updateSyncPolicy();
        }
    }
}
