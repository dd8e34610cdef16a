/*
 * Answers settings queries from other apps by broadcast. onReceive checks the request extras: an
 * app name is required, plus a list of setting keys or a regex pattern, and the list must be an
 * ArrayList. An invalid request gets an immediate error response. A valid one is handed to
 * _sendSettings, which reads the shared preferences on a new thread and broadcasts the found
 * values back. Responses carry the app name as their category and require the service permission.
 * All preference access is synchronized on the one static SharedPreferences object.
 */
package com.motorola.blur.service.blur;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receiver for intents that allow other apps to query the settings used by the CCE.
 * An app stating its appName can use an intent to the CCE to make settings queries.
 */
public class SharedSettingsReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "CCE";
    private static final String PREFS_NAME = "blur_services_config";
    private static final boolean LOCAL_LOGV = false;
    /**
     * Created lazily by the first worker thread and shared by all later requests; it is also the
     * lock for every read.
     */
    private static SharedPreferences mPrefs;

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        boolean reqError = false;

        // check for the CCE_SEND_SETTINGS intent
        if (action.equals("com.motorola.cce.Actions.CCE_SEND_SETTINGS")) {
            String appName = intent.getStringExtra("com.motorola.cce.sharedsettings.appName");
            String settingPattern = intent.getStringExtra("com.motorola.cce.sharedsettings.settingsPattern");
            final Serializable settingsList = intent.getSerializableExtra("com.motorola.cce.sharedsettings.settingsList");
            final boolean defaultsOk = intent.getBooleanExtra("com.motorola.cce.sharedsettings.defaultsOk", false);
            
            // A missing name gets no response at all, since without it there is no category to
            // address a reply to.
            if(appName == null || appName.equals("")){
                Log.i(LOG_TAG, "App Name not specified .. ignoring request");
                return;
            }

            Log.d(LOG_TAG, "App " + appName + " requested CCE to send settings");
            // app name present; check if any settings given
            if((settingsList == null) && (settingPattern == null)){
                Log.i(LOG_TAG, "No setting list or pattern found .. ignoring request");
                reqError = true;
            }

            // Any other serializable type marks the request invalid, so the cast below only ever
            // sees an ArrayList or null.
            if((settingsList != null )){
                if (!(settingsList instanceof ArrayList<?>)) {
                    Log.i(LOG_TAG, "Expecting settingsList as a HashMap but got some other object .. ignoring request");
                    reqError = true;
                }
            }

            if(!reqError) {
                 this._sendSettings(context, appName, (ArrayList<String>) settingsList, settingPattern, defaultsOk);
            } else {
                // The error reply is addressed through the app name as a category, the same way as
                // a successful reply.
                Intent settingsIntent = new Intent("com.motorola.cce.Actions.CCE_SEND_SETTINGS_RESPONSE");
                settingsIntent.putExtra("com.motorola.cce.sharedsettings.error", "com.motorola.cce.sharedsettings.errorInvalidParam");
                settingsIntent.addCategory(appName);
                context.sendBroadcast(settingsIntent, "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE");
            }
        }
    }

    /**
     * Returns every non-CCE-category preference whose whole key matches the regex, with values
     * turned to strings; it returns null when the pattern fails to compile or reading fails.
     */
    private static HashMap<String,String> _querySettingsByPattern(String settingsPattern) {
        synchronized(mPrefs) {
            Map<String, ?> allPrefs = mPrefs.getAll();
            HashMap<String, String> list = new HashMap<String, String>();
            try {
                Pattern pattern = Pattern.compile(settingsPattern);
                for (Map.Entry<String, ?> entry : allPrefs.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue().toString();
                    Matcher matcher = pattern.matcher(key);
                    // matches() needs the full key to match, so "mmapi" alone matches only that
                    // exact key, while "mmapi.*" matches every key that starts with it.
                    if(matcher.matches()) {
                        // Do not send CCE category settings
                        boolean ignore = false;
                        Configuration config = Configuration.getConfig(key);
                        if(config != null) {
                            Configuration.Category category = config.category();
                            if(category != null)
                                ignore = (category == Configuration.Category.CCE);
                        }
                        if(!ignore) 
                            list.put(key,value);
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "_querySettingsByPattern() failed to read shared prefs: " + e);
                return null;
            }
            return list;
        }
    }

    private void _sendSettings(final Context context, final String appName, final ArrayList<String> settingsList, final String pattern, final boolean defaultsOk){
        Runnable task = new Runnable() {
            @Override
            public void run() {

                // Prefs are loaded off the receiver's thread, inside the worker, so the disk read
                // does not run in onReceive.
                if(mPrefs == null)
                    mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                
                // Holding the lock across the reads and the pattern query gives a consistent view;
                // _querySettingsByPattern locks the same object again, which Java allows.
                synchronized (mPrefs) {
                    HashMap<String, String> settingsValues = new HashMap<String, String>();
                    Intent settingsIntent = new Intent("com.motorola.cce.Actions.CCE_SEND_SETTINGS_RESPONSE");
                    settingsIntent.addCategory(appName);
                    // Check if the device id is set, if not
                    // do NOT allow app to perform queries
                    String deviceId = mPrefs.getString(Configuration.MMAPI_DEVICE_ID.dbName(), "");

                    // Until a device ID is stored, queries are refused unless the caller accepted
                    // defaults through defaultsOk.
                    if (defaultsOk || (deviceId != null && !deviceId.equals(""))) {
            	        // Build a HashMap of configuration settings/values to be sent to the app
                        if(settingsList != null) {
                            Iterator<String> it = settingsList.iterator();
                            while (it.hasNext()) {
                                String key = it.next();
                                // Do not send CCE category settings
                                Configuration config = Configuration.getConfig(key);
                                if(config != null) {
                                    Configuration.Category category = config.category();
                                    // CCE-category keys are skipped silently; they are not
                                    // reported as errors.
                                    if((category != null) && category == Configuration.Category.CCE)
                                        continue;
                                }
                                String value = mPrefs.getString(key, null);
                                // Keys with no stored value are left out of the reply, so the
                                // caller must treat a missing key as unset.
                                if(value != null){
                                    settingsValues.put(key, value);
                                }
                            }
                        }
            
                        String error = "com.motorola.cce.sharedsettings.errorOk";
                        // An empty pattern is ignored, and pattern matches overwrite list values
                        // for the same key.
                        if(pattern != null && pattern.length() > 0){
                            HashMap<String, String> settingsFromPattern = _querySettingsByPattern(pattern);
                            if(settingsFromPattern != null) {
                                Iterator<Map.Entry<String, String>> it = settingsFromPattern.entrySet().iterator();
                                while (it.hasNext()) {
                                    Map.Entry<String, String> pairs = it.next();
                                    settingsValues.put(pairs.getKey(), pairs.getValue());
                                    it.remove(); // avoids a ConcurrentModificationException
                                }
                            } else {
                                // the pattern could not be used, such as one of invalid syntax
                                error = "com.motorola.cce.sharedsettings.errorInvalidParam";
                            }
                        }
            
                        // An unusable pattern sets the error code but still sends any values found
                        // from the explicit list.
                        settingsIntent.putExtra("com.motorola.cce.sharedsettings.error", error);
                        settingsIntent.putExtra("com.motorola.cce.sharedsettings.settingsValues",
                                settingsValues);
                    } else {
                        Log.i(LOG_TAG, "_sendSettings: Error device is not provisioned yet");
                        settingsIntent.putExtra("com.motorola.cce.sharedsettings.error",
                            "com.motorola.cce.sharedsettings.errorDeviceNotProvisioned");
            	    }
                    context.sendBroadcast(settingsIntent,
                            "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE");
                }
            }
        };

        // A plain thread is started per request with no limit or pooling, and onReceive returns
        // before the reply is sent.
        Thread thread = new Thread(task);
        thread.start();
    }
}
