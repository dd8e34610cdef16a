package com.motorola.blur.service.blur;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedSettingsReceiverTest {

    private static final String PREFIX = "com.motorola.cce.sharedsettings.";

    private Intent _ask(Context ctx, Serializable list, String pattern) throws Exception {
        final Intent[] answer = new Intent[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answer[0] = intent;
            }
        };
        IntentFilter filter = new IntentFilter("com.motorola.cce.Actions.CCE_SEND_SETTINGS_RESPONSE");
        filter.addCategory("tn");
        ctx.registerReceiver(receiver, filter);
        Intent ask = new Intent("com.motorola.cce.Actions.CCE_SEND_SETTINGS")
                .putExtra(PREFIX + "appName", "tn");
        if (list != null) {
            ask.putExtra(PREFIX + "settingsList", list);
        }
        if (pattern != null) {
            ask.putExtra(PREFIX + "settingsPattern", pattern);
        }
        ctx.sendBroadcast(ask);
        // the answer is sent from a worker thread
        for (int i = 0; i < 500 && answer[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        ctx.unregisterReceiver(receiver);
        return answer[0];
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> _values(Intent answer) {
        assertEquals(PREFIX + "errorOk", answer.getStringExtra(PREFIX + "error"));
        return (Map<String, String>) answer.getSerializableExtra(PREFIX + "settingsValues");
    }

    @Test
    public void settingsAnsweredByListAndPatternWithoutCceOnes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE");
        String url = Configuration.MMAPI_URL.dbName();
        String token = Configuration.MMAPI_SESSION_TOKEN.dbName();   // a CCE setting
        ArrayList<String> list = new ArrayList<String>(Arrays.asList(url, token, "absent"));

        assertEquals(PREFIX + "errorDeviceNotProvisioned",
                _ask(app, list, null).getStringExtra(PREFIX + "error"));
        assertEquals(PREFIX + "errorInvalidParam",
                _ask(app, null, null).getStringExtra(PREFIX + "error"));
        assertEquals(PREFIX + "errorInvalidParam",
                _ask(app, new HashMap<String, String>(), null).getStringExtra(PREFIX + "error"));

        app.getSharedPreferences("blur_services_config", 0).edit()
                .putString(Configuration.MMAPI_DEVICE_ID.dbName(), "dev-1")
                .putString(url, "cloud.local").putString(token, "secret")
                .putString("tn.refresh", "60").commit();

        Map<String, String> expected = new HashMap<String, String>();
        expected.put(url, "cloud.local");
        assertEquals(expected, _values(_ask(app, list, null)));

        expected.put(Configuration.MMAPI_DEVICE_ID.dbName(), "dev-1");
        assertEquals(expected, _values(_ask(app, null, "blur\\.service\\.mmapi\\..*")));

        expected.clear();
        expected.put(url, "cloud.local");
        expected.put("tn.refresh", "60");
        assertEquals(expected, _values(_ask(app, new ArrayList<String>(Arrays.asList(url)), "tn\\..*")));
    }
}
