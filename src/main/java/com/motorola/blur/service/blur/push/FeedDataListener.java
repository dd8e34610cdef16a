/*
 * Turns each push for the Feeds app into a broadcast of the PUSH_ACTION intent with MIME type
 * "com.motorola.blur.push.signal/Feeds", carrying no payload from the push.
 */
package com.motorola.blur.service.blur.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.motorola.blur.push.PushDataParser;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.push.PushDataListener;

public class FeedDataListener implements PushDataListener {

  private static final String LOG_TAG = FeedDataListener.class.getSimpleName();

  private Context context;

  public FeedDataListener(Context ctxt) {
    this.context = ctxt;
  }

  public void onPushDataReceived(PushDataParser.AppData appData) {
    Log.i(LOG_TAG, "Received " + appData.appId + " signal");

    // The assert is checked only when assertions are enabled; otherwise any app data is broadcast
    // the same way.
    assert "Feeds".equals(appData.appId) && "SYNC".equals(appData.dataType);

    Intent pushIntent = new Intent("com.motorola.blur.service.blur.Actions.PUSH_ACTION");
    String uri = "com.motorola.blur.push.signal/%s";
    pushIntent.setType(String.format(uri, "Feeds"));
    BSUtils.sendBroadcast(context, pushIntent);

    Log.i(LOG_TAG, "Completed sending intent for Feeds.SYNC message");
  }

}
