package com.motorola.blur.service.blur.deviceprovisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.util.CheckinEventWrapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTelephonyManager;

import standin.ActivationLocationEndpoint;
import standin.CheckinHost;
import standin.CloudStandIn;
import standin.DeviceRegistry;
import standin.StandIns;

/**
 * Activation location reporting from the provisioning response through ActivationLocationReceiver
 * and ActivationLocationService (collector, uploader) to the cloud stand-in's endpoint.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationLocationTest {
    /**
     * The provisioning response action; its ERROR extra decides whether activation location
     * reporting starts.
     */
    private static final String RESPONSE = "com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE_RESPONSE";
    private static final String ERROR = "com.motorola.blur.service.blur.deviceprovisioning.error";

    private Application mApp;
    private SharedPreferences mPrefs;
    private CloudStandIn mCloud;
    private ActivationLocationEndpoint mEndpoint;
    private ShadowTelephonyManager mPhone;
    /**
     * Stays null until boot, so tearDown destroys it only when a test booted.
     */
    private ServiceController<BlurServiceMother> mMother;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mPrefs = mApp.getSharedPreferences("blur_services_config", Context.MODE_PRIVATE);
        // A new DeviceRegistry for each test, so nothing registered by another test is shared.
        mCloud = StandIns.startCloud(new DeviceRegistry(), mPrefs);
        mEndpoint = mCloud.getActivationLocation();
        set(Configuration.ACTIVATION_LOCATION_URL,
                "http://" + mCloud.getHostPort() + ActivationLocationEndpoint.PATH);
        Robolectric.buildContentProvider(CheckinHost.class).create(CheckinEventWrapper.AUTHORITY);
        mPhone = shadowOf(mApp.getSystemService(TelephonyManager.class));
    }

    @After
    public void tearDown() {
        if (mMother != null) {
            mMother.destroy();
        }
        // The cloud is stopped after every test, including one that failed.
        mCloud.stop();
    }

    private void set(Configuration config, String value) {
        mPrefs.edit().putString(config.dbName(), value).commit();
    }

    private void lteCell(int ci) {
        // The operator the app reports is MCC plus MNC, here "310" and "260", which is why the
        // tests expect "310260"; ci becomes the base station id and tac 77 the network id.
        mPhone.setAllCellInfo(Collections.singletonList(CellInfoLteBuilder.newBuilder()
                .setRegistered(true).setCellIdentity(CellIdentityLteBuilder.newBuilder()
                        .setMcc("310").setMnc("260").setCi(ci).setTac(77).build()).build()));
        mPhone.setNetworkOperatorName("T-Mobile");
        mPhone.setSimOperator("310260");
        mPhone.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
    }

    private void noCell() {
        // No cell info and an unknown network type make the collected data invalid, which sends
        // the service into polling.
        mPhone.setAllCellInfo(Collections.emptyList());
        mPhone.setNetworkType(TelephonyManager.NETWORK_TYPE_UNKNOWN);
    }

    /** Boots the service, which provisions with the stand-in; its response reaches the receiver. */
    private void boot() throws Exception {
        mMother = Robolectric.buildService(BlurServiceMother.class).create();
        waitFor("the provisioning response", () -> {
            // The broadcast list is copied because the app can keep sending while it is scanned.
            for (Intent i : new ArrayList<Intent>(shadowOf(mApp).getBroadcastIntents())) {
                // Only a response with ERROR_OK counts; waitFor keeps calling this check with a
                // limit of 20000 ms.
                if (RESPONSE.equals(i.getAction()) && "ERROR_OK".equals(i.getStringExtra(ERROR))) {
                    return true;
                }
            }
            return false;
        });
        // A last idle lets the receiver handle the response, which may ask for the service.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(String what, Callable<Boolean> done) throws Exception {
        StandIns.waitFor(what, 20000, done);
    }

    /** The start of ActivationLocationService asked for since the last call, or null. */
    private Intent nextStart() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent found = null;
        // All queued starts are drained and the last ActivationLocationService start is kept, so
        // the next call sees only newer requests.
        for (Intent i; (i = shadowOf(mApp).getNextStartedService()) != null;) {
            if (ActivationLocationService.class.getName().equals(i.getComponent().getClassName())) {
                found = i;
            }
        }
        return found;
    }

    /** Runs the asked-for service as Android would, until its worker thread has stopped it. */
    private void run(Intent start) throws Exception {
        assertNotNull("service started", start);
        ServiceController<ActivationLocationService> service = Robolectric
                .buildService(ActivationLocationService.class, start).create().startCommand(0, 1);
        // The service stops itself when its work ends; waiting for that makes the tries, reports
        // and checkins final before the test reads them.
        waitFor("the service's work", () -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    private ScheduledAlarm poll() {
        AlarmManager am = mApp.getSystemService(AlarmManager.class);
        for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            // Alarms without a PendingIntent are skipped; the polling alarm is recognized by the
            // action of the intent its PendingIntent carries.
            if (alarm.operation != null && ActivationLocationService.ACTION_POLLING_MANAGER
                    .equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private void firePoll() {
        shadowOf(mApp.getSystemService(AlarmManager.class)).fireAlarm(poll());
    }

    /** The "status" values of the activation location checkin events, oldest first. */
    private List<Boolean> checkins() throws Exception {
        List<Boolean> found = new ArrayList<Boolean>();
        // Reads every row the CheckinHost provider keeps; rows under other names are ignored.
        try (Cursor c = mApp.getContentResolver().query(CheckinEventWrapper.CONTENT_URI, null,
                null, null, null)) {
            while (c.moveToNext()) {
                if ("ActivationLocationReport".equals(c.getString(c.getColumnIndex("name")))) {
                    // Each activation location checkin must carry this tag, and its status sits
                    // under "values" in the JSON of the data column.
                    assertEquals("MOT_DEVICE_STATS_L3", c.getString(c.getColumnIndex("tag")));
                    found.add(new JSONObject(c.getString(c.getColumnIndex("data")))
                            .getJSONObject("values").getBoolean("status"));
                }
            }
        }
        return found;
    }

    private ActivationLocationSettings settings() {
        return ActivationLocationSettings.getInstance(mApp);
    }

    @Test
    public void provisionedDeviceReportsSignedLocation() throws Exception {
        lteCell(1234);
        // A non-ASCII operator name checks that the report carries the name unchanged.
        mPhone.setNetworkOperatorName("Bouygues T\u00e9l\u00e9com");
        boot();
        // The receiver stores a timestamp when the successful response arrives;
        // reportingDisabledOrOtherStatusOnlyLogs expects it to stay 0 otherwise.
        assertTrue(settings().getLong("timestamp") > 0);

        run(nextStart());

        List<ActivationLocationEndpoint.Report> reports = mEndpoint.getReports();
        assertEquals(1, reports.size());
        JSONObject report = new JSONObject(reports.get(0).body);
        assertEquals("LTE", report.getString("networkType"));
        assertEquals("310260", report.getString("networkOperator"));
        assertEquals("Bouygues T\u00e9l\u00e9com", report.getString("networkOperatorName"));
        // baseStationId is the cell's ci and networkId is its tac, both as strings.
        assertEquals("1234", report.getString("baseStationId"));
        assertEquals("77", report.getString("networkId"));
        assertEquals(44, report.getString("anonSerial").length());
        // After a successful upload no polling alarm remains, a single checkin reports true and
        // the cached payload is removed.
        assertNull(poll());
        assertEquals(Collections.singletonList(true), checkins());
        assertNull(settings().getString("data"));
    }

    @Test
    public void reportingDisabledOrOtherStatusOnlyLogs() throws Exception {
        lteCell(1234);
        set(Configuration.ACTIVATION_LOCATION_ENABLED, "false");
        // With reporting disabled, the successful response asks for no service.
        boot();
        assertNull(nextStart());

        set(Configuration.ACTIVATION_LOCATION_ENABLED, "true");
        // Neither a response with another error nor one without the extra starts the service,
        // stores a timestamp or reaches the endpoint.
        mApp.sendBroadcast(new Intent(RESPONSE).putExtra(ERROR, "ERROR_AUTHENTICATION_FAILED"));
        mApp.sendBroadcast(new Intent(RESPONSE));
        assertNull(nextStart());
        assertEquals(0, settings().getLong("timestamp"));
        assertEquals(0, mEndpoint.getTries());
    }

    @Test
    public void invalidDataPollsEveryFiveMinutesUntilValid() throws Exception {
        noCell();
        boot();
        // With no cell the collected data is invalid, so nothing is uploaded and the service
        // leaves a polling alarm instead.
        run(nextStart());
        assertEquals(0, mEndpoint.getTries());
        ScheduledAlarm alarm = poll();
        assertNotNull(alarm);
        // The alarm repeats every five minutes (300000 ms) and first fires about five minutes from
        // now, within a tolerance of one minute.
        assertEquals(5 * 60 * 1000, alarm.interval);
        assertEquals(System.currentTimeMillis() + 5 * 60 * 1000, alarm.triggerAtTime, 60000);
        // No checkin is written while the data is still invalid.
        assertTrue(checkins().isEmpty());

        // a poll while an instance is running starts none
        ServiceController<ActivationLocationService> running = Robolectric
                .buildService(ActivationLocationService.class).create();
        // While an instance is already created, the poll alarm asks for no new start; destroying
        // that instance lets the next poll start one.
        firePoll();
        assertNull(nextStart());
        running.destroy();

        lteCell(99);
        // A valid cell is now present, so this poll starts a service that uploads, cancels the
        // alarm and checks in true.
        firePoll();
        run(nextStart());
        assertEquals(1, mEndpoint.getReports().size());
        assertNull(poll());
        assertEquals(Collections.singletonList(true), checkins());
    }

    @Test
    public void failedUploadsAndExpiredWindow() throws Exception {
        lteCell(1234);
        // The endpoint answers the next single upload with 403.
        mEndpoint.answerNext(403, 1);
        boot();
        run(nextStart());
        // A 403 is tried once, is not retried by polling and is checked in as status false.
        assertEquals(1, mEndpoint.getTries());
        assertNull(poll());
        assertEquals(Collections.singletonList(false), checkins());

        // 5xx: five tries, then the polling manager retries
        mEndpoint.answerNext(503, 5);
        // A new successful response starts the service again; all five tries get 503, so the total
        // goes from 1 to 6, and a polling alarm is left without a new checkin.
        mApp.sendBroadcast(new Intent(RESPONSE).putExtra(ERROR, "ERROR_OK"));
        run(nextStart());
        assertEquals(6, mEndpoint.getTries());
        assertNotNull(poll());
        assertEquals(1, checkins().size());

        // past the one-hour window: no upload, FAILED
        ShadowSystemClock.advanceBy(Duration.ofMinutes(61));
        // Once the clock has moved 61 minutes, the polled run uploads nothing, so tries stay at 6;
        // the alarm is removed and a second false checkin is written.
        firePoll();
        run(nextStart());
        assertEquals(6, mEndpoint.getTries());
        assertTrue(mEndpoint.getReports().isEmpty());
        assertNull(poll());
        assertEquals(List.of(false, false), checkins());
    }

    @Test
    public void validityRulesAndCachedPayload() throws Exception {
        // Base station and network ids of 0 still count as valid, and GSM is an accepted type.
        ActivationLocationData data = new ActivationLocationData();
        data.setNetworkType(TelephonyManager.NETWORK_TYPE_GSM);
        data.setBaseStationId(0);
        data.setNetworkId(0);
        data.setNetworkOperator("310260");
        data.setNetworkOperatorName("Op");
        data.setDeviceModel("model");
        data.setAnonymizedSerial("serial");
        assertTrue(data.isValid());
        // simOperator was never set, so it appears in the JSON as an empty string.
        assertEquals("", new JSONObject(data.asJsonString()).getString("simOperator"));
        // A seven-digit operator, the text "NULL" and the empty string are all invalid; the
        // six-digit operator is restored afterwards.
        for (String operator : new String[] { "3102601", "NULL", "" }) {
            data.setNetworkOperator(operator);
            assertFalse(operator, data.isValid());
        }
        data.setNetworkOperator("310260");
        // A negative base station id makes the data invalid.
        data.setBaseStationId(-1);
        assertFalse(data.isValid());
        data.setBaseStationId(0);
        // NR is not an accepted network type, so this data is invalid even though every other
        // field is valid.
        data.setNetworkType(TelephonyManager.NETWORK_TYPE_NR);
        assertFalse(data.isValid());

        // invalid data is not cached; valid data is, and is reused while cached
        noCell();
        // With no cell, collect returns null and caches nothing under "data".
        assertNull(new ActivationLocationCollector(mApp).collect());
        assertNull(settings().getString("data"));
        lteCell(1);
        String first = new ActivationLocationCollector(mApp).collect();
        assertEquals("1", new JSONObject(first).getString("baseStationId"));
        lteCell(2);
        // The cell changed to 2, yet the cached payload from cell 1 is returned; only removing
        // "data" makes the collector read the radio again.
        assertEquals(first, new ActivationLocationCollector(mApp).collect());
        settings().remove("data");
        assertEquals("2", new JSONObject(new ActivationLocationCollector(mApp).collect())
                .getString("baseStationId"));

        // an MNC's leading zeros stay in the operator
        settings().remove("data");
        // MNC "004" must keep its leading zeros, so the operator is "310004".
        mPhone.setAllCellInfo(Collections.singletonList(CellInfoLteBuilder.newBuilder()
                .setRegistered(true).setCellIdentity(CellIdentityLteBuilder.newBuilder()
                        .setMcc("310").setMnc("004").setCi(3).setTac(77).build()).build()));
        assertEquals("310004", new JSONObject(new ActivationLocationCollector(mApp).collect())
                .getString("networkOperator"));
    }
}
