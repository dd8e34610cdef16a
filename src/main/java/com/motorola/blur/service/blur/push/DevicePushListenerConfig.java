/*
 * Supplies the push listener with its connection settings, read from BlurServiceMother config
 * values. A broadcast receiver refreshes them on a config update, a login success or a
 * polling-manager connectivity change. Each refresh reads the current connection type and reloads
 * host, port, thread count, timeout and keep-alive values through getConfigValues. It then hands a
 * task to BlurServiceMother.runTask that calls every registered ConfigurationChangedListener.
 * Credentials and the last push sequence id are not cached: getPassword, getUserName, retrieve and
 * store go to the config store on each call. The constructor registers the receiver and creates a
 * DeviceReconnectManager, and destroy releases both.
 */
package com.motorola.blur.service.blur.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.push.KeepAliveManager;
import com.motorola.blur.service.push.PushListener;
import com.motorola.blur.service.push.ReconnectManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.apache.commons.codec.binary.Hex;

class DevicePushListenerConfig implements
    PushListener.PushListenerConfig {

  static final String LOG_TAG = "DPLCfg";

  /**
   * holds operator information
   */
  public static class OperatorInfo {
    /**
     * Both codes are plain ints, so leading zeros are lost: a network code written "05" parses to
     * 5, and carrier entries must be written the same way to match.
     */
    public final int mMcc;
    public final int mMnc;

    OperatorInfo(int mcc, int mnc) {
        mMcc = mcc;
        mMnc = mnc;
    }
  }

  /**
   * key for storing the oauth token under
   */
  static final String PASSWORD_KEY = "blur.service.push.xmppPassword";
  /**
   * key for storing the globally known highest pushed sequence id received
   */
  static final String SEQUENCE_KEY = "blur.service.push.lastSequenceId";
  /**
   * Intent Action that carries the value of login
   */
  static final String CCE_LOGIN_SUCCESS_ACTION =
      "com.motorola.blur.service.mmapi.succesful.login";

  /**
   * Host, port and keepAliveInterval come from the public keys on Wi-Fi and from the private keys
   * otherwise; getConfigValues overwrites all of these fields on each call.
   */
  private String host;
  private int port;
  private int maxThreadCount;
  private int xmppEventTimeout;
  /**
   * ConnectivityManager type reported by the polling manager at the last refresh; it selects the
   * public or private keys in getConfigValues.
   */
  private int connectionType;

  private int keepAliveInterval;
  private int keepAliveTolerance;

  private Context context;
  private BroadcastReceiver receiver;
  private DeviceReconnectManager reconnectManager;
  private KeepAliveManager keepAliveManager;

  /**
   * Listeners are called in registration order on every refresh; a listener registered twice is
   * called twice, and none is ever removed.
   */
  private ArrayList<PushListener.ConfigurationChangedListener> onChangeListeners = new ArrayList<PushListener.ConfigurationChangedListener>();

  DevicePushListenerConfig(Context ctxt, final KeepAliveManager keepAliveManager) {
    context = ctxt;
    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {

        // The type is refreshed before the connectivity check, so it changes even when this
        // broadcast returns early without reloading the values.
        connectionType = BlurServiceMother.getPollingManager().getConnectionType();

        if (intent.getAction().equals("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY")) {
          boolean connected = intent.getBooleanExtra("com.motorola.blur.service.blur.pm.connectivity", false);
          ConnectivityManager cmgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
          NetworkInfo netInfo = cmgr.getActiveNetworkInfo();
          // Because && binds tighter than ||, this reads: connected, and either no active network
          // info or one that is connected or connecting, not DISCONNECTED and not BLOCKED; so a
          // null NetworkInfo with connected true still reloads the config.
          if(connected && (netInfo == null || netInfo.isConnectedOrConnecting() && (netInfo.getState()!= NetworkInfo.State.DISCONNECTED) && (netInfo.getDetailedState()!= NetworkInfo.DetailedState.BLOCKED))){
             Log.i(LOG_TAG,"Updating Config...");
          }else {
              if(netInfo!=null){
                  Log.i(LOG_TAG,"POLLINGMGR_CONNECTIVITY return. connected: "+ connected+"netInfoState:"+netInfo.getState());
              }else{
                  Log.i(LOG_TAG,"POLLINGMGR_CONNECTIVITY return. connected: "+ connected+"netInfo=Null");
              }
              // A lost connection reloads nothing and notifies no listener.
              return;
          }
         } else {
          // Config-updated and login-success broadcasts always reload.
          Log.i(LOG_TAG,"Updating Config...");
         }
        /*
         * remember that you either returned or still need to fall through this
         * block
         */
        getConfigValues(connectionType);
        /*
         * one way or another, need to notify the registered listeners of the
         * config update
         */
        Runnable notifyListeners = new Runnable() {
          public void run() {
            for (PushListener.ConfigurationChangedListener listener : onChangeListeners) {
              listener.onConfigurationChanged();
            }
          }
        };
        // The listeners run inside the task given to runTask, after getConfigValues has already
        // replaced the fields they will read.
        BlurServiceMother.runTask(notifyListeners);
      }
    };

    // Values are loaded before the receiver is registered, so the getters return configured values
    // as soon as the constructor returns.
    this.connectionType = BlurServiceMother.getPollingManager().getConnectionType();
    getConfigValues(connectionType);

    IntentFilter filter = new IntentFilter(BlurServiceMother.MOTHER_CONFIG_UPDATED_ACTION);
    filter.addAction("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY");
    filter.addAction(CCE_LOGIN_SUCCESS_ACTION);
    BSUtils.registerReceiver(context, receiver, filter);
    reconnectManager = new DeviceReconnectManager(context);
    this.keepAliveManager = keepAliveManager;
  }

  /**
   * Disposing the reconnect manager stops its thread; once the receiver is unregistered no further
   * refresh or listener notification happens.
   */
  public void destroy() {
    reconnectManager.dispose();
    context.unregisterReceiver(receiver);
  }

  public Context getContext() {
    return context;
  }

  public KeepAliveManager getKeepAliveManager() {
    return keepAliveManager;
  }

  public int getMaxThreadCount() {
    return maxThreadCount;
  }

  public ReconnectManager getReconnectManager() {
    return reconnectManager;
  }

  public int getTimeout() {
    return xmppEventTimeout;
  }

  public void register(PushListener.ConfigurationChangedListener listener) {
    onChangeListeners.add(listener);
  }

  public String getHost() {
    return host;
  }

  public int getKeepAliveInterval() {
    return keepAliveInterval;
  }

  public int getKeepAliveTolerance() {
    return keepAliveTolerance;
  }

  /**
   * Reads the session token under global device provisioning and the OAuth token otherwise;
   * nothing is cached, so a changed token is seen on the next call.
   */
  public String getPassword() {
    return BlurServiceMother.useGlobalDeviceProvisioning() ? BlurServiceMother.getConfigValue(Configuration.MMAPI_SESSION_TOKEN
        .dbName()) : BlurServiceMother.getConfigValue(BlurServiceMother.CREDENTIAL_CONFIG_NAMES.OAUTH_TOKEN);
  }

  public int getPort() {
    return port;
  }

  public String getResource() {
    return "BlurDevice";
  }

  public String getServiceName() {
    return BlurServiceMother.getConfigValue(Configuration.XMPP_SERVICE.dbName());
  }

  /**
   * Uses the same provisioning switch as getPassword, so the user name and the password always
   * come from the same scheme.
   */
  public String getUserName() {
    return BlurServiceMother.useGlobalDeviceProvisioning() ? BlurServiceMother.getConfigValue(Configuration.MMAPI_DEVICE_ID
        .dbName()) : BlurServiceMother.getConfigValue(BlurServiceMother.CREDENTIAL_CONFIG_NAMES.DEVICE_ID);
  }

  /**
   * A missing value yields 0; a stored value that is not a decimal int makes Integer.valueOf throw
   * NumberFormatException.
   */
  public int retrieve() {
    String strSeqId = BlurServiceMother.getConfigValue(SEQUENCE_KEY);
    if (strSeqId == null)
      strSeqId = "0";
    return Integer.valueOf(strSeqId);
  }

  /**
   * Writes the id as decimal text under SEQUENCE_KEY, the form retrieve parses back.
   */
  public void store(int value) {
    BlurServiceMother.setConfigValue(SEQUENCE_KEY, Integer.toString(value), false);
  }

  private String generatePassword(String userName) {
    MessageDigest md;
    try {
      md = MessageDigest.getInstance("MD5");
      byte[] digest = md.digest(userName.getBytes());
      return new String(Hex.encodeHex(digest));
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * A Wi-Fi connection (ConnectivityManager.TYPE_WIFI) selects the public heartbeat, port and host
   * keys; any other connection type selects the private ones.
   */
  private void getConfigValues(final int connectionType) {

    String tempXmppHostUri, tempXmppHeartbeatInterval = "";

    // These three values and the heartbeat value are required: a null or non-numeric one makes
    // Integer.valueOf below throw out of this method, and fields assigned before that parse keep
    // their new values.
    String tempMaxThreadCount = BlurServiceMother.getConfigValue(Configuration.MAX_THREAD_COUNT_KEY.dbName());
    String tempXmppEventTimeout = BlurServiceMother.getConfigValue(Configuration.XMPP_EVENT_TIMEOUT_KEY.dbName());
    String tempKeepAliveTolerance = BlurServiceMother.getConfigValue(Configuration.KEEP_ALIVE_TOLERANCE.dbName());

    // This step only picks key names; the values are looked up further down.
    if (ConnectivityManager.TYPE_WIFI == connectionType) {
      tempXmppHeartbeatInterval = Configuration.HEARTBEAT_INTERVAL_PUBLIC.dbName();
    } else {
      tempXmppHeartbeatInterval = Configuration.HEARTBEAT_INTERVAL_PRIVATE.dbName();
    }

    String tempXmppPort = "";

    if (ConnectivityManager.TYPE_WIFI == connectionType) {
      tempXmppPort = Configuration.XMPP_PORT_PUBLIC.dbName();
    } else {
      tempXmppPort = Configuration.XMPP_PORT_PRIVATE.dbName();
    }
    if (ConnectivityManager.TYPE_WIFI == connectionType) {
      tempXmppHostUri = Configuration.XMPP_HOST_PUBLIC.dbName();
    } else {
      tempXmppHostUri = Configuration.XMPP_HOST_PRIVATE.dbName();
    }

    tempXmppHeartbeatInterval = BlurServiceMother.getConfigValue(tempXmppHeartbeatInterval);
    tempXmppPort = BlurServiceMother.getConfigValue(tempXmppPort);
    host = BlurServiceMother.getConfigValue(tempXmppHostUri);

    maxThreadCount = Integer.valueOf(tempMaxThreadCount);
    xmppEventTimeout = Integer.valueOf(tempXmppEventTimeout);
    keepAliveInterval = Integer.valueOf(tempXmppHeartbeatInterval);
    keepAliveTolerance = Integer.valueOf(tempKeepAliveTolerance);

    // Only the port falls back to 0, both when the value is missing and when it does not parse.
    try {
      if (tempXmppPort == null) {
        tempXmppPort = "0";
      }
      port = Integer.valueOf(tempXmppPort);
    } catch (Exception e) {
      port = 0;
    }

    /*
     * For those operators not covered, the data will simply not be parsed and
     * the connection type value stays in effect.
     */

    // carrier specific heartbeat only applies to non-public connections
    if (connectionType != ConnectivityManager.TYPE_WIFI) {

      // Example: with entries "123:45:600,234:15:900" and network operator "12345",
      // getOperatorInfo gives 123 and 45, curOp is "123:45:", the first token matches, splits into
      // three parts and sets keepAliveInterval to 600.
      String tempXmppHeartbeatIntervalCarrierSpecifics = BlurServiceMother.getConfigValue(Configuration.HEARTBEAT_INTERVAL_SPECIFIC
          .dbName());
      if (tempXmppHeartbeatIntervalCarrierSpecifics != null) {
        try {
          String[] carrierTokens = tempXmppHeartbeatIntervalCarrierSpecifics.split(",");
          /* entries formatted as MCC:MNC:interval, separated by commas */
          OperatorInfo opInfo = getOperatorInfo();
          // Without both codes no entry can match, so the interval from the connection-type key
          // stays.
          if (opInfo.mMcc == -1 || opInfo.mMnc == -1)
            return;
          // The trailing colon keeps an entry for "123:45:" from matching operator 123 with
          // network code 4.
          String curOp = "" + opInfo.mMcc + ":" + opInfo.mMnc + ":";
          for (int i = 0; i < carrierTokens.length; i++) {
            // The first entry starting with the current "MCC:MNC:" ends the scan, whether it is
            // applied or rejected.
            if (carrierTokens[i].startsWith(curOp)) {
              String[] kv = carrierTokens[i].split(":");
              // An entry such as "123:45:600:7" splits into four parts and is rejected, leaving
              // the connection-type interval in place.
              if (kv.length != 3) {
                Log.e(LOG_TAG,
                    "getConfigValues(): ignoring config value: " + carrierTokens[i] + " due to incorrect format");
                return;
              }
              // A non-numeric interval throws here before the assignment, so the catch below logs
              // it and the connection-type interval stays.
              keepAliveInterval = Integer.valueOf(kv[2]);
              Log.i(LOG_TAG, "getConfigValues(): using config value " + carrierTokens[i]);
              return;
            }
          }
        } catch (Exception e) {
          // Failures in the carrier block are logged and never propagate, so a bad carrier entry
          // cannot undo the values already loaded.
          Log.wtf(LOG_TAG, "getConfigValues(): exception thrown parsing configs ", e);
        }
      }

    }
  }

  /**
   * Queries the Telephony manager and returns the current operator info.
   * Values that could not be parsed are left at -1.
   * 
   * @return OperatorInfo values for mobile country code and mobile network
   *         code.
   */
  private OperatorInfo getOperatorInfo() {
    // -1 marks a code that could not be read.
    int mccTmp = -1;
    int mncTmp = -1;
    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    String operator = telephonyManager.getNetworkOperator();
    if (operator != null && !operator.equals("")) {
      try {
        // The first three characters are the country code and the rest the network code, so
        // "12345" gives 123 and 45.
        String mcc = operator.substring(0, 3);
        String mnc = operator.substring(3);
        mccTmp = Integer.parseInt(mcc);
        mncTmp = Integer.parseInt(mnc);
      } catch (Exception ex) {
        // If the network code fails after the country code parsed, as with "123" whose remainder
        // is empty, mcc keeps its value and mnc stays -1.
        Log.e(LOG_TAG, "Error parsing MCC/MNC from operator \"" + operator + "\"", ex);
      }
    }

    return new OperatorInfo(mccTmp, mncTmp);
  }

}
