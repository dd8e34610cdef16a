/*
 * Stores per-app XMPP account rows in one local SQLite table reached through an SQLiteOpenHelper,
 * with app_id as the lookup key for every read and write. insert, setAutoLogin and updateJid first
 * query by app ID and then choose between update and insert, or give up. The readers turn the
 * stored y/n strings back into booleans by comparing them with YES, ignoring case. Every method
 * gets the writable database from the shared helper, and the write paths other than delete and
 * reset send a storage-full intent and rethrow when SQLite reports a full disk.
 */
package com.motorola.blur.service.blur.xmpp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.motorola.blur.service.blur.Log;
import com.motorola.blur.util.os.StorageUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Data Access Object for the table that manages Xmpp accounts
 */
public class XmppAccountDAO implements IXmppAccountDAO
{
    private static final String LOG_TAG = "XmppAccountDAO";
    // logging control
    private final boolean DEBUG = true;

    /** Closes the database helper when this object is GCed */
    private final Object finalizerGuardian = new Object()
    {
        @Override
        protected void finalize() throws Throwable
        {
            // This runs on the finalizer thread at some point after the DAO becomes unreachable,
            // because the guardian object is reachable only through the DAO's field.
            m_helper.close();
        }
    };

    // database constants
    private static final String DB_FILENAME = "blur_xmpp_info.db";
    /**
     * Changing this number makes the helper call onUpgrade, which drops the table, so every stored
     * account is lost on a version change.
     */
    private static final int DB_VERSION = 2;

    private interface XmppAccountTable
    {
        public static final String TABLE_NAME = "xmppaccount";
        
        /**
         * APP_ID is the key used by WHERE_APP_ID_EQUALS, but the schema does not make it unique;
         * only the query-before-insert steps in insert and setAutoLogin keep it to one row per
         * app.
         */
        public static final String APP_ID = "app_id";
        public static final String ACTION = "action";
        public static final String TARGET_DEVICE_ID = "target_device_id";
        public static final String JID = "jid";
        public static final String LOGIN_STATUS = "logged_in_status";
        /**
         * AUTO_LOGIN_FLAG and SESSION_REQUIRED_FLAG hold the YES or NO strings;
         * SESSION_REQUIRED_FLAG can be null for rows created by setAutoLogin.
         */
        public static final String AUTO_LOGIN_FLAG = "auto_login_flag";
        public static final String SESSION_REQUIRED_FLAG = "session_required_flag";
    }

    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper( final Context context )
        {
            super( context, DB_FILENAME, null, DB_VERSION );
        }

        @Override
        /**
         * Create the database.  Called by the DatabaseHelper superclass
         * if the database does not yet exist.
         */
        public void onCreate( SQLiteDatabase db )
        {
            // Every column except _ID is TEXT, including the flags and the login status, which
            // store the YES/NO strings rather than numbers.
            db.execSQL( "CREATE TABLE " + XmppAccountTable.TABLE_NAME + " ("
                    + BaseColumns._ID                   + " INTEGER PRIMARY KEY,"
                    + XmppAccountTable.APP_ID           + " TEXT,"
                    + XmppAccountTable.ACTION           + " TEXT,"
                    + XmppAccountTable.TARGET_DEVICE_ID + " TEXT,"
                    + XmppAccountTable.JID              + " TEXT,"
                    + XmppAccountTable.LOGIN_STATUS     + " TEXT,"
                    + XmppAccountTable.SESSION_REQUIRED_FLAG + " TEXT,"
                    + XmppAccountTable.AUTO_LOGIN_FLAG  + " TEXT"
                    + ");" );
        }

