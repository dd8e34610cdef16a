/*
 * Manages per-app XMPP logins carried over the device's push connection. Each logged-in app gets
 * an XmppPacketListener registered with an AppIdFilter on the DevicePushListener. Its account row,
 * with target device, JID, logged-in flag and session-required flag, is kept in the account DAO.
 * An app that needs a session opens it by sending a MotoSession create and blocking on its
 * listener's lock until the session is confirmed, refused or timed out; the listener's
 * m_isSessionConfirmed flag decides whether its packets are accepted. A new connection reopens
 * missing sessions, a closed one marks them unconfirmed, and init must run before any login.
 */
package com.motorola.blur.service.blur.xmpp;

import com.motorola.blur.push.PushDataParser;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.Log;
import com.motorola.blur.service.blur.push.DevicePushListener;
import com.motorola.blur.service.push.PushDataListener;
import com.motorola.blur.service.push.PushListener;
import com.motorola.infrastructure.xmpp.common.DeviceType;

import org.jivesoftware.smack.packet.Addr;
import org.jivesoftware.smack.packet.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves the XMPP app sessions of XmppService: keeps each app's account in the XmppAccountDAO,
 * listens for each logged-in app's data on the DevicePushListener, opens and closes sessions with
 * MotoSession and sends the apps' packets as MotoData through the push connection.
 */
public class XmppAppSessionManager
{
    private static final String LOG_TAG = "XmppAppSessionManager";

    /**
     * Milliseconds: 30 * 1000 = 30 s to wait for the server's answer to a session create.
     */
    private static final long SESSION_TIMEOUT = 30 * 1000;

    /**
     * Shared singleton, read and written under the class lock.
     */
    private static XmppAppSessionManager sInstance;

    private final BlurServiceMother mMother;
    private final IXmppAccountDAO mAccountDAO;
    /** The packet listener of each logged-in app id, guarded by itself. */
    private final Map<String, XmppPacketListener> mListeners = new HashMap<String, XmppPacketListener>();
    /** The filter each listener was registered with, guarded by mListeners. */
    private final Map<String, AppIdFilter> mFilters = new HashMap<String, AppIdFilter>();
    /**
     * Set by init and null until then, so every method that uses it needs init to have found a
     * push listener.
     */
    private DevicePushListener mPushListener;
    /**
     * Volatile so isInitialized sees the writes of init and destroy from other threads.
     */
    private volatile boolean mInitialized;

    /**
     * The server forgets sessions with the connection, so each new connection opens the sessions
     * of the logged-in apps that need one again.
     */
    private final PushListener.ConnectionEventListener mConnectionListener = new PushListener.ConnectionEventListener()
    {
        @Override
        public void onConnectionEstablished()
        {
            // Reopening blocks for up to SESSION_TIMEOUT per app, so it runs as a task rather than
            // inside the event callback.
            BlurServiceMother.runTask(new Runnable()
            {
                @Override
                public void run()
                {
                    _reopenSessions();
                }
            });
        }

        @Override
        public void onConnectionClosed()
        {
            // Only marks sessions unconfirmed; listeners and accounts stay, so the next connection
            // can reopen them.
            _dropSessions();
        }

        @Override
        public void onConnectionClosedOnError()
        {
            _dropSessions();
        }

        @Override
        public void onConnectionError()
        {
        }
    };

    private XmppAppSessionManager( final BlurServiceMother mother )
    {
        mMother = mother;
        // Accounts outlive a service start through the DAO; listeners are rebuilt from them in
        // init.
        mAccountDAO = new XmppAccountDAO( mother );
    }

    /**
     * @return the manager, or null when app sessions over push are turned off (any value of
     *         XMPP_SERVICE_SESSION_ENABLE_PUSH_APP but "1")
     */
    public static synchronized XmppAppSessionManager createInstance( final BlurServiceMother mother )
    {
        // Checked on every call, so turning the setting off makes later calls return null.
        if ( !"1".equals( BlurServiceMother.getConfigValue( Configuration.XMPP_SERVICE_SESSION_ENABLE_PUSH_APP.dbName() ) ) )
        {
            Log.i( LOG_TAG, "app sessions over push are turned off" );
            return null;
        }
        // a service created again in this process gets a manager of its own
        if ( sInstance == null || sInstance.mMother != mother )
        {
            sInstance = new XmppAppSessionManager( mother );
        }
        return sInstance;
    }

