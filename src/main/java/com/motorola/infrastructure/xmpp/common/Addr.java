/*
 * Holds an immutable app address and converts it to and from its text form. Equality and hashing
 * both go through that text, so two addresses are equal exactly when they print the same.
 */
package com.motorola.infrastructure.xmpp.common;

/**
 * The address of an app on a device in a cloud. Its text form, used in the session and MotoData
 * elements, is "<app id>@<device id>/<cloud id>", for example "12@dev-1/0"; a missing device id
 * is written as "".
 */
public class Addr {

    private final String mDeviceId;
    private final String mAppId;
    private final short mCloudId;

    public Addr(String deviceId, String appId, short cloudId) {
        // A null device id becomes "", so toString never prints null for it; a null app id is kept
        // and prints as "null".
        mDeviceId = deviceId != null ? deviceId : "";
        mAppId = appId;
        mCloudId = cloudId;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getAppId() {
        return mAppId;
    }

    /**
     * Reads the text form back.
     *
     * @throws IllegalArgumentException when the text is not in that form
     */
    public static Addr fromString(String text) {
        int at = text != null ? text.indexOf('@') : -1;
        int slash = text != null ? text.lastIndexOf('/') : -1;
        // at <= 0 rejects a missing '@' and an empty app id, and slash < at rejects a missing '/'
        // or one before the '@'. Because lastIndexOf is used, "12@a/b/0" reads device "a/b".
        if (at <= 0 || slash < at) {
            throw new IllegalArgumentException("not an address: " + text);
        }
        try {
            // For "12@dev-1/0", at is 2 and slash is 8, giving device "dev-1", app "12" and cloud
            // 0. A cloud id that is not numeric or falls outside the short range ends in the
            // IllegalArgumentException below.
            return new Addr(text.substring(at + 1, slash), text.substring(0, at),
                    Short.parseShort(text.substring(slash + 1)));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not an address: " + text, e);
        }
    }

    @Override
    public String toString() {
        return mAppId + "@" + mDeviceId + "/" + mCloudId;
    }

    @Override
    public boolean equals(Object o) {
        // Comparing by text also makes a subclass instance equal to a plain Addr with the same
        // fields.
        return o instanceof Addr && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
