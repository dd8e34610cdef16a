/*
 * Maps failures to ErrorCodes, whose int values are what cross process boundaries. toValue and
 * fromValue convert between a code and its int, and the two toErrorCode methods classify either an
 * exception by its type or an HTTP status by its number. Codes below 400 stand for kinds of
 * exception. The others reuse the HTTP status they stand for, with 499 as the catch-all for other
 * non-server statuses.
 */
package com.motorola.blur.service.blur;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.json.JSONException;

/**
 * Error codes the service hands between processes as ints, and their translation from
 * exceptions and HTTP status codes.
 */
public class ErrorTranslator {

    public enum ErrorCodes {
        None(0),
        UnknownError(1),
        NotInitializedError(2),
        ServicesDied(3),
        NullPointerError(4),
        ProtocolError(5),
        NetworkError(6),
        TimeoutError(7),
        UnknownHostError(8),
        ConnectionError(9),
        SSLError(10),
        InterruptedError(11),
        IllegalArgumentError(12),
        IllegalStateError(13),
        SecurityError(14),
        BadRequestError(400),
        AuthenticationError(401),
        ForbiddenError(403),
        NotFoundError(404),
        HttpError(499),
        ServerError(500),
        BadGatewayError(502),
        ServiceUnavailableError(503),
        GatewayTimeoutError(504);

        private final int mValue;

        ErrorCodes(int value) {
            mValue = value;
        }

        public int toValue() {
            return mValue;
        }

        /**
         * An unknown value gives UnknownError.
         */
        public static ErrorCodes fromValue(int value) {
            // Linear scan over all 24 codes. For example, 503 gives ServiceUnavailableError, while
            // 418 gives UnknownError because no code holds that value.
            for (ErrorCodes code : values()) {
                if (code.mValue == value) {
                    return code;
                }
            }
            return UnknownError;
        }
    }

    private ErrorTranslator() {
    }

    public static ErrorCodes toErrorCode(Exception ex) {
        // Checks run top to bottom and the first match wins, so subclasses must be tested before
        // their superclasses. SocketTimeoutException and ConnectTimeoutException are
        // InterruptedIOExceptions, and the host, connect and SSL exceptions are IOExceptions.
        // Moving the IOException test higher would turn them all into NetworkError.
        if (ex == null) {
            return ErrorCodes.None;
        } else if (ex instanceof SocketTimeoutException
                || ex instanceof org.apache.http.conn.ConnectTimeoutException) {
            return ErrorCodes.TimeoutError;
        } else if (ex instanceof InterruptedIOException) {
            return ErrorCodes.InterruptedError;
        } else if (ex instanceof UnknownHostException) {
            return ErrorCodes.UnknownHostError;
        } else if (ex instanceof ConnectException
                || ex instanceof org.apache.http.conn.HttpHostConnectException) {
            return ErrorCodes.ConnectionError;
        } else if (ex instanceof SSLException) {
            return ErrorCodes.SSLError;
        } else if (ex instanceof org.apache.http.client.ClientProtocolException
                || ex instanceof org.apache.http.ProtocolException
                || ex instanceof com.google.protobuf.InvalidProtocolBufferException
                || ex instanceof JSONException) {
            // InvalidProtocolBufferException and ClientProtocolException are also IOExceptions,
            // which is why this test comes before the generic one.
            return ErrorCodes.ProtocolError;
        } else if (ex instanceof IOException) {
            return ErrorCodes.NetworkError;
        } else if (ex instanceof InterruptedException) {
            return ErrorCodes.InterruptedError;
        } else if (ex instanceof NullPointerException) {
            return ErrorCodes.NullPointerError;
        } else if (ex instanceof IllegalArgumentException) {
            return ErrorCodes.IllegalArgumentError;
        } else if (ex instanceof IllegalStateException) {
            return ErrorCodes.IllegalStateError;
        } else if (ex instanceof SecurityException) {
            return ErrorCodes.SecurityError;
        }
        // Any other exception, such as a plain RuntimeException, ends here.
        return ErrorCodes.UnknownError;
    }

    /**
     * 0 (no answer yet) and 2xx give None; other statuses give the code of their class.
     */
    public static ErrorCodes toErrorCode(int httpStatus) {
        // For example, 204 gives None, and so does 0.
        if (httpStatus == 0 || (httpStatus >= 200 && httpStatus < 300)) {
            return ErrorCodes.None;
        }
        switch (httpStatus) {
        case 400:
            return ErrorCodes.BadRequestError;
        case 401:
            return ErrorCodes.AuthenticationError;
        case 403:
            return ErrorCodes.ForbiddenError;
        case 404:
            return ErrorCodes.NotFoundError;
        case 500:
            return ErrorCodes.ServerError;
        case 502:
            return ErrorCodes.BadGatewayError;
        case 503:
            return ErrorCodes.ServiceUnavailableError;
        case 504:
            return ErrorCodes.GatewayTimeoutError;
        default:
            // Unlisted statuses: 501 or 599 give ServerError, while 302, 418, 100 or a negative
            // value give HttpError.
            return httpStatus >= 500 ? ErrorCodes.ServerError : ErrorCodes.HttpError;
        }
    }
}
