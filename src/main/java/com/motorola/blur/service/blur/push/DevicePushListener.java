/*
 * Keeps the device's XMPP push connection tied to the platform's polling manager and to network
 * changes. The constructor builds a keep-alive manager, a config that uses it, and a PushListener
 * that uses the config, then listens for connectivity broadcasts. init() sets the TLS trust
 * options, hooks the connection callbacks and starts the listener. When a connection is made, a
 * repeating keep-alive alarm is registered with the polling manager; when it closes, the alarm is
 * removed. Each alarm sends a keep-alive and reschedules the next one. destroy() undoes these
 * registrations.
 */
package com.motorola.blur.service.blur.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.RemoteException;

import com.motorola.blur.push.PushDataParser;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Log;
import com.motorola.blur.service.blur.Stat;
import com.motorola.blur.service.blur.pollingmanager.IPollingManagerService;
import com.motorola.blur.service.push.ConnectionConfiguration;
import com.motorola.blur.service.push.KeepAliveManager;
import com.motorola.blur.service.push.PushDataListener;
import com.motorola.blur.service.push.PushListener;
import com.motorola.ccc.cce.datausage.DataUsageProvider;

import java.util.Date;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.packet.Addr;

/**
 * Interface to the push service.
 */
public class DevicePushListener {
    private static final String LOG_TAG = "DevicePushListener";
    private static final String KEEP_ALIVE_ACTION = "com.motorola.blur.service.push.KEEP_ALIVE";
    private static final String PUSH_APP_NAME   = "PushService";
    private static final String PUSH_APP_SECRET = "BLURPUSHSVC";

    private final IPollingManagerService pollingManager;  
    private final DeviceKeepAliveManager deviceKeepAliveManager;
    private final DevicePushListenerConfig config;
    private final PushListener listener;
    /**
     * Records when a keep-alive was last sent; written from the keep-alive receiver.
     */
    private volatile Stat.Single lastKeepAliveStat;
    private Context context;
    /**
     * Connection state as last reported by the event callbacks in init(); isConnected() uses it
     * only to log a mismatch.
     */
    private volatile boolean connected = false;
    /**
     * Set when a disconnect task is queued and cleared once it finishes, so repeated
     * "disconnected" broadcasts queue at most one disconnect at a time; volatile because the task
     * clears it on another thread.
     */
    private volatile boolean pendingDisconnect = false;

