/*
 * Builds the JSON description of the device that the service reports, drawing identifiers, locale,
 * build data and feature flags from the running BlurServiceMother's platform object.
 * getDeviceInfoJsonObj collects values from the platform configuration and device info, then
 * writes them into one flat JSONObject. Switch-like settings go into a second object that is
 * stored as a string under "extended". When asked, it also adds selected system properties. These
 * are read by running getprop and parsing its output in getPropertiesWithPrefixes.
 */
package com.motorola.blur.service.blur;

import android.os.Build;

import com.motorola.blur.service.blur.platform.IPlatform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Returns the Device Information
 */
public class DeviceInfo {
    private static final String LOG_TAG = "CCE";
    /**
     * Set again from BlurServiceMother on every getDeviceInfoJsonObj call; the other methods here
     * do not read it.
     */
    private static IPlatform platform;

    /**
     * Subscription indexes passed to the per-SIM getters on multi-SIM devices; index 0 fills the
     * unsuffixed keys and index 1 fills the "_2" keys.
     */
    public static final int PRIMARY_SUBS_KEY = 0;
    public static final int SECONDARY_SUBS_KEY = 1;
    
    /**
     * Returns null when BlurServiceMother has no instance or when any JSON put throws; otherwise
     * returns the filled object, with "androidProps" added only when sendAndroidProps is true and
     * properties could be read.
     */
    public static JSONObject getDeviceInfoJsonObj(boolean sendAndroidProps) {
        JSONObject devInfo = null;

        if(BlurServiceMother.getInstance() == null) {
            return null;
        }
        platform = BlurServiceMother.getInstance().getPlatform();

        IPlatform.Configurations config = platform.getConfiguration();
        IPlatform.DeviceInfo deviceInfo = platform.getDeviceInfo();

        String phoneNumber = null;
        // Keeps this placeholder on multi-SIM devices only if personal info is sent but the
        // secondary lookup is what fills it; single-SIM output never includes phoneNumber_2.
        String phoneNumber_2 = "NO_PHONE_NUMBER";

        // With personal info disabled, both numbers get the same placeholder, so no real number is
        // read from the device.
        if(config.getSendPersonalInfo()){
            
            if(BSUtils.isMultiSimDevice()){
                phoneNumber = deviceInfo.getPhoneNumber(PRIMARY_SUBS_KEY); 
                phoneNumber_2 = deviceInfo.getPhoneNumber(SECONDARY_SUBS_KEY);
            }
            else 
                phoneNumber = deviceInfo.getPhoneNumber();
            
        }else {
            phoneNumber = "INVALID_PHONE_NUMBER";
            phoneNumber_2 = "INVALID_PHONE_NUMBER";
        }

        String c2dmRegId = config.getConfigValue(Configuration.C2DM_REG_ID.dbName());
        String capabilities = config.getConfigValue(Configuration.DEVICE_ADMIN_MOTOCARE_ABILITIES.dbName());

        String configId = deviceInfo.getBotaConfigId();

        String privacyBitField = config.getConfigValue(Configuration.MMAPI_PRIVACY_BITFIELD.dbName());

        String provisionedTime = config.getDeviceProvisionedTime();

        boolean notificationsEnabled = true;
        // Notifications count as off only when both tests hold: for example, mechanism "1" and
        // C2DM enabled "0" gives false, while mechanism "0" gives true whatever the C2DM value.
        if (!config.getConfigValue(Configuration.MOTHER_NOTIFICATION_MECHANISM.dbName()).equals("0") &&
                !config.getConfigValue(Configuration.C2DM_ENABLED.dbName()).equals("1"))
            notificationsEnabled = false;

        boolean otaEnabled = true;
        // Only an exact "0" turns a flag off; any other stored value, including an empty one,
        // leaves it true.
        if (config.getConfigValue(Configuration.MOTHER_OTA_ENABLED.dbName()).equals("0"))
            otaEnabled = false;

        boolean checkinEnabled = true;
        if (config.getConfigValue(Configuration.MOTHER_CHECKIN_ENABLED.dbName()).equals("0"))
            checkinEnabled = false;

        boolean tosAccepted = true;
        if (config.getConfigValue(Configuration.TOS_ACCEPTED.dbName()).equals("0"))
            tosAccepted = false;

        boolean dmActive = BSUtils.isDeviceAdminActive(platform.getContext());

        String softwareVersion = BSUtils.getBlurVersion();

        try {
            // Feature flags are gathered in a separate object and later stored as a string under
            // "extended", so readers must parse that value a second time.
            JSONObject jo = new JSONObject();
            jo.put("notification", Boolean.toString(notificationsEnabled));
            jo.put("ota", Boolean.toString(otaEnabled));
            jo.put("checkin", Boolean.toString(checkinEnabled));
            jo.put("motocare.features", capabilities);
            jo.put("privacyBitField", privacyBitField);
            jo.put("motocare.dm.enabled", dmActive);

            devInfo = new JSONObject();
            devInfo.put("tos", Boolean.toString(tosAccepted));
            devInfo.put("serialNumber", deviceInfo.getSerialNumber());
            devInfo.put("hwType", deviceInfo.getHardwareTypeFromBlurVersion());

            // Multi-SIM devices report both IMEI and IMSI pairs and the second number; other
            // devices report one pair, plus an MEID only on CDMA-only devices.
            if(BSUtils.isMultiSimDevice()){

                devInfo.put("imei", deviceInfo.getIMEI(PRIMARY_SUBS_KEY));
                devInfo.put("imsi", deviceInfo.getIMSI(PRIMARY_SUBS_KEY));
                devInfo.put("imei_2", deviceInfo.getIMEI(SECONDARY_SUBS_KEY));
                devInfo.put("phoneNumber_2", phoneNumber_2);
                devInfo.put("imsi_2", deviceInfo.getIMSI(SECONDARY_SUBS_KEY));
            }
            
            else {
                if (BSUtils.isCDMAOnlyDevice(platform.getContext()))
                    devInfo.put("meid", deviceInfo.getMEID());
                devInfo.put("imei", deviceInfo.getIMEI());
                devInfo.put("imsi", deviceInfo.getIMSI());
            }
            devInfo.put("phoneNumber", phoneNumber);
            devInfo.put("carrier", deviceInfo.getCarrierFromBlurVersion());
            devInfo.put("language", deviceInfo.getLanguage());
            devInfo.put("userLanguage", deviceInfo.getUserLanguage());
            devInfo.put("country", deviceInfo.getCountryFromBlurVersion());
            // "region" repeats the country derived from the version string, and "localeRegion"
            // repeats the locale country, so each pair always holds the same value.
            devInfo.put("region", deviceInfo.getCountryFromBlurVersion());
            devInfo.put("localeCountry", deviceInfo.getCountry());
            devInfo.put("localeRegion", deviceInfo.getCountry());
            devInfo.put("osVersion", deviceInfo.getOSVersion());
            devInfo.put("softwareVersion", softwareVersion);
            devInfo.put("barcode", deviceInfo.getBarcode());
            devInfo.put("swchksum", deviceInfo.getSWChksum());
            devInfo.put("crc", deviceInfo.getBuildNumber());
            devInfo.put("fingerprint", deviceInfo.getBuildFingerprint());
            // Empty or null IDs are left out entirely rather than sent as empty strings.
            if(configId != null && !configId.equals(""))
                devInfo.put("configId", configId);
            if(c2dmRegId != null && !c2dmRegId.equals(""))
                devInfo.put("gcmRegistrationId", c2dmRegId);

            // Android fields
            devInfo.put("android.hwType", deviceInfo.getHardwareType());
            devInfo.put("android.carrier", deviceInfo.getCarrier());
            devInfo.put("android.bootloaderVersion", Build.BOOTLOADER);
            devInfo.put("android.brand", Build.BRAND);
            devInfo.put("android.model", Build.MODEL);
            devInfo.put("android.radioVersion", Build.getRadioVersion());
            devInfo.put("android.buildType", Build.TYPE);
            devInfo.put("android.buildTags", Build.TAGS);
            devInfo.put("android.buildDevice", Build.DEVICE);
            devInfo.put("android.buildId", Build.ID);
            devInfo.put("android.buildDisplayId", Build.DISPLAY);
            devInfo.put("android.incrementalVersion", Build.VERSION.INCREMENTAL);
            devInfo.put("android.releaseVersion", Build.VERSION.RELEASE);
            devInfo.put("hwRevision", deviceInfo.getHardwareRevision());

            devInfo.put("provisionedTime", provisionedTime);
            devInfo.put("extended", jo.toString());
            // A JSONException thrown here, including the one raised when no properties were read,
            // is caught below, so the whole result becomes null, not just the properties part.
            if(sendAndroidProps)
                appendAndroidProps(devInfo);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Failed to create JSON object for DeviceInfo" + e);
            devInfo = null;
        }
        return devInfo;
    }

