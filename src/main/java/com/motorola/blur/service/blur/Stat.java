/*
 * Base for named statistics implementing IStat, with Single as the one concrete kind: it holds the
 * latest message and the time it was recorded. Single.newInstance creates the stat and registers
 * it with BlurServiceMother. set records a message under the object's lock, and report formats the
 * message with its timestamp, putting the date either first or in trailing parentheses.
 */
package com.motorola.blur.service.blur;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Running statistics kinds.
 */
public abstract class Stat implements IStat {

    private static final String LOG_TAG = "Stat";

    protected final String mName;

    protected Stat(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    protected static String formatTime(long time) {
        // A new formatter on every call because SimpleDateFormat instances are not thread-safe;
        // the time is shown in the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(time));
    }

    /**
     * Keeps the last message set and the time it was set. Reports nothing until set.
     */
    public static class Single extends Stat {

        private String mMsg;
        private long mTime;

        protected Single(String name) {
            super(name);
        }

        /**
         * Makes a stat and registers it under its name. The first registration of a name wins:
         * for a name already registered as a Single, that stat is returned. When the service is
         * not running the stat is returned unregistered.
         */
        public static Single newInstance(String name, BlurServiceMother.StatLevels level) {
            Single stat = new Single(name);
            try {
                // A false result means the name is already taken. If the stat under that name is
                // some other IStat kind, the new stat is returned unregistered.
                if (!BlurServiceMother.registerStat(name, stat, level)) {
                    IStat existing = BlurServiceMother.getStat(name);
                    if (existing instanceof Single) {
                        return (Single) existing;
                    }
                }
            } catch (IllegalStateException e) {
                Log.w(LOG_TAG, "stat " + name + " not registered: " + e.getMessage());
            }
            return stat;
        }

        public synchronized void set(String msg) {
            mMsg = msg;
            // The time is taken when the message is set, so report shows when it was recorded, not
            // when it was reported.
            mTime = System.currentTimeMillis();
        }

        public synchronized String get() {
            return mMsg;
        }

        public synchronized long getTime() {
            return mTime;
        }

        @Override
        public synchronized String report(boolean dateFirst) {
            // A stat that was never set yields null rather than a line carrying a zero time.
            if (mMsg == null) {
                return null;
            }
            String time = formatTime(mTime);
            return dateFirst ? time + " " + mName + ": " + mMsg
                    : mName + ": " + mMsg + " (" + time + ")";
        }
    }
}
