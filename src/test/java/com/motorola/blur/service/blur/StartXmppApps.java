/*
 * Waits until the service's XMPP app session manager is initialized. It then wires Robolectric's
 * bind calls so that binding the client action returns XmppService's binder, and binding each
 * app's receive action returns a receiver that prints what it gets. Two BlurXmppClient instances
 * then send each other a message addressed to the device part of the push JID. A latch counting
 * two deliveries decides whether a missing message is reported.
 */
package com.motorola.blur.service.blur;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.motorola.blur.service.blur.xmpp.IBlurXmppReceiver;
import com.motorola.blur.service.blur.xmpp.XmppAppSessionManager;
import com.motorola.blur.service.blur.xmpp.XmppService;
import com.motorola.blur.service.blur.xmpp.client.BlurXmppClient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;

/**
 * Part of the start (not a test): as the host it plays two other apps on the device, 1 and 2, that
 * use the service's XMPP app sessions. It binds XmppService for them as Android would, serves
 * their IBlurXmppReceiver services, logs them in with BlurXmppClient and has each send the other a
 * message through the service and the push stand-in, printing what each app receives.
 */
class StartXmppApps {
    /**
     * Each app's receive action is this prefix plus its id, so app 1 listens on ACTION + 1 and app
     * 2 on ACTION + 2.
     */
    private static final String ACTION = "com.example.xmpp.RECEIVE_";

    static void exchange(Application app) throws Exception {
        // Up to 40 rounds of idling and 250 ms sleeps give the manager ten seconds to be created
        // and initialized.
        for (int i = 0; i < 40 && (XmppAppSessionManager.getInstance() == null
                || !XmppAppSessionManager.getInstance().isInitialized()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(250);
        }
        if (XmppAppSessionManager.getInstance() == null || !XmppAppSessionManager.getInstance().isInitialized()) {
            System.out.println("---- app sessions: the service's XMPP app sessions are not up");
            return;
        }
        // Makes bindService call onServiceConnected at once instead of later, so each client is
        // connected as soon as it binds.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        Intent bind = new Intent("com.motorola.blur.service.blur.Actions.BIND_XMPP_CLIENT").setPackage(app.getPackageName());
        // A separate XmppService is created only for its binder, which every bind of this intent
        // then receives.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, XmppService.class),
                Robolectric.buildService(XmppService.class).create().get().onBind(bind));
        // Counts down once for each packet either app receives, so zero means both messages
        // arrived.
        final CountDownLatch received = new CountDownLatch(2);
        for (final int appId : new int[] { 1, 2 }) {
            ComponentName service = new ComponentName("com.example.app" + appId, "com.example.Receiver");
            // Declaring the component and its intent filter lets the action resolve to it; the
            // bind mapping below then answers with the stub.
            shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
            shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(ACTION + appId));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(ACTION + appId).setComponent(service),
                    service, new IBlurXmppReceiver.Stub() {
                        @Override
                        public void handlePacket(int errorCode, String packet) {
                            System.out.println("---- app " + appId + " received: " + packet);
                            received.countDown();
                        }
                    });
        }
        String jid = BlurServiceMother.getDevicePushListener().getJid();
        // The device part is the JID up to the first '@', so "dev@host" gives "dev".
        String device = jid.substring(0, jid.indexOf('@'));
        BlurXmppClient one = new BlurXmppClient(app, 1, ACTION + 1);
        BlurXmppClient two = new BlurXmppClient(app, 2, ACTION + 2);
        System.out.println("---- app 1 (" + one.getJid(1) + ") sends to app 2: "
                + one.sendMessage(2, device, 0, "hello from app 1"));
        System.out.println("---- app 2 (" + two.getJid(2) + ") sends to app 1: "
                + two.sendMessage(1, device, 0, "hello from app 2"));
        // Waits at most ten seconds for both deliveries and only prints a note on a miss; it does
        // not fail.
        if (!received.await(10, TimeUnit.SECONDS)) {
            System.out.println("---- app sessions: a message did not arrive");
        }
    }
}
