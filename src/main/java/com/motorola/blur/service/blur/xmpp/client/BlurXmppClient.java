/*
 * Wraps the XmppService binder for apps. Each public method binds on demand, makes one remote call
 * and turns the outcome into an ErrorTranslator.ErrorCodes value, a boolean or a String. Binding
 * is lazy and guarded by mBindingLock: _bindProxyService starts bindService and blocks the calling
 * thread until the ServiceConnection callback stores mProxy and sets m_isBound. DeathWatcher
 * broadcasts SERVICES_DIED if the service process dies. Remote failures become ServicesDied, false
 * or null rather than exceptions, and close unbinds so that the next call binds again.
 */
package com.motorola.blur.service.blur.xmpp.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.xmpp.IBlurXmppClient;

/**
 * BlurXmppClient is used by apps to access XmppService.
 *
 */
public class BlurXmppClient {

	/**
	 * Guards mProxy and m_isBound, and doubles as the monitor that onServiceConnected notifies to
	 * wake threads blocked in _bindProxyService.
	 */
	private Object mBindingLock = new Object();
	private Context mCtx;
    /**
     * Null until onServiceConnected runs; it is reset to null on disconnect or unbind so the next
     * call binds again.
     */
    private IBlurXmppClient mProxy = null;
    /**
     * Linked to the service binder on connect and unlinked on unbind, so one instance serves the
     * whole life of this object.
     */
    private DeathWatcher mGrimReaper = new DeathWatcher();
	private static final String LOG_TAG = "BlurXmppClient";

	/**
	 * Set only by the three-argument constructor. With the one-argument constructor it stays 0,
	 * which the four-argument sendMessage then sends as the sender ID.
	 */
	private int mAppID;
	private String mAction;
	private boolean mIsXmppServiceStarted;
	
	/**
	 * Only asks for the services to start; no binding happens until the first method call, and no
	 * login is made.
	 */
	public BlurXmppClient(Context ctx) {
		Log.d(LOG_TAG, "BlurXmppClient()");
		mCtx = ctx;
		Intent xmppServiceIntent = new Intent("com.motorola.blur.service.blur.Actions.START_BLUR_SERVICES");
		BSUtils.startService(mCtx, xmppServiceIntent);
	}
	
	public BlurXmppClient(Context ctx, int appID, String action) throws Exception {
	    Log.d(LOG_TAG, "BlurXmppClient");
	
	    mCtx = ctx;
	
	    Intent xmppServiceIntent = new Intent("com.motorola.blur.service.blur.Actions.START_BLUR_SERVICES");
	    BSUtils.startService(mCtx, xmppServiceIntent);
	
	    mAppID = appID;
	    mAction = action;
	
	    // This first call binds the service while m_isBound is still false, so constructing on the
	    // main thread always throws IllegalStateException from _bindProxyService.
	    mIsXmppServiceStarted = isXmppServiceInitialized();
	    if (mIsXmppServiceStarted) {
	        Log.d(LOG_TAG, "Start login");
	        // Login runs only when not already logged in. An existing JID is reused, otherwise a
	        // new one is created first. Both paths use loginNoSession, so no target device is set,
	        // and its result code is ignored.
	        if (!isLoggedIn(mAppID)) {
	            String jid = getJid(mAppID);
	            if (jid == null)
	                loginNoSession(mAppID, mAction, createJid(mAppID));
	            else
	                loginNoSession(mAppID, mAction, jid);
	        }
	    } else {
	        // Drops the binding before throwing, so the caller, who never receives the object, is
	        // not left holding a service connection.
	        _unbindService();
	        throw new Exception("BlurXmppclient initialization failed! Try again later.");
	    }
	}
	
	
	/**
	 * Returns the cached proxy at once when one exists. Otherwise it starts the bind and waits on
	 * mBindingLock until onServiceConnected sets m_isBound, and wait() releases the monitor so the
	 * callback can enter. If the wait is interrupted, the method logs and returns whatever mProxy
	 * holds, which may still be null.
	 */
	private IBlurXmppClient _bindProxyService() {
		synchronized (mBindingLock) {
			if (mProxy == null) {
				Intent serviceIntent = new Intent("com.motorola.blur.service.blur.Actions.BIND_XMPP_CLIENT");
				BSUtils.bindService(mCtx, serviceIntent,
									m_serviceConnection, Context.BIND_AUTO_CREATE);
				try {
		        	// A loop rather than a single wait, so a spurious wakeup goes back to waiting
		        	// until the bound flag is really set.
		        	while (!m_isBound) {
		        		// onServiceConnected comes on the main thread, so waiting there would never end;
		        		// the binding goes on, and a later call finds the proxy
		        		if (Looper.myLooper() == Looper.getMainLooper()) {
		        			throw new IllegalStateException("calling this from your main thread can lead to deadlock");
		        		}
		        		mBindingLock.wait();
		        	}
		        } catch( InterruptedException ex) {
		            Log.w(LOG_TAG, ex);
		        }
			}
			return mProxy;
		}
	}

