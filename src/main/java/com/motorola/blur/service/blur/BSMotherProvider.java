/*
 * Exposes a fixed set of blur service settings through a content provider whose URIs are the
 * authority plus one readable key name as the path. The static matcher maps each path to an int
 * code. query turns that code into a configuration key, reads the setting through
 * BlurServiceMother and returns it as a one-row cursor, while update writes only three of the
 * keys. Insert and delete are logged and otherwise ignored, and the projection, selection and sort
 * arguments are never used.
 */
package com.motorola.blur.service.blur;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

/**
 * Content Provider that allows reading/writing of a few
 * specific settings that are maintained in the blur service database.
 */
public class BSMotherProvider extends ContentProvider {

    private static final String LOG_TAG = "BSMotherProvider";
    /**
     * Built with NO_MATCH, so an unregistered path yields -1, which hits no case in query or
     * update.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Match codes for the registered paths; each only needs to be distinct, since query and update
     * switch on them.
     */
    private static final int NotificationMechanismPollingIntervals = 1;
    private static final int NotificationMechanismCurrentValue     = 2;
    private static final int SendPersonalInfo                      = 3;
    private static final int SingleParentMode                      = 4;
    private static final int UserIdentityProviders                 = 5;
    private static final int GoogleTokenValidityInterval           = 6;
    private static final int ForgotPasswordHelpUrl                 = 7;
    private static final int DeviceId                              = 8;
    private static final int GlobalMode                            = 9;

    static {
        // Each path is the toString text of a BSSettings.ReadableKeys constant, so a URI path must
        // equal that text exactly to match.
        URI_MATCHER.addURI("com.motorola.blur.service.blur.bsmotherprovider",
                BSSettings.ReadableKeys.NotificationMechanismPollingIntervals.toString(),
                NotificationMechanismPollingIntervals);

        URI_MATCHER.addURI("com.motorola.blur.service.blur.bsmotherprovider",
                BSSettings.ReadableKeys.NotificationMechanismCurrentValue.toString(),
                NotificationMechanismCurrentValue);

        URI_MATCHER.addURI("com.motorola.blur.service.blur.bsmotherprovider",
                BSSettings.ReadableKeys.SendPersonalInfo.toString(),
                SendPersonalInfo);

        URI_MATCHER.addURI("com.motorola.blur.service.blur.bsmotherprovider",
                BSSettings.ReadableKeys.SingleParentMode.toString(),
                SingleParentMode);

        URI_MATCHER.addURI("com.motorola.blur.service.blur.bsmotherprovider",
                BSSettings.ReadableKeys.UserIdentityProviders.toString(),
                UserIdentityProviders);

        URI_MATCHER.addURI("com.motorola.blur.service.blur.bsmotherprovider",
                BSSettings.ReadableKeys.GoogleTokenValidityInterval.toString(),
                GoogleTokenValidityInterval);

        URI_MATCHER.addURI("com.motorola.blur.service.blur.bsmotherprovider",
                BSSettings.ReadableKeys.ForgotPasswordHelpUrl.toString(),
                ForgotPasswordHelpUrl);

        URI_MATCHER.addURI("com.motorola.blur.service.blur.bsmotherprovider",
                BSSettings.ReadableKeys.DeviceId.toString(),
                DeviceId);

        URI_MATCHER.addURI("com.motorola.blur.service.blur.bsmotherprovider",
                BSSettings.ReadableKeys.GlobalMode.toString(),
                GlobalMode);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Reports zero rows deleted for any URI.
        Log.i(LOG_TAG, "delete(): called, but we don't do deletes..." + uri);
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Returns the same item MIME type for every URI, matched or not.
        return "vnd.android.cursor.item/vnd.bsmother.settings";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Returning null tells the caller that no row was inserted.
        Log.i(LOG_TAG, "insert(): called, but we don't do inserts..." + uri);
        return null;
    }

    @Override
    public boolean onCreate() {
        // Nothing is set up here; settings are read on demand in query.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
                
        // Stays null for an unmatched URI, because the switch has no default case.
        String value = null;

        switch (URI_MATCHER.match(uri)) {
        
            case NotificationMechanismCurrentValue:
                value = BlurServiceMother.getConfigValue(Configuration.MOTHER_NOTIFICATION_MECHANISM.dbName());        
                break;
        
            case NotificationMechanismPollingIntervals:
                value = BlurServiceMother.getConfigValue(Configuration.MOTHER_POLLING_MODE_INTERVALS.dbName());
                break;
            case SendPersonalInfo:
                value = BlurServiceMother.getConfigValue(Configuration.MOTHER_SEND_PERSONAL_INFO.dbName());
                break;
            case SingleParentMode:
                value = BlurServiceMother.getConfigValue(Configuration.MOTHER_SINGLE_PARENT_MODE.dbName());
                break;
            case UserIdentityProviders:
                value = BlurServiceMother.getConfigValue(Configuration.MOTOID_PROVIDERS.dbName());
                break;
            case GoogleTokenValidityInterval:
                value = BlurServiceMother.getConfigValue(Configuration.MOTOID_GOOGLE_TOKEN_VALIDITY_INTERVAL.dbName());
                break;
            case ForgotPasswordHelpUrl:
                value = BlurServiceMother.getConfigValue(Configuration.MOTOID_PASSWORD_HELP_URL.dbName());
                break;
            case DeviceId:
                // global provisioning keeps the device id under a different key
                if(BlurServiceMother.useGlobalDeviceProvisioning()) {
                    value = BlurServiceMother.getConfigValue(Configuration.MMAPI_DEVICE_ID.dbName());
                } else {
                    value = BlurServiceMother.getConfigValue(BlurServiceMother.CREDENTIAL_CONFIG_NAMES.DEVICE_ID);
                }
                break;
            case GlobalMode:
                value = BlurServiceMother.getConfigValue(Configuration.MOTHER_GLOBAL_PROVISION_ENABLED.dbName());
                break;
        }
        
        MatrixCursor mc = null;
        // A null value, whether from an unmatched URI or a setting with no stored value, returns a
        // null cursor rather than an empty one, and the same log message covers both cases.
        if (value != null) {
            // One column named value, with one row holding the setting as text.
            mc = new MatrixCursor(new String[] { "value" });
            mc.addRow(new String[] { value });
        } else {
            Log.e(LOG_TAG, "query() called on an invalid key: " + uri);
        }

        return mc;
    }
    
    @Override 
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        // Starts at 1, so the two unconditional writes report one row changed; only the
        // notification case and the default case can lower it.
        int result = 1;
        String value;
        
        switch (URI_MATCHER.match(uri)) {
            case SendPersonalInfo:
                // Writable keys read the new setting from the value entry of the ContentValues.
                value = values.getAsString("value");
                BlurServiceMother.setConfigValue(Configuration.MOTHER_SEND_PERSONAL_INFO.dbName(), value, true);
                break;
            case SingleParentMode:
                value = values.getAsString("value");
                // Only the exact string 0 turns the mode off; any other text turns it on.
                BlurServiceMother.setSingleParentMode( value.equals("0") ? false : true );
                break;
            case NotificationMechanismCurrentValue:            
                value = values.getAsString("value");
                // Reports 1 or 0 from the boolean that setNotificationValue returns, so a rejected
                // value shows as no row updated.
                result = BlurServiceMother.getInstance().setNotificationValue(value) ? 1 : 0;
                break;
            // Read-only keys such as DeviceId, and unmatched URIs, are refused with 0.
            default:
                Log.e(LOG_TAG, "update() called on non-writeable value: " + uri);
                result = 0;
                break;
        }
        
        return result;
    }

}
