/*
 * Gathers where and on what device an activation happens: the serving cell's identifiers, the
 * network type, operator codes and names, the device model and a salted SHA-256 hash of the device
 * barcode, all filled into an ActivationLocationData. collect drives the sequence. It returns the
 * JSON cached in ActivationLocationSettings under the key data if present; otherwise it runs the
 * readers in order, and only a result that passes isValid is serialized and cached.
 * readNetworkInfo lazily obtains the TelephonyManager that getCellInfo and its fallback
 * getCellLocation then share, so those two must run after it.
 */
package com.motorola.blur.service.blur.deviceprovisioning;

import android.content.Context;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Base64;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

final class ActivationLocationCollector {

    private static final String TAG = "ActivationLocation";
    /**
     * Mirrors the service's flag; it gates only the Log.d calls, while the Log.e calls always log.
     */
    private static final boolean DEBUG_ENABLED = ActivationLocationService.DEBUG_ENABLED;
    
    // Salt appended to the barcode before hashing (placeholder value)
    private static final byte[] SALT = {
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, 
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, 
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, 
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
    };

    /**
     * Used for the settings lookup in collect and for the telephony system service lookup.
     */
    private Context mContext; 
    /**
     * Null until the first readNetworkInfo call, then reused for the lifetime of this collector.
     */
    private TelephonyManager mTelephonyManager;

    ActivationLocationCollector(Context context) {
        mContext = context;
    }

    // Collect location data; once valid it is cached in settings and reused.
    String collect() {
        ActivationLocationSettings settings = ActivationLocationSettings.getInstance(mContext);
        // check cached data first
        String cachedData = settings.getString("data");

        // A cached payload short-circuits every telephony read, so once one valid result is stored
        // the same JSON is returned even after the device moves to another cell or network.
        if (cachedData != null) {
            return cachedData;
        }
                
        ActivationLocationData locationData = new ActivationLocationData();
        // readNetworkInfo must stay first: it initializes mTelephonyManager, which the cell
        // readers dereference.
        readNetworkInfo(locationData);
        readDeviceModel(locationData);
        readAnonymizedSerial(locationData);
        
        String data = null;
        // An invalid result returns null and caches nothing, so the next collect call repeats the
        // full collection.
        if (locationData.isValid()) {
            data = locationData.asJsonString();
            settings.setString("data", data);
        }
        return data;
    }
    
    private void readNetworkInfo(ActivationLocationData locationData) {
        if (mTelephonyManager == null) {
            mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        }

        getCellInfo(locationData);
        
        // The numeric type is converted to a name in setNetworkType; a type with no name there
        // becomes UNKNOWN and fails isValid.
        int networkType = mTelephonyManager.getNetworkType();
        locationData.setNetworkType(networkType);
    }
    