        @Override
        /**
         * Upgrade the database.  Called by the DatabaseHelper superclass
         * if a database of the wrong version exists.
         */
        public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
        {
            // The upgrade drops the table and recreates it empty for any old version, rather than
            // migrating rows.
            db.execSQL( "DROP TABLE IF EXISTS " + XmppAccountTable.TABLE_NAME );
            onCreate( db );
        }
    }

    /** The database */
    private final DatabaseHelper m_helper;
    private final Context m_context;
    /**
     * The app ID is bound as a selection argument, so IDs containing quotes or other SQL
     * characters need no escaping.
     */
    private static final String WHERE_APP_ID_EQUALS =
        XmppAccountTable.APP_ID + "=?";

    /**
     * Holds a snapshot of one row. The two read methods fill its package-private fields directly,
     * and later changes to the table are not reflected in an instance already returned.
     */
    public static class XmppAccountInfo implements IXmppAccountInfo
    {
        String mAppID;
        String mAction;
        String mTargetDeviceID;
        boolean mIsAutoLogin;
        String mJid;
        boolean mLoggedInStatus;
        boolean mIsSessionRequired;

        public String toString()
        {
            // The session-required and auto-login booleans follow the logged-in value with no
            // labels or separators. A row that is logged in, not session-required and set to
            // auto-login ends in "logged in:truefalsetrue".
            return new StringBuilder()
                    .append( "app:" ).append( mAppID )
                    .append( " action:" ).append( mAction )
                    .append( " mTargetDeviceID:" ).append( mTargetDeviceID )
                    .append( " mJid:" ).append( mJid )
                    .append( " logged in:" ).append( mLoggedInStatus ? "true" : "false" )
                    .append( mIsSessionRequired ? "true" : "false")
                    .append( mIsAutoLogin ? "true" : "false" )
                    .toString();
        }

        public String getAppID()
        {
            return mAppID;
        }

        public String getAction()
        {
            return mAction;
        }

        public String getTargetDeviceID()
        {
            return mTargetDeviceID;
        }

        public boolean isAutoLogin()
        {
            return mIsAutoLogin;
        }

        public boolean isSessionRequired()
        {
            return mIsSessionRequired;
        }

        public String getJid()
        {
            return mJid;
        }

        public boolean getLoggedInStatus()
        {
            return mLoggedInStatus;
        }
    }

    /**
     * @param context the Android context
     */
    public XmppAccountDAO( final Context context )
    {
        // Building the helper does not open the file; the database is created or upgraded on the
        // first getWritableDatabase call. The context is kept for storage-full broadcasts.
        m_helper = new DatabaseHelper( context );
        m_context = context;
    }

    @Override
    public boolean insert( final String app_id, final String action, final String target_device_id, final String jid, final String loggedInStatus, final String session_required_flag )
    {
        if ( DEBUG ) Log.d( LOG_TAG, String.format( "insert(%s, %s, %s, %s, %s) called", app_id, action, target_device_id, jid, loggedInStatus ) );

        final SQLiteDatabase db = m_helper.getWritableDatabase();
        Cursor c = null;
        boolean updated = false;
        try
        {
            // determine whether this app_id is already in use
            c = db.query( XmppAccountTable.TABLE_NAME,
                    null,
                    WHERE_APP_ID_EQUALS,
                    new String[] { app_id },
                    null, null, null );

            // An existing row gets every column rewritten except APP_ID and AUTO_LOGIN_FLAG, so an
            // auto-login choice made earlier through setAutoLogin survives a re-insert.
            if( c.moveToFirst() )
            {
                if( DEBUG ) Log.v( LOG_TAG, "The xmpp app id already exists, perform update: " + app_id );

                // update this record with the input values
                final ContentValues values = new ContentValues();
                values.put( XmppAccountTable.ACTION, action );
                values.put( XmppAccountTable.TARGET_DEVICE_ID, target_device_id );
                values.put( XmppAccountTable.JID, jid );
                values.put( XmppAccountTable.LOGIN_STATUS, loggedInStatus );
                values.put( XmppAccountTable.SESSION_REQUIRED_FLAG, session_required_flag );
                // update returns the number of rows changed; if several rows share this app ID,
                // all of them are rewritten and the method still returns true.
                updated = db.update( XmppAccountTable.TABLE_NAME, values, WHERE_APP_ID_EQUALS,
                                        new String[] { app_id } ) > 0;
            }
            else
            {
                // add a new record to the table
                final ContentValues values = new ContentValues();
                values.put( XmppAccountTable.APP_ID, app_id );
                values.put( XmppAccountTable.ACTION, action );
                values.put( XmppAccountTable.TARGET_DEVICE_ID, target_device_id );
                values.put( XmppAccountTable.JID, jid );
                values.put( XmppAccountTable.LOGIN_STATUS, loggedInStatus );
                values.put( XmppAccountTable.SESSION_REQUIRED_FLAG, session_required_flag );
                // New rows start with auto-login on; only setAutoLogin can later turn it off.
                values.put( XmppAccountTable.AUTO_LOGIN_FLAG, YES );
                // insert returns the new row ID, or -1 on error, so the test against zero maps any
                // failure to false.
                updated = db.insert( XmppAccountTable.TABLE_NAME, XmppAccountTable.APP_ID, values ) > 0;
            }
        }
        catch ( SQLiteFullException se )
        {
            // The storage-full broadcast goes out before the exception is rethrown, so callers
            // still see the failure.
            StorageUtil.sendStorageFullIntent( m_context );
            throw se;
        }
        finally
        {
            // The cursor is closed on every exit path, including the rethrow above.
            if ( c != null )
            {
                c.close();
            }
        }
        return updated;
    }

    @Override
    public boolean updateLoggedinStatus( String app_id, String loggedInStatus )
    {
        // Changes only the login status and returns false when no row exists for the app ID; it
        // never creates one.
        if (DEBUG) Log.d( LOG_TAG, String.format("update(%s, %s) called", app_id, loggedInStatus ) );
        
        final SQLiteDatabase db = m_helper.getWritableDatabase();
        
        boolean updated = false;
        
        try
        {
            final ContentValues values = new ContentValues();
            values.put( XmppAccountTable.LOGIN_STATUS, loggedInStatus );
            updated = db.update( XmppAccountTable.TABLE_NAME, values, WHERE_APP_ID_EQUALS,
                                    new String[] { app_id } ) > 0;
        }
        catch ( SQLiteFullException se )
        {
            StorageUtil.sendStorageFullIntent( m_context );
            throw se;
        }

        return updated;
    }

    public boolean delete( String appId )
    {
        if ( DEBUG ) Log.d( LOG_TAG, String.format( "delete(%s) called", appId ) );
        final SQLiteDatabase db = m_helper.getWritableDatabase();
        
        // Returns true when at least one row was removed and false for an unknown app ID.
        return db.delete( XmppAccountTable.TABLE_NAME, WHERE_APP_ID_EQUALS, new String[] { appId } ) > 0;
    }

    public void reset()
    {
        if (DEBUG) Log.d( LOG_TAG, "reset() called" );
        final SQLiteDatabase db = m_helper.getWritableDatabase();
        // A null where clause deletes every row but keeps the table, so later inserts need no
        // schema work.
        db.delete( XmppAccountTable.TABLE_NAME, null, null );
    }

    @Override
    public List<IXmppAccountInfo> getXmppAccountInfoList()
    {
        Log.d( LOG_TAG, "getXmppAccountInfoList" );
        final SQLiteDatabase db = m_helper.getWritableDatabase();
        Cursor c = null;
        List<IXmppAccountInfo> xmppAccountInfoList = new ArrayList<IXmppAccountInfo>(); 

        try
        {
            // No selection and no ordering: every row and column comes back in whatever order
            // SQLite returns them.
            c = db.query( XmppAccountTable.TABLE_NAME,
                    null,
                    null,
                    null,
                    null, null, null );
            
            // An empty table leaves moveToFirst false, so the caller gets an empty list, never
            // null.
            if ( c.moveToFirst() )
            {
                do 
                {
                    XmppAccountInfo xmppAccountInfo = new XmppAccountInfo();
                    
                    xmppAccountInfo.mAppID = c.getString( c.getColumnIndexOrThrow( XmppAccountTable.APP_ID ) );
                    xmppAccountInfo.mAction = c.getString( c.getColumnIndexOrThrow( XmppAccountTable.ACTION ) );
                    xmppAccountInfo.mTargetDeviceID = c.getString( c.getColumnIndexOrThrow( XmppAccountTable.TARGET_DEVICE_ID ) );
                    xmppAccountInfo.mJid = c.getString( c.getColumnIndexOrThrow( XmppAccountTable.JID ) );
                    // The stored string is dereferenced directly, so LOGIN_STATUS must not be
                    // null: setAutoLogin writes NO, and insert writes whatever loggedInStatus the
                    // caller passed. The case-insensitive compare also reads "Y" as true; any
                    // other value reads as false.
                    xmppAccountInfo.mLoggedInStatus = c.getString( c.getColumnIndexOrThrow( XmppAccountTable.LOGIN_STATUS ) ).equalsIgnoreCase( YES );
                    // Every row-creating path sets AUTO_LOGIN_FLAG: insert writes YES and
                    // setAutoLogin writes the caller's choice.
                    xmppAccountInfo.mIsAutoLogin = c.getString( c.getColumnIndexOrThrow( XmppAccountTable.AUTO_LOGIN_FLAG ) ).equalsIgnoreCase( YES );
                    // rows created by setAutoLogin have no session flag
                    xmppAccountInfo.mIsSessionRequired = YES.equalsIgnoreCase( c.getString( c.getColumnIndexOrThrow( XmppAccountTable.SESSION_REQUIRED_FLAG ) ) );
                    xmppAccountInfoList.add( xmppAccountInfo );
                } 
                while( c.moveToNext() );
            }
        }
        finally
        {
            if ( c != null )
            {
                c.close();
            }
        }

        return xmppAccountInfoList;
    }

    @Override
    public boolean setAutoLogin( String appId, boolean isAutoLogin )
    {
        // Unlike updateLoggedinStatus and updateJid, this creates a row when none exists for the
        // app ID.
        if ( DEBUG ) Log.d( LOG_TAG, String.format( "setAutoLogin(%s, %s) called", appId, isAutoLogin ) );

        final SQLiteDatabase db = m_helper.getWritableDatabase();
        Cursor c = null;

        try
        {
            // determine whether this app_id is already in use
            c = db.query( XmppAccountTable.TABLE_NAME,
                    null,
                    WHERE_APP_ID_EQUALS,
                    new String[] { appId },
                    null, null, null );

            if( c.moveToFirst() )
            {
                final ContentValues values = new ContentValues();
                values.put( XmppAccountTable.AUTO_LOGIN_FLAG, isAutoLogin ? YES : NO );
                // The return inside try still runs the finally block, so the cursor is closed
                // before the result reaches the caller.
                return db.update( XmppAccountTable.TABLE_NAME, values,
                                     WHERE_APP_ID_EQUALS, new String[] {appId} ) > 0;
            }
            else
            {
                // The placeholder row has an empty action, login status NO and no target device,
                // JID or session flag. A later insert for the same app ID rewrites it but keeps
                // this auto-login value.
                final ContentValues values = new ContentValues();
                values.put( XmppAccountTable.APP_ID, appId );
                values.put( XmppAccountTable.ACTION, "" );
                values.put( XmppAccountTable.LOGIN_STATUS, NO );
                values.put( XmppAccountTable.AUTO_LOGIN_FLAG, isAutoLogin ? YES : NO );
                return db.insert( XmppAccountTable.TABLE_NAME, XmppAccountTable.APP_ID, values ) > 0;
            }
        }
        catch ( SQLiteFullException se )
        {
            StorageUtil.sendStorageFullIntent( m_context );
            throw se;
        }
        finally
        {
            if ( c != null )
            {
                c.close();
            }
        }
    }

    @Override
    public IXmppAccountInfo getXmppAccountInfo( final String appId )
    {
        // Returns null when no row matches. When several rows share the app ID, only the first row
        // from the cursor is used.
        if ( DEBUG ) Log.d( LOG_TAG, String.format( "getXmppAccountInfo(%s)", appId ) );

        final SQLiteDatabase db = m_helper.getWritableDatabase();
        Cursor c = null;
        XmppAccountInfo xmppAccountInfo = null; 

        try
        {
            c = db.query( XmppAccountTable.TABLE_NAME,
                    null,
                    WHERE_APP_ID_EQUALS,
                    new String[] { appId },
                    null, null, null );
            
            // The column mapping matches getXmppAccountInfoList, including the non-null
            // requirement on LOGIN_STATUS and AUTO_LOGIN_FLAG.
            if ( c.moveToFirst() )
            {
                xmppAccountInfo = new XmppAccountInfo();
                
                xmppAccountInfo.mAppID = c.getString( c.getColumnIndexOrThrow( XmppAccountTable.APP_ID ) );
                xmppAccountInfo.mAction = c.getString( c.getColumnIndexOrThrow( XmppAccountTable.ACTION ) );
                xmppAccountInfo.mTargetDeviceID = c.getString( c.getColumnIndexOrThrow( XmppAccountTable.TARGET_DEVICE_ID ) );
                xmppAccountInfo.mJid = c.getString( c.getColumnIndexOrThrow( XmppAccountTable.JID ) );
                xmppAccountInfo.mLoggedInStatus = c.getString( c.getColumnIndexOrThrow( XmppAccountTable.LOGIN_STATUS ) ).equalsIgnoreCase( YES );
                xmppAccountInfo.mIsAutoLogin = c.getString( c.getColumnIndexOrThrow( XmppAccountTable.AUTO_LOGIN_FLAG ) ).equalsIgnoreCase( YES );
                // rows created by setAutoLogin have no session flag
                xmppAccountInfo.mIsSessionRequired = YES.equalsIgnoreCase( c.getString( c.getColumnIndexOrThrow( XmppAccountTable.SESSION_REQUIRED_FLAG ) ) );
            }
        }
        finally
        {
            if ( c != null )
            {
                c.close();
            }
        }

        return xmppAccountInfo;
    }

    @Override
    public boolean updateJid( String appId, String jid )
    {
        // Unlike setAutoLogin, this never creates a row. The preliminary query separates "no such
        // app ID", which is logged as a warning and returns false, from the update itself.
        if ( DEBUG ) Log.d( LOG_TAG, String.format( "updateJid(%s, %s) called", appId, jid ) );

        final SQLiteDatabase db = m_helper.getWritableDatabase();
        Cursor c = null;

        try
        {
            // determine whether this app_id is already in use
            c = db.query( XmppAccountTable.TABLE_NAME,
                    null,
                    WHERE_APP_ID_EQUALS,
                    new String[] { appId },
                    null, null, null );

            if( c.moveToFirst() )
            {
                final ContentValues values = new ContentValues();
                values.put( XmppAccountTable.JID, jid );
                // Only the JID column changes; login status, flags and action keep their stored
                // values.
                return db.update( XmppAccountTable.TABLE_NAME, values,
                                     WHERE_APP_ID_EQUALS, new String[] {appId} ) > 0;
            }
            else
            {
                Log.w( LOG_TAG, String.format( "updateJid(%s, %s) failed, not exist!", appId, jid ) );
                return false;
            }
        }
        catch ( SQLiteFullException se )
        {
            StorageUtil.sendStorageFullIntent( m_context );
            throw se;
        }
        finally
        {
            if ( c != null )
            {
                c.close();
            }
        }
    }
}
