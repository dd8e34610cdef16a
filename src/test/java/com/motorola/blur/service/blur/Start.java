package com.motorola.blur.service.blur;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (not a test; it asserts nothing): starts the app the way Android would, with
 * Robolectric as its host. It starts the stand-ins from stubs/, points the app at them through
 * its settings, delivers BOOT_COMPLETED to StartupReceiver, creates the service that asks for,
 * runs the main looper for RUN_SECONDS and prints the app's log lines and the broadcasts it sent.
 * Run with: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final int RUN_SECONDS = 20;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        ShadowAlarmManager.setAutoSchedule(true);
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences settings = app.getSharedPreferences("blur_services_config", Context.MODE_PRIVATE);

        // ---- stand-ins from stubs/ and the settings that point the app at them, one line each ----
        // cloud: standin.CloudStandIn started here; MMAPI_URL (with MMAPI_URL_OVERRIDE "true") written to settings
        standin.CloudStandIn cloud = new standin.CloudStandIn();
        cloud.start();
        standin.CloudStandIn.trustThisJvm();
        settings.edit().putString(Configuration.MMAPI_URL.dbName(), cloud.getHostPort())
                .putString(Configuration.MMAPI_URL_OVERRIDE.dbName(), "true").commit();
        System.out.println("---- cloud stand-in at " + cloud.getHostPort());
        // ---- end of stand-ins ----

        System.out.println("---- BOOT_COMPLETED");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        System.out.println("---- starting " + started.getComponent().getClassName());
        Robolectric.buildService(BlurServiceMother.class, started).create();

        for (int i = 0; i < RUN_SECONDS * 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(250);
        }

        System.out.println("---- broadcasts sent");
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            StringBuilder line = new StringBuilder(intent.getAction());
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    line.append(' ').append(key).append('=').append(extras.get(key));
                }
            }
            System.out.println(line);
        }
    }
}
