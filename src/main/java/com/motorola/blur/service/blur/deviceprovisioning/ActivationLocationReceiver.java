/*
 * Starts the activation location reporting work from two broadcasts. The first is a provisioning
 * response whose error extra is ERROR_OK. The second is the periodic event the polling manager
 * sends after the service registers for retries. On a successful provisioning, unless the stored
 * enable setting is the string false, it saves the elapsed-realtime clock under timestamp in
 * ActivationLocationSettings and then queues ActivationLocationService as wakeful work, so the
 * service can tell how long ago provisioning finished. Polling events are dropped while the
 * service reports itself running, so repeated polls do not queue overlapping runs.
 */
package com.motorola.blur.service.blur.deviceprovisioning;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.motorola.blur.service.blur.Configuration;
import com.motorola.ccc.util.WakefulIntentService;

/**
 * A BroadcastReceiver for activation location reporting. Trigger activation
 * location service when provision complete successfully or when the
 * registration is granted by PollingManager.
 * 
 */
public final class ActivationLocationReceiver extends BroadcastReceiver {

    private static final String TAG = "ActivationLocation";

    private static final boolean DEBUG_ENABLED = ActivationLocationService.DEBUG_ENABLED;
    private static final String PREFS_NAME = "blur_services_config";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            if ("com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE_RESPONSE".equals(intent.getAction())) {
                // Any status other than ERROR_OK, including a missing extra, is only logged and
                // starts nothing.
                String status = intent.getStringExtra("com.motorola.blur.service.blur.deviceprovisioning.error");
                Log.i(TAG, "Provisioning status received: " + status);
                if ("ERROR_OK".equals(status)) {
                    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                            Context.MODE_PRIVATE);
                    // The setting is read as a string and only the exact lowercase text false
                    // disables reporting; a missing key falls back to the configured default.
                    String enabled = prefs.getString(Configuration.ACTIVATION_LOCATION_ENABLED.dbName(),
                            Configuration.ACTIVATION_LOCATION_ENABLED.defaultValue());
                    if (!enabled.equals("false")) {
                        // elapsedRealtime counts since boot, so the stored value is only
                        // comparable with the service's own elapsedRealtime reading within the
                        // same boot.
                        long now = SystemClock.elapsedRealtime();
                        // record the timestamp and use it in the following wake
                        // intent service to compute since how long it already
                        // started.
                        ActivationLocationSettings settings = ActivationLocationSettings
                                .getInstance(context);
                        settings.setLong("timestamp", now);

                        WakefulIntentService.sendWakefulWork(context, ActivationLocationService.class);
                    } else {
                        Log.i(TAG, "Activation location reporting not enabled!");
                    }
                }
            } else if (ActivationLocationService.ACTION_POLLING_MANAGER.equals(intent.getAction())) {
                Log.i(TAG, "The event from polling manager received!");
                // isRunning reads a static flag that the service sets in onCreate and clears in
                // onDestroy.
                if (ActivationLocationService.isRunning()) {
                    // ignore retries if the service already started.
                    if (DEBUG_ENABLED) // debug info
                        Log.d(TAG, "Activation Location reporting in progress still ..");
                } else {
                    WakefulIntentService.sendWakefulWork(context, ActivationLocationService.class);
                }
            }
        }
    }
}
