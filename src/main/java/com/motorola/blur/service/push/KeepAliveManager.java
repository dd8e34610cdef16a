/*
 * Defines the contract between the push connection and its keep-alive scheduler. The scheduler is
 * given one listener and uses getNextStartTime and getNextInterval to decide when to call
 * onKeepAlive.
 */
package com.motorola.blur.service.push;

/**
 * Schedules the keep-alives of the push connection; the push library registers the listener that
 * sends them.
 */
public interface KeepAliveManager {

    public void registerKeepAliveListener(KeepAliveListener listener);

    public interface KeepAliveListener {
        /**
         * Sends one keep-alive. A forced keep-alive leaves the schedule unchanged.
         */
        public void onKeepAlive(boolean forced);

        /**
         * @return the absolute time in milliseconds the next keep-alive is due
         */
        public long getNextStartTime();

        /**
         * @return the keep-alive interval in milliseconds
         */
        public long getNextInterval();
    }
}
