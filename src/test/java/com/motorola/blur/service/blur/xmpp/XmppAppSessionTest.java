/*
 * Drives app sessions end to end from the client side. Each test builds the blur service and waits
 * until the session manager is initialised and the device push listener is connected, then calls
 * BlurXmppClient, whose calls reach the XmppService bound in setUp. The cloud and XMPP servers
 * share one DeviceRegistry, and a registered device's id and secret are written into the config
 * preferences before the service starts, so the service connects as that device. App id N uses the
 * receive action ACTION + N and the jid deviceId@localhost/N. receiver(N) must be called before
 * anything is sent to N, because it registers the service that collects N's packets.
 */
package com.motorola.blur.service.blur.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandIns.waitFor;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;

import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.blur.service.blur.xmpp.client.BlurXmppClient;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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
import standin.XmppStandIn;

/**
 * App sessions as other apps use them: BlurXmppClient binds XmppService, whose calls go to
 * XmppAppSessionManager on a device connected to the push stand-in; this test plays the apps'
 * IBlurXmppReceiver services.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppAppSessionTest {
    /**
     * Prefix of each app's receive action; the app id is appended to it, as in ACTION + 5.
     */
    private static final String ACTION = "com.example.xmpp.RECEIVE_";
    private static final String SECRET = "device-secret";

    private Application mApp;
    private CloudStandIn mCloud;
    private XmppStandIn mXmpp;
    private String mDevice;
    private ServiceController<BlurServiceMother> mService;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // The manager is a static singleton. A leftover instance could satisfy startConnected's
        // wait before the new service has built its own.
        if (XmppAppSessionManager.getInstance() != null) {
            XmppAppSessionManager.getInstance().destroy(); // left by another test class's service
        }
        SharedPreferences settings = mApp.getSharedPreferences("blur_services_config", Context.MODE_PRIVATE);
        DeviceRegistry registry = new DeviceRegistry();
        mCloud = StandIns.startCloud(registry, settings);
        mXmpp = StandIns.startXmpp(registry, settings);
        // The service logs in as this device, and its id is also the target device for sessions
        // and messages.
        mDevice = registry.create(SECRET, "{}").deviceId;
        settings.edit().putString(Configuration.MMAPI_DEVICE_ID.dbName(), mDevice)
                .putString(Configuration.MMAPI_DEVICE_SECRET.dbName(), SECRET).commit();

        // XmppService as the apps bind it
        shadowOf(mApp).setBindServiceCallsOnServiceConnectedDirectly(true);
        Intent bind = new Intent("com.motorola.blur.service.blur.Actions.BIND_XMPP_CLIENT").setPackage(mApp.getPackageName());
        XmppService xmppService = Robolectric.buildService(XmppService.class).create().get();
        // Binding the client's action returns XmppService's binder, so BlurXmppClient calls that
        // service in-process.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(mApp, XmppService.class), xmppService.onBind(bind));
    }

    @After
    public void tearDown() {
        // mService stays null when a test never starts the service, as in
        // callsBeforeInitAnswerNotInitialized.
        if (mService != null) {
            mService.destroy();
        }
        mXmpp.stop();
        mCloud.stop();
    }

    private void startConnected() throws Exception {
        mService = Robolectric.buildService(BlurServiceMother.class).create();
        // Polls for up to 20 seconds. All three conditions must hold, because calls made before
        // initialisation answer NotInitializedError.
        waitFor("sessions ready", 20000, () -> XmppAppSessionManager.getInstance() != null
                && XmppAppSessionManager.getInstance().isInitialized()
                && BlurServiceMother.getDevicePushListener().isConnected());
    }

    /** The receiving service of the app with this id; the packets it gets. */
    private BlockingQueue<String> receiver(int appId) throws Exception {
        final BlockingQueue<String> packets = new LinkedBlockingQueue<String>();
        ComponentName service = new ComponentName("com.example.app" + appId, "com.example.Receiver");
        // Registers the app's receiver service with an intent filter for its action, so the
        // service can resolve and bind it; each packet delivered to it goes into the queue the
        // test polls.
        shadowOf(mApp.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(mApp.getPackageManager()).addIntentFilterForService(service, new IntentFilter(ACTION + appId));
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(new Intent(ACTION + appId).setComponent(service),
                service, new IBlurXmppReceiver.Stub() {
                    @Override
                    public void handlePacket(int errorCode, String packet) {
                        packets.add(packet);
                    }
                });
        return packets;
    }

    private String jid(int appId) {
        return mDevice + "@localhost/" + appId;
    }

    @Test
    public void appLogsInWithoutSessionAndOut() throws Exception {
        startConnected();
        BlurXmppClient client = new BlurXmppClient(mApp, 5, ACTION + 5);

        // Constructing the client is enough to log app 5 in without a session: it has a jid, but
        // no session is established.
        assertTrue(client.isLoggedIn(5));
        assertEquals(jid(5), client.getJid(5));
        assertFalse(client.isSessionEstablished(5));
        // Logout removes the jid as well as the logged-in state.
        assertEquals(ErrorCodes.None, client.logout(5));
        assertFalse(client.isLoggedIn(5));
        assertNull(client.getJid(5));
    }

    @Test
    public void loginWithTargetOpensSessionThroughTheServer() throws Exception {
        startConnected();
        BlurXmppClient client = new BlurXmppClient(mApp, 7, ACTION + 7);

        // A target device the server knows opens the session. An unknown device answers
        // ProtocolError and leaves app 8 neither in a session nor logged in.
        assertEquals(ErrorCodes.None, client.login(7, ACTION + 7, mDevice, jid(7)));
        assertTrue(client.isSessionEstablished(7));
        assertTrue(client.isLoggedIn(7));

        assertEquals(ErrorCodes.ProtocolError, client.login(8, ACTION + 8, "no-such-device", jid(8)));
        assertFalse(client.isSessionEstablished(8));
        assertFalse(client.isLoggedIn(8));
    }

    @Test
    public void messagesAndPacketsReachTheOtherApp() throws Exception {
        startConnected();
        // All four receivers are registered before anything is sent, since delivery binds the
        // target app's receiver service.
        BlockingQueue<String> one = receiver(1), two = receiver(2), three = receiver(3), four = receiver(4);
        BlurXmppClient a = new BlurXmppClient(mApp, 1, ACTION + 1);
        BlurXmppClient b = new BlurXmppClient(mApp, 2, ACTION + 2);

        // A message to app 2 on the same device arrives at app 2's receiver, and the reverse
        // direction works the same way.
        assertEquals(ErrorCodes.None, a.sendMessage(2, mDevice, 0, "hello b"));
        assertTrue(two.poll(5, TimeUnit.SECONDS).contains("hello b"));
        assertEquals(ErrorCodes.None, b.sendMessage(1, mDevice, 0, "hello a"));
        assertTrue(one.poll(5, TimeUnit.SECONDS).contains("hello a"));

        // an app with a session sends to itself on the target device
        assertEquals(ErrorCodes.None, a.login(3, ACTION + 3, mDevice, jid(3)));
        assertEquals(ErrorCodes.None, a.sendPacket(3, "<x>p3</x>"));
        assertTrue(three.poll(5, TimeUnit.SECONDS).contains("p3"));

        // without a session: nothing goes out, and what comes in is dropped
        a.login(4, ACTION + 4, "no-such-device", jid(4));
        assertEquals(ErrorCodes.IllegalStateError, a.sendPacket(4, "<x>p4</x>"));
        // sendMessage still answers None for app 4, which has no session; the drop shows only as
        // an empty queue after one second.
        assertEquals(ErrorCodes.None, a.sendMessage(4, mDevice, 0, "dropped"));
        assertNull(four.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void echoReturnsAndAutoLoginAppsComeBackAfterRestart() throws Exception {
        startConnected();
        BlockingQueue<String> one = receiver(1);
        BlurXmppClient a = new BlurXmppClient(mApp, 1, ACTION + 1);
        BlurXmppClient b = new BlurXmppClient(mApp, 2, ACTION + 2);
        assertEquals(ErrorCodes.None, a.login(3, ACTION + 3, mDevice, jid(3)));

        // The echoed packet returns to app 1 XML-escaped, so the test looks for the escaped form.
        assertEquals(ErrorCodes.None, a.echo(1, "<ping/>"));
        assertTrue(one.poll(5, TimeUnit.SECONDS).contains("&lt;ping/&gt;"));

        // Only app 2 has auto-login turned off, so after the restart it comes back logged out but
        // keeps its jid, while apps 1 and 3 are restored.
        assertEquals(ErrorCodes.None, b.setAutoLogin(2, false));
        // Destroying and rebuilding the service checks what gets restored from the stored
        // accounts.
        mService.destroy();
        startConnected();
        // The session can only reopen over the new connection, so it is polled instead of asserted
        // at once.
        waitFor("session again", 5000, () -> a.isSessionEstablished(3));
        assertTrue(a.isLoggedIn(1));
        assertFalse(b.isLoggedIn(2));
        assertEquals(jid(2), b.getJid(2));
    }

    @Test
    public void callsBeforeInitAnswerNotInitialized() throws Exception {
        // on the main thread, which delivers the service connection, the first call can't wait for it
        shadowOf(mApp).setBindServiceCallsOnServiceConnectedDirectly(false);
        // This constructor takes no app id and, unlike the three-argument one used at the end,
        // returns without an initialised service.
        BlurXmppClient client = new BlurXmppClient(mApp);
        Thread test = Thread.currentThread();
        // The watchdog interrupts the test thread after 5 seconds; the test expects the blocked
        // isLoggedIn call to end with IllegalStateException rather than return.
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(5000);
                test.interrupt();
            } catch (InterruptedException done) {
            }
        });
        watchdog.start();
        try {
            client.isLoggedIn(1);
            fail("waits for a connection that can't come");
        } catch (IllegalStateException expected) {
        } finally {
            // Stopping the watchdog keeps it from interrupting the test thread later in the test.
            watchdog.interrupt();
        }
        // Running the main looper delivers the pending connection. No blur service was started, so
        // the calls below answer NotInitializedError, false or null.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ErrorCodes.NotInitializedError, client.loginNoSession(1, ACTION + 1, jid(1)));
        assertEquals(ErrorCodes.NotInitializedError, client.sendMessage(1, 2, mDevice, 0, "m"));
        assertFalse(client.isLoggedIn(1));
        assertNull(client.createJid(1));
        try {
            new BlurXmppClient(mApp, 1, ACTION + 1);
            fail("the client needs an initialised service");
        } catch (Exception expected) {
        }
    }

    @Test
    public void resetDbClearsTheAccounts() throws Exception {
        startConnected();
        BlurXmppClient client = new BlurXmppClient(mApp, 1, ACTION + 1);

        // The reset broadcast is handled asynchronously, so the jid is polled until it becomes
        // null.
        mApp.sendBroadcast(new Intent("com.motorola.blur.service.blur.Actions.MOTHER_RESET_DB"));
        waitFor("accounts cleared", 5000, () -> client.getJid(1) == null);
        assertFalse(client.isLoggedIn(1));
    }
}
