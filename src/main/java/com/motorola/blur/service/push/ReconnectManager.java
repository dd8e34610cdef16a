/*
 * Defines the contract for the reconnect scheduler. PushListener registers its listener whenever
 * it needs a connection, and the manager retries onReconnect after each FailedToConnectException.
 */
package com.motorola.blur.service.push;

/**
 * Decides when the push library (re)connects: it calls the registered listener's onReconnect
 * until that returns without a FailedToConnectException.
 */
public interface ReconnectManager {

    /**
     * The same listener object may be registered repeatedly, after every close and every failed
     * direct reconnect.
     */
    public void registerReconnectListener(ReconnectListener listener);

    /**
     * @return true while a registered listener waits for its (next) attempt
     */
    public boolean pendingReconnect();

    public interface ReconnectListener {
        public void onReconnect() throws FailedToConnectException;
    }

    /**
     * A connection attempt failed; the cause is the XMPPException of the attempt.
     */
    public static class FailedToConnectException extends Exception {
        private static final long serialVersionUID = -4325325164932381539L;

        public FailedToConnectException(Throwable cause) {
            super(cause);
        }
    }
}
