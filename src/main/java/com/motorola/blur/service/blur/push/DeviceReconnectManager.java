/*
 * Runs one background reconnect attempt per registered listener, retrying with a growing back-off
 * and pausing while no network carries IP traffic. registerReconnectListener stores the listener
 * and starts the thread through reconnect. The thread waits on connectedLock until the
 * connectivity receiver sets connected, then calls onReconnect. On FailedToConnectException it
 * reports auth failures to BlurServiceMother, sleeps and tries again. The listener and
 * reconnectThread are guarded by the instance monitor and cleared when the thread ends, which lets
 * a later listener start a new attempt, while dispose interrupts the thread so it exits.
 */
package com.motorola.blur.service.blur.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;

import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Log;
import com.motorola.blur.service.push.ReconnectManager;

import java.net.ConnectException;
import java.nio.channels.UnresolvedAddressException;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;

public class DeviceReconnectManager implements
    ReconnectManager {
  private static final String LOG_TAG = "DeviceReconnectManager";

  /**
   * Sleep times in milliseconds, indexed by failure count: failures one to four sleep 15000, five
   * and six 30000, then 60000, 300000 and 600000, and every failure from the tenth on 1200000.
   */
  private static final int[] backoffs = new int[] { 15000, 15000, 15000, 15000, 30000, 30000, 60000, 300000, 600000, 1200000 };

  private ConnectivityManager connectivityManager;
  private Context context;
  private Object connectedLock = new Object();
  /**
   * Starts true until the reconnect thread reads the active network; written only while holding
   * connectedLock, which the receiver also uses.
   */
  private Boolean connected = true;
  /**
   * Volatile so the reconnect thread sees dispose without taking a lock.
   */
  private volatile boolean disposed = false;
  private ReconnectManager.ReconnectListener listener;

  /**
   * Set by reconnect and cleared by the reconnect thread itself when it ends.
   */
  Thread reconnectThread = null;

  public DeviceReconnectManager(Context context) {
    this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    this.context = context;
    this.context.registerReceiver(connectionStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  public void dispose() {
    this.disposed = true;
    context.unregisterReceiver(connectionStateReceiver);
    // wakes the reconnect thread from its wait or back-off, so it sees disposed and ends
    Thread thread = reconnectThread;
    if (thread != null) {
      thread.interrupt();
    }
  }

  public void reconnect() {
    Runnable reconnectAction = new Runnable() {
      public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        try {
          int backoffIndex = 0;
          // Seeds the flag from the current network, since the receiver only reports later
          // changes.
          synchronized (connectedLock) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            connected = networkInfo == null ?
                false :
                networkInfo.isConnected();
          }
          while (!disposed) {
            backoffIndex = waitUntilConnected(backoffIndex);
            try {
              // With no listener, or after disposal, the attempt ends as if it had succeeded,
              // without calling onReconnect.
              if (listener != null && !disposed) {
                listener.onReconnect();
              }
              // Clearing the listener and the thread together after success lets
              // registerReconnectListener accept a new one and start another attempt.
              synchronized (DeviceReconnectManager.this) {
                listener = null;
                reconnectThread = null;
              }
              return;
            } catch (FailedToConnectException e) {
              Log.w(LOG_TAG, "Failed to connect", e);
              Throwable cause = e.getCause();
              if (cause instanceof XMPPException) {
                XMPPException xmppException = (XMPPException) cause;
                XMPPError xmppError = xmppException.getXMPPError();
                boolean authFailMsg = xmppException.toString().contains("not-authorized");
                // A failure counts as an authorization failure if the exception text contains
                // "not-authorized" or its XMPPError has type AUTH.
                if (authFailMsg || (xmppError != null && xmppError.getType() == XMPPError.Type.AUTH)) {
                  BlurServiceMother.pushAuthFailed();
                }
                Throwable cause2 = xmppException.getWrappedThrowable();
                if (cause2 instanceof UnresolvedAddressException || cause2 instanceof ConnectException) {
                  Log.i(LOG_TAG, "got (" + cause2 + ") telling my mother...");
                }
              }
              try {
                // An interrupt from dispose ends the sleep early; the while condition then sees
                // disposed and leaves the loop.
                Thread.sleep(backoffs[backoffIndex]);
              } catch (InterruptedException e2) {
                e2.printStackTrace();
              }
              if (backoffIndex < backoffs.length - 1) {
                backoffIndex++;
              }
            }
          }
        } finally {
          // The listener is cleared on every exit, including disposal and unchecked exceptions,
          // unless a newer thread already holds a newer one.
          synchronized (DeviceReconnectManager.this) {
            if (reconnectThread == Thread.currentThread()) {
              listener = null;
              reconnectThread = null;
            }
          }
        }
      }
    };
    // While a thread is alive it keeps serving whatever listener is set, so no second thread is
    // started.
    if (reconnectThread == null || !reconnectThread.isAlive()) {
      reconnectThread = new Thread(reconnectAction, "DeviceReconnectManager - Thread");
      reconnectThread.setDaemon(true);
      reconnectThread.start();
    }
  }

  private int waitUntilConnected(int backoffIndex) {
    synchronized (this.connectedLock) {
      // block until a connectivity broadcast reports a connection; after
      // waiting, the backoff starts over
      while (this.connected != true && !disposed) {
        // A connection that had dropped therefore restarts at the shortest back-off, 15000 ms.
        backoffIndex = 0;
        try {
          connectedLock.wait();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
    return backoffIndex;
  }

  private BroadcastReceiver connectionStateReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
        synchronized (connectedLock) {
          NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
          // Broadcasts for other network types leave connected untouched.
          if ((networkInfo.getType() != ConnectivityManager.TYPE_MOBILE_DUN) &&
              (networkInfo.getType() != ConnectivityManager.TYPE_MOBILE) &&
              (networkInfo.getType() != ConnectivityManager.TYPE_WIFI)) {
            Log.i(LOG_TAG, "Ignoring Connection State Changed since I don't like the type: " + networkInfo);
          } else {

            Log.d(LOG_TAG, "Connection State Changed: " + networkInfo);

            NetworkInfo activenetInfo = connectivityManager.getActiveNetworkInfo();
            // Connected becomes false when there is no active network, when it is not connected,
            // or when it is both DISCONNECTED and BLOCKED.
            if (activenetInfo == null
                || !activenetInfo.isConnected()
                || (activenetInfo.getState() == NetworkInfo.State.DISCONNECTED && activenetInfo.getDetailedState() == NetworkInfo.DetailedState.BLOCKED)) {
              Log.d(LOG_TAG, "IP traffic not available");
              // the reconnect thread waits for a connection before its next try
              connected = false;
            } else {
              Log.d(LOG_TAG, "IP traffic available");

              // The active network carries IP traffic, whatever network the broadcast reports;
              // waiting threads wake and recheck the flag.
              connected = true;
              // raise the flag
              connectedLock.notifyAll();
            }
          }
        }
      }
    }
  };

  /**
   * True only while a listener waits on a live, uninterrupted thread; once dispose interrupts the
   * thread this turns false.
   */
  public synchronized boolean pendingReconnect() {
    return (listener != null) &&
        (reconnectThread != null) &&
        reconnectThread.isAlive() &&
        !reconnectThread.isInterrupted();
  }

  /**
   * A listener offered while another is pending is dropped, not queued; one is accepted only after
   * the thread has cleared the current listener.
   */
  public synchronized void registerReconnectListener(ReconnectManager.ReconnectListener listener) {
    if (this.listener == null) {
      this.listener = listener;
      reconnect();
    }
  }

}
