/*
 * Holds one activation location snapshot that ActivationLocationCollector fills through
 * package-private setters, then checks with isValid and turns into a JSON payload with
 * asJsonString. The network type is converted to a readable name as soon as it is set, so only the
 * name is kept. isValid decides whether the snapshot may be returned and cached, and asJsonString
 * writes the fields under fixed keys, with the ids as strings and a version of 1.0.
 */
package com.motorola.blur.service.blur.deviceprovisioning;

import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivationLocationData {
    private static final String TAG = "ActivationLocation";

    /**
     * All four sentinels are -1, so the CDMA and GSM checks in isValid test the same value; an id
     * that is never set stays 0 and passes them.
     */
    private static final int CDMA_BASE_STATION_ID_UNKNOWN = -1;
    private static final int CDMA_NETWORK_ID_UNKNOWN = -1;
    private static final int GSM_CELL_ID_UNKNOWN = -1;
    private static final int GSM_LAC_UNKNOWN = -1;

    /**
     * Null until setNetworkType is called; isValid rejects only the literal UNKNOWN, so a null
     * name passes that check.
     */
    private String mNetworkTypeName;

    /**
     * Holds whichever cell id the collector read: the CDMA base station id, the GSM or WCDMA cell
     * id, or the LTE cell identity.
     */
    private int mBaseStationId;

    /**
     * Holds the matching area id: the CDMA network id, the GSM or WCDMA location area code, or the
     * LTE tracking area code.
     */
    private int mNetworkId;

    private String mNetworkOperator;

    /**
     * Not checked by isValid; asJsonString writes an empty string when it is null or empty.
     */
    private String mSimOperator;
    
    private String mNetworkOperatorName;

    private String mDeviceModel;

    private String mAnonymizedSerial;

    ActivationLocationData() {
    }

    void setNetworkType(int type) {
        mNetworkTypeName = getNetworkTypeName(type);
    }

    int getBaseStationId() {
        return mBaseStationId;
    }

    void setBaseStationId(int baseStationId) {
        mBaseStationId = baseStationId;
    }

    int getNetworkId() {
        return mNetworkId;
    }

    void setNetworkId(int networkId) {
        mNetworkId = networkId;
    }

    String getNetworkOperator() {
        return mNetworkOperator;
    }

    void setNetworkOperator(String networkOperator) {
        mNetworkOperator = networkOperator;
    }

    String getSimOperator() {
        return mSimOperator;
    }

    void setSimOperator(String simOperator) {
        mSimOperator = simOperator;
    }

    String getNetworkOperatorName() {
        return mNetworkOperatorName;
    }

    void setNetworkOperatorName(String networkOperatorName) {
        mNetworkOperatorName = networkOperatorName;
    }

    String getDeviceModel() {
        return mDeviceModel;
    }

    void setDeviceModel(String model) {
        mDeviceModel = model;
    }

    String getAnonymizedSerial() {
        return mAnonymizedSerial;
    }

    void setAnonymizedSerial(String serial) {
        mAnonymizedSerial = serial;
    }

    boolean isValid() {
        // The isEmpty test must stay before the equalsIgnoreCase and length calls so that a null
        // operator returns false instead of throwing. The length limit admits a three-digit MCC
        // with a two- or three-digit MNC, for example 31026 (5 characters) or 310260 (6); the
        // literal text null, in any case, is rejected as well.
        return (!("UNKNOWN".equals(mNetworkTypeName)))
                && (mBaseStationId != CDMA_BASE_STATION_ID_UNKNOWN)
                && (mBaseStationId != GSM_CELL_ID_UNKNOWN)
                && (mNetworkId != CDMA_NETWORK_ID_UNKNOWN)
                && (mNetworkId != GSM_LAC_UNKNOWN)
                && (!TextUtils.isEmpty(mNetworkOperator))
                && (!mNetworkOperator.equalsIgnoreCase("null"))
                && (mNetworkOperator.length() <= 6)
                && (!TextUtils.isEmpty(mNetworkOperatorName))
                && (!TextUtils.isEmpty(mDeviceModel))
                && (!TextUtils.isEmpty(mAnonymizedSerial));
    }

    public String asJsonString() {
        JSONObject jsonObj = new JSONObject();
        try {
            // The payload format version is fixed at 1.0.
            jsonObj.put("version", "1.0");
            jsonObj.put("deviceModel", mDeviceModel);
            jsonObj.put("anonSerial", mAnonymizedSerial);
            jsonObj.put("networkType", mNetworkTypeName);
            jsonObj.put("networkOperator", mNetworkOperator); // MCC and MNC
            // org.json drops a key whose value is null, so substituting an empty string keeps
            // simOperator in the payload even without a SIM code.
            jsonObj.put("simOperator", TextUtils.isEmpty(mSimOperator) ? "" : mSimOperator); // MCC
                                                                                               // and
                                                                                               // MNC
            jsonObj.put("networkOperatorName", mNetworkOperatorName);
            // Ids are written as strings, for example 12345 becomes "12345".
            jsonObj.put("baseStationId", String.valueOf(mBaseStationId));
            jsonObj.put("networkId", String.valueOf(mNetworkId));
        } catch (JSONException e) {
            // On a JSONException the method still returns whatever keys were added before the
            // failure.
            Log.e(TAG, "Error generating activation location payload." + e.toString());
        }
        return jsonObj.toString();
    }

    /**
     * Types with no case here, such as NETWORK_TYPE_UNKNOWN or NETWORK_TYPE_NR, map to UNKNOWN,
     * which makes isValid return false.
     */
    private static String getNetworkTypeName(int type) {
        String networkTypeName;
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                networkTypeName = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                networkTypeName = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                networkTypeName = "UMTS";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                networkTypeName = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                networkTypeName = "CDMA - EvDo rev. 0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                networkTypeName = "CDMA - EvDo rev. A";
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                networkTypeName = "CDMA - 1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                networkTypeName = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                networkTypeName = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                networkTypeName = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                networkTypeName = "iDEN";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                networkTypeName = "CDMA - EvDo rev. B";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                networkTypeName = "LTE";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                networkTypeName = "CDMA - eHRPD";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                networkTypeName = "HSPA+";
                break;
            case TelephonyManager.NETWORK_TYPE_GSM:
                networkTypeName = "GSM";
                break;
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                networkTypeName = "TD_SCDMA";
                break;
            default:
                networkTypeName = "UNKNOWN";
                break;
        }
        return networkTypeName;
    }
}
