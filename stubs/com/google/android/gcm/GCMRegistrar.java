// Stand-in for Google's GCM client library (com.google.android.gcm.GCMRegistrar), which is not
// served, together with the app's GCM intent service that would receive its results. register()
// keeps a registration id for the sender and, like the real client answering later, then
// broadcasts com.motorola.ccc.gcm.ACTION_GCM_REGISTRATION to the app, whose BlurServiceMother
// picks the id up through getRegistrationId(); a registration without a sender fails and reports
// BlurServiceMother.gcmRegisterFailed(). unregister() clears the id and broadcasts the same
// action. checkDevice() and checkManifest() check nothing. No network is used.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.motorola.blur.service.blur.BlurServiceMother;

import java.util.UUID;

public final class GCMRegistrar {
    private static final String TAG = "GCMRegistrar";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_SENDER_ID = "senderId";
    private static final String ACTION_GCM_REGISTRATION = "com.motorola.ccc.gcm.ACTION_GCM_REGISTRATION";

    private GCMRegistrar() {
    }

    /**
     * The real library throws UnsupportedOperationException when the device cannot use GCM; this
     * stub always returns.
     */
    public static void checkDevice(Context context) {
    }

    /**
     * The real library throws IllegalStateException when the manifest lacks the needed permissions
     * or receiver; this stub does not check.
     */
    public static void checkManifest(Context context) {
    }

    public static void register(final Context context, final String... senderIds) {
        final String sender = senderIds != null && senderIds.length > 0 ? senderIds[0] : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (sender == null || sender.trim().isEmpty()) {
                    Log.w(TAG, "register(): no sender id, registration failed");
                    BlurServiceMother.getInstance().gcmRegisterFailed();
                    return;
                }
                String regId = "gcm-" + sender + "-" + UUID.randomUUID().toString().replace("-", "");
                _prefs(context).edit().putString(PROPERTY_REG_ID, regId)
                        .putString(PROPERTY_SENDER_ID, sender).commit();
                Log.i(TAG, "registered for sender " + sender + ": " + regId);
                _notifyApp(context);
            }
        });
    }

    public static void unregister(final Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                _prefs(context).edit().clear().commit();
                Log.i(TAG, "unregistered");
                _notifyApp(context);
            }
        });
    }

    public static String getRegistrationId(Context context) {
        // The real library returns "" once the app version differs from the one that registered;
        // this stub keeps the id.
        return _prefs(context).getString(PROPERTY_REG_ID, "");
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    private static SharedPreferences _prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static void _notifyApp(Context context) {
        Intent intent = new Intent(ACTION_GCM_REGISTRATION);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
