/*
 * Turns each Status DATA push message into local broadcasts, one per item that parses. One timed
 * wake lock is taken per message, before any item is handled, and left to expire. The parser
 * instance is kept and reused for every item and every message.
 */
package com.motorola.blur.service.blur.push;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.motorola.blur.push.PushData;
import com.motorola.blur.push.PushDataParser;
import com.motorola.blur.push.common.formatting.JSONStatusParser;
import com.motorola.blur.push.common.formatting.ParsingException;
import com.motorola.blur.service.apps.status.protocol.StatusProtocol;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.Log;
import com.motorola.blur.service.push.PushDataListener;

/**
 * Each item of a Status DATA push is parsed with JSONStatusParser and becomes one broadcast with
 * type "com.motorola.blur.push.signal/Status" carrying the StatusAndMood bytes in the "data"
 * extra. Items that do not parse are logged and skipped.
 */
public class StatusDataListener implements PushDataListener {
  private static final String LOG_TAG = StatusDataListener.class.getSimpleName();

  static final String EXTRA_DATA = "data";

  private final Context context;
  /**
   * A partial wake lock keeps the CPU running with the screen off; it is tagged with the class
   * name.
   */
  private final PowerManager.WakeLock wakeLock;
  private final long wakeLockTimeout;
  private final JSONStatusParser parser = new JSONStatusParser();

  public StatusDataListener(Context context, long wakeLockTimeout) {
    this.context = context;
    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
    this.wakeLockTimeout = wakeLockTimeout;
  }

  public void onPushDataReceived(PushDataParser.AppData appData) {
    Log.i(LOG_TAG, "Received " + appData.appId + "." + appData.dataType + " message");

    // held while the receivers of the broadcast get going; released by its timeout
    this.wakeLock.acquire(this.wakeLockTimeout);

    // Null items and items with no data are skipped without logging; only parse failures are
    // logged.
    for (PushData pushData : appData.pushDataList) {
      if (pushData == null || pushData.getData() == null) {
        continue;
      }
      StatusProtocol.StatusAndMood status;
      try {
        status = parser.parse(pushData.getData());
      } catch (ParsingException e) {
        Log.e(LOG_TAG, "Unparsable status in push " + pushData.getSequenceId(), e);
        continue;
      }
      // One broadcast per parsed item: a push carrying three items where one fails to parse yields
      // two broadcasts.
      Intent pushIntent = new Intent("com.motorola.blur.service.blur.Actions.PUSH_ACTION");
      pushIntent.setType(String.format("com.motorola.blur.push.signal/%s", "Status"));
      pushIntent.putExtra(EXTRA_DATA, status.toByteArray());
      BSUtils.sendBroadcast(context, pushIntent);
    }

    Log.i(LOG_TAG, "Completed sending intents for Status.DATA message");
  }
}
