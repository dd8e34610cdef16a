/*
 * Collects per-app traffic counters that callers send through ContentResolver.call, stores them in
 * a SQLite table and an in-memory map, and publishes them as one checkin event on request. The
 * static updateStats helpers pack key/value pairs into a Bundle and invoke the "update" method.
 * call() validates them and queues one ContentValues per counter to a StatsUpdateThread, which
 * batches them and applies each one under mStatsLock by adding it to the cached total and writing
 * the sum to the table. checkinStats first flushes that thread, merges the XMPP library counters,
 * publishes one segment per app id, then empties both cache and table, so counting restarts from
 * zero.
 */
package com.motorola.ccc.cce.datausage;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.motorola.blur.service.blur.Log;
import com.motorola.blur.util.CheckinEventWrapper;
import com.motorola.blur.util.CheckinSegmentWrapper;
import com.motorola.smack.stats.XMPPStats;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A content provider that is used as the central place to track statistics
 * (counters). A very simple logic used for now. The app id given by the
 * caller is taken as an identifier. Then counters incremented per app id. A
 * number of counters supported for XMPP. A separate key 'err' to track number
 * of error.
 */
public class DataUsageProvider extends ContentProvider {
    private static final String LOG_TAG = "DataUsage";
    private static final boolean DEBUG = false;
    /**
     * Used to build CONTENT_URI, so it has to match the authority this provider is registered
     * under for resolver.call to reach it.
     */
    private static final String AUTHORITY = "com.motorola.ccc.cce.datausage";

    /**
     * Shared constants for clients and the provider: column names, counter keys, table and index
     * names, call method names and checkin event identifiers.
     */
    public static class Stats {
        // column names
        private static final String _ID = "_id";
        private static final String APP_ID = "app_id";
        private static final String NAME = "name";
        private static final String VALUE = "value";
        // fixed out and in counters
        public static final String COUNT_OUT = "out";
        public static final String COUNT_OUT_BYTES = "out_bytes";
        public static final String COUNT_IN = "in";
        public static final String COUNT_IN_BYTES = "in_bytes";
        public static final String COUNT_ERR = "err";
        public static final String COUNT_CONN = "conn";
        // table/index names
        private static final String TABLE_NAME = "statistics";
        /**
         * The unique index on (app_id, name) keeps at most one row per counter per app, which
         * writeToDatabase relies on when it tries an update before an insert.
         */
        private static final String INDEX_NAME = "appIdNameIndex";
        // URIs
        private static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/" + TABLE_NAME);
        // methods
        private static final String METHOD_CHECKIN = "checkin";
        /**
         * call() dispatches on these two strings; any other method string does nothing and returns
         * null.
         */
        private static final String METHOD_UPDATE = "update";
        // event logging
        private static final String EVENT_NAME_DATA_USAGE = "DataUsage";
        /**
         * Tag, name and version identify the event built in checkinStats; each publish is stamped
         * with the current time.
         */
        private static final String EVENT_TAG_CCE_STATS = "MOT_CCE_STATS";
        private static final String EVENT_VERSION = "1.0";

        // the app_id we keep locally for unknown processes
        private static final String APP_ID_UNKNOWN = "UNKNOWN";
        // the app name we send to checkin for XMPP
        public static final String APP_ID_XMPP = "XMPP";

        /**
         * the set of counter names we currently support
         */
        private static final Set<String> sCounterNames = new HashSet<String>() {
            {
                // Membership is checked both when updates arrive and when rows are reloaded in
                // createCache, so a name missing here is rejected on update and its stored rows
                // are skipped at the next cache load.
                add(Stats.COUNT_OUT);
                add(Stats.COUNT_OUT_BYTES);
                add(Stats.COUNT_IN);
                add(Stats.COUNT_IN_BYTES);
                add(Stats.COUNT_ERR);
                add(Stats.COUNT_CONN);
            }
        };

        /**
         * a map of callee's app id <--> name reported to checkin
         */
        private static final Map<String, String> sAppIdNames = new HashMap<String, String>() {
            {
                // Only ids listed here are renamed in checkin segments; any other id is reported
                // under its own string.
                put("YOUR_CCE_APP_ID", "CCE");
                put("YOUR_TN_APP_ID", "TN");
                put("YOUR_MC_APP_ID", "MC");
                put(Stats.APP_ID_XMPP, Stats.APP_ID_XMPP);
            }
        };

