package standin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import com.motorola.blur.service.blur.Configuration;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * What the tests that run the service against the stand-ins share: starting them with the
 * service's settings pointed at them, and waiting for the service's threads.
 */
public final class StandIns {

    private StandIns() {
    }

    /** Starts the cloud on the registry, trusts its certificate and points MMAPI_URL at it. */
    public static CloudStandIn startCloud(DeviceRegistry registry, SharedPreferences settings) throws IOException {
        CloudStandIn cloud = new CloudStandIn(registry);
        cloud.start();
        CloudStandIn.trustThisJvm();
        // MMAPI_URL takes host:port with no scheme; commit() returns after the write, so the
        // values are stored when this method returns.
        settings.edit().putString(Configuration.MMAPI_URL.dbName(), cloud.getHostPort())
                .putString(Configuration.MMAPI_URL_OVERRIDE.dbName(), "true").commit();
        return cloud;
    }

    /** Starts the push server on the registry and points both XMPP ports at it. */
    public static XmppStandIn startXmpp(DeviceRegistry registry, SharedPreferences settings) throws IOException {
        XmppStandIn xmpp = new XmppStandIn(registry, "localhost");
        xmpp.start();
        settings.edit().putString(Configuration.XMPP_PORT_PRIVATE.dbName(), String.valueOf(xmpp.getPort()))
                .putString(Configuration.XMPP_PORT_PUBLIC.dbName(), String.valueOf(xmpp.getPort())).commit();
        return xmpp;
    }

    /** Runs the main looper until the condition holds, failing after millis. */
    public static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
        // With millis 1000 and a quick condition, this allows about 50 rounds of 20 ms sleeps.
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Runs tasks queued on the main looper, such as those GCMRegistrar.register posts; the
            // sleep gives background threads time to run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A final drain runs tasks posted while the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
