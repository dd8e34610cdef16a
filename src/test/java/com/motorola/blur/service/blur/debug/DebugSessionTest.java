/*
 * Tests the debug commands the service answers over broadcasts. setUp registers one receiver for
 * both the command list and the debug messages, then creates the service. The run helper clears
 * the collected replies, sends a command and rebuilds the reply text on every poll until the
 * expected phrase appears. The tests compare that text with what BlurServiceMother reports
 * directly. The ping test points the service at a CloudStandIn, then stops that server to get the
 * failure message.
 */
package com.motorola.blur.service.blur.debug;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.motorola.blur.debug.client.DebugCommand;
import com.motorola.blur.debug.client.DebugSessionManager;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.Stat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.CloudStandIn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A debug client's broadcasts to the manifest-declared debug session manager of the started service. */
@RunWith(RobolectricTestRunner.class)
public class DebugSessionTest {

    /**
     * Every command action is this prefix plus the command name, and each reply echoes the full
     * action back.
     */
    private static final String PREFIX = "com.motorola.blur.service.blur.debug.";

    /**
     * Collects every reply the receiver gets; run clears it before each command.
     */
    private final List<Intent> mReplies = new CopyOnWriteArrayList<Intent>();
    private Application mApp;
    private ServiceController<BlurServiceMother> mService;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // One filter covers both the wakeup's command list and the commands' message broadcasts.
        IntentFilter filter = new IntentFilter(DebugSessionManager.ACTION_COMMAND_LIST);
        filter.addAction(DebugCommand.ACTION_DEBUG_MESSAGE);
        mApp.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mReplies.add(intent);
            }
        }, filter);
        mService = Robolectric.buildService(BlurServiceMother.class).create();
    }

    @After
    public void tearDown() {
        mService.destroy();
    }

    /** Sends the command's action and returns its output once a message containing {@code until} came back. */
    private String run(String action, String params, String until) throws Exception {
        // Clearing first keeps replies to an earlier command from completing this one.
        mReplies.clear();
        Intent intent = new Intent(PREFIX + action);
        if (params != null) {
            intent.putExtra(DebugCommand.EXTRA_PARAMS, params);
        }
        mApp.sendBroadcast(intent);
        // Gives the command 20 seconds of real time; each poll idles the main looper and then
        // sleeps 20 ms.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // The output is rebuilt from all replies on each poll, so it is every message so far
            // joined in arrival order.
            StringBuilder out = new StringBuilder();
            boolean done = false;
            for (Intent reply : mReplies) {
                String msg = reply.getStringExtra(DebugCommand.EXTRA_MESSAGE);
                // Every reply must name this command's action; a reply for any other action fails
                // the test at once.
                assertEquals(PREFIX + action, reply.getStringExtra(DebugCommand.EXTRA_COMMAND_ACTION));
                out.append(msg);
                // The command counts as finished once any message contains until; the tests pick a
                // phrase such that the whole output has arrived by then.
                done |= msg.contains(until);
            }
            if (done) {
                return out.toString();
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no answer containing '" + until + "' to " + action + ": " + mReplies);
    }

    @Test
    public void wakeupListsTheThreeCommands() {
        // Unlike the commands, the wakeup is answered within one idle of the main looper, so no
        // polling is needed.
        mApp.sendBroadcast(new Intent(PREFIX + "BlurServices.WAKEUP"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, mReplies.size());
        Intent list = mReplies.get(0);
        assertEquals(DebugSessionManager.ACTION_COMMAND_LIST, list.getAction());
        assertEquals("Blur Service", list.getStringExtra(DebugCommand.EXTRA_APP_NAME));
        assertArrayEquals(new String[] {"Vital Statistics", "Running stats", "Ping Server"},
                list.getStringArrayExtra(DebugSessionManager.EXTRA_DISPLAY_NAMES));
        assertArrayEquals(new String[] {PREFIX + "VitalStatistics", PREFIX + "RunningStats", PREFIX + "PingServer"},
                list.getStringArrayExtra(DebugSessionManager.EXTRA_ACTIONS));
        // Help texts line up with the actions, so index 1 is the Running stats help, which must
        // mention the 'd' parameter.
        assertTrue(list.getStringArrayExtra(DebugSessionManager.EXTRA_HELPS)[1].contains("'d'"));
    }

    @Test
    public void vitalStatisticsReturnsVitalStats() throws Exception {
        // The run waits for the current-value line, and the whole joined output must equal
        // getVitalStats.
        String out = run("VitalStatistics", null, "Notification mechanism: current value");
        assertEquals(BlurServiceMother.getVitalStats(), out);
    }

    @Test
    public void runningStatsGroupedByLevelAndSortedByDate() throws Exception {
        // The sleeps give the three stats distinct timestamps so date order is fixed: test.z is
        // set before test.a.
        Stat.Single.newInstance("test.low", BlurServiceMother.StatLevels.LOW).set("lowest");
        Thread.sleep(5);
        Stat.Single.newInstance("test.z", BlurServiceMother.StatLevels.HIGH).set("older");
        Thread.sleep(5);
        Stat.Single.newInstance("test.a", BlurServiceMother.StatLevels.HIGH).set("newer");

        // no parameter: by level, then by name
        String out = run("RunningStats", null, "Running Stats");
        assertEquals(BlurServiceMother.getRunningStats(false), out);
        // Ordered by level first, so HIGH comes before LOW, and by name within a level, so test.a
        // comes before test.z.
        assertTrue(out.indexOf("test.a: newer") < out.indexOf("test.z: older"));
        assertTrue(out.indexOf("test.z: older") < out.indexOf("test.low: lowest"));

        // 'd': by level, then by date
        out = run("RunningStats", "d", "Running Stats");
        assertEquals(BlurServiceMother.getRunningStats(true), out);
        // Ordered by date within a level, oldest first: test.z comes before test.a, and the LOW
        // stat is still last.
        assertTrue(out.indexOf("test.z: older") < out.indexOf("test.a: newer"));
        assertTrue(out.indexOf("test.a: newer") < out.indexOf("test.low: lowest"));
    }

    @Test
    public void pingServerReturnsBuildPageOrException() throws Exception {
        CloudStandIn cloud = new CloudStandIn();
        cloud.start();
        try {
            // The URL set here is the one PingServer reports it is pinging.
            BlurServiceMother.setConfigValue(Configuration.MMAPI_URL.dbName(), cloud.getHostPort(), false);
            String out = run("PingServer", null, "data:");
            assertTrue(out, out.contains("Attempting to ping server " + cloud.getHostPort()));
            assertTrue(out, out.contains("Ping worked! \ndata: <html><body>blur-services-1.0 build time: "));

            // With the cloud stopped, the same command must report a ConnectException instead.
            cloud.stop();
            out = run("PingServer", null, "Got exception");
            assertTrue(out, out.contains("Got exception trying to ping server: java.net.ConnectException"));
        } finally {
            cloud.stop();
        }
    }
}
