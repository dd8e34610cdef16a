/*
 * Tracks, per app name, a timed back-off after failed web-service connections and broadcasts a
 * try-now intent when each wait ends. Callers report results through connectStatus. A failure
 * schedules a one-shot task on a shared scheduled pool, using the next value from that app's
 * interval array, and a success resets the app to the first interval. Each app's state lives in a
 * BackOffApp entry kept in a map, and the outer methods are synchronized on the service instance.
 * One instance exists per platform context.
 */
package com.motorola.blur.service.blur;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.util.concurrent.BlurThreadFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MMApiBackOffService implements IConnectStatus {
    private static final String LOG_TAG = "MMApiBackOffService";
    private static volatile MMApiBackOffService _instance = null; 
    
    /**
     * Entries are created on first report or on setBackOffValue and are never removed; cancelling
     * keeps the entry and its index.
     */
    private Map<String /*appName*/, BackOffApp> mBackOffApps = new HashMap<String, BackOffApp>();
    private MyScheduledExecutorService mScheduler;
    private Context mCtxt;
    /**
     * Read by each new BackOffApp and by reset; entries share this array rather than copying it.
     */
    int [] mDefaultBackOffValues;
    private IPlatform.Logger mLog;
    private ScheduledFuture<?> mTask;

    static final int THREAD_POOL_MIN_THREAD_COUNT = 2;

    public static final String MMAPI_TRY_NOW_ACTION = "com.motorola.blur.service.mmapi.trynow";
    
    public static MMApiBackOffService getInstance(IPlatform env) {
        // A new start of the service (a new platform context) gets a new back-off service, so its
        // try-now broadcasts reach the receivers of that start.
        if(_instance == null || _instance.mCtxt != env.getContext())
            synchronized (MMApiBackOffService.class) {
                if (_instance == null || _instance.mCtxt != env.getContext()) 
                    _instance = new MMApiBackOffService(env);
            }
        return _instance;
    }
    
    private MMApiBackOffService(IPlatform env) {
        mDefaultBackOffValues = env.getConfiguration().getBackOffTimeValues();
        mLog = env.getLogger();
        mCtxt = env.getContext();
        // The pool is never smaller than two threads: a configured 1 or null becomes 2, while 4
        // stays 4.
        Integer threadPoolSize = env.getConfiguration().getThreadPoolSize();
        if(threadPoolSize != null)
            threadPoolSize = threadPoolSize >= THREAD_POOL_MIN_THREAD_COUNT?
                    threadPoolSize : THREAD_POOL_MIN_THREAD_COUNT;
        else
            threadPoolSize = THREAD_POOL_MIN_THREAD_COUNT;

        mScheduler = new MyScheduledExecutorService(threadPoolSize);
    }
    
    /**
     * A failure reported while an earlier wait is still pending changes nothing, so repeated
     * failures during one wait do not advance the interval.
     */
    @Override
    public synchronized void connectStatus(String appName, boolean connectSuccess) {
        BackOffApp backOffEntry = mBackOffApps.get(appName);
        
        if(backOffEntry == null){
            backOffEntry = new BackOffApp();
            mBackOffApps.put(appName, backOffEntry);
        }
        
        if (connectSuccess) {
            backOffEntry.reset();
            return;
        }
        
        int[] appBackOffValues = backOffEntry.getBackOff();
        
        // With intervals {1000, 5000, 30000}, successive failures wait 1000, 5000, then 30000 ms,
        // and every later failure keeps waiting 30000 until a success resets the index.
        if(backOffEntry.getTask() == null || backOffEntry.getTask().isDone() 
                || backOffEntry.getTask().getDelay(TimeUnit.MILLISECONDS) <= 0) { 
            // set the next waiting interval, back off with the current one.
            int index = backOffEntry.getIndex();
            
            // The index stops at the last slot, so the final interval repeats instead of running
            // past the array.
            if(index < appBackOffValues.length - 1)
                backOffEntry.setIndex(index + 1);
            
            int backOffTime = appBackOffValues[index];
            
            mLog.i(LOG_TAG, "connectStatus(): app: " + appName + " backing off: " + 
                    backOffTime + " ms until next web service attempt");
            
            backOffEntry.setTask(_scheduleBackOffTask(appName, backOffTime));
        } else {
            // Currently backing off, do nothing 
            int index = backOffEntry.getIndex();
            // The stored index already points at the next interval, so stepping back one gives the
            // interval that is currently running.
            if (index > 0) 
                index -= 1;
            mLog.i(LOG_TAG, "connectStatus(): app: " + appName +
                    " already backing off for interval: " + appBackOffValues[index]);
        }
    }

    /**
     * Cancels pending waits but keeps each app's index, so the next failure resumes at the longer
     * interval rather than the first.
     */
    public synchronized void cancelAllBackoffs() {
        for (Map.Entry<String, BackOffApp> entry : mBackOffApps.entrySet()) {
            BackOffApp backOffEntry = entry.getValue();
            backOffEntry.cancel();
        }
    }
    
    public synchronized void cancelBackOff(String appName) {
        BackOffApp backOffEntry = mBackOffApps.get(appName);
        if(backOffEntry != null) {
            backOffEntry.cancel();
        }
    }
    
    /**
     * Replaces the intervals without touching the index; a later success restores the default
     * array through reset.
     */
    public synchronized void setBackOffValue(String appName, int backOffValue[]) {
        if(appName != null) {
            BackOffApp backOffEntry = mBackOffApps.get(appName);
            if(backOffEntry == null){
                backOffEntry = new BackOffApp();
                mBackOffApps.put(appName, backOffEntry);
            }
            backOffEntry.setBackOff(backOffValue);
        }
    }

    /**
     * Reports true only while a scheduled wait still has time left; after it fires or is cancelled
     * the result is false.
     */
    public synchronized boolean isAppBackingOff(String appName) {
        boolean isBackingOff = false;
        if(appName != null){
            BackOffApp entry = mBackOffApps.get(appName);
            if(entry != null){
                if(entry.getTask() != null && 
                        entry.getTask().getDelay(TimeUnit.MILLISECONDS) > 0){
                    isBackingOff = true;
                }
            }
        }
        return isBackingOff;
    }
    
    private ScheduledFuture<?> _scheduleBackOffTask(String appName, int delay) {
        ScheduledFuture<?> retVal = null;
        // A negative delay is clamped to zero so the try-now broadcast is scheduled right away.
        if (delay < 0) delay = 0;

        try {
            retVal = mScheduler.schedule(new SchedulerCallback(appName), delay, TimeUnit.MILLISECONDS);
        } catch(Exception ex) {
            // On a scheduling failure null is returned, so the entry has no task and the next
            // failure will try to schedule again.
            mLog.e(LOG_TAG, "scheduleTask" + delay + " ex: " + ex);
        }
        return retVal;
    }

    private class SchedulerCallback implements Runnable {
        private final String mAppName;
        
        SchedulerCallback(String appName){
            mAppName = appName;
        }
        
        @Override
        public void run() {
            mLog.i(LOG_TAG, mAppName + " backOff fired!");
            // The receiver tells apps apart by the app name extra, because one action is used for
            // all apps.
            Intent intent = new Intent(MMAPI_TRY_NOW_ACTION);
            intent.putExtra("com.motorola.blur.service.blur.iconnectstatus.appname", mAppName);
            BSUtils.sendBroadcast(mCtxt,intent);
        }
    }
    
    private class MyScheduledExecutorService extends ScheduledThreadPoolExecutor {

        public MyScheduledExecutorService(int numThreads){
            super(numThreads, new BlurThreadFactory(
                        LOG_TAG + "-MyScheduledExecutorPool", 
                        Process.THREAD_PRIORITY_BACKGROUND));
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
        }
        
    }
    
    private class BackOffApp {
        private int mIndex = 0;
        /**
         * Reads the outer service's default array when the entry is created.
         */
        private int[] mBackOffValues = mDefaultBackOffValues;
        private ScheduledFuture<?> mTask;
        
        public synchronized void setIndex(int index){
            mIndex = index;
        }
        
        public synchronized int getIndex(){
            return mIndex;
        }
        
        public synchronized void setTask(ScheduledFuture<?> task){
            mTask = task;
        }
        
        public synchronized ScheduledFuture<?> getTask() {
            return mTask;
        }
        
        public synchronized void reset(){
            mIndex = 0;
            mBackOffValues = mDefaultBackOffValues;
            cancel();
        }
        
        public synchronized void cancel(){
            if(mTask != null) {
                // Passing false lets a broadcast that is already running finish; only waits that
                // have not started are stopped.
                mTask.cancel(false);
                mTask = null;
            }
        }
        
        public synchronized void setBackOff(int[] backOffValues){
            mBackOffValues = backOffValues;
        }
        
        public synchronized int[] getBackOff() {
            return mBackOffValues;
        }
    }
}
