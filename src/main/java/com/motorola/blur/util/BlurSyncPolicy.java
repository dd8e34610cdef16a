/*
 * Reads the blur services' sync policy from the system settings: one integer holding
 * SYNC_POLICY_NORMAL or SYNC_POLICY_OFF.
 */
package com.motorola.blur.util;

import android.content.Context;
import android.provider.Settings;

/**
 * The device's sync policy for the blur services, kept in the Settings provider and announced by
 * the BLUR_MOTHER_SYNC_CHANGE broadcast when it changes.
 */
public class BlurSyncPolicy {

    /** The Settings.System key of the policy. */
    public static final String SETTING_SYNC_POLICY = "blur_sync_policy";

    /** Sync normally. */
    public static final int SYNC_POLICY_NORMAL = 0;
    /** Background sync is off: no notifications. */
    public static final int SYNC_POLICY_OFF = 1;

    private BlurSyncPolicy() {
    }

    /**
     * @return the stored policy, SYNC_POLICY_NORMAL when none is stored
     */
    public static int getSyncPolicy(Context context) {
        // Settings.System.getInt with a default doesn't throw for a missing key, so a device with
        // no stored policy reads as normal.
        return Settings.System.getInt(context.getContentResolver(), SETTING_SYNC_POLICY,
                SYNC_POLICY_NORMAL);
    }
}