    public static synchronized XmppAppSessionManager getInstance()
    {
        return sInstance;
    }

    /**
     * Needs the DevicePushListener, which BlurServiceMother creates before this manager. Apps whose
     * account is marked auto-login are logged in again; the others are marked logged out.
     */
    public void init()
    {
        mPushListener = BlurServiceMother.getDevicePushListener();
        // Without a push listener nothing is registered and mInitialized stays false.
        if ( mPushListener == null )
        {
            Log.e( LOG_TAG, "init(): no push listener, not initialized" );
            return;
        }
        mPushListener.registerConnectionEventListener( mConnectionListener );

        for ( IXmppAccountDAO.IXmppAccountInfo info : mAccountDAO.getXmppAccountInfoList() )
        {
            // rows made by setAutoLogin alone never logged in and have no jid
            if ( info.isAutoLogin() && info.getJid() != null )
            {
                Log.d( LOG_TAG, "init(): auto login " + info );
                // An app without a session takes packets at once; one with a session waits for its
                // reopen.
                _startListening( info.getAppID(), info.getAction(), !info.isSessionRequired() );
                // an app with a session counts as logged in once its session is open again
                mAccountDAO.updateLoggedinStatus( info.getAppID(),
                        info.isSessionRequired() ? IXmppAccountDAO.NO : IXmppAccountDAO.YES );
            }
            else if ( info.getLoggedInStatus() )
            {
                // A logged-in flag left from an earlier run is cleared, because no listener exists
                // for that app now.
                mAccountDAO.updateLoggedinStatus( info.getAppID(), IXmppAccountDAO.NO );
            }
        }
        mInitialized = true;

        // An already open connection sends no new established event, so sessions are reopened here
        // instead. This runs on the caller's thread and blocks for up to SESSION_TIMEOUT per app.
        if ( mPushListener.isConnected() )
        {
            _reopenSessions();
        }
    }

    public boolean isInitialized()
    {
        return mInitialized;
    }

    /**
     * Stops listening for every app; the accounts stay stored for the next start.
     */
    public void destroy()
    {
        // Cleared first, so isInitialized reports false while listeners are being removed.
        mInitialized = false;
        if ( mPushListener != null )
        {
            mPushListener.unregisterConnectionEventListener( mConnectionListener );
        }
        synchronized ( mListeners )
        {
            // Keys are copied first because _stopListening removes entries from the map being
            // walked; _stopListening re-enters the same lock.
            for ( String appId : mListeners.keySet().toArray( new String[0] ) )
            {
                _stopListening( appId );
            }
        }
        synchronized ( XmppAppSessionManager.class )
        {
            if ( sInstance == this )
            {
                sInstance = null;
            }
        }
    }

    /**
     * Forgets every app: stops listening and clears the stored accounts.
     */
    public void reset()
    {
        synchronized ( mListeners )
        {
            for ( String appId : mListeners.keySet().toArray( new String[0] ) )
            {
                _stopListening( appId );
            }
        }
        // Cleared after the listeners are gone, so no listener is left for an app that has no
        // account.
        mAccountDAO.reset();
    }

    public boolean isLoggedIn( final String appId )
    {
        final IXmppAccountDAO.IXmppAccountInfo info = mAccountDAO.getXmppAccountInfo( appId );
        // Both the stored flag and a live listener are needed; after a start without auto-login,
        // the flag alone is not enough.
        return info != null && info.getLoggedInStatus() && _getListener( appId ) != null;
    }

    public boolean isSessionEstablished( final String appId )
    {
        final IXmppAccountDAO.IXmppAccountInfo info = mAccountDAO.getXmppAccountInfo( appId );
        final XmppPacketListener listener = _getListener( appId );
        // m_isSessionConfirmed is true from the start for no-session listeners, so the
        // isSessionRequired check keeps them out.
        return info != null && info.isSessionRequired() && listener != null && listener.m_isSessionConfirmed;
    }