	/**
	 * Acts only when bound, so calling close twice, or before any call, does nothing.
	 */
	private void _unbindService() {
		synchronized (mBindingLock) {
			if (m_isBound) {
				// The death link is removed before unbinding, so a later death of the service
				// process is not reported for a connection this object has given up.
				mProxy.asBinder().unlinkToDeath(mGrimReaper, 0);
				mCtx.unbindService(m_serviceConnection);
				mProxy = null;
				m_isBound = false;
			}
		}		
	}
	
	/**
	 * Called on a binder thread when the service process dies. It only announces the death by
	 * broadcast and leaves mProxy alone, which onServiceDisconnected clears.
	 */
	private class DeathWatcher implements IBinder.DeathRecipient {
		public void binderDied() {
			if (mCtx != null) {
				Log.i(LOG_TAG, "deathWatcher noticed services process died, sending out intent...");
				BSUtils.sendBroadcast(mCtx, new Intent("com.motorola.blur.service.blur.Actions.SERVICES_DIED"));
			}
			else {
				Log.e(LOG_TAG, "deathWatcher noticed services process died");
			}
		}
	}
	
	/**
	 * Volatile so the loop condition sees the value written from the callback thread, while writes
	 * are still made under mBindingLock.
	 */
	private volatile boolean	m_isBound;
	
	private ServiceConnection m_serviceConnection = new ServiceConnection() {
		// Delivered on the main thread. The null check keeps the first proxy if the connection is
		// reported again while one is stored.
		public void onServiceConnected(ComponentName className, IBinder service) {
			synchronized(mBindingLock) {
				// If we haven't been here before load the proxy...
				if (mProxy == null) {
					try {
						// A failed link means the process already died. The proxy is still stored,
						// and later calls on it fail with RemoteException and map to ServicesDied.
						service.linkToDeath(mGrimReaper, 0);
					} catch (RemoteException e) {
						Log.e(LOG_TAG, "service process died in onServiceConnected()");
					}					
					mProxy = IBlurXmppClient.Stub.asInterface(service);
					m_isBound = true;
					// Wakes every thread blocked in _bindProxyService, since several callers may
					// wait on the same bind.
					mBindingLock.notifyAll(); 
				}
			}
		}

		// Clears the proxy but keeps the bindService registration, so when Android reconnects,
		// onServiceConnected finds mProxy null and stores the new binder.
		public void onServiceDisconnected(ComponentName className) {
			synchronized(mBindingLock) {
				// call to service lost
				mProxy = null;
		        m_isBound = false;
			}
		}
	};

	
	public boolean isXmppServiceInitialized() {
		IBlurXmppClient proxy = _bindProxyService();
        boolean isXmppServiceInitialized = false;
        try {
           // A remote failure leaves the false default, so an unreachable service reads the same
           // as an uninitialized one.
           isXmppServiceInitialized = proxy.isXmppServiceInitialized();
        } catch(DeadObjectException ex) {
            Log.e(LOG_TAG, "isXmppServiceInitialized(): exception during call: ", ex);
        } catch(RemoteException ex) {
            Log.e(LOG_TAG, "isXmppServiceInitialized(): exception during call: ", ex);
        }
        return isXmppServiceInitialized;
	}
	
	/**
	 * The login method asks the XmppService to log into the XMPP server
	 * using the passed in parameters.
	 *  
	 * @param appID             Application ID
	 * @param action            Action of the application
	 * @param sessionString     Target device ID
	 * @param jid               JID to log in with
	 * @return                  Multiple return possibilities 
	 */
	public ErrorTranslator.ErrorCodes login(int appID, String action, String sessionString, String jid) {	
		IBlurXmppClient proxy = _bindProxyService();
		ErrorTranslator.ErrorCodes errCode = ErrorTranslator.ErrorCodes.None;
        try {
        	int resp = proxy.login(appID, 
        						   action, 
        					       sessionString,
        					       jid);
			// fromValue maps the service's integer back to the enum, so a NotInitializedError code
			// from the service arrives as that enum value.
			errCode = ErrorTranslator.ErrorCodes.fromValue(resp);
		} catch (DeadObjectException e) {
			errCode = ErrorTranslator.ErrorCodes.ServicesDied;
		} catch (RemoteException e) {
			// DeadObjectException is a RemoteException, so both catches give the same ServicesDied
			// result.
			errCode = ErrorTranslator.ErrorCodes.ServicesDied;
		}
       	return errCode;
	}
	
