/*
 * Two sender kinds, each with its sendXmppData number; MotoData writes and reads the constant
 * names, so renaming a constant changes the element's type attribute.
 */
package com.motorola.infrastructure.xmpp.common;

/**
 * Who sent a MotoData: the device's own service or a client app on it. The value is the number
 * passed as devicetype to DevicePushListener.sendXmppData.
 */
public enum DeviceType {
    device(0),
    client(1);

    private final int mValue;

    DeviceType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
