/*
 * Holds the provider authority and the names of the settings other apps may read through it; the
 * class carries only constants and cannot be instantiated.
 */
package com.motorola.blur.service.blur;

/**
 * Settings other apps may read (and some update) through BSMotherProvider, at
 * content://com.motorola.blur.service.blur.bsmotherprovider/&lt;key&gt;.
 */
public final class BSSettings {

    public static final String AUTHORITY = "com.motorola.blur.service.blur.bsmotherprovider";

    /** Each key's name is its path under the provider's authority. */
    public enum ReadableKeys {
        /**
         * For example, DeviceId is read at the authority's path DeviceId, so renaming a constant
         * changes the path that readers use.
         */
        NotificationMechanismPollingIntervals,
        NotificationMechanismCurrentValue,
        SendPersonalInfo,
        SingleParentMode,
        UserIdentityProviders,
        GoogleTokenValidityInterval,
        ForgotPasswordHelpUrl,
        DeviceId,
        GlobalMode
    }

    private BSSettings() {
    }
}
