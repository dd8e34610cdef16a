/*
 * Sends one block of activation location data to a configured URL as a signed JSON POST and maps
 * the result to a Status, which the service uses to choose between stopping and retrying. Each
 * attempt builds a fresh HTTP client with 30-second connect and read timeouts. It signs the body
 * with HMAC-SHA256 and puts the Base64 signature in the Authorization header. A 200 response is
 * success and any other code below 500 is a final failure. A 5xx response or an I/O error is
 * retried within the same call with doubling waits, and after the fifth attempt it yields
 * RETRY_AFTER_FAILED so the caller can try again later.
 */
package com.motorola.blur.service.blur.deviceprovisioning;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.motorola.blur.service.blur.CloudConfig;
import com.motorola.blur.service.blur.Configuration;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Upload activation location data to server.
 * 
 */
class ActivationLocationUploader {
    private static final String TAG = "ActivationLocation";
    private static final boolean DEBUG_ENABLED = ActivationLocationService.DEBUG_ENABLED;
    
    private static final String PREFS_NAME = "blur_services_config";

    // HMAC-SHA256 signing key
    private static final byte[] KEY = "ACTIVATION_LOCATION_HMAC_KEY_PLACEHOLDER".getBytes();

    private Context mContext;
    private final SharedPreferences mPrefs;

    // timeout parameters
    private static final int REQUEST_CONNECTION_TIMEOUT = 30000; // ms
    private static final int REQUEST_SOCKET_READ_TIMEOUT = 30000; // ms
    /**
     * Counts attempts including the first, so at most five requests are sent per upload call.
     */
    private static final int MAX_RETRIES_IF_ERROR = 5;
    private static final int FIRST_RETRY_WAIT_TIME_IF_ERROR = 5000; // ms

    /**
     * Starts at 5000 ms and doubles after each retried attempt, so the waits before attempts two
     * to five are 5, 10, 20 and 40 seconds. It is not reset between upload calls, but the service
     * creates a new uploader for each run.
     */
    private long mLastRetryWaitTimeIfError;

    /**
     * SUCCESSFUL and FAILED are final outcomes; only RETRY_AFTER_FAILED asks the caller to retry
     * later.
     */
    enum Status {
        SUCCESSFUL(true, false),
        FAILED(false, false),
        RETRY_AFTER_FAILED(false, true);

        private boolean mIsSuccessful;
        private boolean mIsRetriable;

        Status(boolean isSuccessful, boolean isRetriable) {
            mIsSuccessful = isSuccessful;
            mIsRetriable = isRetriable;
        }

        boolean isSuccessful() {
            return mIsSuccessful;
        }

        boolean isRetriable() {
            return mIsRetriable;
        }
    }

    ActivationLocationUploader(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mLastRetryWaitTimeIfError = FIRST_RETRY_WAIT_TIME_IF_ERROR;
    }

    /**
     * Generate a signature of the specified content with HMAC-SHA256, the
     * signature is base64 encoded.
     * 
     * @param content
     *            the content to be signed
     * @return the base64 encoded signature, or null if an exception
     *         happened.
     */
    private String generateSignature(String content) {
        // upload checks for a null result and returns FAILED instead of sending the request.
        String signature = null;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec keySpec = new SecretKeySpec(KEY, "HmacSHA256");
            mac.init(keySpec);

            // The content is signed as its UTF-8 bytes, the same bytes the body is sent as, which
            // the server's check needs.
            byte[] rawHmac = mac.doFinal(content.getBytes(StandardCharsets.UTF_8));
            signature = Base64.encodeToString(rawHmac, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Cannot get HmacSHA256 algorith!");
        } catch (InvalidKeyException e) {
            Log.e(TAG, "Invalid HMAC key!");
        }

        return signature;
    }

    private String getConfigValue(Configuration config) {
        // Locks on mPrefs while reading; the Configuration entry's default is returned when the
        // key is absent.
        synchronized (mPrefs) {
            return mPrefs.getString(config.dbName(), config.defaultValue());
        }
    }

    /**
     * Select the URL the activation location data is sent to.
     */
    private String getUrl() {
        // When the URL type is QA the fixed URL from Configuration is used; any other type reads
        // the URL from shared preferences, falling back to the entry's default.
        return CloudConfig.MMAPI_URL_TYPE == Configuration.MMApiUrlType.QA
                ? Configuration.getActivationLocationUrl()
                : getConfigValue(Configuration.ACTIVATION_LOCATION_URL);
    }

    Status upload(String data) {
        int numberOfTries = 1;
        while (true) {
            HttpClient client = new DefaultHttpClient();
            HttpConnectionParams
                    .setConnectionTimeout(client.getParams(), REQUEST_CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(client.getParams(), REQUEST_SOCKET_READ_TIMEOUT);
            // The URL is looked up again on each attempt, so a changed preference takes effect
            // between retries.
            String url = getUrl();

            if (DEBUG_ENABLED) { // debug info
                Log.d(TAG, "Sending activation location data to server...");
                Log.d(TAG, "url=" + url);
                Log.d(TAG, "body=" + data);
            }

            HttpPost postRequest = new HttpPost(url);
            // Signing happens inside the loop, so the same data is signed again on every attempt.
            String signature = generateSignature(data);
            if (signature == null) {
                Log.e(TAG, "ERROR - Failed to generate the signature!");
                return Status.FAILED;
            }

            postRequest.addHeader("Authorization", "Motorola " + signature);

            if (DEBUG_ENABLED) // debug info
                Log.d(TAG, "Authorization header: Motorola " + signature);

            postRequest.addHeader("Content-Type", "application/json");

            try {
                StringEntity payload = new StringEntity(data, "application/json", "UTF-8");
                postRequest.setEntity(payload);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "ERROR - Unsuported encoding on body." + e);
                return Status.FAILED;
            }

            try {
                HttpResponse response = client.execute(postRequest);
                int statusCode = response.getStatusLine().getStatusCode();

                if (statusCode == HttpStatus.SC_OK) {
                    Log.i(TAG, "Location data sent successfully! [" + url + "]");
                    return Status.SUCCESSFUL;
                } else if (statusCode < 500) { // client-side errors
                    Log.e(TAG, "Request failed - " + statusCode); // no retry
                    return Status.FAILED;
                } else { // server-side errors
                    Log.e(TAG, "Request failed - " + statusCode);

                    // Example: when the fifth attempt fails, numberOfTries is 5, so the loop
                    // returns without another sleep and the caller is told to retry later.
                    if (numberOfTries >= MAX_RETRIES_IF_ERROR) {
                        Log.e(TAG, "ERROR - All retries failed - Could not execute request.");
                        return Status.RETRY_AFTER_FAILED;
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "Request failed - " + e.toString());

                if (numberOfTries >= MAX_RETRIES_IF_ERROR) {
                    Log.e(TAG, "Exception - All retries failed - Could not execute request.");
                    return Status.RETRY_AFTER_FAILED;
                }
            } finally {
                if (client != null) {
                    // Runs after each request, whatever its outcome, so every returned status and
                    // every retry releases this client's connections.
                    client.getConnectionManager().shutdown();
                }
            }

            numberOfTries++;

            if (DEBUG_ENABLED) // debug info
                Log.d(TAG, "Retrying in " + mLastRetryWaitTimeIfError / 1000 + " seconds ..");

            // SystemClock.sleep blocks the calling thread for the whole wait and ignores
            // interrupts.
            SystemClock.sleep(mLastRetryWaitTimeIfError);

            mLastRetryWaitTimeIfError *= 2;
        }
    }
}
