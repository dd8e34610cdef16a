package com.motorola.blur.service.blur.platform;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Single access point for the device context, preferences and the platform services declared
 * below, so callers reach configuration, network state, logging and wake locks through one object.
 */
public interface IPlatform {
    public final static String TAG = "IPlatform";

    Context getContext();
    SharedPreferences getSharedPreferences();

    DeviceInfo getDeviceInfo();
    Configurations getConfiguration();
    Network getNetwork();
    Logger getLogger();

    /**
     * Obtain a PowerManagerWakeLock which can be manipulated without including android libraries
     */
    PowerManagerWakeLock newWakeLock();

    /**
     * Level methods mirror the usual verbose, debug, info, warn and error split. Callers check
     * isLoggable or isDebugLoggable first so they skip building message strings that would not be
     * logged.
     */
    public interface Logger {
        public boolean isLoggable(String tag, int level);
    
        public boolean isDebugLoggable(String tag);
    
        public void v(String tag, String msg);
    
        /**
         * Makes a tag known to the logger before it is used in the level methods.
         */
        public void registerTag(String tag);

        public void d(String tag, String msg);
    
        public void i(String tag, String msg);
    
        public void w(String tag, String msg);
    
        public void w(String tag, String msg, Throwable throwable);
    
        public void e(String tag, String msg);
    
        public void e(String tag, String msg, Throwable throwable);
    }

    public interface Network {
        /**
         * @return true if has a network to utilize
         */
        public boolean hasNetwork();
    
        /**
         * @return null if we are not on blur network or a value according to
         *         EnterpriseType
         */
    
        public Integer getWanType();
    
        /**
         * @return "Wi-Fi", "CDMA - EvDo rev. 0", ... , "Ethernet", "Unknown"
         */
    
        public String getWanTypeAsString();
    
        /**
         * @return true iff using a Wi-Fi network
         */
        public boolean isWifi();
    
        /**
         * @return true iff using a WAN network
         */
        public boolean isWan();
    
        /**
         * @return true iff using an Ethernet network
         */
        public boolean isEthernet();
    
        /**
         * @return true iff using a Mobile (GSM or CDMA) network
         */
        public boolean isMobile();
        
        /**
         * @return the apn that we are using if it matters
         */
        public String getApnName();
    
    }

    /**
     * Accepts work to run; this contract makes no promise about which thread runs it or when.
     */
    public interface Services {
        public void runTask(Runnable runThis);
    }

    public interface Configurations {
        /**
         * Typed getters return defaultValue when the key gives no usable value. getConfigValue
         * takes no default, so the caller must handle an absent value itself.
         */
        public boolean getBoolean(String key, boolean defaultValue);

        public String getString(String key, String defaultValue);

        public String getConfigValue(String key);

        public int getInt(String key, int defaultValue);

        /**
         * The boolean reports the outcome of the write and should be checked rather than assumed
         * true.
         */
        public boolean setConfigValue(String key, String value);
    
        /**
         * Returns one int per back-off step; callers must handle an empty array.
         */
        public int[] getBackOffTimeValues();
    
        public String getProxyHost();
    
        public int getProxyPort();
    
        /**
         * Returns boxed types that may be null. Unboxing a null into long, int or boolean throws
         * NullPointerException, so check before use.
         */
        public Long getTimeSkew();
    
        public Integer getSocketTimeout();
        public Boolean useApnProxy();
    
        // MmiApi configuration 
        public String getMmiApiBaseUrl();
        /**
         * The three MMApi values are separate getters; read them together when building one
         * request so they stay consistent.
         */
        public String getMMApiDeviceID();
        public String getMMApiSessionToken();
        public String getMMApiSettingsVersion();

        public String getCCEAppId();
        public String getCCEAppSecret();

        /**
         * Token and secret are used as a pair; a token without its matching secret is not usable.
         */
        public String getOAuthToken();
        public String getOAuthSecret();

        public Boolean getSendPersonalInfo();

