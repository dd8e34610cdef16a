/*
 * Checks how the app answers a settings request broadcast. _ask sends a request for app "tn" with
 * a list, a regex pattern or both. It waits for the response broadcast and returns that response's
 * error string, copying any returned values into the caller's map. The test first asks before any
 * device id is stored. It then writes the settings store the app reads and checks that list and
 * pattern answers are merged and that the session token never appears in an answer.
 */
package com.motorola.blur.service.blur;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.os.Looper;

import java.io.Serializable;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedSettingsReceiverTest {

    private static final String P = "com.motorola.cce.sharedsettings.";
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** @return the error of the answer, its values put in values */
    private String _ask(Serializable list, String pattern, Map<String, String> values) throws Exception {
        final Intent[] answer = new Intent[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                answer[0] = intent;
            }
        };
        IntentFilter filter = new IntentFilter("com.motorola.cce.Actions.CCE_SEND_SETTINGS_RESPONSE");
        // The response carries the requesting app name as its category, so this filter catches
        // only answers to "tn".
        filter.addCategory("tn");
        mApp.registerReceiver(receiver, filter);
        mApp.sendBroadcast(new Intent("com.motorola.cce.Actions.CCE_SEND_SETTINGS")
                .putExtra(P + "appName", "tn").putExtra(P + "settingsList", list)
                .putExtra(P + "settingsPattern", pattern));
        // the answer comes from a worker thread
        for (int i = 0; i < 500 && answer[0] == null; i++) {
            // Up to 500 rounds of idling the main looper and sleeping 10 ms give the worker about
            // five seconds; idling is what delivers the response to the receiver.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        mApp.unregisterReceiver(receiver);
        // values is cleared first, so after each call the map holds only the latest answer, and an
        // answer without settingsValues leaves it empty.
        values.clear();
        Serializable got = answer[0].getSerializableExtra(P + "settingsValues");
        if (got != null) {
            values.putAll((Map<String, String>) got);
        }
        return answer[0].getStringExtra(P + "error");
    }

    @Test
    public void settingsAnsweredByListAndPatternWithoutCceOnes() throws Exception {
        shadowOf(mApp).grantPermissions("com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE");
        String url = Configuration.MMAPI_URL.dbName();
        String token = Configuration.MMAPI_SESSION_TOKEN.dbName();   // a CCE setting
        String id = Configuration.MMAPI_DEVICE_ID.dbName();
        ArrayList<String> list = new ArrayList<String>(Arrays.asList(url, token, "absent"));
        Map<String, String> values = new HashMap<String, String>();

        // No device id is stored yet, so a well-formed request is refused as not provisioned.
        assertEquals(P + "errorDeviceNotProvisioned", _ask(list, null, values));
        // A missing list with no pattern, or a list sent as a map instead of an ArrayList, is
        // rejected as invalid even before the device is provisioned.
        assertEquals(P + "errorInvalidParam", _ask(null, null, values));
        assertEquals(P + "errorInvalidParam", _ask(new HashMap<String, String>(), null, values));

        mApp.getSharedPreferences("blur_services_config", 0).edit().putString(id, "dev-1")
                .putString(url, "cloud").putString(token, "secret").putString("tn.x", "60").commit();
        // Of url, token and the never-written "absent", only url comes back: missing keys are
        // skipped and the token, though stored, is withheld.
        assertEquals(P + "errorOk", _ask(list, null, values));
        assertEquals(Collections.singletonMap(url, "cloud"), values);
        _ask(null, "blur\\.service\\.mmapi\\..*", values);
        assertEquals(new HashMap<String, String>(Map.of(url, "cloud", id, "dev-1")), values);
        // List and pattern combine: url comes from the list and tn.x from the pattern.
        _ask(new ArrayList<String>(Arrays.asList(url)), "tn\\..*", values);
        assertEquals(new HashMap<String, String>(Map.of(url, "cloud", "tn.x", "60")), values);
    }
}
