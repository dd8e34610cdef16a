/*
 * Defines the callback for pushed app data: PushListener calls each registered listener only for
 * data that its paired AppDataFilter matches.
 */
package com.motorola.blur.service.push;

import com.motorola.blur.push.PushDataParser;

/**
 * Receives the pushed data whose app id and data type its filter matches.
 */
public interface PushDataListener {

    public void onPushDataReceived(PushDataParser.AppData appData);

    /**
     * Decides which pushed data reaches the listener registered with it.
     */
    public interface AppDataFilter {
        public boolean matches(PushDataParser.AppData appData);
    }
}
