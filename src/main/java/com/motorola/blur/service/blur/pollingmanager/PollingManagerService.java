/*
 * Keeps a name-keyed table of registered apps, each backed by one repeating alarm that broadcasts
 * the app's action, and a receiver that turns platform connectivity and Data Saver broadcasts into
 * the service's own broadcasts. Callers reach the table through the binder returned by getBinder,
 * whose methods forward to the synchronized registerApp, modifyApp and unregisterApp. The
 * receiver's handlers take the same instance monitor, so table changes and state comparisons never
 * interleave. init must run before changes are reported, since it takes the first snapshot of
 * connectivity and background data that later broadcasts are compared against. shutdown undoes
 * init, cancels every alarm and empties the table.
 */
package com.motorola.blur.service.blur.pollingmanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Schedules the periodic wake-ups of the apps registered through IPollingManagerService: each
 * registered app is a repeating alarm that broadcasts the app's action (and category) from its
 * start time at its interval. It also watches connectivity and the background data setting and
 * tells the other parts of the service about changes with the POLLINGMGR_CONNECTIVITY and
 * POLLINGMGR_BACKGROUND_DATA_CHANGE broadcasts.
 */
public class PollingManagerService {
    private static final String LOG_TAG = "PollingManager";

    public static final String ACTION_CONNECTIVITY =
        "com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY";
    public static final String ACTION_BACKGROUND_DATA_CHANGE =
        "com.motorola.blur.service.blur.Actions.POLLINGMGR_BACKGROUND_DATA_CHANGE";
    public static final String EXTRA_CONNECTIVITY = "com.motorola.blur.service.blur.pm.connectivity";
    public static final String EXTRA_CONNECTIVITY_TYPE = "com.motorola.blur.service.blur.pm.connectivityType";
    public static final String EXTRA_BACKGROUND_DATA = "com.motorola.blur.service.blur.pm.backgroundData";

    public static final int RESULT_OK = 0;
    public static final int RESULT_ALREADY_REGISTERED = -1;
    public static final int RESULT_INVALID_ARGUMENT = -2;
    public static final int RESULT_WRONG_SECRET = -3;
    public static final int RESULT_NOT_REGISTERED = -4;

    /**
     * The process-wide instance; getInstance replaces it when the application context changes, and
     * shutdown clears it only while it is still this instance.
     */
    private static PollingManagerService _instance;

    private final Context mContext;
    private final AlarmManager mAlarmManager;
    private final ConnectivityManager mConnectivityManager;
    /**
     * Keyed by app name; each App owns the PendingIntent of its alarm, which must be cancelled
     * before the entry is dropped.
     */
    private final Map<String, App> mApps = new HashMap<String, App>();
    private final IPollingManagerService.Stub mBinder = new MyBinder();
    private BroadcastReceiver mReceiver;
    private boolean mLastConnected;
    /**
     * Uses -1 for no connection, the same value getConnectionType returns, so the first comparison
     * in _connectivityChanged works before any change is seen.
     */
    private int mLastConnectionType = -1;
    private boolean mLastBackgroundData;

    private static class App {
        String mSecret;
        String mAction;
        String mCategory;
        long mStartTime;
        long mInterval;
        boolean mWakeup;
        PendingIntent mOperation;
    }

    /**
     * One instance per application; a new application context (a new process) gets a new one.
     */
    public static synchronized PollingManagerService getInstance(Context ctx) {
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        // Compared by identity: a call with a different application context builds a fresh
        // instance with empty tables rather than reusing the old one.
        if (_instance == null || _instance.mContext != app) {
            _instance = new PollingManagerService(app);
        }
        return _instance;
    }

