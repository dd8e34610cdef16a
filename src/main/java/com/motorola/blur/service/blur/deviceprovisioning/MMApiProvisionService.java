/*
 * Drives the device's provisioning round trip. createDeviceIdOrLogin builds a JSON payload (device
 * info, a persistent random secret and the last settings version), hands it to MMApiWebService and
 * returns. _handleResponse runs later in the callback: it stores the results in the platform
 * configuration when the cloud answered OK and broadcasts the outcome. One instance per platform
 * lives in a static field and registers a receiver, so a force-login broadcast starts an
 * update_device. mInFlight is guarded by the instance lock, set before sending and cleared in the
 * callback, so at most one request is outstanding.
 */
package com.motorola.blur.service.blur.deviceprovisioning;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.DeviceInfo;
import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.blur.service.blur.Log;
import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.blur.service.blur.ws.MMApiWebService;
import com.motorola.dp.exception.DPException;

import java.security.SecureRandom;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provisions the device with the cloud's device provisioning service: create_device makes the
 * device known to the cloud, update_device logs it in with its device id and secret. An OK answer
 * stores the device id, session token and expiration, the settings version, the provision time
 * and the settings the cloud sent. Every answer is broadcast as CCE_PROVISION_DEVICE_RESPONSE with
 * its DP error name; a successful one also as the successful-login broadcast. The force-login
 * broadcast logs the device in again.
 */
public class MMApiProvisionService implements IDeviceProvisioning {
    private static final String LOG_TAG = "MMApiProvisionService";

    public static final String PROVISION_RESPONSE_ACTION =
            "com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE_RESPONSE";
    public static final String EXTRA_ERROR = "com.motorola.blur.service.blur.deviceprovisioning.error";
    public static final String SUCCESSFUL_LOGIN_ACTION = "com.motorola.blur.service.mmapi.succesful.login";
    public static final String FORCE_LOGIN_ACTION = "com.motorola.blur.service.mmapi.force.login";

    // The key BlurServiceMother keeps the provision time under.
    private static final String PROVISION_TIME = "blur.service.mother.provisionTime";
    private static final int SECRET_BYTES = 24;

    /**
     * Guarded by the class lock, since the static synchronized getInstance and the block in
     * shutdown both lock MMApiProvisionService.class.
     */
    private static MMApiProvisionService _instance;

    private final IPlatform mPlatform;
    private final MMApiWebService mWebService;
    private final Context mCtx;
    /**
     * Set under the instance lock when a request is handed to the web service, and cleared under
     * the same lock when its response is handled.
     */
    private boolean mInFlight;

