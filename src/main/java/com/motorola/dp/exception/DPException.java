/*
 * An exception that carries one of the service's error codes; each enum constant maps to the text
 * the service writes, so callers can switch on getError().
 */
package com.motorola.dp.exception;

/**
 * An error of the device provisioning service. The service reports it in the "error" field of its
 * answers as one of the Error names, "ERROR_OK" meaning success.
 */
public class DPException extends Exception {
    private static final long serialVersionUID = 1L;

    public enum Error {
        OK("ERROR_OK"),
        INVALID_REQUEST("ERROR_INVALID_REQUEST"),
        AUTHENTICATION_FAILED("ERROR_AUTHENTICATION_FAILED"),
        DEVICE_NOT_FOUND("ERROR_DEVICE_NOT_FOUND"),
        SERVER_ERROR("ERROR_SERVER_ERROR");

        private final String mName;

        Error(String name) {
            mName = name;
        }

        /** The name as the service writes it, e.g. "ERROR_OK". */
        @Override
        public String toString() {
            // toString gives the service's text, but Enum.valueOf still takes the constant name:
            // valueOf("OK") gives OK and valueOf("ERROR_OK") throws.
            return mName;
        }
    }

    private final Error mError;

    public DPException(Error error, String message) {
        super(message);
        mError = error;
    }

    public Error getError() {
        return mError;
    }
}