    private PollingManagerService(Context ctx) {
        mContext = ctx;
        mAlarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        mConnectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public synchronized void init() {
        // A non-null receiver marks the service as initialized, so a second call neither
        // re-registers nor overwrites the snapshot.
        if (mReceiver != null) {
            return;
        }
        // The snapshot is taken before the receiver is registered, so the sticky connectivity
        // broadcast delivered on registration matches it and is dropped as no change.
        mLastConnected = isConnected();
        mLastConnectionType = getConnectionType();
        mLastBackgroundData = getBackgroundDataOkay();
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter admits only two actions, so anything that is not a connectivity
                // change is the Data Saver change.
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    _connectivityChanged();
                } else {
                    _backgroundDataChanged();
                }
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED);
        mContext.registerReceiver(mReceiver, filter);
        Log.d(LOG_TAG, "init(): connected: " + mLastConnected + " type: " + mLastConnectionType
                + " background data: " + mLastBackgroundData);
    }

    /**
     * Stops watching the network and cancels every registered alarm.
     */
    public synchronized void shutdown() {
        // The receiver goes first so no change broadcast can arrive while the alarms are being
        // cancelled.
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        for (App app : mApps.values()) {
            mAlarmManager.cancel(app.mOperation);
        }
        mApps.clear();
        // The class lock guards _instance, as in getInstance; the check keeps a newer instance
        // made for another context from being cleared.
        synchronized (PollingManagerService.class) {
            if (_instance == this) {
                _instance = null;
            }
        }
        Log.d(LOG_TAG, "shutdown()");
    }

    public IBinder getBinder() {
        return mBinder;
    }

    public boolean isConnected() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * @return the ConnectivityManager type of the connected network, -1 with no connection
     */
    public int getConnectionType() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        return (info != null && info.isConnected()) ? info.getType() : -1;
    }

    /**
     * The old background data setting is always on since Android 4.0; what restricts background
     * data now is Data Saver, so that is what is read.
     */
    public boolean getBackgroundDataOkay() {
        return mConnectivityManager.getRestrictBackgroundStatus()
                != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    private synchronized void _connectivityChanged() {
        boolean connected = isConnected();
        int type = getConnectionType();
        // A change is reported when either the connected flag or the type differs, so moving
        // between two connected networks also counts. Example: connected on type 1, then connected
        // on type 0, gives a broadcast with connected true and type 0.
        if (connected == mLastConnected && type == mLastConnectionType) {
            return;
        }
        // the type of the network that changed: the new one, or the one that was lost
        int changedType = connected ? type : mLastConnectionType;
        mLastConnected = connected;
        mLastConnectionType = type;
        Log.i(LOG_TAG, "connectivity changed: connected: " + connected + " type: " + changedType);
        Intent intent = new Intent(ACTION_CONNECTIVITY);
        intent.putExtra(EXTRA_CONNECTIVITY, connected);
        intent.putExtra(EXTRA_CONNECTIVITY_TYPE, changedType);
        BSUtils.sendBroadcast(mContext, intent);
    }

    private synchronized void _backgroundDataChanged() {
        boolean background = getBackgroundDataOkay();
        // Repeated Data Saver broadcasts that leave the status unchanged send nothing.
        if (background == mLastBackgroundData) {
            return;
        }
        mLastBackgroundData = background;
        Log.i(LOG_TAG, "background data setting changed to: " + background);
        Intent intent = new Intent(ACTION_BACKGROUND_DATA_CHANGE);
        intent.putExtra(EXTRA_BACKGROUND_DATA, background);
        BSUtils.sendBroadcast(mContext, intent);
    }

    /**
     * Builds the broadcast from the stored action and category and replaces any earlier alarm, so
     * it serves both first registration and modification.
     */
    private void _schedule(String appName, App app) {
        Intent intent = new Intent(app.mAction);
        if (app.mCategory != null) {
            intent.addCategory(app.mCategory);
        }
        if (app.mOperation != null) {
            mAlarmManager.cancel(app.mOperation);
        }
        // The request code comes from the app name's hash; FLAG_UPDATE_CURRENT reuses a matching
        // PendingIntent instead of creating a second one.
        app.mOperation = PendingIntent.getBroadcast(mContext, appName.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // mStartTime is wall-clock milliseconds; with mWakeup the alarm wakes the device,
        // otherwise it waits until the device is awake.
        mAlarmManager.setRepeating(app.mWakeup ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC,
                app.mStartTime, app.mInterval, app.mOperation);
    }

    synchronized int registerApp(String appName, String appSecret, String action, String category,
            long startTime, long interval, boolean wakeup) {
        // Secret and category may be null; a zero or negative interval is refused before anything
        // is scheduled.
        if (appName == null || action == null || interval <= 0) {
            return RESULT_INVALID_ARGUMENT;
        }
        if (mApps.containsKey(appName)) {
            return RESULT_ALREADY_REGISTERED;
        }
        App app = new App();
        app.mSecret = appSecret;
        app.mAction = action;
        app.mCategory = category;
        app.mStartTime = startTime;
        app.mInterval = interval;
        app.mWakeup = wakeup;
        // The alarm is set before the entry is stored; a duplicate name was already refused, so no
        // existing alarm is replaced here.
        _schedule(appName, app);
        mApps.put(appName, app);
        Log.i(LOG_TAG, "registered " + appName + ": " + action + " every " + interval + " ms");
        return RESULT_OK;
    }

    synchronized int modifyApp(String appName, String appSecret, long startTime, long interval,
            boolean wakeup) {
        // Checks run in order: missing name, then secret, then interval, so a bad interval sent
        // with a wrong secret reports RESULT_WRONG_SECRET. Action and category stay as registered.
        App app = appName != null ? mApps.get(appName) : null;
        if (app == null) {
            return RESULT_NOT_REGISTERED;
        }
        if (!_secretMatches(app, appSecret)) {
            return RESULT_WRONG_SECRET;
        }
        if (interval <= 0) {
            return RESULT_INVALID_ARGUMENT;
        }
        app.mStartTime = startTime;
        app.mInterval = interval;
        app.mWakeup = wakeup;
        _schedule(appName, app);
        Log.i(LOG_TAG, "modified " + appName + ": every " + interval + " ms");
        return RESULT_OK;
    }

    synchronized int unregisterApp(String appName, String appSecret) {
        App app = appName != null ? mApps.get(appName) : null;
        if (app == null) {
            return RESULT_NOT_REGISTERED;
        }
        if (!_secretMatches(app, appSecret)) {
            return RESULT_WRONG_SECRET;
        }
        // The alarm is cancelled through the stored PendingIntent before the entry, the only
        // reference to it, is removed.
        mAlarmManager.cancel(app.mOperation);
        mApps.remove(appName);
        Log.i(LOG_TAG, "unregistered " + appName);
        return RESULT_OK;
    }

    private static boolean _secretMatches(App app, String secret) {
        // A null secret at registration matches only a null secret; otherwise the strings must be
        // equal.
        return app.mSecret == null ? secret == null : app.mSecret.equals(secret);
    }

    /**
     * Tolerances are accepted for the callers' sake; the alarms keep the exact times.
     */
    private class MyBinder extends IPollingManagerService.Stub {
        @Override
        public int registerApp(String appName, String appSecret, String action, String category,
                long startTime, long interval, int startTolerance, int intervalTolerance,
                boolean wakeup) {
            // Binder calls arrive on binder threads; the synchronized outer methods serialize them
            // with each other and with the receiver.
            return PollingManagerService.this.registerApp(appName, appSecret, action, category,
                    startTime, interval, wakeup);
        }

        @Override
        public int modifyApp(String appName, String appSecret, long startTime, long interval,
                int startTolerance, int intervalTolerance, boolean wakeup) {
            return PollingManagerService.this.modifyApp(appName, appSecret, startTime, interval,
                    wakeup);
        }

        @Override
        public int unregisterApp(String appName, String appSecret) {
            return PollingManagerService.this.unregisterApp(appName, appSecret);
        }
    }
}
