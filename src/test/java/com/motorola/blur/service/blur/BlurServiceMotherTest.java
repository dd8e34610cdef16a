/*
 * Drives BlurServiceMother under Robolectric the way a device would: a boot broadcast makes
 * StartupReceiver start it, and settings are read and written through the blur_services_config
 * preferences and the bsmotherprovider content provider. Broadcasts are sent and idled through the
 * main looper, and scheduled alarms are looked up by their PendingIntent action and fired by hand.
 * Each test boots, changes one input, and checks preferences, broadcasts, alarms or binder return
 * codes.
 */
package com.motorola.blur.service.blur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import com.motorola.blur.service.blur.pollingmanager.IPollingManagerService;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The service's start and its settings jobs, through StartupReceiver, the service's receivers,
 * BSMotherProvider and the polling manager binder as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class BlurServiceMotherTest {
    /**
     * Prefix of the service's own broadcast actions, joined with names such as SERVICES_STARTED.
     */
    private static final String PREFIX = "com.motorola.blur.service.blur.Actions.";
    /**
     * Action of the polling manager's repeating poll alarm, used to find and fire it.
     */
    private static final String POLL_ACTION = "com.motorola.blur.service.blur.BlurServiceMother.pollingManagerIntent";
    /**
     * Action of the restart alarm the service arms when notifications are off or the connection is
     * gone.
     */
    private static final String RESTART_ACTION = "com.motorola.ccc.cce.alarmintent";
    /**
     * Action of the alarm that retries a failed GCM registration.
     */
    private static final String GCM_ACTION = "com.motorola.ccc.gcm.ACTION_GCM_REGISTRATION";
    /**
     * Base URI of the settings provider; a setting's key is appended as the last path segment.
     */
    private static final String PROVIDER = "content://com.motorola.blur.service.blur.bsmotherprovider/";

    /**
     * Temporary folder that one test makes the external storage root.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private Application mApp;
    private SharedPreferences mPrefs;
    private ServiceController<BlurServiceMother> mService;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // The preferences file that holds the service's settings, keyed by Configuration.dbName();
        // tests seed it before boot and read it afterwards.
        mPrefs = mApp.getSharedPreferences("blur_services_config", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        // Only a booted service needs destroying; tests that destroy it themselves either replace
        // mService or clear it.
        if (mService != null) {
            mService.destroy();
        }
    }

    private static void idle() {
        // Broadcasts and posted work run on the main looper, so every send and fire is followed by
        // this to deliver them before asserting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void set(Configuration config, String value) {
        // commit writes synchronously, so the value is in place before the next boot or broadcast.
        mPrefs.edit().putString(config.dbName(), value).commit();
    }

    private String get(Configuration config) {
        return mPrefs.getString(config.dbName(), null);
    }

    /** BOOT_COMPLETED to StartupReceiver, then the service it asked for is created. */
    private BlurServiceMother boot() {
        // The first idle lets StartupReceiver handle the boot broadcast and ask for the service;
        // the intent it used is then taken from the shadow application.
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(BlurServiceMother.class.getName(), started.getComponent().getClassName());
        // Only create() runs, so what the tests see is onCreate plus whatever it posts, which the
        // second idle runs; onStartCommand is not called.
        mService = Robolectric.buildService(BlurServiceMother.class, started).create();
        idle();
        return mService.get();
    }

    private void send(String action) {
        mApp.sendBroadcast(new Intent(action));
        idle();
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<String>();
        // Walks a copy of the recorded intents and returns every action in send order, duplicates
        // included.
        for (Intent i : new ArrayList<Intent>(shadowOf(mApp).getBroadcastIntents())) {
            actions.add(i.getAction());
        }
        return actions;
    }

    private Intent lastBroadcast(String action) {
        Intent last = null;
        // Keeps the last match, so a repeated action yields its newest intent; the result is null
        // when the action was never sent.
        for (Intent i : new ArrayList<Intent>(shadowOf(mApp).getBroadcastIntents())) {
            if (action.equals(i.getAction())) {
                last = i;
            }
        }
        return last;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarm whose PendingIntent broadcasts action, or null. */
    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        ShadowAlarmManager.ScheduledAlarm found = null;
        // Matches on the action of the intent saved in each alarm's PendingIntent; when several
        // match, the last in the shadow's list wins.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                found = a;
            }
        }
        return found;
    }

    private void fire(String action) {
        // Delivers the alarm's PendingIntent as if it went off, then idles so its receivers run.
        alarms().fireAlarm(alarm(action));
        idle();
    }

    private String query(String key) {
        Cursor c = mApp.getContentResolver().query(Uri.parse(PROVIDER + key), null, null, null, null);
        // The provider gives a null cursor for a key it does not know, and this helper turns that
        // into null, as the NoSuchKey check expects.
        if (c == null) {
            return null;
        }
        // The value is read from the first column of the first row.
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }

    private int update(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        // Returns the provider's count of changed rows; the tests treat 1 as accepted and 0 as
        // refused.
        return mApp.getContentResolver().update(Uri.parse(PROVIDER + key), values, null, null);
    }

    @Test
    public void bootCompletedStartsServiceAndOnCreateRunsToItsEnd() {
        // Installing the package lets onCreate find it and enable it, which the test reads back.
        PackageInfo sso = new PackageInfo();
        sso.packageName = "com.motorola.ccc.sso.app";
        shadowOf(mApp.getPackageManager()).installPackage(sso);

        boot();

        // The default polling intervals the service writes on first start, in minutes, as the
        // 30-minute alarm check elsewhere shows.
        assertEquals("15,30,60,120,240", get(Configuration.MOTHER_POLLING_MODE_INTERVALS));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                mApp.getPackageManager().getApplicationEnabledSetting("com.motorola.ccc.sso.app"));
        // no setup app on this device: single parent
        assertEquals("1", get(Configuration.MOTHER_SINGLE_PARENT_MODE));
        List<String> sent = broadcasts();
        // checkin is enabled by default and is the last step of onCreate
        int started = sent.indexOf(PREFIX + "SERVICES_STARTED");
        // Both broadcasts must be sent, checkin after SERVICES_STARTED; indexOf gives -1 for a
        // missing action, which fails either the started >= 0 check or the ordering check.
        assertTrue(started >= 0 && sent.indexOf("com.motorola.cce.Actions.CCE_LAUNCH_CHECKIN") > started);
        // A non-null static polling manager shows onCreate got past its setup.
        assertNotNull(BlurServiceMother.getPollingManager());
    }

    @Test
    public void packageReplacedStartsServiceOnlyForCccPackage() {
        StartupReceiver receiver = new StartupReceiver();
        // The receiver is called directly, so no looper idle is needed; an unrelated package must
        // start nothing.
        receiver.onReceive(mApp, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.other.app")));
        assertNull(shadowOf(mApp).getNextStartedService());

        receiver.onReceive(mApp, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.motorola.ccc.sso.app")));
        assertEquals(BlurServiceMother.class.getName(),
                shadowOf(mApp).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void overrideFileIsHonouredOnlyForAValidMaster() throws Exception {
        // Mounted external storage rooted at the temp folder is where the service looks for
        // CLOUD_OVERRIDE_FILENAME.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(mTmp.getRoot().toPath());
        File file = new File(mTmp.getRoot(), BlurServiceMother.CLOUD_OVERRIDE_FILENAME);

        try (FileWriter w = new FileWriter(file)) {
            // This URL is not in validIndigoMasters, so the file is ignored: the default localhost
            // stays and MMAPI_URL_OVERRIDE is not written.
            w.write(Configuration.MMAPI_URL.dbName() + "=cloud.example.com\n");
        }
        boot();
        // The first service is destroyed before booting again; mService then points at the second
        // service, which tearDown destroys.
        mService.destroy();
        assertEquals("localhost", get(Configuration.MMAPI_URL));
        assertNull(get(Configuration.MMAPI_URL_OVERRIDE));

        // listed in validIndigoMasters
        try (FileWriter w = new FileWriter(file)) {
            w.write(Configuration.MMAPI_URL.dbName() + "=localhost\n");
        }
        boot();
        assertEquals("localhost", get(Configuration.MMAPI_URL));
        // A listed URL is taken and marked as an override with "true".
        assertEquals("true", get(Configuration.MMAPI_URL_OVERRIDE));
    }

    @Test
    public void changedStoredCloudUrlWipesConfigAndBackedUpCreds() {
        set(Configuration.MMAPI_URL, "old.cloud.example.com");
        set(Configuration.MMAPI_DEVICE_ID, "device-1");
        set(Configuration.MOTHER_SINGLE_PARENT_MODE, "0");
        // Seeds a backed-up credential in the settings provider under ccc.did; it must be blanked
        // along with the preferences.
        BSUtils.storeStringToSettingsProvider(mApp, "ccc.did", "backed-up");

        boot();

        // The stored URL differs from the default, so the service resets the URL, replaces the
        // device id, puts single-parent mode back to 1 and blanks ccc.did.
        assertEquals("localhost", get(Configuration.MMAPI_URL));
        assertFalse("device-1".equals(get(Configuration.MMAPI_DEVICE_ID)));
        assertEquals("1", get(Configuration.MOTHER_SINGLE_PARENT_MODE));
        assertEquals("", BSUtils.getStringFromSettingsProvider(mApp, "ccc.did"));
    }

    @Test
    public void providerQueriesAndUpdatesSettings() throws Exception {
        boot();
        // Provider keys differ from the Configuration names; these are the values right after
        // boot.
        assertEquals("15,30,60,120,240", query("NotificationMechanismPollingIntervals"));
        assertEquals("0", query("NotificationMechanismCurrentValue"));
        assertEquals("1", query("GlobalMode"));
        assertNull(query("NoSuchKey"));

        // An accepted update is saved and announced with CCE_CONFIG_UPDATED_ACTION.
        assertEquals(1, update("SendPersonalInfo", "0"));
        assertEquals("0", query("SendPersonalInfo"));
        assertNotNull(lastBroadcast(BlurServiceMother.CCE_CONFIG_UPDATED_ACTION));
        assertEquals(1, update("SingleParentMode", "0"));
        assertEquals("0", query("SingleParentMode"));
        // GlobalMode can be read, but an update to it is refused with 0.
        assertEquals(0, update("GlobalMode", "0"));

        // an interval from the list polls through the polling manager's alarm
        assertEquals(1, update("NotificationMechanismCurrentValue", "30"));
        assertEquals("30", query("NotificationMechanismCurrentValue"));
        // 30 minutes is 30 * 60 * 1000 = 1,800,000 ms between polls.
        assertEquals(30 * 60 * 1000L, alarm(POLL_ACTION).getIntervalMs());
        fire(POLL_ACTION);
        // Firing the poll alarm makes the service broadcast the retrieve action, spelled as it
        // stands.
        assertNotNull(lastBroadcast("com.motorola.notification.RETREIVE_NOTIFICATIONS"));

        // one not in the list is refused and not saved
        assertEquals(0, update("NotificationMechanismCurrentValue", "20"));
        assertEquals("30", query("NotificationMechanismCurrentValue"));

        // -1: notifications off, polling unregistered, the 30 minute restart alarm armed
        assertEquals(1, update("NotificationMechanismCurrentValue", "-1"));
        assertNull(alarm(POLL_ACTION));
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm(RESTART_ACTION).type);
        // Push settings are removed from the preferences while notifications are off.
        assertNull(get(Configuration.XMPP_SERVICE));

        // 0: push again, its settings back
        assertEquals(1, update("NotificationMechanismCurrentValue", "0"));
        assertEquals("0", query("NotificationMechanismCurrentValue"));
        // Going back to push restores XMPP_SERVICE to its default.
        assertEquals("localhost", get(Configuration.XMPP_SERVICE));
    }

    @Test
    public void firstPollUsesFirstPollingIntervalThenTheConfiguredOne() throws Exception {
        set(Configuration.MOTHER_NOTIFICATION_MECHANISM, "60");
        set(Configuration.MOTHER_FIRST_POLLING_INTERVAL, "2");
        // A 60-minute mechanism and a 2-minute first interval are seeded before this boot.
        boot();
        // The first alarm repeats every 2 * 60 * 1000 = 120,000 ms; after one poll it is
        // rescheduled at 60 * 60 * 1000 = 3,600,000 ms.
        assertEquals(2 * 60 * 1000L, alarm(POLL_ACTION).getIntervalMs());

        fire(POLL_ACTION);
        assertEquals(60 * 60 * 1000L, alarm(POLL_ACTION).getIntervalMs());
        assertNotNull(lastBroadcast("com.motorola.notification.RETREIVE_NOTIFICATIONS"));
    }

    @Test
    public void intentReceiverSettingsActions() throws Exception {
        boot();
        Intent privacy = new Intent(PREFIX + "PRIVACY_SELECTION_CHANGE");
        // The new privacy bitfield travels as the KEY_EXTRA string and is stored as is.
        privacy.putExtra("com.motorola.cce.Actions.KEY_EXTRA", "5");
        mApp.sendBroadcast(privacy);
        idle();
        assertEquals("5", get(Configuration.MMAPI_PRIVACY_BITFIELD));

        Intent info = new Intent("com.motorola.cce.Actions.CCE_SEND_DEVICE_INFO");
        info.putExtra("com.motorola.cce.Actions.KEY_EXTRA", "req-1");
        mApp.sendBroadcast(info);
        idle();
        Intent response = lastBroadcast("com.motorola.cce.Actions.CCE_SEND_DEVICE_INFO_RESPONSE");
        // The request's KEY_EXTRA comes back unchanged so the caller can match the response; the
        // device info itself is a JSON string under KEY_DEVICE_INFO.
        assertEquals("req-1", response.getStringExtra("com.motorola.cce.Actions.KEY_EXTRA"));
        JSONObject json = new JSONObject(response.getStringExtra("com.motorola.cce.Actions.KEY_DEVICE_INFO"));
        assertEquals("MB200", json.getString("hwType"));

        // config updated: log level and notification mechanism taken again, push settings announced
        assertNull(lastBroadcast(BlurServiceMother.MOTHER_CONFIG_UPDATED_ACTION));
        set(Configuration.CHECKIN_LOG_LEVEL, "DEBUG");
        // The null check above makes sure the broadcast checked next comes from this update and
        // not from boot; on the update the service reads the seeded DEBUG level again.
        send(BlurServiceMother.CCE_CONFIG_UPDATED_ACTION);
        assertEquals(Log.DEBUG, Log.getLogLevel());
        assertNotNull(lastBroadcast(BlurServiceMother.MOTHER_CONFIG_UPDATED_ACTION));

        set(Configuration.MOTHER_POLLING_MODE_INTERVALS, "5");
        // Resetting the database drops seeded and stored values: the log level returns to INFO,
        // the intervals return to the default list, the privacy bitfield is gone, and the change
        // is announced.
        send(PREFIX + "MOTHER_RESET_DB");
        assertEquals(Log.INFO, Log.getLogLevel());
        assertEquals("15,30,60,120,240", get(Configuration.MOTHER_POLLING_MODE_INTERVALS));
        assertNull(get(Configuration.MMAPI_PRIVACY_BITFIELD));
        assertNotNull(lastBroadcast(BlurServiceMother.CCE_CONFIG_UPDATED_ACTION));

        // locale receiver: only a real change is acted on
        Locale before = Locale.getDefault();
        try {
            // The default locale must differ from the one the service saw at boot for the
            // broadcast to be acted on; finally restores it so later tests see the old one.
            Locale.setDefault(Locale.FRANCE);
            send(Intent.ACTION_LOCALE_CHANGED);
        } finally {
            Locale.setDefault(before);
        }
        boolean logged = false;
        // The only sign of a handled change checked here is a log line containing "locale changed"
        // under the service's tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(BlurServiceMother.LOG_TAG)) {
            logged |= item.msg.contains("locale changed");
        }
        assertTrue(logged);
    }

    @Test
    public void intentReceiverNotificationActions() {
        boot();
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);

        // connection lost: the polling manager tells, the service arms its restart alarm, which
        // re-arms itself while there is no connection
        assertNull(alarm(RESTART_ACTION));
        // With no active network the device counts as disconnected.
        shadowOf(cm).setActiveNetworkInfo(null);
        send(ConnectivityManager.CONNECTIVITY_ACTION);
        Intent pm = lastBroadcast(PREFIX + "POLLINGMGR_CONNECTIVITY");
        // The defaults given to the getters are the opposite of the expected values, so a missing
        // extra fails the asserts; the reported type is TYPE_MOBILE.
        assertFalse(pm.getBooleanExtra("com.motorola.blur.service.blur.pm.connectivity", true));
        assertEquals(ConnectivityManager.TYPE_MOBILE, pm.getIntExtra("com.motorola.blur.service.blur.pm.connectivityType", -1));
        assertNotNull(alarm(RESTART_ACTION));
        // While the network stays null, firing the restart alarm schedules it again.
        fire(RESTART_ACTION);
        assertNotNull(alarm(RESTART_ACTION));

        // Data Saver on: the polling manager reports background data off, push settings are hidden
        shadowOf(cm).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        // With Data Saver on, push settings must be hidden by removing XMPP_SERVICE; turning it
        // off restores localhost.
        send(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED);
        assertFalse(lastBroadcast(PREFIX + "POLLINGMGR_BACKGROUND_DATA_CHANGE")
                .getBooleanExtra("com.motorola.blur.service.blur.pm.backgroundData", true));
        assertNull(get(Configuration.XMPP_SERVICE));
        shadowOf(cm).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED);
        send(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED);
        assertEquals("localhost", get(Configuration.XMPP_SERVICE));

        // sync policy off: the same
        android.provider.Settings.System.putInt(mApp.getContentResolver(), "blur_sync_policy", 1);
        send("com.motorola.blur.provider.BLUR_MOTHER_SYNC_CHANGE");
        assertNull(get(Configuration.XMPP_SERVICE));
        android.provider.Settings.System.putInt(mApp.getContentResolver(), "blur_sync_policy", 0);
        send("com.motorola.blur.provider.BLUR_MOTHER_SYNC_CHANGE");
        assertEquals("localhost", get(Configuration.XMPP_SERVICE));
    }

    @Test
    public void gcmRegistrationIsPickedUpThroughItsBroadcast() {
        set(Configuration.C2DM_ENABLED, "1");
        set(Configuration.C2DM_SENDER, "sender-1");
        boot();
        // With a sender set, registration succeeds at boot and the stored id must start with
        // "gcm-", the sender id and a dash.
        assertTrue(get(Configuration.C2DM_REG_ID).startsWith("gcm-sender-1-"));
        Intent login = lastBroadcast("com.motorola.blur.service.mmapi.force.login");
        // A successful registration asks for a new login with reason c2dm.
        assertEquals("c2dm", login.getStringExtra("KEY_REQUEST_REASON"));
    }

    @Test
    public void gcmRegisterFailureRetriesWithDoublingInterval() throws Exception {
        // no sender: registration fails and is retried by alarm, 60 s then 120 s later
        set(Configuration.C2DM_ENABLED, "1");
        boot();
        // now is read right after scheduling, so the exact match needs a clock that does not move
        // between the two; the retry delay doubles from 60,000 to 120,000 ms.
        long now = android.os.SystemClock.elapsedRealtime();
        assertEquals(now + 60000, alarm(GCM_ACTION).getTriggerAtMs());
        fire(GCM_ACTION);
        now = android.os.SystemClock.elapsedRealtime();
        assertEquals(now + 120000, alarm(GCM_ACTION).getTriggerAtMs());
    }

    @Test
    public void boundAppRegistersModifiesAndUnregistersItsPoll() throws Exception {
        BlurServiceMother service = boot();
        // Binding with this action returns the polling manager's AIDL binder, and asInterface
        // wraps it for direct calls.
        IBinder binder = service.onBind(new Intent(PREFIX + "BIND_POLLINGMANAGER_WSPROXY_SVC"));
        IPollingManagerService pm = IPollingManagerService.Stub.asInterface(binder);
        // A start one second ahead keeps the first trigger in the future.
        long start = System.currentTimeMillis() + 1000;

        // The arguments are name, secret, broadcast action, category, start, interval, two -1
        // values and the wakeup flag, as their use below shows; 0 means registered.
        assertEquals(0, pm.registerApp("app", "secret", "com.example.POLL", "com.example.CAT", start, 60000, -1, -1, true));
        // Registering the same app name again is refused with -1.
        assertEquals(-1, pm.registerApp("app", "secret", "com.example.POLL", null, start, 60000, -1, -1, true));
        ShadowAlarmManager.ScheduledAlarm a = alarm("com.example.POLL");
        // With the flag true the alarm is RTC_WAKEUP and first fires at start.
        assertEquals(AlarmManager.RTC_WAKEUP, a.type);
        assertEquals(start, a.getTriggerAtMs());
        alarms().fireAlarm(a);
        idle();
        // The poll broadcast carries the registered category.
        assertTrue(lastBroadcast("com.example.POLL").hasCategory("com.example.CAT"));

        // A wrong secret is refused with -3 and changes nothing.
        assertEquals(-3, pm.modifyApp("app", "wrong", start, 120000, -1, -1, true));
        // The right secret with the flag false moves the alarm to plain RTC at a 120,000 ms
        // interval.
        assertEquals(0, pm.modifyApp("app", "secret", start, 120000, -1, -1, false));
        assertEquals(120000, alarm("com.example.POLL").getIntervalMs());
        assertEquals(AlarmManager.RTC, alarm("com.example.POLL").type);

        assertEquals(0, pm.unregisterApp("app", "secret"));
        assertNull(alarm("com.example.POLL"));
        // After unregistering, the app is unknown, so a second unregister returns -4.
        assertEquals(-4, pm.unregisterApp("app", "secret"));
    }

    @Test
    public void onDestroyTearsDown() throws Exception {
        set(Configuration.MOTHER_NOTIFICATION_MECHANISM, "15");
        // A polling mechanism of 15 arms the poll alarm, and boot also arms the restart alarm
        // here.
        boot();
        assertNotNull(alarm(POLL_ACTION));
        assertNotNull(alarm(RESTART_ACTION));
        mService.destroy();
        // Cleared so tearDown does not destroy the service a second time.
        mService = null;

        // onDestroy must cancel both alarms and unregister the restart and connectivity receivers.
        assertNull(alarm(POLL_ACTION));
        assertNull(alarm(RESTART_ACTION));
        assertFalse(shadowOf(mApp).hasReceiverForIntent(new Intent(RESTART_ACTION)));
        assertFalse(shadowOf(mApp).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
    }
}
