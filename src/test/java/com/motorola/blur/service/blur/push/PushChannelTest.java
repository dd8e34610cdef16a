/*
 * Runs BlurServiceMother's push channel against CloudStandIn and XmppStandIn, which share one
 * DeviceRegistry. setUp seeds the preferences with a registered device id, its secret and a token
 * marked stale, so each start logs in again before connecting. startConnected waits until the XMPP
 * server, the service's listener and the last PUSH_STATUS broadcast all agree that the device is
 * connected. Tests then observe broadcasts, scheduled alarms, counters in datausage.db and the
 * XMPP server's view. tearDown destroys the service before it stops both servers.
 */
package com.motorola.blur.service.blur.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandIns.waitFor;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.motorola.blur.push.common.formatting.JSONStatusFormatter;
import com.motorola.blur.service.apps.status.protocol.StatusProtocol;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.push.protocol.PushProtocol._PushDataAction;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.CloudStandIn;
import standin.DeviceRegistry;
import standin.StandIns;
import standin.XmppStandIn;

/**
 * The push channel as the service runs it: the device logs in to the cloud stand-in, connects to
 * the XMPP stand-in and gets its pushes.
 */
@RunWith(RobolectricTestRunner.class)
public class PushChannelTest {
    private static final String PREFIX = "com.motorola.blur.service.blur.Actions.";
    /**
     * Both the broadcast action that triggers a keep-alive and the action used to find its alarm.
     */
    private static final String KEEP_ALIVE = "com.motorola.blur.service.push.KEEP_ALIVE";
    private static final String SECRET = "device-secret";