    /**
     * Stores the matching properties as a JSON string under "androidProps"; throws JSONException
     * when the reader returns null or an empty map.
     */
    private static void appendAndroidProps(JSONObject deviceInfo)
    throws JSONException {
        // Prefix tests use plain startsWith, so "persist.sys" also matches names such as
        // "persist.system..." because it has no trailing dot.
        List<String> listOfPropertiesPrefixes = new ArrayList<String>();
        listOfPropertiesPrefixes.add("ro.");
        listOfPropertiesPrefixes.add("gsm.");
        listOfPropertiesPrefixes.add("persist.sys");
        JSONObject propertiesFromDevice = new JSONObject();
        try {
            Map<String, String> readDeviceProperties = getPropertiesWithPrefixes(listOfPropertiesPrefixes);
            if (readDeviceProperties != null && readDeviceProperties.size() > 0) {
                for (Map.Entry<String, String> prop:readDeviceProperties.entrySet()) {
                    propertiesFromDevice.put(prop.getKey(), prop.getValue());
                }
                deviceInfo.put("androidProps", propertiesFromDevice.toString());
            }
            else
                throw new JSONException("Unable to read device properties");
        } catch (JSONException jex) {
            throw jex;
        }
    }

    /**
     * Each getprop line has the form "[name]: [value]"; for example "[ro.x.y]: [abc]" yields key
     * ro.x.y and value abc when a prefix matches.
     */
    private static Map<String, String> getPropertiesWithPrefixes(List<String> propertyPrefixes) {
        Process process = null;
        BufferedReader bufferedPropertyReader = null;
        String line = null;
        Map<String, String> propertiesMap = null;
        try {
            // Returns null if the command cannot be started, and a partial map if reading fails
            // midway, because the map is created only after exec succeeds.
            process = Runtime.getRuntime().exec("/system/bin/getprop");
            bufferedPropertyReader = new BufferedReader(new
                    InputStreamReader(process.getInputStream()));
            propertiesMap = new HashMap<String, String>();
            while ((line = bufferedPropertyReader.readLine()) != null) {
                String property = null;
                String propertyValue = null;
                // A value containing ": " splits into more than two parts, so that line is
                // skipped.
                String [] prop = line.split(": ");
                if (prop.length == 2) {
                    // The name must have at least one character inside its brackets, while a value
                    // of "[]" is accepted as an empty string.
                    if (prop[0].length() > 2 && prop[0].startsWith("[")
                            && prop[0].endsWith("]")) {
                        property = prop[0].substring(1, prop[0].length() -1);
                    }
                    if (prop[1].length() >= 2 && prop[1].startsWith("[")
                            && prop[1].endsWith("]")) {
                        propertyValue = prop[1].substring(1, prop[1].length() -1);
                    }
                    if (property != null && propertyValue != null) {
                        for (String prefix:propertyPrefixes) {
                            if (property.startsWith(prefix)) {
                                propertiesMap.put(property, propertyValue);
                                break;
                            }
                        }
                    }
                }
            }

            // The output is read to its end before waitFor, so the child process is not left
            // blocked on a full output pipe.
            bufferedPropertyReader.close();
            process.waitFor();

        } catch (IOException e) {
            Log.e(LOG_TAG, "failed to run getprop command");
        } catch (InterruptedException ie) {
            Log.i(LOG_TAG, "operation has been interrupted");
        }
        return propertiesMap;
    }
}
