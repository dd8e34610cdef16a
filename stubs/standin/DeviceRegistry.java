/*
 * Stand-in for the cloud's device registry, for this machine only. One registry is shared by the
 * parts of the cloud stand-in: CloudStandIn's web API creates devices and logs them in (each
 * login gives a new session token), the push server stand-in checks a device's SASL PLAIN
 * credentials (device id and session token) with checkToken and looks devices up. It also keeps
 * the apps (app id and secret) the web API accepts.
 */
package standin;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DeviceRegistry {

    /** How long a session token is valid, in seconds (what create/login answer as expiration). */
    public static final long SESSION_SECONDS = 24 * 60 * 60;

    /** A device the cloud knows. */
    public static class Device {
        public final String deviceId;
        /** the device's own secret, sent by it at create and at each login */
        public final String secret;
        /** what the device sent at its last create or login (JSON text) */
        public volatile String info;
        public volatile String sessionToken;
        /** when the session token stops being valid, in ms since the epoch */
        public volatile long sessionExpiresAt;
        public volatile int logins;

        Device(String deviceId, String secret) {
            this.deviceId = deviceId;
            this.secret = secret;
        }

        @Override
        public String toString() {
            return "Device(" + deviceId + ", logins " + logins + ")";
        }
    }

    /** Why a login was refused. */
    public enum LoginResult {
        OK, DEVICE_NOT_FOUND, AUTHENTICATION_FAILED
    }

    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, Device> mDevices = new LinkedHashMap<String, Device>();
    private final Map<String, String> mApps = new HashMap<String, String>();

    /** Creates a device with a new device id and a first session token. */
    public synchronized Device create(String secret, String info) {
        String id;
        do {
            id = "dev-" + _random(9);
        } while (mDevices.containsKey(id));
        Device device = new Device(id, secret);
        device.info = info;
        _newSession(device);
        mDevices.put(id, device);
        return device;
    }

    /** Logs a known device in with its secret: a new session token replaces the old one. */
    public synchronized LoginResult login(String deviceId, String secret, String info) {
        Device device = mDevices.get(deviceId);
        if (device == null) {
            return LoginResult.DEVICE_NOT_FOUND;
        }
        if (secret == null || !secret.equals(device.secret)) {
            return LoginResult.AUTHENTICATION_FAILED;
        }
        device.info = info;
        device.logins++;
        _newSession(device);
        return LoginResult.OK;
    }

    /** @return the device, or null if the cloud does not know it */
    public synchronized Device get(String deviceId) {
        return deviceId != null ? mDevices.get(deviceId) : null;
    }

    /** True when the token is the device's current, unexpired session token (SASL PLAIN check). */
    public synchronized boolean checkToken(String deviceId, String sessionToken) {
        Device device = get(deviceId);
        return device != null && sessionToken != null && sessionToken.equals(device.sessionToken)
                && System.currentTimeMillis() < device.sessionExpiresAt;
    }

    /** The devices in the order they were created. */
    public synchronized List<Device> devices() {
        return new ArrayList<Device>(mDevices.values());
    }

    public synchronized void registerApp(String appId, String appSecret) {
        mApps.put(appId, appSecret);
    }

    /** @return the app's secret, or null for an unknown app id */
    public synchronized String appSecret(String appId) {
        return appId != null ? mApps.get(appId) : null;
    }

    private void _newSession(Device device) {
        device.sessionToken = _random(18);
        device.sessionExpiresAt = System.currentTimeMillis() + SESSION_SECONDS * 1000;
    }

    private String _random(int bytes) {
        byte[] b = new byte[bytes];
        mRandom.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
