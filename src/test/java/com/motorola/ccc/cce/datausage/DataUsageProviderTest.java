package com.motorola.ccc.cce.datausage;

import static org.junit.Assert.assertEquals;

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

import java.util.HashMap;
import java.util.Map;

import standin.CheckinHost;

@RunWith(RobolectricTestRunner.class)
public class DataUsageProviderTest {

    private static int _count(ContentResolver cr) {
        Cursor c = cr.query(CheckinEventWrapper.CONTENT_URI, null, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void countersAreCheckedInOnceAndCleared() throws Exception {
        Robolectric.buildContentProvider(CheckinHost.class).create(CheckinEventWrapper.AUTHORITY);
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        XMPPStats.getAndResetSentPackets();
        XMPPStats.getAndResetSentBytes();
        XMPPStats.getAndResetReceivedPackets();
        XMPPStats.getAndResetReceivedBytes();

        DataUsageProvider.updateStats(cr, "YOUR_CCE_APP_ID", DataUsageProvider.Stats.COUNT_OUT, 2,
                DataUsageProvider.Stats.COUNT_OUT_BYTES, 100);
        DataUsageProvider.updateStats(cr, "YOUR_CCE_APP_ID", DataUsageProvider.Stats.COUNT_OUT, 3);
        DataUsageProvider.updateStats(cr, null, DataUsageProvider.Stats.COUNT_ERR, 1);
        XMPPStats.incrementReceivedBytes(50);
        try {
            Bundle bogus = new Bundle();
            bogus.putLong("bogus", 1);
            cr.call(Uri.parse("content://com.motorola.ccc.cce.datausage/statistics"), "update", "x", bogus);
            throw new AssertionError("unknown counter taken");
        } catch (IllegalArgumentException expected) {
        }

        DataUsageProvider.checkinStats(cr);
        Cursor c = cr.query(CheckinEventWrapper.CONTENT_URI, null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("MOT_CCE_STATS", c.getString(c.getColumnIndexOrThrow(CheckinEventWrapper.COLUMN_TAG)));
        assertEquals("DataUsage", c.getString(c.getColumnIndexOrThrow(CheckinEventWrapper.COLUMN_NAME)));
        JSONArray segments = new JSONObject(c.getString(
                c.getColumnIndexOrThrow(CheckinEventWrapper.COLUMN_DATA))).getJSONArray("segments");
        c.close();
        Map<String, JSONObject> byName = new HashMap<String, JSONObject>();
        for (int i = 0; i < segments.length(); i++) {
            JSONObject s = segments.getJSONObject(i);
            byName.put(s.getString("name"), s.getJSONObject("values"));
        }
        assertEquals(3, byName.size());
        assertEquals(2, byName.get("CCE").length());
        assertEquals(5, byName.get("CCE").getLong("out"));
        assertEquals(100, byName.get("CCE").getLong("out_bytes"));
        assertEquals("{\"err\":1}", byName.get("UNKNOWN").toString());
        assertEquals("{\"in_bytes\":50}", byName.get("XMPP").toString());

        // everything was cleared: nothing more to check in
        DataUsageProvider.checkinStats(cr);
        assertEquals(1, _count(cr));
    }
}
