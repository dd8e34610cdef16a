/*
 * Turns notif pushes into one debounced RETREIVE_NOTIFICATIONS broadcast carrying the collected
 * payload strings. Each push takes a timed partial wake lock and logs every payload as a check-in
 * event. It appends each payload to the shared SendBroadcastRunnable and restarts that runnable's
 * one-second delay on mHandler. A SharedPreferences flag is set while a broadcast is pending and
 * cleared once it is sent. A new instance that finds the flag still set posts the broadcast that
 * was scheduled but never sent.
 */
package com.motorola.blur.service.blur.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.PowerManager;

import com.motorola.blur.push.PushData;
import com.motorola.blur.push.PushDataParser;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Log;
import com.motorola.blur.service.blur.Stat;
import com.motorola.blur.service.push.PushDataListener;
import com.motorola.blur.util.CheckinEventWrapper;

import java.util.ArrayList;

public class NotifDataListener implements PushDataListener {
  private static final String LOG_TAG = NotifDataListener.class.getSimpleName();

  /* Event and key names associated with our CCE stats */
  static final String LOGEVENT_TAG_CCESTATS = "MOT_CCE_STATS";
  static final String LOGEVENT_EVENT_SHOULDERTAP = "CS_Notif_ShoulderTap";
  static final String LOGEVENT_KEY_APPID = "appid";
  static final String LOGEVENT_KEY_PAYLOAD = "payload";
  static final String LOGEVENT_VERSION = "0.01";

  /**
   * Bound to the Looper of the constructing thread, so that thread needs one, and
   * SendBroadcastRunnable runs on it.
   */
  private final Handler mHandler = new Handler();
  private static final String PREF_SENDBROADCAST_SCHEDULED = "SendBroadCastScheduled";
  private static final int SENDBROADCAST_DELAY = 1000;

  private final PowerManager.WakeLock wakeLock;
  private final long wakeLockTimeout;

  private Context context;
  private Stat.Single pushRecvd;

  // Intent that is sent every time a push notification is received
  private Intent mRetrieveNotificationsIntent = new Intent("com.motorola.notification.RETREIVE_NOTIFICATIONS");
  private SendBroadcastRunnable mSendBroadcastRunnable = new SendBroadcastRunnable();

  private SharedPreferences mPrefs;

  public NotifDataListener(Context context, long wakeLockTimeout) {
    this.context = context;
    this.pushRecvd = Stat.Single.newInstance(NotifDataListener.class.getSimpleName() + ".pushRecvd", BlurServiceMother.StatLevels.HIGH);
    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
    this.wakeLockTimeout = wakeLockTimeout;

    mPrefs = context.getSharedPreferences(NotifDataListener.class.getSimpleName(), Context.MODE_PRIVATE);

    boolean sendBroadcastScheduled = mPrefs.getBoolean(PREF_SENDBROADCAST_SCHEDULED, false);
    if (sendBroadcastScheduled) {
      Log.i(LOG_TAG, "re-send lost broadcast");
      // Payloads collected before a restart are not kept, so this broadcast goes out without a
      // notifications extra.
      mHandler.postDelayed(mSendBroadcastRunnable, SENDBROADCAST_DELAY);
    }
  }

  public void onPushDataReceived(PushDataParser.AppData appData) {
    assert "notif".equals(appData.appId);
    Log.i(LOG_TAG, "Received notif message");

    // The timed acquire releases itself after wakeLockTimeout milliseconds; it happens even when
    // the push carries no data.
    this.wakeLock.acquire(this.wakeLockTimeout);

    ArrayList<PushData> pushDataList = appData.pushDataList;
    if (pushDataList == null) {
      return;
    }

    // The pending broadcast is cancelled and posted again below, so it carries the payloads of
    // every push since the last broadcast.
    mHandler.removeCallbacks(mSendBroadcastRunnable);

    SharedPreferences.Editor editor = mPrefs.edit();
    editor.putBoolean(PREF_SENDBROADCAST_SCHEDULED, true);
    editor.apply();

    // The check-in event records dataType under the appid key, not appData.appId.
    String appid = appData.dataType;
    for (PushData pushData : pushDataList) {
      if (pushData == null) {
        continue;
      }
      final String notification = pushData.getData();
      mSendBroadcastRunnable.addNotification(notification);
      CheckinEventWrapper.log(context.getContentResolver(), LOGEVENT_TAG_CCESTATS,
          LOGEVENT_EVENT_SHOULDERTAP, LOGEVENT_VERSION, LOGEVENT_KEY_APPID, appid, LOGEVENT_KEY_PAYLOAD, notification);
      this.pushRecvd.set("Push received for notification");
    }

    // Example: pushes at 0 ms and 600 ms produce one broadcast at about 1600 ms with both
    // payloads; a push after that starts a fresh list.
    mHandler.postDelayed(mSendBroadcastRunnable, SENDBROADCAST_DELAY);

    Log.i(LOG_TAG, "Finished processing Notification.DATA message");
  }

  private final class SendBroadcastRunnable implements Runnable {

    ArrayList<String> notifications = new ArrayList<String>(1);

    private void addNotification(String notification) {
      notifications.add(notification);
    }

    private void clearNotifications() {
      notifications.clear();
    }

    @Override
    public void run() {
      if (!notifications.isEmpty()) {
        // The extra is a copy, so clearing the list below does not change what was sent.
        mRetrieveNotificationsIntent.putExtra("notifications", new ArrayList<String>(notifications));
      }
      BSUtils.sendBroadcast(context, mRetrieveNotificationsIntent);
      clearNotifications();

      SharedPreferences.Editor editor = mPrefs.edit();
      editor.putBoolean(PREF_SENDBROADCAST_SCHEDULED, false);
      editor.apply();

      Log.i(LOG_TAG, "Finished broadcasting notification intent");
    }
  }
}
