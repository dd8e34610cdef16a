/*
 * Receives push payloads for one app ID, treats motodata-session responses as session control, and
 * forwards every other packet to the app's receiver service over a bound binder. A create response
 * without an error sets m_isSessionConfirmed and mStreamId; a create response with an error clears
 * the flag, and either kind wakes threads waiting on mPushLock. Ordinary packets are dropped until
 * a session is confirmed. Forwarding binds the service by action under mBindingLock, waits up to
 * BIND_TIMEOUT for onServiceConnected, and holds a partial wake lock while the receiver handles
 * the packet.
 */
package com.motorola.blur.service.blur.xmpp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.PowerManager;

import com.motorola.blur.push.PushDataParser;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.Log;
import com.motorola.blur.service.blur.Stat;
import com.motorola.blur.service.push.PushDataListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XmppPacketListener implements PushDataListener
{
    /**
     * In milliseconds, as Object.wait expects: 30 seconds.
     */
    private static final int BIND_TIMEOUT = 30 * 1000;

    private final Object mBindingLock = new Object();
    /**
     * After every create response, whether it succeeded or failed, threads waiting on this lock
     * are woken, and m_isSessionConfirmed tells them which outcome arrived.
     */
    protected final Object mPushLock = new Object();
    
    protected String mStreamId;
    protected volatile boolean m_isSessionConfirmed;

    /**
     * The lazy [\s\S]*? spans newlines and stops at the first closing iq tag after the session
     * element. The error pattern accepts both a closed error element and a self-closing one.
     */
    private static final String SESSION_RESPONSE_STYLE = "<session xmlns=\"urn:xmpp:motorola:motodata-session\"[\\s\\S]*?</iq>";
    private static final String SESSION_RESPONSE_ERROR_STYLE = "(<error[\\s\\S]*?</error>|<error[\\s\\S]*?/>)";
    private static final String SESSION_RESPONSE_CREATE_STYLE = "<create[\\s\\S]*?</create>";

    private static Pattern p_session_response_style =
        Pattern.compile( SESSION_RESPONSE_STYLE, Pattern.CASE_INSENSITIVE );
    private static Pattern p_session_response_error_style =
        Pattern.compile( SESSION_RESPONSE_ERROR_STYLE, Pattern.CASE_INSENSITIVE );
    private static Pattern p_session_response_create_style =
        Pattern.compile( SESSION_RESPONSE_CREATE_STYLE, Pattern.CASE_INSENSITIVE );
    
    private IBlurXmppReceiver mProxy = null;

    private volatile boolean m_isBound;
    private final Context mCtx;
    private final String mAppID;
    private final String mAction;
    private final PowerManager.WakeLock wakeLock;
    private final long wakeLockTimeout;

    private static final Stat.Single pushRecvd = Stat.Single.newInstance( "XmppPacketListener.pushRecvd", BlurServiceMother.StatLevels.HIGH );

    private static final String LOG_TAG = "XmppPacketListener";
    private final boolean DEBUG = true;


    public XmppPacketListener( final Context ctx, final String appID, final String action, long wakeLockTimeout )
    {
        mCtx = ctx;
        mAppID = appID;
        mAction = action;
        final PowerManager pm = (PowerManager) mCtx.getSystemService( Context.POWER_SERVICE );
        // A partial wake lock keeps the CPU running but not the screen; it is acquired with a
        // timeout on each forwarded packet.
        wakeLock = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG );
        this.wakeLockTimeout = wakeLockTimeout;
    }

    /**
     * This method *CANNOT* be called from within a broadcast receiver
     * because then it will block and prevent the service corresponding
     * to the proxy from getting CPU.  Thus, if they are sharing the same
     * "process" then nothing will work.
     * @param action  the action to request from the data sync service
     */
    protected IBlurXmppReceiver _bindProxyService( final String action )
    {
        synchronized( mBindingLock )
        {
            // Once a proxy is set it is reused, so binding and waiting happen only until the first
            // connection or after a disconnect clears it.
            if( mProxy == null )
            {
                // the receiving app's service is bound by the component that serves the action, as
                // the host refuses implicit service intents; an action nothing serves fails to bind
                final Intent intent = new Intent( action );
                final ResolveInfo info = mCtx.getPackageManager().resolveService( intent, 0 );
                if ( info != null )
                {
                    intent.setClassName( info.serviceInfo.packageName, info.serviceInfo.name );
                }
                // The connection callback needs mBindingLock, and wait releases it; that lets
                // onServiceConnected set mProxy and call notifyAll while this thread is waiting.
                mCtx.bindService( intent, m_serviceConnection, Context.BIND_AUTO_CREATE );
                try
                {
                    if( !m_isBound )
                    {
                        // If no connection arrives within BIND_TIMEOUT, mProxy is still null and
                        // null is returned; the caller's catch then logs the resulting exception.
                        mBindingLock.wait( BIND_TIMEOUT );
                    }
                }
                catch (InterruptedException ex)
                {
                    // On interruption the wait ends early and whatever mProxy holds at that
                    // moment, possibly null, is returned.
                    Log.w( LOG_TAG, "_bindProxyService failed!", ex );
                }
            }
            return mProxy;
        }
    }

    protected void _unbindService()
    {
        synchronized( mBindingLock )
        {
            // Unbinding happens only while connected, and clearing mProxy makes the next dispatch
            // bind again.
            if( m_isBound )
            {
                mCtx.unbindService( m_serviceConnection );
                mProxy = null;
                m_isBound = false;
            }
        }
    }

    private ServiceConnection m_serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( final ComponentName name, final IBinder binder )
        {
            if (DEBUG) Log.d( LOG_TAG, "XmppPacketListener onServiceConnected called" );
            synchronized( mBindingLock )
            {
                // onServiceConnected may arrive more than once; keep the first binder
                if( mProxy == null )
                {
                    mProxy = IBlurXmppReceiver.Stub.asInterface( binder );
                    m_isBound = true;
                    mBindingLock.notifyAll();
                }
            }
        }

        @Override
        public void onServiceDisconnected( final ComponentName name )
        {
            if (DEBUG) Log.d( LOG_TAG, "XmppPacketListener onServiceDisconnected called" );
            synchronized( mBindingLock )
            {
                // With mProxy cleared, the next _bindProxyService call starts a fresh bind and
                // wait.
                mProxy = null;
                m_isBound = false;
            }
        }
    };

    @Override
    public void onPushDataReceived(PushDataParser.AppData appData)
    {
        // This check runs only when assertions are enabled; otherwise a payload for another app ID
        // is processed as if it were this one's.
        assert mAppID.equals(appData.appId);
        String msg = appData.xmppdata;
        Log.i(LOG_TAG, msg);
        // Null or whitespace-only payloads are ignored before any pattern matching and never reach
        // the receiver.
        if (msg == null || msg.trim().length() == 0)
        {
            return;
        }

        // Regex test and determine whether it is the session packet
        Matcher session_str = p_session_response_style.matcher( msg );
        // find searches the whole message, so a session element is recognized wherever it sits
        // inside the iq.
        if ( session_str.find() )
        {
            // it is a session packet, set the sessionConfirmed flag and notify threads blocked on the lock
            String session = session_str.group();
            Matcher session_error_str = p_session_response_error_style.matcher( session );
            Matcher session_create_str = p_session_response_create_style.matcher( session );
            // Only a response that contains a create element changes the session state. A create
            // without an error confirms the session, a create with an error clears the flag, and
            // an error-only response is just logged.
            if (session_create_str.find())
            {
                if (!session_error_str.find())
                {
                    m_isSessionConfirmed = true;
                    // parse stream id from the session create response packet
                    mStreamId = null;
                    // The first id=" in the session text gives the stream id. For a session
                    // element that opens with the xmlns attribute and then id="s1", start points
                    // at the i, start + 4 at the s, and the next quote ends the value, so
                    // mStreamId becomes "s1". The test start > 0 works because the text always
                    // begins with "<session".
                    int start = session.indexOf("id=\"");
                    if (start > 0)
                    {
                        int end = session.indexOf("\"", start + 4);
                        mStreamId = session.substring(start + 4, end);
                        Log.d(LOG_TAG, mStreamId);
                    }
                    else
                    {
                        Log.i(LOG_TAG, "No id found in session");
                    }
                }
                else
                {
                    m_isSessionConfirmed = false;
                    Log.i(LOG_TAG, session_error_str.group());
                }

                // Waiters are woken after both outcomes so that a failed create does not leave
                // them blocked until their own timeout.
                synchronized( mPushLock )
                {
                    mPushLock.notifyAll();
                }
            }
            else if (session_error_str.find())
            {
                Log.i(LOG_TAG, session_error_str.group());
            }
        }
        else if (!m_isSessionConfirmed)
        {
            Log.e(LOG_TAG, "oops! server is wrong to send message before a valid session is created");
        }
        else if (mAction != null && !mAction.trim().equals(""))
        {
            // not a session packet, so dispatch to the interested client
            IBlurXmppReceiver receiver;
            try
            {
                // This may block the push-delivery thread for up to BIND_TIMEOUT on the first
                // packet, or on the first packet after a disconnect.
                receiver = _bindProxyService( mAction );
                // keep the device awake while the receiving app handles the packet
                wakeLock.acquire( wakeLockTimeout );
                // The full raw payload is passed on with the None error code.
                receiver.handlePacket( ErrorTranslator.ErrorCodes.None.toValue(), msg );
                pushRecvd.set( "Push received for " + mAppID );
            } catch ( Exception e ) {
                Log.e( LOG_TAG, "onPushDataReceived() got exception: ", e );
            }
        }
    }

}