    private final BroadcastReceiver mForceLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(LOG_TAG, "forced login, reason: " + intent.getStringExtra("KEY_REQUEST_REASON"));
            // Goes through the same in-flight check, so a forced login that arrives while a
            // request is outstanding is dropped.
            createDeviceIdOrLogin(request_type.update_device);
        }
    };

    public static synchronized MMApiProvisionService getInstance(IPlatform platform,
            MMApiWebService webService) {
        // A different platform replaces the instance, unregistering the old receiver first so that
        // only one force-login receiver stays registered. The webService argument is ignored when
        // an instance for the same platform already exists.
        if (_instance == null || _instance.mPlatform != platform) {
            if (_instance != null) {
                _instance.shutdown();
            }
            _instance = new MMApiProvisionService(platform, webService);
        }
        return _instance;
    }

    private MMApiProvisionService(IPlatform platform, MMApiWebService webService) {
        mPlatform = platform;
        mWebService = webService;
        mCtx = platform.getContext();
        // Registered in the constructor, so each instance listens from creation until shutdown.
        BSUtils.registerReceiver(mCtx, mForceLoginReceiver, new IntentFilter(FORCE_LOGIN_ACTION));
    }

    public void shutdown() {
        BSUtils.unregisterReceiver(mCtx, mForceLoginReceiver);
        synchronized (MMApiProvisionService.class) {
            if (_instance == this) {
                _instance = null;
            }
        }
    }

    public boolean isDeviceProvisioned() {
        String deviceId = mPlatform.getConfiguration().getMMApiDeviceID();
        return deviceId != null && deviceId.length() > 0;
    }

    /**
     * Sends a create_device (a device the cloud does not know yet) or update_device (a login)
     * request. One request is out at a time: asking while one is out (it may be backing off) does
     * nothing; asking to create a device that is already provisioned logs it in.
     */
    public synchronized void createDeviceIdOrLogin(request_type type) {
        // Read under the same lock that sets it, so two threads cannot both get past this check
        // and send.
        if (mInFlight) {
            Log.i(LOG_TAG, "createDeviceIdOrLogin(" + type + "): a request is already out");
            return;
        }
        // A stored device id means the device was already created, so a create request becomes a
        // login.
        if (type == request_type.create_device && isDeviceProvisioned()) {
            type = request_type.update_device;
        }
        final IPlatform.Configurations config = mPlatform.getConfiguration();
        final String payload;
        try {
            // Built before mInFlight is set, so a payload failure leaves the service free to try
            // again.
            payload = _buildPayload(config);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "createDeviceIdOrLogin(): cannot build the payload", e);
            return;
        }
        mInFlight = true;
        Log.d(LOG_TAG, "createDeviceIdOrLogin(): sending " + type);
        ProvisionWS.Request req = new ProvisionWS.Request(payload, type, config.getCCEAppId(),
                config.getCCEAppSecret());
        // _handleResponse takes the instance lock only to clear mInFlight, so its broadcasts go
        // out without holding the lock; Java's reentrant monitors also allow a callback run on
        // this same thread.
        mWebService.initiateWebRequest(req, new MMApiWebService.WSRequestCallback() {
            @Override
            public void onResponse(MMApiWSResponse response) {
                _handleResponse((ProvisionWS.Response) response);
            }
        });
    }

    private String _buildPayload(IPlatform.Configurations config) throws JSONException {
        String secret = config.getConfigValue(Configuration.MMAPI_DEVICE_SECRET.dbName());
        // The secret is made once, 24 random bytes as 32 Base64 characters, and stored before
        // sending, so later update_device requests send the same value.
        if (secret == null || secret.length() == 0) {
            byte[] b = new byte[SECRET_BYTES];
            new SecureRandom().nextBytes(b);
            secret = Base64.encodeToString(b, Base64.NO_WRAP);
            config.setConfigValue(Configuration.MMAPI_DEVICE_SECRET.dbName(), secret);
        }
        JSONObject payload = new JSONObject();
        JSONObject deviceInfo = DeviceInfo.getDeviceInfoJsonObj(false);
        // A null device info object leaves the key out rather than failing the request.
        if (deviceInfo != null) {
            payload.put("deviceInfo", deviceInfo);
        }
        payload.put("deviceSecret", secret);
        String version = config.getMMApiSettingsVersion();
        // Sent only when a settings version is stored, such as the one _store saves from an
        // earlier OK answer.
        if (version != null && version.length() > 0) {
            payload.put("settingsVersion", version);
        }
        return payload.toString();
    }

    private void _handleResponse(ProvisionWS.Response resp) {
        final String error;
        // Success needs all three conditions: no error code, an OK response and a DP error equal
        // to OK's name. Anything else takes the error path.
        final boolean ok = resp.getError() == ErrorCodes.None && resp.isOk()
                && DPException.Error.OK.toString().equals(resp.getDPError());
        if (ok) {
            _store(resp);
            error = resp.getDPError();
        } else {
            error = _errorName(resp);
            Log.e(LOG_TAG, resp.getType() + " failed: " + error + " (" + resp.getErrorMsg() + ")");
        }
        // Cleared before broadcasting, so a receiver reacting to the broadcast can start a new
        // request at once.
        synchronized (this) {
            mInFlight = false;
        }
        Intent intent = new Intent(PROVISION_RESPONSE_ACTION);
        // Carries the DP error name on both paths, which is OK's name on success.
        intent.putExtra(EXTRA_ERROR, error);
        BSUtils.sendBroadcast(mCtx, intent);
        if (ok) {
            BSUtils.sendBroadcast(mCtx, new Intent(SUCCESSFUL_LOGIN_ACTION));
        }
    }

    /**
     * The DP error the cloud answered (in a 200 body, or in the error JSON of a 403), or else
     * "ERROR_" with the error code of the failure.
     */
    private static String _errorName(ProvisionWS.Response resp) {
        // an OK whose answer could not be read is not a success
        if (resp.getDPError() != null && resp.getDPError().startsWith("ERROR_")
                && !DPException.Error.OK.toString().equals(resp.getDPError())) {
            // A specific DP error the cloud named is the most precise answer, so it wins.
            return resp.getDPError();
        }
        String msg = resp.getErrorMsg();
        // Otherwise an error message already in the ERROR_ form is passed on as the name.
        if (msg.startsWith("ERROR_")) {
            return msg;
        }
        // The last resort: ERROR_ prefixed to the string form of the error code.
        return "ERROR_" + resp.getError();
    }

    private void _store(ProvisionWS.Response resp) {
        final IPlatform.Configurations config = mPlatform.getConfiguration();
        // Every OK answer overwrites the id, token and expiration, so a login refreshes the
        // session just as a create does.
        config.setConfigValue(Configuration.MMAPI_DEVICE_ID.dbName(), resp.getDeviceId());
        config.setConfigValue(Configuration.MMAPI_SESSION_TOKEN.dbName(), resp.getSessionToken());
        config.setConfigValue(Configuration.MMAPI_SESSION_EXPIRATION.dbName(),
                resp.getSessionExpiration());
        // Stored as epoch milliseconds in a string under the key
        // AndroidPlatformImpl.getDeviceProvisionedTime reads.
        config.setConfigValue(PROVISION_TIME, String.valueOf(System.currentTimeMillis()));
        Log.i(LOG_TAG, resp.getType() + " done for device " + resp.getDeviceId());
        if (resp.hasSettings()) {
            config.setConfigValue(Configuration.MMAPI_SETTINGS_VERSION.dbName(),
                    resp.getSettingsVersion());
            JSONObject settings = resp.getSettings();
            Iterator<String> keys = settings.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Each cloud setting is written under its own key in the same store as the values
                // above, so a setting named like a Configuration key replaces that value;
                // optString turns numbers and booleans into text.
                config.setConfigValue(key, settings.optString(key));
            }
            // Sent only when settings arrived, and only after all of them are stored, so listeners
            // read the new values.
            BSUtils.sendBroadcast(mCtx, new Intent(BlurServiceMother.CCE_CONFIG_UPDATED_ACTION));
        }
    }
}