	/**
	 * The loginNoSession method asks the XmppService to log into the XMPP server
	 * using the passed in parameters, without a target device.
	 * 
	 * @param appID             Application ID
	 * @param action            Action of the application
	 * @param jid               JID to log in with
	 * @return                  Multiple return possibilities 
	 */
	public ErrorTranslator.ErrorCodes loginNoSession(int appID, String action, String jid) {
		IBlurXmppClient proxy = _bindProxyService();
		ErrorTranslator.ErrorCodes errCode = ErrorTranslator.ErrorCodes.None;
        try {
        	int resp = proxy.loginNoSession(appID, 
        						            action, 
										    jid);
			errCode = ErrorTranslator.ErrorCodes.fromValue(resp);
		} catch (DeadObjectException e) {
			errCode = ErrorTranslator.ErrorCodes.ServicesDied;
		} catch (RemoteException e) {
			errCode = ErrorTranslator.ErrorCodes.ServicesDied;
		}
       	return errCode;
	}

	/**
	 * The logout method asks the XmppService to log the application out
	 * of the XMPP server.
	 * 
	 * @return                  Multiple return possibilities 
	 */
	public ErrorTranslator.ErrorCodes logout(int appID) {
		ErrorTranslator.ErrorCodes errCode = ErrorTranslator.ErrorCodes.None;
		IBlurXmppClient proxy = _bindProxyService();
        try {
        	int resp = proxy.logout(appID);
			errCode = ErrorTranslator.ErrorCodes.fromValue(resp);
		} catch (DeadObjectException e) {
			errCode = ErrorTranslator.ErrorCodes.ServicesDied;
		} catch (RemoteException e) {
			errCode = ErrorTranslator.ErrorCodes.ServicesDied;
		}
       	return errCode;
	}

	/**
	 * The isLoggedIn method returns the logged in status of this application,
	 * or false if the service could not be reached.
	 */
	public boolean isLoggedIn(int appID) {
		boolean isLoggedIn = false;
		IBlurXmppClient proxy = _bindProxyService();
        try {
           isLoggedIn = proxy.isLoggedIn(appID);
        } catch(DeadObjectException ex) {
            Log.e(LOG_TAG, "isLoggedIn(): exception during call: ", ex);
        } catch(RemoteException ex) {
            Log.e(LOG_TAG, "isLoggedIn(): exception during call: ", ex);
        }
        return isLoggedIn;
	}

	/**
	 * The isSessionEstablished method returns the session state of this application,
	 * or false if the service could not be reached.
	 */
	public boolean isSessionEstablished(int appID) {
		boolean isSessionEstablished = false;
		IBlurXmppClient proxy = _bindProxyService();
        try {
            isSessionEstablished = proxy.isSessionEstablished(appID);
        } catch(DeadObjectException ex) {
            Log.e(LOG_TAG, "isSessionEstablished(): exception during call: ", ex);
        } catch(RemoteException ex) {
            Log.e(LOG_TAG, "isSessionEstablished(): exception during call: ", ex);
        }
        return isSessionEstablished;
	}

	/**
	 * The sendPacket method sends an XML packet over the XMPP connection
	 * 
	 * @param xmlPacket         XML string which needs to be sent over the XMPP connection
	 * @return                  Multiple return possibilities 
	 */
	public ErrorTranslator.ErrorCodes sendPacket(int appID, String xmlPacket) {
		// A null packet is rejected locally with NullPointerError, without binding or calling the
		// service.
		if (xmlPacket != null) {
		    ErrorTranslator.ErrorCodes errCode = ErrorTranslator.ErrorCodes.None;
			IBlurXmppClient proxy = _bindProxyService();
	        try {
	        	int resp = proxy.sendPacket(appID, xmlPacket);
				errCode = ErrorTranslator.ErrorCodes.fromValue(resp);
			} catch (DeadObjectException e) {
				errCode = ErrorTranslator.ErrorCodes.ServicesDied;
			} catch (RemoteException e) {
				errCode = ErrorTranslator.ErrorCodes.ServicesDied;
			}
	       	return errCode;
		}
		else {
			return ErrorTranslator.ErrorCodes.NullPointerError;
		}
	}

