package com.motorola.blur.service.blur;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The start (not a test; it asserts nothing): starts the app the way Android would, with
 * Robolectric as its host. It starts the stand-ins from stubs/, points the app at them through
 * its settings, delivers BOOT_COMPLETED to StartupReceiver, creates the service that asks for,
 * runs the main looper for RUN_SECONDS and prints the app's log lines and the broadcasts it sent.
 * Run with: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Seconds the main loop runs; it makes RUN_SECONDS * 4 rounds of 250 ms.
     */
    private static final int RUN_SECONDS = 20;

    /**
     * Runs this class through JUnitCore so that the Robolectric runner sets up the Android
     * environment; each failure prints its trace and makes the process exit with 1.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Sends the app's log calls to standard output.
        ShadowLog.stream = System.out;
        // Lets alarms the app schedules fire on their own as the looper clock is moved forward in
        // the loops below.
        ShadowAlarmManager.setAutoSchedule(true);
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences settings = app.getSharedPreferences("blur_services_config", Context.MODE_PRIVATE);

        // ---- stand-ins from stubs/ and the settings that point the app at them, one line each ----
        // cloud: standin.CloudStandIn started here; MMAPI_URL (with MMAPI_URL_OVERRIDE "true") written to settings
        standin.CloudStandIn cloud = new standin.CloudStandIn();
        cloud.start();
        standin.CloudStandIn.trustThisJvm();
        // The override flag is written together with the URL, into the same preferences file the
        // app reads.
        settings.edit().putString(Configuration.MMAPI_URL.dbName(), cloud.getHostPort())
                .putString(Configuration.MMAPI_URL_OVERRIDE.dbName(), "true").commit();
        System.out.println("---- cloud stand-in at " + cloud.getHostPort());
        // push: standin.XmppStandIn on the cloud's registry; its port written to settings and handed out in the cloud's config
        standin.XmppStandIn xmpp = new standin.XmppStandIn(cloud.getRegistry(), settings.getString(Configuration.XMPP_SERVICE.dbName(), Configuration.XMPP_SERVICE.defaultValue()));
        xmpp.start();
        // Each port goes to two places: into the cloud's settings, which the cloud hands to the
        // device in its config, and into the local preferences.
        for (Configuration port : new Configuration[] { Configuration.XMPP_PORT_PRIVATE, Configuration.XMPP_PORT_PUBLIC }) {
            cloud.putSetting(port.dbName(), String.valueOf(xmpp.getPort()));
            settings.edit().putString(port.dbName(), String.valueOf(xmpp.getPort())).commit();
        }
        // one push once the device connects: START_PUSH="appId:dataType:data" (default a notif DATA)
        xmpp.pushWhenConnected(System.getenv("START_PUSH") != null ? System.getenv("START_PUSH") : "notif:DATA:hello from the push stand-in");
        System.out.println("---- push stand-in at localhost:" + xmpp.getPort());
        // activation location: the cloud's endpoint; ACTIVATION_LOCATION_URL written to settings
        settings.edit().putString(Configuration.ACTIVATION_LOCATION_URL.dbName(), "http://" + cloud.getHostPort() + standin.ActivationLocationEndpoint.PATH).commit();
        // checkin: the device's checkin host, which keeps the events the app checks in
        Robolectric.buildContentProvider(standin.CheckinHost.class).create(com.motorola.blur.util.CheckinEventWrapper.AUTHORITY);
        // ---- end of stand-ins ----

        // the device's radio: a registered LTE cell, its operator and the network type
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        // The cell's MCC and MNC match the operator strings set next, so what the app reads from
        // the cell agrees with what it reads from the TelephonyManager.
        phone.setAllCellInfo(Collections.singletonList(CellInfoLteBuilder.newBuilder().setRegistered(true).setCellIdentity(
                CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc("260").setCi(20735).setTac(6602).build()).build()));
        phone.setNetworkOperator("310260");
        phone.setNetworkOperatorName("T-Mobile");
        phone.setSimOperator("310260");
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);

        System.out.println("---- BOOT_COMPLETED");
        // The boot broadcast is what starts the app; StartupReceiver answers by asking for a
        // service, which Robolectric records instead of starting.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling delivers the broadcast before the started-service queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        System.out.println("---- starting " + started.getComponent().getClassName());
        // The recorded start intent is handed to buildService so the service sees the same intent;
        // only onCreate runs here.
        Robolectric.buildService(BlurServiceMother.class, started).create();

        List<ServiceController<? extends Service>> others = new ArrayList<>();
        for (int i = 0; i < RUN_SECONDS * 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(250);
            // services asked for later (ActivationLocationService): created and started, destroyed once stopped
            for (Intent more; (more = shadowOf(app).getNextStartedService()) != null;) {
                // Starts without a component are skipped, as are repeated starts of the first
                // service, which already exists.
                if (more.getComponent() != null && !more.getComponent().equals(started.getComponent())) {
                    System.out.println("---- starting " + more.getComponent().getClassName());
                    // The class is loaded by the name in the intent's component and built with
                    // that intent; startCommand(0, 1) passes flags 0 and start id 1.
                    others.add(Robolectric.buildService(Class.forName(more.getComponent().getClassName()).asSubclass(Service.class), more).create().startCommand(0, 1));
                }
            }
            // The && destroys only services that called stopSelf; destroy returns its controller,
            // which is never null, so those services are also dropped from the list.
            others.removeIf(s -> shadowOf(s.get()).isStoppedBySelf() && s.destroy() != null);
        }

        System.out.println("---- activation location reports the cloud stand-in holds");
        for (standin.ActivationLocationEndpoint.Report report : cloud.getActivationLocation().getReports()) {
            System.out.println(report);
        }

        // Runs after the main loop, so the XMPP session manager has had RUN_SECONDS to come up;
        // exchange itself waits up to ten more seconds.
        StartXmppApps.exchange(app); // two apps exchange a message through XmppService and the push stand-in

        // a debug client: the wakeup lists the commands, then each command answers with DEBUG_MESSAGE broadcasts
        for (String action : new String[] { "BlurServices.WAKEUP", "VitalStatistics", "RunningStats", "PingServer" }) {
            // Each action is the debug prefix plus a name: the wakeup is answered with the command
            // list, and the other three are commands.
            app.sendBroadcast(new Intent("com.motorola.blur.service.blur.debug." + action));
        }
        // Twelve rounds give the commands three seconds of looper time and real time to answer.
        for (int i = 0; i < 12; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(250);
        }

        System.out.println("---- broadcasts sent");
        // The broadcast list is copied first so it can't change while it is printed.
        for (Intent intent : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents())) {
            StringBuilder line = new StringBuilder(intent.getAction());
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    // String arrays are printed element by element, because their own toString
                    // shows only the type and a hash; other extras use their toString, and a null
                    // value prints as "null".
                    line.append(' ').append(key).append('=').append(value instanceof String[] ? Arrays.toString((String[]) value) : value);
                }
            }
            System.out.println(line);
        }
    }
}
