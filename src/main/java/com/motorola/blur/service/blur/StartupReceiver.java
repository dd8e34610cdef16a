/*
 * Starts the BlurServiceMother service when any intent that reaches this receiver shows it is
 * needed. A boot-completed intent always starts it. A package-replaced intent is considered only
 * for packages whose name contains the given package string. Any other intent, including a
 * matching package replacement, starts the service only when isServiceRunning finds it absent from
 * the running-services list.
 */
package com.motorola.blur.service.blur;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.List;

/**
 * BroadcastReceiver that starts up the Blur Services on boot, or when they
 * are not running.
 */
public class StartupReceiver extends BroadcastReceiver {
    static final String LOG_TAG = "BlrStrtRcvr";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The match is a substring test, so any package whose name contains this string qualifies.
        if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
            // Skip this intent unless the replaced package is a "com.motorola.ccc" package.
            Uri data = intent.getData();
            if (data == null) {
                return;
            }

            String pkgName = data.getSchemeSpecificPart();
            if ((pkgName == null) || !pkgName.contains("com.motorola.ccc")) {
                return;
            }
        }

        // Boot always starts the service; every other intent starts it only when no running
        // instance is found.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) 
                || !isServiceRunning(context)) {
            Log.d(LOG_TAG, "starting Blur Services");
            Intent myIntent = new Intent(context, BlurServiceMother.class);
            ComponentName service = context.startService(myIntent);
            if(service != null)
                Log.i(LOG_TAG, "Blur Services started: " + service.toShortString());
            else
                Log.w(LOG_TAG, "Blur Services start failed.");
        }
    }

    public static boolean isServiceRunning(Context ctx) {
        ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans all running services and compares class names; an empty or null list counts as not
        // running.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if(services == null || services.size() <= 0)
            return false;

        for (int i = 0; i < services.size(); i++) {
            ActivityManager.RunningServiceInfo  info = services.get(i);
            String serviceName = info.service.getClassName();
            if (serviceName.equals(BlurServiceMother.class.getName()))
                return true;
        }
        return false;
    }
}