        /**
         * Returns UNKNOWN for an empty id, the mapped name when one exists, otherwise the id
         * itself; for example "XMPP" gives "XMPP" and an unlisted "foo" gives "foo".
         */
        private static String appId2Name(String appId) {
            if (TextUtils.isEmpty(appId) || sAppIdNames == null) {
                return APP_ID_UNKNOWN;
            }

            String name = sAppIdNames.get(appId);
            return (TextUtils.isEmpty(name)) ? appId : name;
        }
    }

    /**
     * The size is both the queue capacity and the batch buffer length; the delay is in
     * milliseconds, counted from the first update of a batch until that batch is written.
     */
    private static final int DB_TRANSACTION_SIZE = 16;
    private static final int DB_TRANSACTION_MAX_DELAY = 500;

    /**
     * Owns the single statistics table; an upgrade drops and recreates it, discarding counts not
     * yet checked in.
     */
    private static final class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "datausage.db";
        private static final int DATABASE_VERSION = 1;

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                // Rows are always looked up by app_id and name, never by _id; value starts at 0
                // when not supplied.
                db.execSQL("CREATE TABLE " + Stats.TABLE_NAME + "(" + Stats._ID
                        + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + Stats.APP_ID + " TEXT," + Stats.NAME + " TEXT,"
                        + Stats.VALUE + " INTEGER DEFAULT 0);");