    private void getCellInfo(ActivationLocationData locationData) {
        List<CellInfo> cellInfos = mTelephonyManager.getAllCellInfo();
        // A null list falls back to the older CellLocation API; an empty list has no registered
        // entry and falls back at the check further down.
        if (cellInfos == null) {
            getCellLocation(locationData);
            return;
        }

        CellInfo regCellInfo = null; 
        // Only the first registered entry in the list is used; unregistered entries are ignored.
        for (CellInfo ci : cellInfos) {
            if (ci.isRegistered()) {
                regCellInfo = ci;
                break;
            }
        }

        if (regCellInfo == null) {
            Log.e(TAG, "No active cellinfo availble now!");
            getCellLocation(locationData);
            return;
        }
            
        // For CDMA the base station id and network id are stored, and the operator code comes from
        // TelephonyManager because this branch does not read MCC and MNC from the cell identity.
        if (regCellInfo instanceof CellInfoCdma) {
            CellIdentityCdma cellIdentityCdma = ((CellInfoCdma) regCellInfo).getCellIdentity();
            locationData.setBaseStationId(cellIdentityCdma.getBasestationId());
            locationData.setNetworkId(cellIdentityCdma.getNetworkId());
            
            String networkOperator = mTelephonyManager.getNetworkOperator();
            locationData.setNetworkOperator(networkOperator);
            if (DEBUG_ENABLED) {
                Log.d(TAG, "cellinfo-CDMA: BaseStationId=" + locationData.getBaseStationId() + " NetworkId=" +
                    locationData.getNetworkId() + " NetworkOperator=" + locationData.getNetworkOperator());
            }
        } else if (regCellInfo instanceof CellInfoGsm) {
            CellIdentityGsm cellIdentityGsm = ((CellInfoGsm) regCellInfo).getCellIdentity();
            // The GSM cell id and location area code are stored in the base station and network id
            // fields.
            locationData.setBaseStationId(cellIdentityGsm.getCid());
            locationData.setNetworkId(cellIdentityGsm.getLac());
            
            // MCC and MNC are joined as the digit strings the cell reports, so leading zeros stay:
            // MCC 310 with MNC "004" gives "310004". An unavailable value is null, which yields a
            // string longer than six characters that isValid rejects.
            String networkOperator = cellIdentityGsm.getMccString() +
                cellIdentityGsm.getMncString();
            locationData.setNetworkOperator(networkOperator);
            if (DEBUG_ENABLED) {
                Log.d(TAG, "cellinfo-GSM: BaseStationId=" + locationData.getBaseStationId() + " NetworkId=" +
                    locationData.getNetworkId() + " NetworkOperator=" + locationData.getNetworkOperator());
            }
        } else if (regCellInfo instanceof CellInfoLte) {
            CellIdentityLte cellIdentityLte = ((CellInfoLte) regCellInfo).getCellIdentity();
            // For LTE the cell identity goes into the base station field and the tracking area
            // code into the network id field.
            locationData.setBaseStationId(cellIdentityLte.getCi());
            locationData.setNetworkId(cellIdentityLte.getTac());
            String networkOperator = cellIdentityLte.getMccString() +
                cellIdentityLte.getMncString();
            locationData.setNetworkOperator(networkOperator);
            if (DEBUG_ENABLED) {
                Log.d(TAG, "cellinfo-LTE: BaseStationId=" + locationData.getBaseStationId() + " NetworkId=" +
                        locationData.getNetworkId() + " NetworkOperator=" + locationData.getNetworkOperator()
                        + " mcc=" + cellIdentityLte.getMcc() + " mnc=" + cellIdentityLte.getMnc());
            }
        } else if (regCellInfo instanceof CellInfoWcdma) {
            CellIdentityWcdma cellIdentityWcdma = ((CellInfoWcdma) regCellInfo).getCellIdentity();
            // WCDMA uses the same cell id and location area code pairing as GSM.
            locationData.setBaseStationId(cellIdentityWcdma.getCid());
            locationData.setNetworkId(cellIdentityWcdma.getLac());
            String networkOperator = cellIdentityWcdma.getMccString() +
                cellIdentityWcdma.getMncString();
            locationData.setNetworkOperator(networkOperator);
            if (DEBUG_ENABLED) {
                Log.d(TAG, "cellinfo-WCDMA: BaseStationId=" + locationData.getBaseStationId() + " NetworkId=" +
                        locationData.getNetworkId() + " NetworkOperator=" + locationData.getNetworkOperator());
            }
        } else {
            // An unhandled CellInfo subclass leaves the ids at 0 and the network operator null, so
            // isValid fails on the empty operator and collect returns null.
            if (DEBUG_ENABLED) {
                Log.d(TAG, "Registered cellinfo is unrecognized!");
            }
        }
        
        // The operator name and SIM operator are read after every branch above, including the
        // unrecognized one.
        String networkOperatorName =mTelephonyManager.getNetworkOperatorName();
        locationData.setNetworkOperatorName(networkOperatorName);
        String simOperator = mTelephonyManager.getSimOperator();
        locationData.setSimOperator(simOperator);
        if (DEBUG_ENABLED) {
            Log.d(TAG, "cellinfo: " + "SimOperator=" + locationData.getSimOperator() +
                    " networkOperatorName=" + locationData.getNetworkOperatorName());
        }
    }
        