    /**
     * Logs the app in with a session to the target device; returns once the server has confirmed
     * the session, refused it (ProtocolError) or not answered within SESSION_TIMEOUT (TimeoutError).
     */
    public int login( final String appId, final String action, final String targetDeviceID, final String jid )
    {
        if ( appId == null || targetDeviceID == null || jid == null )
        {
            return ErrorTranslator.ErrorCodes.NullPointerError.toValue();
        }
        // Checked before anything is stored, so a missing connection leaves no account behind.
        if ( !mPushListener.isConnected() )
        {
            return ErrorTranslator.ErrorCodes.ConnectionError.toValue();
        }
        // Stored as logged out and needing a session; the logged-in flag is set only once the
        // session opens.
        mAccountDAO.insert( appId, action, targetDeviceID, jid, IXmppAccountDAO.NO, IXmppAccountDAO.YES );
        // The listener starts with m_isSessionConfirmed false, so its packets are dropped until
        // the session is confirmed.
        final XmppPacketListener listener = _startListening( appId, action, false );
        final ErrorTranslator.ErrorCodes err = _openSession( appId, targetDeviceID, listener );
        // without a session the app stays logged out; its listener drops packets until a session
        // opens (a later login or the next connection)
        if ( err == ErrorTranslator.ErrorCodes.None )
        {
            mAccountDAO.updateLoggedinStatus( appId, IXmppAccountDAO.YES );
        }
        return err.toValue();
    }

    /**
     * Logs the app in without a session: its listener takes every packet addressed to it.
     */
    public int loginNoSession( final String appId, final String action, final String jid )
    {
        if ( appId == null || jid == null )
        {
            return ErrorTranslator.ErrorCodes.NullPointerError.toValue();
        }
        // Stored as logged in and not needing a session, so it has no target device.
        mAccountDAO.insert( appId, action, null, jid, IXmppAccountDAO.YES, IXmppAccountDAO.NO );
        _startListening( appId, action, true );
        return ErrorTranslator.ErrorCodes.None.toValue();
    }

    /**
     * Closes the app's session, if one is open, stops listening and deletes its account.
     */
    public int logout( final String appId )
    {
        final IXmppAccountDAO.IXmppAccountInfo info = mAccountDAO.getXmppAccountInfo( appId );
        final XmppPacketListener listener = _getListener( appId );
        if ( info != null && info.isSessionRequired() && listener != null && listener.m_isSessionConfirmed )
        {
            // The close carries the listener's stream id so the server knows which session ends.
            // Its send result is ignored, and the app is logged out even if the send fails.
            final MotoSession close = new MotoSession( _addr( info.getTargetDeviceID(), appId, (short) 0 ), "close" );
            close.setId( listener.mStreamId );
            _send( appId, appId, info.getTargetDeviceID(), (short) 0, close.toXML() );
        }
        _stopListening( appId );
        mAccountDAO.delete( appId );
        return ErrorTranslator.ErrorCodes.None.toValue();
    }

    /**
     * Sends the packet to the same app on the session's target device; an app without an open
     * session has nowhere to send it (IllegalStateError).
     */
    public int sendPacket( final String appId, final String msg )
    {
        // Also fails for an app that never needed a session.
        if ( !isSessionEstablished( appId ) )
        {
            return ErrorTranslator.ErrorCodes.IllegalStateError.toValue();
        }
        final IXmppAccountDAO.IXmppAccountInfo info = mAccountDAO.getXmppAccountInfo( appId );
        return _send( appId, appId, info.getTargetDeviceID(), (short) 0, msg ).toValue();
    }

    /**
     * Sends the message as an XMPP message from app from to app to on the target device (this
     * device when none is given).
     */
    public int sendMessage( final String from, final String to, final String targetDeviceID, final short cloudId, final String message )
    {
        if ( to == null || message == null )
        {
            return ErrorTranslator.ErrorCodes.NullPointerError.toValue();
        }
        if ( !isLoggedIn( from ) )
        {
            return ErrorTranslator.ErrorCodes.IllegalStateError.toValue();
        }
        final IXmppAccountDAO.IXmppAccountInfo info = mAccountDAO.getXmppAccountInfo( from );
        // A missing or empty target sends to this device.
        final String target = ( targetDeviceID == null || targetDeviceID.length() == 0 ) ? _getDeviceId() : targetDeviceID;
        final Message msg = new Message();
        // The message's sender is the app's own JID from its account.
        msg.setFrom( info.getJid() );
        msg.setBody( message );
        return _send( from, to, target, cloudId, msg.toXML() ).toValue();
    }

