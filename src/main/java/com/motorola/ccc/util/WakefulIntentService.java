/*
 * Keeps a single reference-counted partial wake lock for the application in static fields shared
 * by every subclass. Each sendWakefulWork call adds one hold, and each handled intent drops one
 * after doWakefulWork returns or throws, so the lock stays held while any queued start is still
 * waiting.
 */
package com.motorola.ccc.util;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService whose work runs under a partial wake lock: sendWakefulWork takes the lock
 * and starts the service, the worker thread runs doWakefulWork and the lock is released after
 * it, so the device does not sleep between the trigger and the end of the work.
 */
public abstract class WakefulIntentService extends IntentService {

    private static final String LOCK_NAME = "com.motorola.ccc.util.WakefulIntentService";

    /**
     * These fields are static, so all subclasses and all starts share the same lock; they are only
     * read and written inside the synchronized getLock.
     */
    private static PowerManager.WakeLock sLock;
    private static Context sLockContext;

    public WakefulIntentService(String name) {
        super(name);
    }

    /**
     * Do the work of one start on the service's worker thread, the wake lock held.
     */
    protected abstract void doWakefulWork(Intent intent);

    private static synchronized PowerManager.WakeLock getLock(Context context) {
        // one lock for the application
        Context app = context.getApplicationContext();
        // A new lock is made on first use or when the call comes with a different application
        // context.
        if (sLock == null || sLockContext != app) {
            PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
            sLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
            // With reference counting each acquire needs its own release, so two sends before the
            // worker runs keep the device awake until both intents are handled.
            sLock.setReferenceCounted(true);
            sLockContext = app;
        }
        return sLock;
    }

    /**
     * Take the wake lock and start the service; the lock is released once the service has run
     * doWakefulWork for this start.
     */
    public static void sendWakefulWork(Context context, Class<?> serviceClass) {
        // The lock is taken before startService, so it is already held when the system gets round
        // to starting the service.
        getLock(context).acquire();
        context.startService(new Intent(context, serviceClass));
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            // Release happens in finally, so a doWakefulWork that throws still drops its hold.
            doWakefulWork(intent);
        } finally {
            PowerManager.WakeLock lock = getLock(this);
            // a start that did not come through sendWakefulWork holds no lock of its own
            if (lock.isHeld()) {
                lock.release();
            }
        }
    }
}