    /**
     * Reacts only to the polling manager's connectivity broadcast, and within it only to mobile,
     * Wi-Fi, Ethernet or mobile DUN types; a missing type extra reads as -1 and is ignored.
     */
    private BroadcastReceiver connectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY".equals(action)) {
                return;
            }
            int connectionType = intent.getIntExtra("com.motorola.blur.service.blur.pm.connectivityType", -1);
            if (connectionType != ConnectivityManager.TYPE_MOBILE
                    && connectionType != ConnectivityManager.TYPE_WIFI
                    && connectionType != ConnectivityManager.TYPE_ETHERNET
                    && connectionType != ConnectivityManager.TYPE_MOBILE_DUN) {
                Log.i(LOG_TAG, "Ignoring Connection State Changed since I don't like the type: " + connectionType);
            } else {
                // A missing extra counts as disconnected, so it also triggers a disconnect.
                boolean connected = intent.getBooleanExtra("com.motorola.blur.service.blur.pm.connectivity", false);
                Log.d(LOG_TAG, "Connection State Changed: type: " + connectionType + ", connected: " + connected);
                // Only loss of connectivity is acted on here; reconnecting is left to the push
                // listener.
                if (!connected && listener != null && !pendingDisconnect) {
                    Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            listener.disconnect();
                            pendingDisconnect = false;
                        }
                    };
                    // The flag is raised before the task is handed off, so a task that runs at
                    // once and clears it cannot have its reset overwritten afterwards.
                    pendingDisconnect = true;
                    BlurServiceMother.runTask(task);
                }
            }
        }
    };

    static {
        // A zero interval turns off the Smack library's own keep-alive, leaving keep-alives to the
        // polling manager alarms handled by DeviceKeepAliveManager.
        SmackConfiguration.setKeepAliveInterval(0);
    }

    /**
     * The keep-alive manager must exist before the config, and the config before the PushListener,
     * because each is passed to the next. The connectivity receiver registered here is removed
     * only in destroy().
     */
    public DevicePushListener(final Context context) {
        this.pollingManager = IPollingManagerService.Stub.asInterface(BlurServiceMother.getPollingManager().getBinder());
        this.context = context;
        deviceKeepAliveManager = new DeviceKeepAliveManager(context);
        this.config = new DevicePushListenerConfig(context, deviceKeepAliveManager);
        this.listener = new PushListener(this.config);
        this.lastKeepAliveStat = Stat.Single.newInstance(LOG_TAG+".lastKeepAliveStat", BlurServiceMother.StatLevels.HIGH);

        this.context.registerReceiver(connectionStateReceiver,
                new IntentFilter("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY"));
    }

    /**
     * Call this once after construction. The connection callbacks are registered before
     * listener.init() so they are in place when the listener starts.
     */
    public void init() {
        if(Log.isDebugLoggable(LOG_TAG)) {
            Log.d(LOG_TAG, "DevicePushListener.init() - entered");
        }
        // These static trust settings are applied before the listener starts: the Android CA store
        // is used as the trust store, chains, root CA, expiry and host name are checked, and
        // self-signed certificates are refused.
        ConnectionConfiguration.KeyStoreConfiguration.setDefaultKeyStoreEnabled(false);
        ConnectionConfiguration.KeyStoreConfiguration.setVerifyRootCAEnabled(true);
        ConnectionConfiguration.KeyStoreConfiguration.setVerifyChainEnabled(true);
        ConnectionConfiguration.KeyStoreConfiguration.setExpiredCertificatesCheckEnabled(true);
        ConnectionConfiguration.KeyStoreConfiguration.setSelfSignedCertificateEnabled(false);
        ConnectionConfiguration.KeyStoreConfiguration.setNotMatchingDomainCheckEnabled(true);
        ConnectionConfiguration.KeyStoreConfiguration.setTruststoreType("AndroidCAStore");
        ConnectionConfiguration.KeyStoreConfiguration.setKeyStore(null);
        ConnectionConfiguration.KeyStoreConfiguration.setTruststorePassword(null);

        this.registerConnectionEventListener(new PushListener.ConnectionEventListener() {

            @Override
            public void onConnectionClosed() {
                Log.i(LOG_TAG, "onConnectionClosed");
                connected = false;
                sendPushStatus(connected);
                unregisterPollingManager();
            }

            @Override
            public void onConnectionClosedOnError() {
                Log.i(LOG_TAG, "onConnectionClosedOnError");
                connected = false;
                sendPushStatus(connected);
                unregisterPollingManager();
                DataUsageProvider.updateStats(
                        context.getContentResolver(),
                        DataUsageProvider.Stats.APP_ID_XMPP,
                        DataUsageProvider.Stats.COUNT_ERR,1L);
            }

            @Override
            public void onConnectionError() {
                Log.i(LOG_TAG, "onConnectionError");
                connected = false;
                sendPushStatus(connected);
                DataUsageProvider.updateStats(
                        context.getContentResolver(),
                        DataUsageProvider.Stats.APP_ID_XMPP,
                        DataUsageProvider.Stats.COUNT_ERR,1L);
            }

            @Override
            public void onConnectionEstablished() {
                Log.i(LOG_TAG, "onConnectionEstablished");
                connected = true;
                sendPushStatus(connected);
                registerPollingManager();
                DataUsageProvider.updateStats(
                        context.getContentResolver(),
                        DataUsageProvider.Stats.APP_ID_XMPP,
                        DataUsageProvider.Stats.COUNT_CONN,1L);
            }
        });
        this.listener.registerOutOfSequenceListener(new DeviceOutOfSequenceListener());
        this.listener.registerPushErrorListener(new DevicePushErrorListener());
        this.listener.init();

        if(Log.isDebugLoggable(LOG_TAG)) {
            Log.d(LOG_TAG, "DevicePushListener.init() - exited");
        }
    }

    /**
     * Broadcasts the push state with a boolean "connected" extra for other components.
     */
    private void sendPushStatus(boolean connected) {
        Intent intent = new Intent("com.motorola.blur.service.blur.Actions.PUSH_STATUS");
        intent.putExtra("connected", connected);

        BSUtils.sendBroadcast(context, intent);
    }

    /**
     * @return boolean if push service is connected
     */
    public boolean isConnected() {
        // The result comes from the listener itself; a null listener counts as disconnected.
        boolean isConnected;
        if (listener != null && listener.isConnected()) {
            isConnected = true;
        } else {
            isConnected = false;
        }
        if (isConnected != connected) {
            // the listener's state differs from the last reported connection event
            Log.i(LOG_TAG, "The connection state mismatch occurred....");
        }
        return isConnected;
    }

    /**
     * @return the jID used to connect to the push service
     */
    public String getJid() {
        String userName = config.getUserName();
        if (userName == null) {
            userName = "<none>";
        }
        String serviceName = config.getServiceName();
        if (serviceName == null) {
            serviceName = "<none>";
        }
        return new StringBuilder(userName).append("@").append(serviceName).toString();
    }
    
    /**
     * Indicate that the object will no longer be used.
     */
    public void destroy() {
        // A RemoteException is only printed, so the rest of the cleanup still runs. Calling
        // destroy() a second time makes unregisterReceiver throw, because the receivers are no
        // longer registered.
        try {
            pollingManager.unregisterApp(PUSH_APP_NAME, PUSH_APP_SECRET);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        this.config.destroy();
        this.listener.destroy();
        this.deviceKeepAliveManager.destroy();
        this.context.unregisterReceiver(connectionStateReceiver);
    }

    /**
     * Register for XMPP data pushed from the server
     * @param listener the callback to listen for xmpp data
     * @param filter the filter used to indicate which data to listen for
     */
    public void registerPushDataListener(PushDataListener listener, PushDataListener.AppDataFilter filter) {
        this.listener.registerDataListener(listener, filter);
    }
    
    /**
     * UnRegister from listening for the callbacks
     * @param filter the filter used to indicate which callbacks to stop listening for
     */
    public void unregisterPushDataListener(PushDataListener.AppDataFilter filter) {
        this.listener.unRegisterDataListener(filter);
    }

    /**
     * The first alarm is set for now plus the keep-alive interval. Because that interval is added
     * to epoch milliseconds, it is treated as milliseconds: at time T with an interval of 300000,
     * the first alarm fires at T + 300000 and repeats every 300000. The tolerance is passed for
     * both tolerance parameters.
     */
    private void registerPollingManager() {
        try {
            if (Log.isDebugLoggable(LOG_TAG)) {
                Log.d(LOG_TAG, "Preparing to register keep alive handler with polling manager");
            }

            pollingManager.registerApp(
                    PUSH_APP_NAME,
                    PUSH_APP_SECRET,
                    KEEP_ALIVE_ACTION,
                    null,
                    new Date().getTime() + config.getKeepAliveInterval(),
                    config.getKeepAliveInterval(),
                    config.getKeepAliveTolerance(),
                    config.getKeepAliveTolerance(),
                    false
            );

            if (Log.isDebugLoggable(LOG_TAG)) {
                Log.d(LOG_TAG, "Finished registering keep alive handler with polling manager");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on every connection close so no keep-alive alarms fire while disconnected; a
     * RemoteException is printed and otherwise ignored.
     */
    private void unregisterPollingManager() {

        try {
            if (Log.isDebugLoggable(LOG_TAG)) {
                Log.d(LOG_TAG, "Preparing to unregister polling manager");
            }
            pollingManager.unregisterApp(PUSH_APP_NAME, PUSH_APP_SECRET);
            if (Log.isDebugLoggable(LOG_TAG)) {
                Log.d(LOG_TAG, "Finished registering polling manager");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * register for the push connection state to be passed back through the ConnectionEventListener interface
     * @param listener the listener
     */
    public void registerConnectionEventListener(PushListener.ConnectionEventListener listener) {
        this.listener.registerConnectionEventListener(listener);
    }

    /**
     * unregist the listener for push connection status
     * @param listener the listener
     */
    public void unregisterConnectionEventListener(PushListener.ConnectionEventListener listener) {
        this.listener.unRegisterConnectionEventListener(listener);
    }

    /**
     * Send data through the push connection
     * @param fromAddr source address
     * @param toAddr destination address
     * @param devicetype the device type
     * @param jid the jid
     * @param xmppdata the body of the push xmpp message
     */
    public void sendXmppData(Addr fromAddr, Addr toAddr, int devicetype, String jid, String xmppdata) {
        this.listener.sendXMPP(fromAddr, toAddr, devicetype, jid, xmppdata);
        
    }
    
    /**
     * Passes the push library's out-of-sequence signal to the rest of the system as a broadcast,
     * using the config's context.
     */
    private class DeviceOutOfSequenceListener implements PushDataParser.OutOfSequenceListener {
        /**
         * Called when an out-of-sequence condition is detected by the push library
         */
        @Override
        public void onOutOfSequence() {
            Log.i (LOG_TAG, "Out of sequence push detected");
            Intent intent = new Intent("com.motorola.blur.service.blur.Actions.OUT_OF_SEQUENCE_DETECTED");
            BSUtils.sendBroadcast(config.getContext(), intent);
        }
    }

    /**
     * Turns polling manager alarms, and forced keep-alive requests, into calls on the single
     * registered KeepAliveListener. Registering a new listener replaces the old one, and until one
     * is registered every alarm is ignored.
     */
    private class DeviceKeepAliveManager implements  KeepAliveManager {
        private KeepAliveManager.KeepAliveListener keepAliveListener;
        private final Context context;
        private BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (keepAliveListener != null) {
                    if (Log.isDebugLoggable(LOG_TAG)) {
                        Log.d(LOG_TAG, "Preparing to send keep alive");
                    }

                    // A forced keep-alive is sent with true and does not touch the schedule, so
                    // the regular alarm timing stays as it was.
                    if (intent.getAction().equals("com.motorola.ccc.cce.push.FORCED_KEEP_ALIVE")) {
                        keepAliveListener.onKeepAlive(true);
                        Log.d(LOG_TAG, "Finished sending forced keep alive");
                        lastKeepAliveStat.set("Push keep alive sent");
                    } else {
                        keepAliveListener.onKeepAlive(false);
                        Log.d(LOG_TAG, "Finished sending keep alive");
                        lastKeepAliveStat.set("Push keep alive sent");
                        // After a regular keep-alive, the alarm is rescheduled from the listener's
                        // next start time and interval, so the listener decides the next timing.
                        try {
                            pollingManager.modifyApp(
                                    PUSH_APP_NAME,
                                    PUSH_APP_SECRET,
                                    keepAliveListener.getNextStartTime(),
                                    keepAliveListener.getNextInterval(),
                                    config.getKeepAliveTolerance(),
                                    config.getKeepAliveTolerance(),
                                    false);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };

        /**
         * The receiver is registered at construction, for both the regular and forced actions, and
         * is removed only by destroy().
         */
        private DeviceKeepAliveManager(final Context context) {
            this.context = context;
            IntentFilter filter = new IntentFilter(KEEP_ALIVE_ACTION);
            filter.addAction("com.motorola.ccc.cce.push.FORCED_KEEP_ALIVE");
            BSUtils.registerReceiver(this.context, this.receiver, filter);
        }

        public void destroy() {
            this.context.unregisterReceiver(this.receiver);
        }

        @Override
        public void registerKeepAliveListener(final KeepAliveManager.KeepAliveListener listener) {
            this.keepAliveListener = listener;
        }
    }

    /**
     * Push errors are written only to standard output as the exception's text.
     */
    private static class DevicePushErrorListener implements PushListener.PushErrorListener {
        @Override
        public void onPushError(final Exception error) {
            System.out.println(error.toString());
        }
    }

}