                db.execSQL("CREATE UNIQUE INDEX " + Stats.INDEX_NAME + " ON "
                        + Stats.TABLE_NAME + "(" + Stats.APP_ID + ", "
                        + Stats.NAME + ")");
            } catch (Exception e) {
                Log.e(LOG_TAG, "got exception " + e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int upgradeFrom, int upgradeTo) {
            try {
                db.execSQL("DROP INDEX IF EXISTS " + Stats.INDEX_NAME);
                // The index is dropped before its table; onCreate then rebuilds both from scratch.
                db.execSQL("DROP TABLE IF EXISTS " + Stats.TABLE_NAME);
                onCreate(db);
            } catch (Exception e) {
                Log.e(LOG_TAG, "got exception " + e);
            }
        }
    }

    /**
     * Both are set in onCreate and used by every later call.
     */
    private DatabaseHelper mDatabaseHelper = null;
    private StatsUpdateThread mStatsUpdateThread = null;

    /** an in-memory-representation of all counter for allowed apps */
    private Map<String, Map<String, Long>> mCachedCounters = null;
    /**
     * Guards mCachedCounters and the table writes, which the update thread (updateStats) and the
     * calling thread (checkinStats) both reach.
     */
    private final Object mStatsLock = new Object();

    /**
     * Provides a number of interfaces to update (increment) a statistics
     * counter (entry). This method is asynchronous and returns
     * immediately.
     *
     * @param resolver
     *            the content resolver
     * @param appId
     *            the app id, if not presented, use an default one
     * @param key
     *            the statistics key
     * @param value
     *            the statistics value to increment
     */
    public static void updateStats(ContentResolver resolver, String appId,
            String key, long value) {
        updateStatsInternal(resolver, appId, key, value);
    }

    /**
     * @see #updateStats(ContentResolver, String, String, long)
     */
    public static void updateStats(ContentResolver resolver, String appId,
            String key1, long value1, String key2, long value2) {
        updateStatsInternal(resolver, appId, key1, value1, key2, value2);
    }

    /**
     * @see #updateStats(ContentResolver, String, String, long)
     */
    public static void updateStats(ContentResolver resolver, String appId,
            String key1, long value1, String key2, long value2,
            String key3, long value3, String key4, long value4) {
        updateStatsInternal(resolver, appId, key1, value1, key2, value2, key3,
                value3, key4, value4);
    }

    /**
     * keys alternates a String name and a boxed long, so an odd length throws. Empty names and
     * zero values are skipped, and negative values throw before any IPC. For example ("out", 3,
     * "in", 0) sends only {out=3}; if nothing remains, no call is made.
     */
    private static void updateStatsInternal(ContentResolver resolver,
            String appId, Object... keys) {
        if ((keys.length % 2) != 0) {
            throw new IllegalArgumentException(
                    "String name and long value expected for each counter");
        }

        Bundle info = new Bundle();
        for (int i = 0; i < keys.length; i += 2) {
            String key = (String) keys[i];
            Long value = (Long) keys[i + 1];

            if (TextUtils.isEmpty(key) || (value == 0)) {
                continue;
            }
            if (value < 0) {
                throw new IllegalArgumentException(
                        "Only positive value expected: " + value);
            }
            info.putLong(key, value);
        }

        if (!info.isEmpty()) {
            // The app id travels as the call's string argument and becomes appId in call().
            resolver.call(Stats.CONTENT_URI, Stats.METHOD_UPDATE, appId, info);
        }
    }

    /**
     * check in statistics info and clean everything
     *
     * @param cr
     *            the content resolver
     */
    public static void checkinStats(ContentResolver cr) {
        // Returns once the provider has flushed, published and cleared, because checkinStats in
        // the provider waits on queueFlush.
        cr.call(Stats.CONTENT_URI, Stats.METHOD_CHECKIN, null, null);
    }

    @Override
    public boolean onCreate() {
        // The database is not opened here; the helper opens it on the first getReadableDatabase or
        // getWritableDatabase.
        mDatabaseHelper = new DatabaseHelper(getContext());

        // create and start an update-thread
        mStatsUpdateThread = new StatsUpdateThread(DB_TRANSACTION_SIZE,
                DB_TRANSACTION_MAX_DELAY);
        mStatsUpdateThread.start();

        return true;
    }

    /**
     * All Stats updates and checkins go through this call.
     */
    @Override
    public Bundle call(String method, String appId, Bundle info) {
        // Both handled methods also return null, so callers get no result either way.
        Bundle reply = null;

        if (Stats.METHOD_UPDATE.equals(method)) {
            reply = queueStatsUpdate(appId, info);
        } else if (Stats.METHOD_CHECKIN.equals(method)) {
            reply = checkinStats();
        }

        return reply;
    }

    private Bundle queueStatsUpdate(String appId, Bundle info) {
        // An empty id is recorded under UNKNOWN rather than rejected.
        if (TextUtils.isEmpty(appId)) {
            Log.w(LOG_TAG, "appId not provided using default");
            appId = Stats.APP_ID_UNKNOWN;
        }

        // get all key names for counters
        Set<String> keys = (info != null) ? info.keySet() : null;
        if ((keys == null) || keys.isEmpty()) {
            Log.w(LOG_TAG, "nothing to update");
            return null;
        }

        // only simple validation is done
        for (String key : keys) {
            if (!Stats.sCounterNames.contains(key)) {
                throw new IllegalArgumentException(
                        "Unsupported counter name: " + key);
            }

            long value = info.getLong(key);
            if (value < 0) {
                throw new IllegalArgumentException(
                        "Only positive value expected: " + value);
            }
        }

        // put updates to the thread
        for (String key : keys) {
            long value = info.getLong(key);
            ContentValues values = new ContentValues();
            values.put(Stats.APP_ID, appId);
            values.put(Stats.NAME, key);
            values.put(Stats.VALUE, Long.valueOf(value));

            // put blocks while the queue already holds DB_TRANSACTION_SIZE entries, so a burst of
            // updates waits for the worker.
            mStatsUpdateThread.queueUpdate(values);
        }
        return null;
    }

    /**
     * Runs on the worker thread. Each entry holds an increment, which is replaced by the new
     * running total before writing. Example: cached out=10 plus increment 5 writes 15, and the
     * cache becomes 15 only if the write succeeds.
     */
    private void updateStats(ContentValues[] values, int numValues) {
        synchronized (mStatsLock) {
            for (int i = 0; i < numValues; i++) {
                ContentValues value = values[i];
                if (value == null) {
                    continue;
                }

                // all values are tested here, first
                String appId = value.getAsString(Stats.APP_ID);
                String name = value.getAsString(Stats.NAME);
                long countNew = value.getAsLong(Stats.VALUE);

                // Entries with missing fields or a non-positive increment are skipped; the rest of
                // the batch still proceeds.
                if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(name)
                        || (countNew <= 0)) {
                    Log.w(LOG_TAG, "invalid counter update blocked: '" + name
                            + "' by " + countNew);
                    continue;
                }

                // check if the value will not overflow
                Map<String, Long> counters = getCountersByAppId(appId);
                Long countOldLong = counters.get(name);
                long countOld = (countOldLong != null) ? countOldLong
                        .longValue() : 0;
                long countUpdated = countOld + countNew;

                // Two positive longs that wrap give a negative sum; for example Long.MAX_VALUE + 1
                // is blocked and the counter keeps its old value.
                if (countUpdated <= 0L) {
                    Log.w(LOG_TAG,
                            "counter update blocked, potential overflow: '"
                                    + name);
                    continue;
                }

                value.put(Stats.VALUE, Long.valueOf(countUpdated));

                // update database and make in-memory-cache consistent
                if (writeToDatabase(value)) {
                    counters.put(name, Long.valueOf(countUpdated));
                }
            }
        }
    }

    /**
     * The flush has to come before taking the lock and snapshotting, so that updates queued before
     * the checkin reach the cache and table first.
     */
    private Bundle checkinStats() {
        // check if there is anything else to update
        mStatsUpdateThread.queueFlush();

        synchronized (mStatsLock) {
            if (CheckinEventWrapper.isInitialized()) {
                // The cache is null after the previous checkin cleared it, so it is rebuilt from
                // the table.
                if (mCachedCounters == null) {
                    // cache all data to in-memory
                    createCache();
                }

                // enforce current values from xmpp lib
                dumpXmppStats();

                CheckinEventWrapper csw = new CheckinEventWrapper(
                        Stats.EVENT_TAG_CCE_STATS, Stats.EVENT_NAME_DATA_USAGE,
                        Stats.EVENT_VERSION, System.currentTimeMillis());

                // getCountersByAppId returns the existing map for each key here, because the cache
                // is already non-null.
                Set<String> appIds = mCachedCounters.keySet();
                int numSegments = 0;
                for (String appId : appIds) {
                    Map<String, Long> counters = getCountersByAppId(appId);
                    Set<String> names = counters.keySet();
                    // Skips apps with no counters, such as the XMPP entry that dumpXmppStats
                    // creates even when all four library values are zero.
                    if ((names == null) || names.isEmpty()) {
                        continue;
                    }

                    CheckinSegmentWrapper cse = new CheckinSegmentWrapper(
                            Stats.appId2Name(appId));

                    for (String name : names) {
                        long count = counters.get(name).longValue();
                        cse.setValue(name, count);
                    }

                    csw.addSegment(cse);
                    ++numSegments;
                }

                final Context context = getContext();
                // Publishes only when at least one segment was added and a context exists.
                if ((numSegments > 0) && (context != null)) {
                    csw.publish(context.getContentResolver());
                }
            } else {
                Log.w(LOG_TAG, "checkin is unavailable, failed to log "
                        + Stats.EVENT_TAG_CCE_STATS);
            }

            // clear everything regardless of state of checkin
            clearCache();
            clearDatabase();
        }

        return null;
    }

    /**
     * Rebuilds the cache from every row, skipping rows with empty fields, unknown names or
     * non-positive values. On SQLiteException the cache keeps whatever rows were read so far,
     * possibly none.
     */
    private void createCache() {
        // create the proper cache structure
        mCachedCounters = new HashMap<String, Map<String, Long>>();

        // fill cache with real data
        Cursor cursor = null;
        try {
            cursor = mDatabaseHelper.getReadableDatabase().query(
                    Stats.TABLE_NAME, null, null, null, null, null, null, null);

            int appIdIndex = cursor.getColumnIndex(Stats.APP_ID);
            int nameIndex = cursor.getColumnIndex(Stats.NAME);
            int valueIndex = cursor.getColumnIndex(Stats.VALUE);

            while (cursor.moveToNext()) {
                String appId = cursor.getString(appIdIndex);
                String name = cursor.getString(nameIndex);
                long value = cursor.getLong(valueIndex);

                if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(name)
                        || !Stats.sCounterNames.contains(name) || (value <= 0)) {
                    Log.w(LOG_TAG,
                            "invalid counter caching blocked: '" + name
                                    + "' of " + value);
                    continue;
                }

                Map<String, Long> counters = getCountersByAppId(appId);
                counters.put(name, Long.valueOf(value));
            }
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "got exception " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void clearCache() {
        mCachedCounters = null;
    }

    private void clearDatabase() {
        try {
            // A null where clause deletes every row.
            mDatabaseHelper.getWritableDatabase().delete(
                    Stats.TABLE_NAME, null, null);
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "got exception " + e);
        }
    }

    /**
     * Updates the row for (app_id, name) and inserts it when no row matched. Returns true when at
     * least one row was updated or the insert got a row id, and false on an insert result of -1 or
     * a SQLiteException.
     */
    private boolean writeToDatabase(ContentValues values) {
        final String appId = values.getAsString(Stats.APP_ID);
        final String name = values.getAsString(Stats.NAME);

        try {
            SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
            int count = db.update(Stats.TABLE_NAME, values,
                    Stats.APP_ID + "=? AND " + Stats.NAME + "=?", new String[] {
                            appId, name });
            if (count == 1) {
                return true;
            } else if (count > 1) {
                Log.e(LOG_TAG, "more then one raw updated");
                return true;
            } else if (count <= 0) {
                long rowId = db.insert(Stats.TABLE_NAME, null, values);
                return (rowId != -1);
            }
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "got exception " + e);
        }
        return false;
    }

    /**
     * Builds the cache on first use and, for an app id not yet seen, stores a new empty map in it,
     * so the caller's puts land directly in the cache. An empty id throws.
     */
    private Map<String, Long> getCountersByAppId(String appId) {
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("appId must be provided");
        }

        if (mCachedCounters == null) {
            createCache();
        }

        Map<String, Long> counters = mCachedCounters.get(appId);
        if (counters == null) {
            counters = new HashMap<String, Long>();
            mCachedCounters.put(appId, counters);
        }

        return counters;
    }

    /**
     * Reads and resets the four library counters; each positive one replaces, and is not added to,
     * the cached XMPP value, while zeros leave that value as is. These values go only to the
     * cache, which is cleared after publishing.
     */
    private void dumpXmppStats() {
        long out = XMPPStats.getAndResetSentPackets();
        long outBytes = XMPPStats.getAndResetSentBytes();
        long in = XMPPStats.getAndResetReceivedPackets();
        long inBytes = XMPPStats.getAndResetReceivedBytes();

        Map<String, Long> counters = getCountersByAppId(Stats.APP_ID_XMPP);

        if (out > 0) {
            counters.put(Stats.COUNT_OUT, Long.valueOf(out));
        }
        if (outBytes > 0) {
            counters.put(Stats.COUNT_OUT_BYTES, Long.valueOf(outBytes));
        }
        if (in > 0) {
            counters.put(Stats.COUNT_IN, Long.valueOf(in));
        }
        if (inBytes > 0) {
            counters.put(Stats.COUNT_IN_BYTES, Long.valueOf(inBytes));
        }
    }

    /**
     * A simple collector class based on an internal working thread. The thread
     * collects and buffers updates and processes them into the database in
     * chunk of defined size. The thread waits either for maximum number of
     * updates received or for maximum wait time.
     */
    private class StatsUpdateThread extends Thread {
        /** the constructor */
        StatsUpdateThread(int capacity, long maxWait) {
            // Capacity is both the queue bound and the buffer size, so at most that many updates
            // wait in the queue and that many sit in the buffer.
            super("StatsUpdateThread");

            mTransfer = new ArrayBlockingQueue<ContentValues>(capacity);
            mUpdateValues = new ContentValues[capacity];
            mNumUpdateValues = 0;

            // Stays 0 until the first take sets a real deadline.
            mWaitThreshold = 0;
            mMaxWaitDuration = maxWait;
        }

        /** can be called concurrently to update/store */
        public void queueUpdate(ContentValues values) {
            try {
                // Blocks while the queue is full; if interrupted, the error is logged and this
                // update is dropped.
                mTransfer.put(values);
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, "got exception " + e);
            }
        }

        /** can be called concurrently to flush internal buffers */
        public void queueFlush() {
            // A flush marker is a ContentValues with QUEUE_FLUSH false. The worker sets it to true
            // and notifies on the same object. The loop re-reads the flag, so an acknowledgement
            // that arrives before wait, or a spurious wake-up, is handled.
            ContentValues values = new ContentValues();
            values.put(QUEUE_FLUSH, Boolean.valueOf(false));
            queueUpdate(values);

            // wait until the thread finishes its work until returning here
            synchronized (values) {
                boolean flushAck = values.getAsBoolean(QUEUE_FLUSH);
                while (!flushAck) {
                    try {
                        // An interrupt does not end the wait; the loop keeps waiting for the
                        // acknowledgement.
                        values.wait();
                    } catch (InterruptedException e) {
                        // thread was interrupted, continue waiting
                    }
                    flushAck = values.getAsBoolean(QUEUE_FLUSH);
                }
            }
        }

        /**
         * the main loop of the thread waits until either the current
         * transaction buffer is full, or there is no new work left for a while
         */
        @Override
        public void run() {
            Log.d(LOG_TAG, "StatsUpdateThread started");

            while (true) {
                // Each pass takes one item (or null on timeout), buffers a real update, writes the
                // batch when it is ready, then acknowledges a flush.
                ContentValues values = waitForValues();
                boolean flushForced = isFlushRequest(values);

                // Flush markers are never buffered; a null from a timed-out poll adds nothing.
                if ((values != null) && !flushForced) {
                    // queueing is done locally
                    mUpdateValues[mNumUpdateValues] = values;
                    ++mNumUpdateValues;
                }

                // check if buffer must be updated
                if (isReadyToUpdate(flushForced)) {
                    // executing update to the datbase
                    updateStats(mUpdateValues, mNumUpdateValues);

                    // free up
                    while (mNumUpdateValues > 0) {
                        // Clears every filled slot, dropping the references and leaving the count
                        // at 0 for the next batch.
                        mUpdateValues[--mNumUpdateValues] = null;
                    }
                }

                // The acknowledgement comes after the batch write, so queueFlush returns only once
                // everything queued before the marker is in the cache and the table.
                if (flushForced) {
                    // reply on flush-request
                    synchronized (values) {
                        values.put(QUEUE_FLUSH, Boolean.valueOf(true));
                        values.notify();
                    }
                }
            }
        }

        /**
         * With buffered items, polls only for the time left until mWaitThreshold and returns null
         * at once when it has passed. With an empty buffer, blocks on take and starts a new
         * window. Example: first update at t=1000 sets a threshold of 1500, and a poll at t=1200
         * waits at most 300 ms.
         */
        private ContentValues waitForValues() {
            ContentValues values = null;

            try {
                if (mNumUpdateValues > 0) {
                    long now = System.currentTimeMillis();

                    // wait until the max-wait-time ends
                    if (mWaitThreshold > now) {
                        long timeout = mWaitThreshold - now;
                        values = mTransfer.poll(timeout, TimeUnit.MILLISECONDS);
                    }
                } else {
                    // block until there is something to work with
                    values = mTransfer.take();

                    // update the wait threshold
                    long now = System.currentTimeMillis();
                    mWaitThreshold = now + mMaxWaitDuration;
                }
            } catch (InterruptedException e) {
                // continue
            }

            return values;
        }

        /**
         * Ready when the buffer holds all capacity entries, or when it is non-empty and a flush
         * arrived or the threshold passed. An empty buffer is never ready, so a flush on an empty
         * buffer is only acknowledged.
         */
        private boolean isReadyToUpdate(boolean flushForced) {
            // simple criteria if ready to update
            boolean ready = (mNumUpdateValues == mUpdateValues.length);

            if (!ready && (mNumUpdateValues > 0)) {
                if (flushForced) {
                    ready = true;
                } else {
                    long now = System.currentTimeMillis();
                    if (now >= mWaitThreshold) {
                        ready = true;
                    }
                }
            }
            return ready;
        }

        private boolean isFlushRequest(ContentValues values) {
            // A flush is detected by the key being present, whatever its value.
            return (values != null) ? values.containsKey(QUEUE_FLUSH) : false;
        }

        // parameters configure the operation
        private ArrayBlockingQueue<ContentValues> mTransfer;
        /**
         * Kept from the constructor and added to the time of each take to set the deadline.
         */
        private long mMaxWaitDuration;

        // members needed for buffering
        private ContentValues[] mUpdateValues;
        /**
         * Number of filled slots in mUpdateValues; only the worker thread changes it after start.
         */
        private int mNumUpdateValues;
        /**
         * Absolute time in milliseconds by which the current batch is written.
         */
        private long mWaitThreshold;

        // control codes
        private static final String QUEUE_FLUSH = "QUEUE_FLUSH";
    };

    // the standard provider operations are not used at the moment

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // The standard query and modify operations are unsupported; all access goes through
        // call().
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported because no URI is served.
        return null;
    }
}