    public String getJid( final String appId )
    {
        final IXmppAccountDAO.IXmppAccountInfo info = mAccountDAO.getXmppAccountInfo( appId );
        return info == null ? null : info.getJid();
    }

    /**
     * The app's JID is the device's push JID with the app id as resource; a stored account takes
     * it at once.
     */
    public String createJid( final String appId )
    {
        // For example, a push JID abc@svc and app id app1 give abc@svc/app1.
        final String jid = mPushListener.getJid() + "/" + appId;
        mAccountDAO.updateJid( appId, jid );
        return jid;
    }

    /**
     * Sends the packet through the server back to this app on this device.
     */
    public int echo( final String appId, final String msg )
    {
        if ( !isLoggedIn( appId ) )
        {
            return ErrorTranslator.ErrorCodes.IllegalStateError.toValue();
        }
        return _send( appId, appId, _getDeviceId(), (short) 0, msg ).toValue();
    }

    public int setAutoLogin( final String appId, final boolean flag )
    {
        return mAccountDAO.setAutoLogin( appId, flag ) ? ErrorTranslator.ErrorCodes.None.toValue()
                : ErrorTranslator.ErrorCodes.UnknownError.toValue();
    }

    private XmppPacketListener _getListener( final String appId )
    {
        synchronized ( mListeners )
        {
            return mListeners.get( appId );
        }
    }

    /**
     * Registers a fresh listener for the app id in place of any earlier one. A listener of an app
     * without a session takes packets at once; one with a session waits for its confirmation.
     */
    private XmppPacketListener _startListening( final String appId, final String action, final boolean noSession )
    {
        // Long.parseLong throws NumberFormatException when the setting is missing or not a number,
        // before any listener is changed.
        final long wakeLockTimeout = Long.parseLong(
                BlurServiceMother.getConfigValue( Configuration.PUSH_WAKE_LOCK_TIME.dbName() ) );
        final XmppPacketListener listener = new XmppPacketListener( mMother, appId, action, wakeLockTimeout );
        // Set before registration, so the first packet delivered already sees the right state.
        listener.m_isSessionConfirmed = noSession;
        synchronized ( mListeners )
        {
            // Removing the old registration inside the same lock keeps at most one listener per
            // app id registered.
            _stopListening( appId );
            final AppIdFilter filter = new AppIdFilter( appId );
            mListeners.put( appId, listener );
            mFilters.put( appId, filter );
            mPushListener.registerPushDataListener( listener, filter );
        }
        return listener;
    }

    private void _stopListening( final String appId )
    {
        final XmppPacketListener listener;
        synchronized ( mListeners )
        {
            listener = mListeners.remove( appId );
            if ( listener != null )
            {
                // Unregistered through the same filter object it was registered with, so both maps
                // drop the app together.
                mPushListener.unregisterPushDataListener( mFilters.remove( appId ) );
            }
        }
        if ( listener != null )
        {
            // Unbound outside this method's lock, though destroy and reset call it while already
            // holding that lock.
            listener._unbindService();
        }
    }

    private ErrorTranslator.ErrorCodes _openSession( final String appId, final String targetDeviceID,
            final XmppPacketListener listener )
    {
        final MotoSession create = new MotoSession( _addr( targetDeviceID, appId, (short) 0 ), "create" );
        // The lock is held from before the create goes out until wait releases it, and the
        // listener must hold it to notify. A quick answer therefore cannot be signalled before
        // this thread is waiting.
        synchronized ( listener.mPushLock )
        {
            // Cleared first so a confirmation left over from an earlier session cannot be taken as
            // this one's.
            listener.m_isSessionConfirmed = false;
            final ErrorTranslator.ErrorCodes err = _send( appId, appId, targetDeviceID, (short) 0, create.toXML() );
            if ( err != ErrorTranslator.ErrorCodes.None )
            {
                return err;
            }
            final long start = System.currentTimeMillis();
            try
            {
                // the listener notifies on a confirmation and on a refusal alike
                if ( !listener.m_isSessionConfirmed )
                {
                    listener.mPushLock.wait( SESSION_TIMEOUT );
                }
            }
            catch ( InterruptedException e )
            {
                return ErrorTranslator.ErrorCodes.InterruptedError;
            }
            // An unconfirmed wake before the timeout counts as a refusal. Waking at 2 s gives
            // ProtocolError, while a wait that runs the full 30 s gives TimeoutError.
            if ( !listener.m_isSessionConfirmed && System.currentTimeMillis() - start < SESSION_TIMEOUT )
            {
                Log.i( LOG_TAG, "session refused for " + appId + " to " + targetDeviceID );
                return ErrorTranslator.ErrorCodes.ProtocolError;
            }
            if ( !listener.m_isSessionConfirmed )
            {
                Log.i( LOG_TAG, "no session answer for " + appId + " from " + targetDeviceID );
                return ErrorTranslator.ErrorCodes.TimeoutError;
            }
            Log.d( LOG_TAG, "session " + listener.mStreamId + " open for " + appId );
            return ErrorTranslator.ErrorCodes.None;
        }
    }

