/*
 * Collects a checkin event's fields in memory and publishes them as one row inserted through a
 * ContentResolver. Values keep their insertion order in the LinkedHashMap; a key set twice keeps
 * its first position but takes the later value. Segments are converted to JSON only at publish
 * time, so changes made to a segment after addSegment are included.
 */
package com.motorola.blur.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.motorola.blur.service.blur.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A checkin event (tag, name, version, time, values and segments), published to the device's
 * checkin host by an insert into {@link #CONTENT_URI}. The row holds the tag, name, version and
 * time in their own columns and the values and segments as JSON in {@link #COLUMN_DATA}:
 * {"values":{...},"segments":[{"name":...,"values":{...}}]}.
 */
public class CheckinEventWrapper {
    private static final String LOG_TAG = "CheckinEventWrapper";

    /**
     * The authority that publish inserts into; the events path is appended to it to form
     * CONTENT_URI.
     */
    public static final String AUTHORITY = "com.motorola.checkin";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/events");

    public static final String COLUMN_TAG = "tag";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_VERSION = "version";
    public static final String COLUMN_TIME = "time";
    public static final String COLUMN_DATA = "data";

    static final String KEY_NAME = "name";
    static final String KEY_VALUES = "values";
    static final String KEY_SEGMENTS = "segments";

    private final String mTag;
    private final String mName;
    private final String mVersion;
    private final long mTime;
    private final Map<String, Object> mValues = new LinkedHashMap<String, Object>();
    private final List<CheckinSegmentWrapper> mSegments = new ArrayList<CheckinSegmentWrapper>();

    public CheckinEventWrapper(String tag, String name, String version, long time) {
        mTag = tag;
        mName = name;
        mVersion = version;
        mTime = time;
    }

    /**
     * Events go out through the resolver, which needs no set-up, so checkin is always available;
     * an event whose host is missing is only logged by publish.
     */
    public static boolean isInitialized() {
        return true;
    }

    /**
     * Publishes an event made of the key/value pairs, now.
     */
    public static void log(ContentResolver cr, String tag, String name, String version,
            String... keyValues) {
        CheckinEventWrapper event = new CheckinEventWrapper(tag, name, version,
                System.currentTimeMillis());
        // Arguments are read in key/value pairs, and a trailing key with no value is dropped. For
        // example, three arguments set one value.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            event.setValue(keyValues[i], keyValues[i + 1]);
        }
        event.publish(cr);
    }

    public void setValue(String key, boolean value) {
        // A boolean stays a JSON boolean in the values object rather than becoming a string.
        mValues.put(key, value);
    }

    public void setValue(String key, String value) {
        mValues.put(key, value);
    }

    public void addSegment(CheckinSegmentWrapper segment) {
        mSegments.add(segment);
    }

    /**
     * @return whether the checkin host took the event
     */
    public boolean publish(ContentResolver cr) {
        try {
            // A JSONException at any step abandons the whole event, and publish returns false.
            JSONArray segments = new JSONArray();
            for (CheckinSegmentWrapper segment : mSegments) {
                segments.put(segment.toJSON());
            }
            JSONObject data = new JSONObject();
            data.put(KEY_VALUES, new JSONObject(mValues));
            data.put(KEY_SEGMENTS, segments);

            ContentValues values = new ContentValues();
            values.put(COLUMN_TAG, mTag);
            values.put(COLUMN_NAME, mName);
            values.put(COLUMN_VERSION, mVersion);
            values.put(COLUMN_TIME, mTime);
            values.put(COLUMN_DATA, data.toString());
            // A null Uri from insert means the provider refused the row. publish then returns
            // false without logging anything.
            return cr.insert(CONTENT_URI, values) != null;
        } catch (JSONException e) {
            Log.e(LOG_TAG, "could not build event " + mTag + "/" + mName, e);
        } catch (RuntimeException e) {
            // no checkin host on this device
            Log.w(LOG_TAG, "could not publish event " + mTag + "/" + mName + ": " + e);
        }
        // Both failure paths end here, so callers learn only that the event was not taken.
        return false;
    }
}
