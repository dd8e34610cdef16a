/*
 * Checks that DataUsageProvider adds up named counters per app, includes XMPP byte counts from
 * XMPPStats, and publishes everything as one check-in event, after which the counts are cleared. A
 * CheckinHost provider registered at the check-in authority records what is published. The test
 * reads that record back through a cursor whose JSON body holds segments, each with a name and a
 * values object.
 */
package com.motorola.ccc.cce.datausage;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.motorola.blur.util.CheckinEventWrapper;
import com.motorola.smack.stats.XMPPStats;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CheckinHost;

@RunWith(RobolectricTestRunner.class)
public class DataUsageProviderTest {

    @Test
    public void countersAreCheckedInOnceAndCleared() throws Exception {
        Robolectric.buildContentProvider(CheckinHost.class).create(CheckinEventWrapper.AUTHORITY);
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // The XMPPStats counters are static, so they are reset first to keep counts from earlier
        // tests out of the XMPP segment.
        XMPPStats.getAndResetSentPackets();
        XMPPStats.getAndResetSentBytes();
        XMPPStats.getAndResetReceivedPackets();
        XMPPStats.getAndResetReceivedBytes();

        DataUsageProvider.updateStats(cr, "app1", "out", 2, "out_bytes", 100);
        // Counters with the same name add up: 2 and then 3 gives out = 5 for app1.
        DataUsageProvider.updateStats(cr, "app1", "out", 3);
        // A null app name is reported under the segment name UNKNOWN.
        DataUsageProvider.updateStats(cr, null, "err", 1);
        XMPPStats.incrementReceivedBytes(50);
        Bundle bogus = new Bundle();
        bogus.putLong("bogus", 1);
        try {
            // An update bundle with an unknown key throws IllegalArgumentException; the counts
            // below show that it added nothing.
            cr.call(Uri.parse("content://com.motorola.ccc.cce.datausage/statistics"), "update", "x", bogus);
            fail();
        } catch (IllegalArgumentException expected) {
        }

        DataUsageProvider.checkinStats(cr);
        DataUsageProvider.checkinStats(cr);   // nothing left: nothing published
        Cursor c = cr.query(CheckinEventWrapper.CONTENT_URI, null, null, null, null);
        // Only one event was recorded, so the second check-in, with nothing left to report,
        // published nothing.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // Column 0 holds the event tag, column 1 the event name and column 4 the JSON body with
        // the segments.
        assertEquals("MOT_CCE_STATS", c.getString(0));
        assertEquals("DataUsage", c.getString(1));
        JSONArray segments = new JSONObject(c.getString(4)).getJSONArray("segments");
        c.close();
        JSONObject byName = new JSONObject();
        for (int i = 0; i < segments.length(); i++) {
            byName.put(segments.getJSONObject(i).getString("name"),
                    segments.getJSONObject(i).getJSONObject("values"));
        }
        // There are three segments: app1, UNKNOWN, and XMPP, which holds only the received bytes
        // counted on XMPPStats.
        assertEquals(3, byName.length());
        JSONObject app1 = byName.getJSONObject("app1");
        assertEquals(2, app1.length());
        assertEquals(5, app1.getLong("out"));
        assertEquals(100, app1.getLong("out_bytes"));
        assertEquals(1, byName.getJSONObject("UNKNOWN").getLong("err"));
        assertEquals(50, byName.getJSONObject("XMPP").getLong("in_bytes"));
    }
}
