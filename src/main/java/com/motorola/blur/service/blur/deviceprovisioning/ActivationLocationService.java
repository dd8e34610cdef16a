/*
 * Runs one activation location report on a wakeful background worker. It checks that the
 * provisioning timestamp is still inside a one-hour window, then collects location data, uploads
 * it and decides whether to keep retrying. Retries are driven by the polling manager: a retriable
 * outcome registers this app for a broadcast every five minutes, which ActivationLocationReceiver
 * turns back into another run. A final outcome unregisters and reports success or failure through
 * a check-in event. After every run the cached data entry in ActivationLocationSettings is
 * removed, and a static flag tracks the service's lifetime so the receiver can skip poll events
 * during a run.
 */
package com.motorola.blur.service.blur.deviceprovisioning;

import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.pollingmanager.IPollingManagerService;
import com.motorola.blur.service.blur.pollingmanager.PollingManagerService;
import com.motorola.blur.util.CheckinEventWrapper;
import com.motorola.ccc.util.WakefulIntentService;

/**
 * A service to report device activation location to server.
 * 
 */
public class ActivationLocationService extends
        WakefulIntentService {

    static final String TAG = "ActivationLocation";
    static final boolean DEBUG_ENABLED = Log.isLoggable(TAG, Log.DEBUG);

    private static final String APP_NAME = "ActivationLocation";
    private static final String APP_SECRET = "ActivationLocation.APP_SECRET";
    /**
     * 5 * 60 * 1000 = 300000 ms, used both as the delay before the first poll and as the repeat
     * interval.
     */
    private static final int POLL_INTERVAL = 5 * 60 * 1000;
    static final String ACTION_POLLING_MANAGER = "com.motorola.activationlocation.ACTION_POLLING_MANAGER";

    private static final String CHECKIN_EVENT_TAG = "MOT_DEVICE_STATS_L3";
    private static final String CHECKIN_EVENT_ID = "ActivationLocationReport";
    private static final String CHECKIN_EVENT_VERSION = "1.0";

    private final IPollingManagerService mPollingManager;
    /**
     * Written only by onCreate and onDestroy and read through isRunning; volatile so a read from
     * another thread sees the latest write.
     */
    private static volatile boolean sIsRunning = false;

    public ActivationLocationService() {
        super(TAG + "Service");
        // The binder is fetched once at construction, so every register or unregister call from
        // this instance goes through the same interface.
        mPollingManager = IPollingManagerService.Stub
                .asInterface(BlurServiceMother.getPollingManager().getBinder());
        
    }
    
    //time (ms) after provisioning that we stop attempting to report the location data
    private static final long ACTIVATION_LOCATION_REPORT_WINDOW = 1 * 60 * 60000;
    
    @Override
    protected void doWakefulWork(Intent intent) {
        if (DEBUG_ENABLED) // debug info
            Log.d(TAG, "ActivationLocationService started.");

        ActivationLocationSettings settings = ActivationLocationSettings.getInstance(this);
        // check if the timestamp expires
        long timestamp = settings.getLong("timestamp");
        long now = SystemClock.elapsedRealtime();
        // A zero timestamp skips the window check. Example: stored 1000000 and now 4700000 give a
        // difference of 3700000 ms, which is over the 3600000 ms window, so reporting stops.
        if (timestamp != 0 && (Math.abs(now - timestamp) > ACTIVATION_LOCATION_REPORT_WINDOW)) {
            Log.i(TAG, "Now we passed the reporting window for location data!");
            // Expiry is final: polling is unregistered and a FAILED status is checked in.
            postUploadComplete(false);

            checkinStatus(ActivationLocationUploader.Status.FAILED);
        } else {
            // collect location data
            ActivationLocationCollector collector = new ActivationLocationCollector(this);
            String data = collector.collect();

            if (DEBUG_ENABLED) // debug info
                Log.d(TAG, "Location data collected:" + data);

            // A null collection result counts as retriable, so polling is registered and the next
            // poll event reruns collection.
            if (data == null) { // invalid data collected
                Log.e(TAG, "Invalid location data detected, need retry when network available!");
                postUploadComplete(true);
            } else {
                // send location data
                ActivationLocationUploader uploader = new ActivationLocationUploader(this);
                ActivationLocationUploader.Status status = uploader.upload(data);

                // Only RETRY_AFTER_FAILED is retriable; SUCCESSFUL and FAILED both unregister and
                // send a check-in carrying their success flag.
                if (status.isRetriable()) {
                    // retry again later
                    if (DEBUG_ENABLED) // debug info
                        Log.d(TAG,
                                "Switch to listening polling manager for the further retries ..");

                    postUploadComplete(true);
                } else {
                    postUploadComplete(false);

                    checkinStatus(status);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sIsRunning = true; 
        if (DEBUG_ENABLED) {
            Log.d(TAG, "Service created: sIsRunning=" + sIsRunning);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sIsRunning = false;
        if (DEBUG_ENABLED) {
            Log.d(TAG, "Service destroyed: sIsRunning=" + sIsRunning);
        }
    }
    
    static boolean isRunning() {
        return sIsRunning;
    }

    /**
     * isRegisterAction true keeps the retry loop alive through the polling manager, and false ends
     * it; in both cases the cached data key is removed.
     */
    private void postUploadComplete(boolean isRegisterAction) {
        if (DEBUG_ENABLED) // debug info
            Log.d(TAG, "Stop uploading and then clean up the local data cached.");

        // switch to listen of polling manager based on retry flag
        connectPollingService(isRegisterAction); 

        // clean up local data
        ActivationLocationSettings settings = ActivationLocationSettings.getInstance(this);
        settings.remove("data");
    }

    private void connectPollingService(boolean isRegisterAction) {
        if (isRegisterAction) { // register to polling manager
            registerPolling();
        } else { // unregister from polling manager
            unregisterPolling();
        }
    }

    private void registerPolling() {
        try {
            // The first poll is requested one interval after the current wall-clock time and then
            // repeats every interval.
            int result = mPollingManager.registerApp(APP_NAME, APP_SECRET, ACTION_POLLING_MANAGER,
                    null, System.currentTimeMillis() + POLL_INTERVAL, POLL_INTERVAL, -1, -1, true);
            // Both RESULT_OK and RESULT_ALREADY_REGISTERED are accepted without an error log; any
            // other code is logged. A failure here is only logged, so no poll events may follow.
            if ((result != PollingManagerService.RESULT_OK)
                    && (result != PollingManagerService.RESULT_ALREADY_REGISTERED)) {
                Log.e(TAG, "Error while trying to register with polling manager: " + result);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exceptions while trying to register with polling manager: " + e);
        }
    }

    private void unregisterPolling() {
        try {
            int result = mPollingManager.unregisterApp(APP_NAME, APP_SECRET);
            // Both RESULT_OK and RESULT_NOT_REGISTERED are accepted without an error log; any other
            // code is logged.
            if ((result != PollingManagerService.RESULT_OK)
                    && (result != PollingManagerService.RESULT_NOT_REGISTERED)) {
                Log.e(TAG, "Error while trying to unregister with polling manager: " + result);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exceptions while trying to unregister with polling manager: " + e);
        }
    }
    
    private void checkinStatus(ActivationLocationUploader.Status status) {
        //report the status back to server via check-in
        CheckinEventWrapper event = new CheckinEventWrapper(
                CHECKIN_EVENT_TAG,
                CHECKIN_EVENT_ID,
                CHECKIN_EVENT_VERSION,
                System.currentTimeMillis());
        // The event carries only the boolean success flag, not the status name.
        event.setValue("status", status.isSuccessful());
        event.publish(getContentResolver());
        Log.i(TAG, "The status of activation location reporting submitted via check-in: " + status.isSuccessful());
    }
}