    /**
     * Fallback used when no registered CellInfo is available; reads the legacy CellLocation, which
     * carries only a cell or base station id and an area or network id.
     */
    private void getCellLocation(ActivationLocationData locationData) {
        // Both start at 0, so a CellLocation of neither GSM nor CDMA type writes 0 for both ids; a
        // null CellLocation leaves the data's ids untouched.
        int cid = 0, lac = 0;
        CellLocation cellLocation = mTelephonyManager.getCellLocation();
        if (cellLocation != null) {
            if (cellLocation instanceof GsmCellLocation) {
                GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
                cid = gsmCellLocation.getCid();
                lac = gsmCellLocation.getLac();
                if (DEBUG_ENABLED) {
                    Log.d(TAG, "celllocation-GSM: BaseStationId=" + cid + " NetworkId=" + lac);
                }
            } else if (cellLocation instanceof CdmaCellLocation) {
                CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
                cid = cdmaCellLocation.getBaseStationId();
                lac = cdmaCellLocation.getNetworkId();
                if (DEBUG_ENABLED) {
                    Log.d(TAG, "celllocation-CDMA: BaseStationId=" + cid + " NetworkId=" + lac);
                }
            }
            locationData.setBaseStationId(cid);
            locationData.setNetworkId(lac);
        }

        // The operator code here always comes from TelephonyManager, whatever type the
        // CellLocation had.
        String networkOperator = mTelephonyManager.getNetworkOperator();
        locationData.setNetworkOperator(networkOperator);
        String networkOperatorName =mTelephonyManager.getNetworkOperatorName();
        locationData.setNetworkOperatorName(networkOperatorName);
        String simOperator = mTelephonyManager.getSimOperator();
        locationData.setSimOperator(simOperator);
        if (DEBUG_ENABLED) {
            Log.d(TAG, "celllocation: " + "NetworkOperator=" + locationData.getNetworkOperator() +
                    " SimOperator=" + locationData.getSimOperator() +
                    " NetworkOperatorName=" + locationData.getNetworkOperatorName());
        }    
    }
    
    private void readDeviceModel(ActivationLocationData locationData) {
        // A non-empty ro.product.display system property wins; null or empty falls back to
        // Build.MODEL.
        String model = BSUtils.getSystemStringProperty("ro.product.display");
        if (model == null || model.length() <= 0) {
            model =  Build.MODEL;
        }
        locationData.setDeviceModel(model);
    }
    
    private void readAnonymizedSerial(ActivationLocationData locationData) {
        // barcode is dereferenced immediately, so readBarcode is expected to return a non-null
        // string.
        String barcode = BSUtils.readBarcode();
        String anonymizedSerial = null;
        try {
            byte[] rawBarcode = barcode.getBytes("UTF-8");
            // copyOf makes a buffer long enough for the barcode plus SALT, and arraycopy writes
            // SALT into its tail; for a 10-byte barcode and the 16-byte SALT the buffer is 26
            // bytes, with SALT at indexes 10 through 25.
            byte[] buffer = Arrays.copyOf(rawBarcode, rawBarcode.length + SALT.length);
            System.arraycopy(SALT, 0, buffer, rawBarcode.length, SALT.length);
    
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(buffer);
            // SHA-256 gives 32 bytes, which NO_WRAP Base64 turns into a single 44-character line
            // ending in one = pad.
            anonymizedSerial = Base64.encodeToString(messageDigest.digest(), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            // On either failure the method returns without setting the serial, leaving it null so
            // isValid rejects the data.
            Log.e(TAG, "Exception occurs while generating anonymized serial number:", e);
            return;
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Exception occurs while generating anonymized serial number:", e);
            return;
        }
        locationData.setAnonymizedSerial(anonymizedSerial);
    }
}
