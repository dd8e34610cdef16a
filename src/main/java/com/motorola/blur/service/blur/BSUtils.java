/*
 * Static helpers shared by the service's parts. Broadcasts and receivers here are tied to the
 * service's permission, so both sides of an exchange need it, and startService and bindService pin
 * their intents to this package. Reads of system properties and the settings db catch runtime
 * failures and answer with an empty string, null or false instead. The device queries read locale,
 * radio, device admin and serial number at call time, with nothing cached.
 */
package com.motorola.blur.service.blur;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.Locale;

/**
 * Helpers shared by the service's parts: broadcasts and receivers guarded by the service's
 * permission, starting and binding this package's services, system properties and the common
 * settings db, and what the device is.
 */
public final class BSUtils {

    private static final String LOG_TAG = "BSUtils";

    /** Broadcasts of the service and its receivers need this permission. */
    public static final String PERMISSION_INTERACT_BLUR_SERVICE =
        "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE";

    private static final String PROP_BLUR_VERSION = "ro.build.version.full";
    private static final String PROP_MULTISIM_CONFIG = "persist.radio.multisim.config";
    private static final String PROP_SERIAL_NO = "ro.serialno";

    private BSUtils() {
    }

    // ---- broadcasts, receivers, services

    public static void sendBroadcast(Context context, Intent intent) {
        // Only receivers whose app holds the permission get the broadcast.
        context.sendBroadcast(intent, PERMISSION_INTERACT_BLUR_SERVICE);
    }

    /**
     * Registers a receiver that only hears broadcasters holding the service's permission.
     */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // A null scheduler runs onReceive on the process's main thread. The return value is a
        // matching sticky broadcast or null, as with Context.registerReceiver.
        return context.registerReceiver(receiver, filter, PERMISSION_INTERACT_BLUR_SERVICE, null);
    }

    /**
     * A receiver that is not (or no longer) registered is only logged.
     */
    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        // Lets callers unregister in teardown paths without first tracking whether registration
        // ever happened.
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Log.w(LOG_TAG, "unregisterReceiver(): receiver not registered: " + receiver);
        }
    }

    /**
     * Starts a service of this package.
     */
    public static ComponentName startService(Context context, Intent intent) {
        // Setting the package changes the caller's intent in place and keeps it from resolving to
        // another app's service.
        intent.setPackage(context.getPackageName());
        return context.startService(intent);
    }

    /**
     * Binds to a service of this package.
     */
    public static boolean bindService(Context context, Intent intent, ServiceConnection conn, int flags) {
        intent.setPackage(context.getPackageName());
        return context.bindService(intent, conn, flags);
    }

    // ---- system properties

    /**
     * The blur version of the build (for example Blur_Version.0.0.1.MB200.Blurdev.en.US), or ""
     * when the build has none.
     */
    public static String getBlurVersion() {
        return getSystemStringProperty(PROP_BLUR_VERSION);
    }

    /**
     * @return the property's value, "" when it is not set
     */
    public static String getSystemStringProperty(String name) {
        // Any runtime failure while reading gives the same empty string as an unset property, so
        // callers can't tell the two apart.
        try {
            return SystemProperties.get(name, "");
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "getSystemStringProperty(): cannot read " + name, e);
            return "";
        }
    }

    // ---- the common settings db

    public static String getStringFromSettingsProvider(Context context, String name) {
        // Null means either that no such setting exists or that the read failed.
        try {
            return Settings.System.getString(context.getContentResolver(), name);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "getStringFromSettingsProvider(): cannot read " + name + ": " + e);
            return null;
        }
    }

    /**
     * @return false when the settings db refused the value
     */
    public static boolean storeStringToSettingsProvider(Context context, String name, String value) {
        try {
            // putString reports false when the write did not go through; an exception is logged
            // and also gives false.
            return Settings.System.putString(context.getContentResolver(), name, value);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "storeStringToSettingsProvider(): cannot store " + name + ": " + e);
            return false;
        }
    }

    // ---- the device

    /**
     * The current locale as language-COUNTRY, for example en-US; the language alone when no
     * country is set.
     */
    public static String composeLangString() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        // For example, an en_US locale gives en-US and a bare fr locale gives fr; the check also
        // covers a null country.
        return country == null || country.length() == 0 ? locale.getLanguage()
                : locale.getLanguage() + "-" + country;
    }

    /**
     * True when the radio is set up for more than one SIM (dsds, dsda, tsts).
     */
    public static boolean isMultiSimDevice() {
        String config = getSystemStringProperty(PROP_MULTISIM_CONFIG);
        // This is an exact, case-sensitive match; an unset property reads as an empty string and
        // gives false.
        return "dsds".equals(config) || "dsda".equals(config) || "tsts".equals(config);
    }

    public static boolean isCDMAOnlyDevice(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as not CDMA, and any phone type other than
        // PHONE_TYPE_CDMA gives false.
        return tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA;
    }

    /**
     * True when a device admin of this package is active.
     */
    public static boolean isDeviceAdminActive(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm == null) {
            return false;
        }
        // getActiveAdmins may return null when no admin is active, hence the check. One admin
        // component from this package is enough for true.
        List<ComponentName> admins = dpm.getActiveAdmins();
        if (admins != null) {
            for (ComponentName admin : admins) {
                if (context.getPackageName().equals(admin.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The device's barcode (its serial number); never null, "" when the device has none.
     */
    public static String readBarcode() {
        String barcode = getSystemStringProperty(PROP_SERIAL_NO);
        // The property wins when it is set. Build.SERIAL fills in only when the property is empty
        // and the build reports a serial other than Build.UNKNOWN, so the result is never null.
        if (barcode.length() == 0 && Build.SERIAL != null && !Build.UNKNOWN.equals(Build.SERIAL)) {
            barcode = Build.SERIAL;
        }
        return barcode;
    }
}
