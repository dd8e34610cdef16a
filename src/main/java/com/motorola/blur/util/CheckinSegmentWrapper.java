/*
 * Collects long values under string keys for one named segment and turns them into a JSON object
 * holding the name under KEY_NAME and the values, in insertion order, under KEY_VALUES.
 */
package com.motorola.blur.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named group of values inside a {@link CheckinEventWrapper}.
 */
public class CheckinSegmentWrapper {

    private final String mName;
    /**
     * LinkedHashMap keeps keys in first-insertion order; setting a key again replaces its value
     * but keeps its place.
     */
    private final Map<String, Object> mValues = new LinkedHashMap<String, Object>();

    public CheckinSegmentWrapper(String name) {
        mName = name;
    }

    public void setValue(String key, long value) {
        mValues.put(key, value);
    }

    JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(CheckinEventWrapper.KEY_NAME, mName);
        json.put(CheckinEventWrapper.KEY_VALUES, new JSONObject(mValues));
        return json;
    }
}