    private Application mApp;
    private SharedPreferences mPrefs;
    private CloudStandIn mCloud;
    private XmppStandIn mXmpp;
    /**
     * Id of the device created in setUp, and the key used to query the XMPP server for it.
     */
    private String mDevice;
    private ServiceController<BlurServiceMother> mService;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mPrefs = mApp.getSharedPreferences("blur_services_config", Context.MODE_PRIVATE);
        DeviceRegistry registry = new DeviceRegistry();
        // Both servers receive the same preferences the service reads.
        mCloud = StandIns.startCloud(registry, mPrefs);
        mXmpp = StandIns.startXmpp(registry, mPrefs);
        // a provisioned device whose session token has gone stale; the start logs it in again
        mDevice = registry.create(SECRET, "{}").deviceId;
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putString(Configuration.MMAPI_DEVICE_ID.dbName(), mDevice);
        edit.putString(Configuration.MMAPI_DEVICE_SECRET.dbName(), SECRET);
        edit.putString(Configuration.MMAPI_SESSION_TOKEN.dbName(), "stale");
        edit.commit();
    }

    @After
    public void tearDown() {
        if (mService != null) {
            mService.destroy();
        }
        mXmpp.stop();
        mCloud.stop();
    }

    private void startConnected() throws Exception {
        mService = Robolectric.buildService(BlurServiceMother.class).create();
        // All four conditions must hold at the same moment; the XMPP side alone could be connected
        // before the service has broadcast its status.
        waitFor("push connection", 10000, () -> mXmpp.isConnected(mDevice)
                && BlurServiceMother.getDevicePushListener() != null
                && BlurServiceMother.getDevicePushListener().isConnected()
                && last(PREFIX + "PUSH_STATUS") != null && last(PREFIX + "PUSH_STATUS").getBooleanExtra("connected", false));
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent i : new ArrayList<Intent>(shadowOf(mApp).getBroadcastIntents())) {
            if (action.equals(i.getAction())) {
                found.add(i);
            }
        }
        return found;
    }

    private Intent last(String action) {
        List<Intent> all = broadcasts(action);
        // Returns null when no broadcast with this action has been sent yet.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private ShadowAlarmManager.ScheduledAlarm keepAliveAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // Finds the keep-alive alarm by its PendingIntent's saved action; null means no
            // keep-alive is scheduled.
            if (KEEP_ALIVE.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        return null;
    }

    /** The XMPP counter as DataUsageProvider stored it. */
    private long xmppCount(String name) {
        // Returns 0 while the database file is missing or the query fails, so waitFor simply keeps
        // polling until a counter is written.
        File db = mApp.getDatabasePath("datausage.db");
        if (!db.exists()) {
            return 0;
        }
        // Opened read-only, and try-with-resources closes both the cursor and the database.
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                Cursor c = d.rawQuery("SELECT value FROM statistics WHERE app_id = ? AND name = ?",
                        new String[] { "XMPP", name })) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } catch (SQLiteException e) {
            return 0; // not written yet
        }
    }

    /** The device logins that reached the cloud. */
    private int puts() {
        // Counts PUT requests, which these tests treat as device logins.
        int n = 0;
        for (CloudStandIn.Request r : mCloud.getRequests()) {
            if ("PUT".equals(r.method)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void connectsAfterLoginAndSendsKeepAlives() throws Exception {
        startConnected();

        waitFor("keep-alives scheduled with the polling manager", 5000, () -> keepAliveAlarm() != null);
        String stats = BlurServiceMother.getVitalStats();
        assertTrue(stats, stats.contains("Push Jid: " + mDevice + "@localhost\n"));
        assertTrue(stats, stats.contains("Push Connected: true\n"));
        // Exactly one connection has been counted so far.
        waitFor("conn counted", 5000, () -> xmppCount("conn") == 1);

        // Each keep-alive broadcast, plain or forced, adds one keep-alive on the server, giving
        // counts 1 and then 2.
        mApp.sendBroadcast(new Intent(KEEP_ALIVE));
        waitFor("keep-alive", 5000, () -> mXmpp.getKeepAlives(mDevice) == 1);
        mApp.sendBroadcast(new Intent("com.motorola.ccc.cce.push.FORCED_KEEP_ALIVE"));
        waitFor("forced keep-alive", 5000, () -> mXmpp.getKeepAlives(mDevice) == 2);
        assertTrue(BlurServiceMother.getDevicePushListener().isConnected());

        // a carrier's own heartbeat: on 310/41 the entry for 310/41 applies, not the one for 310/410
        shadowOf(mApp.getSystemService(TelephonyManager.class)).setNetworkOperator("31041");
        // Entries take the form operator:network:interval and are separated by commas; with
        // operator 31041 the expected interval is 2000 ms.
        mPrefs.edit().putString(Configuration.HEARTBEAT_INTERVAL_SPECIFIC.dbName(), "310:410:1000,310:41:2000").commit();
        // Built after the operator and setting are in place; destroy is called at once because
        // only the computed interval is read.
        DevicePushListenerConfig config = new DevicePushListenerConfig(mApp, null);
        config.destroy();
        assertEquals(2000, config.getKeepAliveInterval());
    }

    @Test
    public void pushedDataReachesItsBroadcasts() throws Exception {
        startConnected();
        // The last sequence id the service stored, "0" when none; later checks are relative to it.
        int seq = Integer.parseInt(mPrefs.getString(DevicePushListenerConfig.SEQUENCE_KEY, "0"));

        // notif: a burst of two pushes 100 ms apart becomes one broadcast a second after the
        // latest, carrying both
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Worked timing: the first push at T schedules the broadcast for T+1000; at T+100 the
        // second push moves it to T+1100; idling to T+1099 sends nothing, and the final 1 ms sends
        // a single broadcast carrying both.
        mXmpp.push(mDevice, Arrays.asList(XmppStandIn.action("notif", "DATA", "1", "n1")));
        SharedPreferences notifPrefs = mApp.getSharedPreferences("NotifDataListener", Context.MODE_PRIVATE);
        // The listener records the scheduled flag in its own preferences, which serves as proof
        // the first push arrived.
        waitFor("notif received", 5000, () -> notifPrefs.getBoolean("SendBroadCastScheduled", false));
        // getNextScheduledTaskTime is zero while nothing is scheduled on the main looper.
        waitFor("broadcast scheduled", 5000, () -> !main.getNextScheduledTaskTime().isZero());
        Duration first = main.getNextScheduledTaskTime();
        main.idleFor(Duration.ofMillis(100));
        mXmpp.push(mDevice, Arrays.asList(XmppStandIn.action("notif", "DATA", "2", "n2")));
        waitFor("broadcast scheduled again", 5000, () -> main.getNextScheduledTaskTime().compareTo(first) > 0);
        main.idleFor(Duration.ofMillis(999));
        assertTrue(broadcasts("com.motorola.notification.RETREIVE_NOTIFICATIONS").isEmpty());
        main.idleFor(Duration.ofMillis(1));
        List<Intent> notifs = broadcasts("com.motorola.notification.RETREIVE_NOTIFICATIONS");
        assertEquals(1, notifs.size());
        assertEquals(Arrays.asList("n1", "n2"), notifs.get(0).getStringArrayListExtra("notifications"));

        // Status and Feeds
        StatusProtocol.StatusAndMood status = StatusProtocol.StatusAndMood.newBuilder().setFriendId("f1")
                .setStatus(StatusProtocol.Status.newBuilder().setMessage("hello")).build();
        mXmpp.push(mDevice, Arrays.asList(XmppStandIn.action("Status", "DATA", "", new JSONStatusFormatter().format(status)),
                XmppStandIn.action("Feeds", "SYNC", "", null)));
        // One push with two actions gives two PUSH_ACTION broadcasts, told apart below by their
        // MIME type.
        waitFor("Status and Feeds", 5000, () -> broadcasts(PREFIX + "PUSH_ACTION").size() == 2);
        Intent statusIntent = null;
        Intent feedsIntent = null;
        for (Intent i : broadcasts(PREFIX + "PUSH_ACTION")) {
            if ("com.motorola.blur.push.signal/Status".equals(i.getType())) {
                statusIntent = i;
            } else if ("com.motorola.blur.push.signal/Feeds".equals(i.getType())) {
                feedsIntent = i;
            }
        }
        assertNotNull(feedsIntent);
        // The status was pushed as JSONStatusFormatter output but arrives as bytes that parse as
        // the StatusAndMood message.
        StatusProtocol.StatusAndMood got = StatusProtocol.StatusAndMood.parseFrom(statusIntent.getByteArrayExtra("data"));
        assertEquals("hello", got.getStatus().getMessage());
        assertEquals("f1", got.getFriendId());
        assertTrue(broadcasts(PREFIX + "OUT_OF_SEQUENCE_DETECTED").isEmpty());
        // After four pushed data actions (n1, n2, Status, Feeds) with no gap, the stored sequence
        // is seq + 4.
        assertEquals(String.valueOf(seq + 4), mPrefs.getString(DevicePushListenerConfig.SEQUENCE_KEY, null));

        // a gap, then a repeat
        _PushDataAction feeds = XmppStandIn.action("Feeds", "SYNC", "", null);
        // seq + 7 skips seq + 5 and seq + 6, and the same id sent again is a repeat; each raises
        // OUT_OF_SEQUENCE_DETECTED, and the stored sequence ends at seq + 7.
        for (int id : new int[] { seq + 7, seq + 7 }) {
            mXmpp.push(mDevice, Arrays.asList(feeds.toBuilder()
                    .setData(feeds.getData().toBuilder().setSequenceId(id)).build()));
        }
        waitFor("out of sequence", 5000, () -> broadcasts(PREFIX + "OUT_OF_SEQUENCE_DETECTED").size() == 2);
        assertEquals(String.valueOf(seq + 7), mPrefs.getString(DevicePushListenerConfig.SEQUENCE_KEY, null));
    }

    @Test
    public void serverGoingAwayAndStaleTokenEndInAFreshLoginAndReconnect() throws Exception {
        startConnected();

        // Start of the outage; the back-off assertions below measure from here.
        long down = System.currentTimeMillis();
        mXmpp.stop();
        waitFor("closed", 5000, () -> !last(PREFIX + "PUSH_STATUS").getBooleanExtra("connected", true));
        // The reconnect manager has already failed once before the networks go away.
        waitFor("a failed try", 5000, () -> ShadowLog.getLogsForTag("DeviceReconnectManager").stream()
                .anyMatch(item -> item.msg.startsWith("Failed to connect")));
        // Wi-Fi is lost while the active mobile network stays up: IP traffic is still available
        Intent wifiLost = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.DISCONNECTED));
        mApp.sendBroadcast(wifiLost);
        // then every network is lost: the next try waits for one
        ShadowConnectivityManager connectivity = shadowOf(mApp.getSystemService(ConnectivityManager.class));
        NetworkInfo mobile = mApp.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // With no active network, the next reconnect try has to wait for one.
        connectivity.setActiveNetworkInfo(null);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, State.DISCONNECTED)));
        // Losing every network removes the keep-alive alarm and counts an XMPP error.
        waitFor("keep-alives unregistered", 5000, () -> keepAliveAlarm() == null);
        waitFor("err counted", 5000, () -> xmppCount("err") >= 1);

        // the session token changes behind the device's back, then the server comes back
        int puts = puts();
        // A login made directly in the registry replaces the device's token, so the token it holds
        // no longer matches when the server comes back.
        mCloud.getRegistry().login(mDevice, SECRET, "{}");
        mXmpp.start();
        // Waits 17 s after the outage; there is still no connection and only the one failed try,
        // so no attempt was made without a network.
        waitFor("the back-off", 20000, () -> System.currentTimeMillis() - down >= 17000);
        assertFalse(mXmpp.isConnected(mDevice));
        assertEquals("no try without a network", 1, ShadowLog.getLogsForTag("DeviceReconnectManager").stream()
                .filter(item -> item.msg.startsWith("Failed to connect")).count());
        connectivity.setActiveNetworkInfo(mobile);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, mobile));
        waitFor("reconnected", 25000, () -> mXmpp.isConnected(mDevice)
                && last(PREFIX + "PUSH_STATUS").getBooleanExtra("connected", false));
        // The reconnect happened no earlier than 15 s after the outage began.
        assertTrue("next try after the 15 s back-off", System.currentTimeMillis() - down >= 15000);
        // Exactly one more PUT: the authentication failure on connect led to a single new login
        // before the reconnect.
        assertEquals("pushAuthFailed logged in again", puts + 1, puts());
        waitFor("keep-alives registered", 5000, () -> keepAliveAlarm() != null);
        waitFor("conn counted", 5000, () -> xmppCount("conn") == 2);
    }

    @Test
    public void turningPushOffHidesTheXmppSettingsAndBackOnRestoresThem() throws Exception {
        startConnected();
        BlurServiceMother mother = mService.get();
        String service = Configuration.XMPP_SERVICE.dbName();
        String port = Configuration.XMPP_PORT_PRIVATE.dbName();

        // Value "-1" removes the stored XMPP service and port and disconnects; "0" writes back
        // "localhost" and the server's port and reconnects.
        assertTrue(mother.setNotificationValue("-1"));
        assertNull(mPrefs.getString(service, null));
        assertNull(mPrefs.getString(port, null));
        waitFor("disconnected", 5000, () -> !mXmpp.isConnected(mDevice));

        assertTrue(mother.setNotificationValue("0"));
        assertEquals("localhost", mPrefs.getString(service, null));
        assertEquals(String.valueOf(mXmpp.getPort()), mPrefs.getString(port, null));
        waitFor("reconnected", 5000, () -> mXmpp.isConnected(mDevice));
    }

    @Test
    public void choosingPushWhenItWasOffConnectsOnceLoggedIn() throws Exception {
        // Push is switched off before start, so the service logs in but does not connect.
        mPrefs.edit().putString(Configuration.MOTHER_NOTIFICATION_MECHANISM.dbName(), "-1").commit();
        mService = Robolectric.buildService(BlurServiceMother.class).create();
        waitFor("login", 10000, () -> last("com.motorola.blur.service.mmapi.succesful.login") != null);

        ContentValues values = new ContentValues();
        values.put("value", "0");
        // Updating the provider's current-value row changes exactly one row, stores the mechanism
        // as "0" and leads to a push connection.
        assertEquals(1, mApp.getContentResolver().update(
                Uri.parse("content://com.motorola.blur.service.blur.bsmotherprovider/NotificationMechanismCurrentValue"), values, null, null));
        assertEquals("0", mPrefs.getString(Configuration.MOTHER_NOTIFICATION_MECHANISM.dbName(), null));
        waitFor("push connection", 8000, () -> mXmpp.isConnected(mDevice));
    }
}