        //Returns the epoch time when the Device finished the 
        //Blur provisioning process
        public String getDeviceProvisionedTime();

        /**
         * Sizes are boxed and may be null; a caller creating a pool needs its own fallback and a
         * positive value.
         */
        public Integer getSchedulerPoolSize();
        public Integer getThreadPoolSize();
        //Return value in seconds
        public Integer getWakelockTime ();

        public Boolean useIMEIAsUniqueIdentifier();

        /**
         * getChunkSize may differ from getChunkSizeDefault; the default serves when the configured
         * size is absent.
         */
        public Integer getChunkSize();

        public Integer getChunkSizeDefault();
    }

    public interface Utilities {
    }

    public interface DeviceInfo {
        /**
         * Base band version set when manufacturing (Example: ACAG_VA_P001_16)
         * 
         * @return one of the above versions
         */
        public String getSWVersion();
    
        /**
         * SWChksum set when manufacturing (Example: SWRev-ACAG_VA_P001_W001)
         * 
         * @return one of the above SWChksum or empty string
         */
        public String getSWChksum();
    
        /**
         * It returns the broadcasted OS Version (Example: FRG35b)
         * @return one of the above build versions
         */
        public String getOSVersion();
        
        /**
         * Serial Number set when manufacturing
         * 
         * @return the SN or empty string
         */
        public String getSerialNumber();
        
        /**
         * Hardware used in the Device (Example: P0AC)
         */
        public String getHardwareType();
        
        /**
         * Hardware revision for the hardwareType (Example: 1, 2, 3)
         */
        public String getHardwareRevision();
        
        /**
         * IMEI of the Device
         */
        public String getIMEI();
    
        /**
         * IMEI of the slotId.
         * @param slotId
         * @return IMEI
         */
        public String getIMEI(int slotId);
        
        /**
         * IMSI of the Device
         */
        public String getIMSI();
    
        /**
         * IMSI of the slotId.
         * @param slotId
         * @return IMSI
         */
        public String getIMSI(int slotId);
    
        /**
         * CDMA Id
         */
        public String getMEID();
    
        /**
         * Gets the carrier from BlurVersion params
         * @return Carrier ie: AVNCAG_VA_NRT_250
         */
        public String getCarrierFromBlurVersion();
    
        /**
         * Gets the carrier current carrier, including MVNOs if applicable;
         * @return Carrier
         */
    
        public String getCarrier();
    
        /**
         * Gets the default locale country for the device
         *
         * @return the country (ie: US GR)
         */
    
        public String getCountry();
    
        /**
         * Gets the country from Blur version
         *
         * @return the country (ie: US GR)
         */
    
        public String getCountryFromBlurVersion();
    
        /**
         * Gets the default locale language for the device
         *
         * @return the language (ie: EN)
         */
    
        public String getLanguage();
    
        /**
         * Gets the local set by the user
         */
    
        public String getUserLanguage();
    
            /**
             * Gets the hardware type
             *
             * @return the hardware type (ie: P03C)
             */
    
        public String getHardwareTypeFromBlurVersion();
    
        /**
         * Returns the bar code of the device
         * @return device barcode
         */

            public String getBarcode();
    
        /**
         * Returns the phone number of the device
         * @return phone number
         */
        public String getPhoneNumber();

        /**
         * Returns the phone number of the device
         * @param slotId
         * @return phone number
         */
        public String getPhoneNumber(int slotId);

        /**
         * Returns the build number of the device
         * @return build number
         */
        public String getBuildNumber();

        /**
         * Returns the device build fingerprint
         * @return build fingerprint
         */
        public String getBuildFingerprint();

        /**
         * Returns the BotA config id for this device, or null if one is not
         * known
         */
        public String getBotaConfigId();
    }

    /**
     * Acquire and release are called on the same instance returned by newWakeLock; each acquire is
     * paired with one release.
     */
    public interface PowerManagerWakeLock {
        /**
         * Acquire lock
         */
        public void acquire();
    
        /**
         * Release lock
         */
        public void release();
    }
}