    /**
     * synchronized so a reopen from init and one from a connection event do not both send creates
     * for the same app.
     */
    private synchronized void _reopenSessions()
    {
        for ( IXmppAccountDAO.IXmppAccountInfo info : mAccountDAO.getXmppAccountInfoList() )
        {
            final XmppPacketListener listener = _getListener( info.getAppID() );
            // Only apps with a listener, a session requirement and no confirmed session; a
            // no-session app is never reopened.
            if ( listener != null && info.isSessionRequired() && !listener.m_isSessionConfirmed )
            {
                if ( _openSession( info.getAppID(), info.getTargetDeviceID(), listener )
                        == ErrorTranslator.ErrorCodes.None )
                {
                    mAccountDAO.updateLoggedinStatus( info.getAppID(), IXmppAccountDAO.YES );
                }
            }
        }
    }

    private void _dropSessions()
    {
        for ( IXmppAccountDAO.IXmppAccountInfo info : mAccountDAO.getXmppAccountInfoList() )
        {
            final XmppPacketListener listener = _getListener( info.getAppID() );
            if ( listener != null && info.isSessionRequired() )
            {
                // Read by the listener to drop packets, and by _reopenSessions to find the apps to
                // reopen.
                listener.m_isSessionConfirmed = false;
            }
        }
    }

    /**
     * Sends xml as MotoData from app fromAppId on this device to app toAppId on the target device,
     * in an IQ to the push service, which routes it.
     */
    private ErrorTranslator.ErrorCodes _send( final String fromAppId, final String toAppId, final String targetDeviceID,
            final short cloudId, final String xml )
    {
        // Checked first, so a send while disconnected returns ConnectionError without trying.
        if ( !mPushListener.isConnected() )
        {
            return ErrorTranslator.ErrorCodes.ConnectionError;
        }
        try
        {
            // The sender is always this device with cloud id 0; only the recipient address carries
            // the caller's cloud id.
            mPushListener.sendXmppData( _addr( _getDeviceId(), fromAppId, (short) 0 ),
                    _addr( targetDeviceID, toAppId, cloudId ), DeviceType.client.getValue(), _getServiceName(), xml );
            return ErrorTranslator.ErrorCodes.None;
        }
        catch ( Exception e )
        {
            Log.e( LOG_TAG, "send failed", e );
            // Any exception, checked or not, is turned into an error code instead of reaching the
            // caller.
            return ErrorTranslator.toErrorCode( e );
        }
    }

    private static Addr _addr( final String deviceId, final String appId, final short cloudId )
    {
        return new Addr( deviceId, appId, cloudId );
    }

    /**
     * The device id is the user name of the device's push JID.
     */
    private String _getDeviceId()
    {
        final String jid = mPushListener.getJid();
        // For example, abc@svc gives abc; a JID without '@' makes substring throw
        // StringIndexOutOfBoundsException.
        return jid.substring( 0, jid.indexOf( '@' ) );
    }

    private String _getServiceName()
    {
        final String jid = mPushListener.getJid();
        // For example, abc@svc gives svc; without '@', indexOf returns -1 and the whole JID comes
        // back.
        return jid.substring( jid.indexOf( '@' ) + 1 );
    }

    /**
     * Matches the data pushed for one app id.
     */
    private static class AppIdFilter implements PushDataListener.AppDataFilter
    {
        private final String mAppId;

        AppIdFilter( final String appId )
        {
            mAppId = appId;
        }

        @Override
        public boolean matches( final PushDataParser.AppData appData )
        {
            // An exact, case-sensitive match; data with a null app id never matches.
            return mAppId.equals( appData.appId );
        }
    }
}