	/**
	 * The sendMessage method sends a message to another application
	 * through the XmppService.
	 * 
	 * @param fromApID           Sending application ID
	 * @param toAppID            Receiving application ID
	 * @param targetDeviceID     Target device ID
	 * @param toCloudID          Receiving cloud ID
	 * @param message            Message payload
	 * @return                   Multiple return possibilities 
	 */
	public ErrorTranslator.ErrorCodes sendMessage(int fromApID, int toAppID, String targetDeviceID, int toCloudID, String message) {
		if (message != null) {
			ErrorTranslator.ErrorCodes errCode = ErrorTranslator.ErrorCodes.None;
			IBlurXmppClient proxy = _bindProxyService();
	        try {
	        	int resp = proxy.sendMessage(fromApID, toAppID, targetDeviceID, toCloudID, message);
				errCode = ErrorTranslator.ErrorCodes.fromValue(resp);
			} catch (DeadObjectException e) {
				errCode = ErrorTranslator.ErrorCodes.ServicesDied;
			} catch (RemoteException e) {
				errCode = ErrorTranslator.ErrorCodes.ServicesDied;
			}
	       	return errCode;
		}
		else {
			return ErrorTranslator.ErrorCodes.NullPointerError;
		}
	}

	/**
	 * The sendMessage method sends a message from this client's application ID
	 * to another application through the XmppService.
	 * 
	 * @param toAppID            Receiving application ID
	 * @param targetDeviceID     Target device ID
	 * @param toCloudID          Receiving cloud ID
	 * @param message            Message payload
	 * @return                   Multiple return possibilities 
	 */
	public ErrorTranslator.ErrorCodes sendMessage(int toAppID, String targetDeviceID, int toCloudID, String message) {
		// Uses the ID stored by the three-argument constructor as the sender.
		return sendMessage(this.mAppID, toAppID, targetDeviceID, toCloudID, message);
	}

	/**
	 * The Echo method sends an XML packet over the XMPP connection
	 * 
	 * @param xmlPacket         XML string which needs to be sent over the XMPP connection
	 * @return                  Multiple return possibilities 
	 */
	public ErrorTranslator.ErrorCodes echo(int appID, String xmlPacket) {
		if (xmlPacket != null) {
			ErrorTranslator.ErrorCodes errCode = ErrorTranslator.ErrorCodes.None;
			IBlurXmppClient proxy = _bindProxyService();
	        try {
	        	int resp = proxy.echo(appID, xmlPacket);
				errCode = ErrorTranslator.ErrorCodes.fromValue(resp);
			} catch (DeadObjectException e) {
				errCode = ErrorTranslator.ErrorCodes.ServicesDied;
			} catch (RemoteException e) {
				errCode = ErrorTranslator.ErrorCodes.ServicesDied;
			}
	       	return errCode;
		}
		else {
			return ErrorTranslator.ErrorCodes.NullPointerError;
		}
	}

	/**
	 * The getJid method returns the JID bound to this application
	 * 
	 * @return                  JID, or null if none
	 */
	public String getJid(int appID) {
		String jid = null;
		IBlurXmppClient proxy = _bindProxyService();
        try {
           jid = proxy.getJid(appID);
        } catch(DeadObjectException ex) {
            Log.e(LOG_TAG, "getJid(): exception during call: ", ex);
        } catch(RemoteException ex) {
            Log.e(LOG_TAG, "getJid(): exception during call: ", ex);
        }
        // Null means either the service has no JID for the app or the call failed; the constructor
        // answers null by calling createJid.
        return jid;
	}
	
	/**
	 * The setAutoLogin method sets the login setting that will be used by
	 * the Xmpp Service in the event of an automatic login event
	 *
	 * @return                  Success/failure
	 */
	public ErrorTranslator.ErrorCodes setAutoLogin(int appID, boolean flag) {
		ErrorTranslator.ErrorCodes errCode = ErrorTranslator.ErrorCodes.None;
		IBlurXmppClient proxy = _bindProxyService();
        try {
        	int resp = proxy.setAutoLogin(appID, flag);
			errCode = ErrorTranslator.ErrorCodes.fromValue(resp);
		} catch (DeadObjectException e) {
			errCode = ErrorTranslator.ErrorCodes.ServicesDied;
		} catch (RemoteException e) {
			errCode = ErrorTranslator.ErrorCodes.ServicesDied;
		}
       	return errCode;
	}

	public String createJid(int appID) {
		String jid = null;
		IBlurXmppClient proxy = _bindProxyService();
        try {
        	jid = proxy.createJid(appID);
        } catch(DeadObjectException ex) {
            Log.e(LOG_TAG, "createJid(): exception during call: ", ex);
        } catch(RemoteException ex) {
            Log.e(LOG_TAG, "createJid(): exception during call: ", ex);
        }
        // Null when the service is not ready or the remote call fails.
        return jid;
	}
	
	/**
	 * 
	 * The close method closes the BlurXmppClient object
	 */
	public ErrorTranslator.ErrorCodes close() {
		// Unbinds only and always reports None; no logout is sent, so the app's session stays with
		// the service.
		this._unbindService();
		return ErrorTranslator.ErrorCodes.None;
	}

}
