/*
 * Checks device provisioning end to end under Robolectric. Each test starts a fresh CloudStandIn
 * server, writes its address into the "blur_services_config" preferences and then builds
 * BlurServiceMother. Results come back as the error extra of PROVISION_RESPONSE_ACTION broadcasts,
 * and successful logins as LOGIN broadcasts. The server's recorded requests and its DeviceRegistry
 * show what actually reached the cloud. setUp must run before boot so the service finds the cloud
 * address when it is created, and tearDown destroys the service before it stops the server.
 */
package com.motorola.blur.service.blur.deviceprovisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.CryptoHelper;
import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.blur.service.blur.ws.AppWSProxy;
import com.motorola.blur.service.blur.ws.IAppWSProxy;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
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

import standin.CloudStandIn;
import standin.DeviceRegistry;
import standin.StandIns;

/**
 * Device provisioning and the web services through BlurServiceMother, MMApiProvisionService and
 * MMApiWebService against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MMApiProvisionServiceTest {
    private static final String RESPONSE = MMApiProvisionService.PROVISION_RESPONSE_ACTION;
    private static final String LOGIN = MMApiProvisionService.SUCCESSFUL_LOGIN_ACTION;

    private Application mApp;
    private SharedPreferences mPrefs;
    /**
     * A new server per test, started in setUp and stopped in tearDown, so recorded requests and
     * registry devices never carry over between tests.
     */
    private CloudStandIn mCloud;
    /**
     * Holds only the most recently booted service; boot overwrites it, which is why the restore
     * test destroys the first service explicitly before booting again.
     */
    private ServiceController<BlurServiceMother> mService;
    /**
     * The network seen before the first disconnect, kept so a later reconnect can put the same
     * object back after it was replaced by null.
     */
    private NetworkInfo mNetwork;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mPrefs = mApp.getSharedPreferences("blur_services_config", Context.MODE_PRIVATE);
        mCloud = new CloudStandIn();
        mCloud.start();
        CloudStandIn.trustThisJvm();
        // Runs after start so the stored address is the running server's.
        _pointAtCloud();
    }

    @After
    public void tearDown() {
        if (mService != null) {
            mService.destroy();
        }
        mCloud.stop();
    }

    /**
     * With back-off values "200,300" the retries stay short; the 5xx test checks that each gap
     * between tries is at least 190 ms against the 200 ms step.
     */
    private void _pointAtCloud() {
        set(Configuration.MMAPI_URL, mCloud.getHostPort());
        set(Configuration.MMAPI_URL_OVERRIDE, "true");
        set(Configuration.MMAPI_BACKOFF_VALUES, "200,300");
    }

    private void set(Configuration config, String value) {
        // commit writes synchronously, so the value is on disk before boot reads it.
        mPrefs.edit().putString(config.dbName(), value).commit();
    }

    private String get(Configuration config) {
        return mPrefs.getString(config.dbName(), null);
    }

    private BlurServiceMother boot() {
        // create only runs onCreate; provisioning then continues asynchronously, so tests wait on
        // broadcasts rather than on this returning.
        mService = Robolectric.buildService(BlurServiceMother.class).create();
        return mService.get();
    }

    private static void waitFor(String what, Callable<Boolean> done) throws Exception {
        StandIns.waitFor(what, 15000, done);
    }

    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<Intent>();
        // Iterates over a copy so broadcasts sent from other threads during the loop do not
        // disturb it; the result keeps sending order.
        for (Intent i : new ArrayList<Intent>(shadowOf(mApp).getBroadcastIntents())) {
            if (action.equals(i.getAction())) {
                found.add(i);
            }
        }
        return found;
    }

    /** Waits for the n-th provisioning response and returns its error extra. */
    private String response(int n) throws Exception {
        // n counts from 1: response(2) waits until at least two responses exist and returns the
        // second one's extra, for example "ERROR_OK".
        waitFor(n + " provisioning responses", () -> sent(RESPONSE).size() >= n);
        return sent(RESPONSE).get(n - 1).getStringExtra(MMApiProvisionService.EXTRA_ERROR);
    }

    /** The network goes or comes back, and the polling manager tells the service. */
    private void setConnected(boolean connected) {
        ConnectivityManager cm = mApp.getSystemService(ConnectivityManager.class);
        if (mNetwork == null) {
            // Captured only once, while a network is still active, so that a disconnect followed
            // by a reconnect restores the original network.
            mNetwork = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(connected ? mNetwork : null);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, mNetwork));
        // Idling the main looper lets receivers registered on the main thread handle the
        // connectivity broadcast before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the URIs of recorded requests with the given method, in arrival order.
     */
    private List<String> requests(String method) {
        List<String> found = new ArrayList<String>();
        for (CloudStandIn.Request r : mCloud.getRequests()) {
            if (r.method.equals(method)) {
                found.add(r.uri);
            }
        }
        return found;
    }

    @Test
    public void firstBootCreatesDeviceBacksUpCredentialsAndLaterRestoresAndLogsIn() throws Exception {
        // The server hands this setting out during provisioning; the test then expects it in local
        // preferences.
        mCloud.putSetting(Configuration.HEARTBEAT_INTERVAL_PRIVATE.dbName(), "300000");
        boot();

        assertEquals("ERROR_OK", response(1));
        assertEquals(1, sent(LOGIN).size());
        // Booting with empty preferences created exactly this device in the registry; its
        // credentials must match what was stored locally.
        DeviceRegistry.Device device = mCloud.getRegistry().devices().get(0);
        assertEquals(device.deviceId, get(Configuration.MMAPI_DEVICE_ID));
        assertEquals(device.sessionToken, get(Configuration.MMAPI_SESSION_TOKEN));
        assertEquals(device.secret, get(Configuration.MMAPI_DEVICE_SECRET));
        assertEquals("300000", get(Configuration.HEARTBEAT_INTERVAL_PRIVATE));
        assertTrue(new JSONObject(device.info).getJSONObject("deviceInfo").has("serialNumber"));
        String stats = BlurServiceMother.getVitalStats();
        assertTrue(stats, stats.contains("DeviceID: " + device.deviceId));
        assertTrue(stats, stats.contains("Session Token: " + device.sessionToken));

        // the credentials are backed up encrypted to the settings db
        waitFor("the backup", () -> BSUtils.getStringFromSettingsProvider(mApp, "ccc.did") != null
                && BSUtils.getStringFromSettingsProvider(mApp, "ccc.dsec") != null
                && BSUtils.getStringFromSettingsProvider(mApp, "ccc.sst") != null);
        // The stored backup differs from the plain id but decrypts back to it.
        String backedUp = BSUtils.getStringFromSettingsProvider(mApp, "ccc.did");
        assertNotEquals(device.deviceId, backedUp);
        assertEquals(device.deviceId, CryptoHelper.decryptString(backedUp));

        // a later start with empty local settings restores them and logs in
        mService.destroy();
        // Clearing the preferences also removes the cloud address, so it is rewritten; only the
        // settings-provider backup still holds the credentials.
        mPrefs.edit().clear().commit();
        _pointAtCloud();
        boot();
        assertEquals("ERROR_OK", response(2));
        // Still a single device, so the second start restored the old identity instead of creating
        // a new one.
        assertEquals(1, mCloud.getRegistry().devices().size());
        // The restore's login is the only one counted on the device, because creating it did not
        // count as a login.
        assertEquals(1, device.logins);
        assertEquals("/v1/dp/devices.json/" + device.deviceId + "?appid=cce", requests("PUT").get(0));
        assertEquals(device.sessionToken, get(Configuration.MMAPI_SESSION_TOKEN));
    }

    @Test
    public void refusedLoginEndsInErrorThenConnectivityPushAuthFailureAndForcedLoginLogIn() throws Exception {
        // The device exists in the registry, and local preferences hold its id and secret but no
        // session token, so boot goes straight to a login.
        DeviceRegistry.Device device = mCloud.getRegistry().create("device-secret", "{}");
        set(Configuration.MMAPI_DEVICE_ID, device.deviceId);
        set(Configuration.MMAPI_DEVICE_SECRET, "device-secret");
        // Only the next request is refused with 403, so the first login fails and later ones
        // succeed.
        mCloud.answerNext(403, 1);
        boot();

        assertEquals("ERROR_AUTHENTICATION_FAILED", response(1));
        assertEquals(0, sent(LOGIN).size());

        // the network goes and comes back: the polling manager tells the service
        setConnected(false);
        setConnected(true);
        assertEquals("ERROR_OK", response(2));
        assertEquals(1, sent(LOGIN).size());
        String firstToken = get(Configuration.MMAPI_SESSION_TOKEN);
        assertEquals(device.sessionToken, firstToken);

        // Each login gets a new token from the registry, so the stored token must change and must
        // equal the device's latest one.
        BlurServiceMother.pushAuthFailed();
        assertEquals("ERROR_OK", response(3));
        assertNotEquals(firstToken, get(Configuration.MMAPI_SESSION_TOKEN));
        assertEquals(device.sessionToken, get(Configuration.MMAPI_SESSION_TOKEN));

        mApp.sendBroadcast(new Intent(MMApiProvisionService.FORCE_LOGIN_ACTION));
        assertEquals("ERROR_OK", response(4));
        // Four PUTs are expected: the refused login plus three successful ones; no POST, because
        // the device already existed.
        assertEquals(4, requests("PUT").size());
        assertEquals(0, requests("POST").size());
    }

    @Test
    public void localeChangeLogsInWithTheNewLanguageNowOrWhenConnectivityIsBack() throws Exception {
        // Locale.setDefault is JVM-wide, so the old value is restored in finally to keep it from
        // leaking into other tests.
        Locale before = Locale.getDefault();
        try {
            boot();
            waitFor("the device created", () -> sent(LOGIN).size() == 1);
            DeviceRegistry.Device device = mCloud.getRegistry().devices().get(0);
            Locale.setDefault(Locale.FRANCE);
            mApp.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
            waitFor("the second login", () -> sent(LOGIN).size() == 2);
            assertEquals("fr", new JSONObject(device.info).getJSONObject("deviceInfo").getString("language"));

            // without a connection the login waits for connectivity to come back
            setConnected(false);
            Locale.setDefault(Locale.GERMANY);
            mApp.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
            // Runs the locale receiver while still disconnected, so the login has to wait for the
            // reconnect below.
            shadowOf(Looper.getMainLooper()).idle();
            setConnected(true);
            waitFor("the third login", () -> sent(LOGIN).size() == 3);
            assertEquals("de", new JSONObject(device.info).getJSONObject("deviceInfo").getString("language"));

            // a successful login ends the wait
            setConnected(false);
            setConnected(true);
            // Leaves time for any stray login; the count stays at the French and German logins,
            // which shows a successful login ended the wait.
            Thread.sleep(500);
            assertEquals(2, device.logins);
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void cloudDownThenAnswering5xxIsRetriedWithBackOff() throws Exception {
        // With the server stopped before boot, the first tries cannot connect; the pause covers
        // the back-off but no provisioning response may be broadcast.
        mCloud.stop();
        boot();
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, sent(RESPONSE).size());

        // The next two requests get 503 and the third succeeds; requests made while the server was
        // down are not recorded, which is why exactly three are expected.
        mCloud.answerNext(503, 2);
        mCloud.start();
        assertEquals("ERROR_OK", response(1));
        List<CloudStandIn.Request> posts = mCloud.getRequests();
        assertEquals(3, posts.size());
        for (int i = 1; i < posts.size(); i++) {
            long gap = posts.get(i).time - posts.get(i - 1).time;
            assertTrue("tried again after " + gap + " ms", gap >= 190);
        }
        // Retried 5xx answers create no extra device and produce only the single final response
        // broadcast.
        assertEquals(1, mCloud.getRegistry().devices().size());
        assertEquals(1, sent(RESPONSE).size());
    }

    @Test
    public void boundAppRequestGoesThroughTheProxyAndItsAnswerIsBroadcast() throws Exception {
        BlurServiceMother service = boot();
        assertEquals("ERROR_OK", response(1));
        // Registers the calling app with the server so the proxy's request under this package and
        // secret is accepted.
        mCloud.registerApp("com.example.app", "app-secret");
        IAppWSProxy proxy = IAppWSProxy.Stub.asInterface(service.onBind(
                new Intent("com.motorola.blur.service.blur.Actions.BIND_WSPROXY_SVC")));

        // A return of 0 means the request was accepted; the answer arrives later as a broadcast
        // with the given action and category.
        assertEquals(0, proxy.sendRequest("com.example.app", "app-secret", "/v1/dp/devices.json",
                "GET", null, "key-1", "com.example.WS_RESPONSE", "com.example.WS"));
        waitFor("the response broadcast", () -> sent("com.example.WS_RESPONSE").size() == 1);
        Intent answer = sent("com.example.WS_RESPONSE").get(0);
        assertTrue(answer.hasCategory("com.example.WS"));
        assertEquals(200, answer.getIntExtra(AppWSProxy.KEY_STATUS, 0));
        assertEquals("key-1", answer.getStringExtra(AppWSProxy.KEY_REQ_KEY));
        JSONObject body = new JSONObject(new String(
                answer.getByteArrayExtra(MMApiWSResponse.KEY_RESPONSE_DATA), "UTF-8"));
        assertEquals(get(Configuration.MMAPI_DEVICE_ID), body.getString("deviceId"));

        // a request that may not be retried gets one try; its 5xx comes back as the answer
        mCloud.answerNext(503, 1);
        proxy.sendRequest("com.example.app", "app-secret", "/v1/dp/devices.json", "GET", null,
                "key-2", "com.example.WS_RESPONSE", null);
        waitFor("the second response", () -> sent("com.example.WS_RESPONSE").size() == 2);
        answer = sent("com.example.WS_RESPONSE").get(1);
        assertEquals(503, answer.getIntExtra(AppWSProxy.KEY_STATUS, 0));
        assertEquals(ErrorCodes.ServiceUnavailableError.toValue(),
                answer.getIntExtra(AppWSProxy.KEY_ERROR, 0));
        // One GET per sendRequest, so the 503 answer was not retried.
        assertEquals(2, requests("GET").size());
    }

    @Test
    public void answerWithWrongBodyHashIsNotTakenAndTriedAgain() throws Exception {
        // The first answer's body hash is corrupted, so the device it created is rejected and a
        // second creation follows; the second device's id is the one stored, and only one response
        // is broadcast.
        mCloud.corruptNextBodyHashes(1);
        boot();

        assertEquals("ERROR_OK", response(1));
        List<DeviceRegistry.Device> devices = mCloud.getRegistry().devices();
        assertEquals(2, devices.size());
        assertEquals(devices.get(1).deviceId, get(Configuration.MMAPI_DEVICE_ID));
        assertEquals(1, sent(RESPONSE).size());
    }

    @Test
    public void loginWithoutDeviceIdIsNotSent() throws Exception {
        // not single parent (the setup app is there): an unprovisioned device asks to log in
        PackageInfo setup = new PackageInfo();
        // Installing the setup package together with single-parent mode "0" makes the
        // unprovisioned device ask to log in.
        setup.packageName = Configuration.SETUP_APP_PACKAGE_NAME.defaultValue();
        shadowOf(mApp.getPackageManager()).installPackage(setup);
        set(Configuration.MOTHER_SINGLE_PARENT_MODE, "0");
        boot();

        // "ERROR_" plus the enum's string form; the login is rejected locally, so no request
        // reaches the server.
        assertEquals("ERROR_" + ErrorCodes.IllegalArgumentError, response(1));
        assertEquals(0, sent(LOGIN).size());
        assertEquals(0, mCloud.getRequests().size());
    }
}
