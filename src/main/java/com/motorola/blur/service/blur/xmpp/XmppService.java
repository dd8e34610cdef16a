/*
 * Runs as an Android bound service that hands out one IBlurXmppClient binder to clients that bind
 * with the BIND_XMPP_CLIENT action. Every binder method fetches the XmppAppSessionManager
 * singleton. When the manager is absent or not initialized, the method returns a fixed not-ready
 * result: false, null or the NotInitializedError code. Otherwise it forwards the call, with the
 * integer application ID turned into its decimal string. The service keeps no state of its own
 * beyond the binder, and all session state lives in the manager.
 */
package com.motorola.blur.service.blur.xmpp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.Log;

/**
 * The XmppService Class exposes the IBlurXmppClient binder stub
 * 
 */
public class XmppService extends Service {

	private static final String LOG_TAG = "XmppService";
	/**
	 * Being a compile-time true constant, it makes every "called" debug line below always run;
	 * setting it false lets the compiler drop those blocks.
	 */
	protected static final boolean DEBUG = true;

	/**
	 * One binder instance is shared by every bound client, and remote calls arrive on binder
	 * threads, so several apps can reach the manager at once.
	 */
	private final IBlurXmppClient.Stub mBinder = new IBlurXmppClient.Stub() {
		
		public boolean isLoggedIn(int appID) throws RemoteException {
			if (DEBUG) {
				Log.d(LOG_TAG, "isLoggedIn() called");
			}
			// The manager is looked up on each call rather than cached. A call made before
			// initialization finishes gets the not-ready result, and a later call sees the ready
			// manager.
			XmppAppSessionManager xmppAppSessionManager = XmppAppSessionManager.getInstance();
			if (null == xmppAppSessionManager || 
				!xmppAppSessionManager.isInitialized()) {
				// Xmpp service is not yet initialized yet...
				return false;
			}
			// The int ID is passed as its decimal string, e.g. 42 becomes "42", which is the key
			// form the manager methods take.
			return xmppAppSessionManager.isLoggedIn(Integer.toString(appID));
		}

		public boolean isSessionEstablished(int appID) throws RemoteException {
			if (DEBUG) {
				Log.d(LOG_TAG, "isSessionEstablished() called");
			}
			XmppAppSessionManager xmppAppSessionManager = XmppAppSessionManager.getInstance();
			if (null == xmppAppSessionManager || 
				!xmppAppSessionManager.isInitialized()) {
				// Xmpp service is not yet initialized yet...
				return false;
			}
			return xmppAppSessionManager.isSessionEstablished(Integer.toString(appID));
		}
		
		public int login(int appID, String action, String targetDeviceID, String jid) throws RemoteException {
			if (DEBUG) {
				Log.d(LOG_TAG, "login() called");
			}
			XmppAppSessionManager xmppAppSessionManager = XmppAppSessionManager.getInstance();
			// A not-ready service reports NotInitializedError as its integer code, which
			// BlurXmppClient turns back into the enum with fromValue.
			if (null == xmppAppSessionManager || 
				!xmppAppSessionManager.isInitialized()) {
				// Xmpp service is not yet initialized yet...
				return ErrorTranslator.ErrorCodes.NotInitializedError.toValue();
			}
			return xmppAppSessionManager.login(Integer.toString(appID), action, targetDeviceID, jid);
		}

		public int loginNoSession(int appID, String action, String jid) throws RemoteException {
			if (DEBUG) {
				Log.d(LOG_TAG, "loginNoSession() called");
			}
			XmppAppSessionManager xmppAppSessionManager = XmppAppSessionManager.getInstance();
			if (null == xmppAppSessionManager || 
				!xmppAppSessionManager.isInitialized()) {
				// Xmpp service is not yet initialized yet...
				return ErrorTranslator.ErrorCodes.NotInitializedError.toValue();
			}
			return xmppAppSessionManager.loginNoSession(Integer.toString(appID), action, jid);
		}

		public int logout(int appID) throws RemoteException {
			if (DEBUG) {
				Log.d(LOG_TAG, "logout() called");
			}
			XmppAppSessionManager xmppAppSessionManager = XmppAppSessionManager.getInstance();
			if (null == xmppAppSessionManager || 
				!xmppAppSessionManager.isInitialized()) {
				// Xmpp service is not yet initialized yet...
				return ErrorTranslator.ErrorCodes.NotInitializedError.toValue();
			}
			return xmppAppSessionManager.logout(Integer.toString(appID));
		}
		
		public int sendPacket(int appID, String msg) throws RemoteException {
			if (DEBUG) {
				Log.d(LOG_TAG, "sendPacket() called");
			}
			XmppAppSessionManager xmppAppSessionManager = XmppAppSessionManager.getInstance();
			if (null == xmppAppSessionManager || 
				!xmppAppSessionManager.isInitialized()) {
				// Xmpp service is not yet initialized yet...
				return ErrorTranslator.ErrorCodes.NotInitializedError.toValue();
			}
			return xmppAppSessionManager.sendPacket(Integer.toString(appID), msg);
		}
		
		public int sendMessage(int fromApID, int toAppID, String targetDeviceID, int toCloudID, String message) 
				throws RemoteException {
			if (DEBUG) {
				Log.d(LOG_TAG, "sendMessage() called");
			}
			XmppAppSessionManager xmppAppSessionManager = XmppAppSessionManager.getInstance();
			if (null == xmppAppSessionManager || 
				!xmppAppSessionManager.isInitialized()) {
				// Xmpp service is not yet initialized yet...
				return ErrorTranslator.ErrorCodes.NotInitializedError.toValue();
			}
			// The cloud ID is narrowed to short, so values outside -32768..32767 wrap, e.g. 70000
			// becomes 4464. Both application IDs become strings like the other IDs.
			return xmppAppSessionManager.sendMessage(Integer.toString(fromApID), Integer.toString(toAppID), targetDeviceID, (short)toCloudID, message);
		}
		
		public String getJid(int appID) throws RemoteException {
			if (DEBUG) {
				Log.d(LOG_TAG, "getJid() called");
			}
			// Null is the not-ready result here; BlurXmppClient treats a null JID as the cue to
			// call createJid.
			XmppAppSessionManager xmppAppSessionManager = XmppAppSessionManager.getInstance();
			if (null == xmppAppSessionManager || 
				!xmppAppSessionManager.isInitialized()) {
				// Xmpp service is not yet initialized yet...
				return null;
			}
			return xmppAppSessionManager.getJid(Integer.toString(appID));
		}
		
		public int echo(int appID, String msg) throws RemoteException {
			if (DEBUG) {
				Log.d(LOG_TAG, "echo() called");
			}
			XmppAppSessionManager xmppAppSessionManager = XmppAppSessionManager.getInstance();
			if (null == xmppAppSessionManager || 
				!xmppAppSessionManager.isInitialized()) {
				// Xmpp service is not yet initialized yet...
				return ErrorTranslator.ErrorCodes.NotInitializedError.toValue();
			}
			return xmppAppSessionManager.echo(Integer.toString(appID), msg);
		}

		public int setAutoLogin(int appID, boolean flag) throws RemoteException {
			if (DEBUG) {
				Log.d(LOG_TAG, "setAutoLogin() called");
			}
			XmppAppSessionManager xmppAppSessionManager = XmppAppSessionManager.getInstance();
			if (null == xmppAppSessionManager || 
				!xmppAppSessionManager.isInitialized()) {
				// Xmpp service is not yet initialized yet...
				return ErrorTranslator.ErrorCodes.NotInitializedError.toValue();
			}
			return xmppAppSessionManager.setAutoLogin(Integer.toString(appID), flag);
		}
		
		public String createJid(int appID) throws RemoteException {
			if (DEBUG) {
				Log.d(LOG_TAG, "createJid() called");
			}
			XmppAppSessionManager xmppAppSessionManager = XmppAppSessionManager.getInstance();
			if (null == xmppAppSessionManager || 
				!xmppAppSessionManager.isInitialized()) {
				// Xmpp service is not yet initialized yet...
				return null;
			}
			return xmppAppSessionManager.createJid(Integer.toString(appID));
		}
		
		// Reports readiness only from the manager's state; it is the one binder method that never
		// forwards a call.
		public boolean isXmppServiceInitialized() throws RemoteException {
			if (DEBUG) {
				Log.d(LOG_TAG, "isXmppServiceInitialized() called");
			}
			XmppAppSessionManager xmppAppSessionManager = XmppAppSessionManager.getInstance();
			if (null == xmppAppSessionManager || 
				!xmppAppSessionManager.isInitialized()) {
				// Xmpp service is not yet initialized yet...
				return false;
			}
			return true;
		}
	};
	
	@Override
	public void onCreate() {
		if (DEBUG) {
			Log.d(LOG_TAG, "onCreate() called");
		}
		// Nothing beyond logging happens on creation; the session manager is not set up here.
		super.onCreate();

	}

	@Override
	public void onDestroy() {
		if (DEBUG) {
			Log.d(LOG_TAG, "onDestroy() called");
		}
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		if (DEBUG) {
			Log.d(LOG_TAG, "onBind() called");
		}
		
		// Only an intent whose action is exactly BIND_XMPP_CLIENT receives mBinder. Any other
		// action gets null, so that client is given no interface.
		IBinder binder = null;
		// Existing services
		if (intent.getAction().equals("com.motorola.blur.service.blur.Actions.BIND_XMPP_CLIENT")) {
			binder = mBinder;
		}

		if (binder != null) {
			Log.d(LOG_TAG, "onBind() returned valid binder");
		}
		else {
			Log.d(LOG_TAG, "onBind() returned null binder");
		}
		return binder;
	}
}
