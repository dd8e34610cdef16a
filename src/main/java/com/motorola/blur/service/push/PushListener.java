/*
 * Keeps one authenticated XMPP connection to the push server and turns incoming packets into app
 * data for registered listeners. Connecting is driven from outside: init and every close register
 * mReconnectListener with the config's ReconnectManager, whose callback runs _connect. A config
 * change reconnects directly when the settings string differs from the one the live connection was
 * made with. mLock serializes connecting, close handling and the settings comparison, while
 * mConnection, mPendingKeepAliveId and mNextKeepAlive are volatile and read without it. Messages
 * are parsed with PushDataParser, and IQs kept raw by RawIQProvider are routed by address. Each
 * matching listener runs on the pool that init creates, so init must come before any data can be
 * delivered.
 */
package com.motorola.blur.service.push;

import com.motorola.blur.push.PushDataParser;
import com.motorola.blur.service.blur.Log;
import com.motorola.infrastructure.smack.packet.MotoIQ;
import com.motorola.infrastructure.xmpp.common.MotoData;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Addr;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * The device's connection to the push service. It connects with Smack to the config's host, port
 * and service when the config's ReconnectManager says so, logs in with the config's user name,
 * password and resource, reconnects when the config changes or the connection drops, sends a
 * keep-alive each time the config's KeepAliveManager asks, parses pushed messages with
 * PushDataParser and hands each AppData to the data listeners whose filter matches, on up to the
 * config's thread count. IQs carrying MotoData or a session answer go to the data listeners as
 * app data of the addressed app.
 */
public class PushListener {
    private static final String LOG_TAG = "PushListener";

    private static final String SESSION_ELEMENT = "session";
    private static final String SESSION_NAMESPACE = "urn:xmpp:motorola:motodata-session";
    /**
     * Captures the text of the first create element. In a raw IQ that text is still XML-escaped,
     * which is why _unescape runs on it before it is read as an address.
     */
    private static final Pattern SESSION_CREATE = Pattern.compile("<create>([^<]*)</create>");

    /**
     * What the push connection is made with; retrieve and store keep the last sequence id.
     */
    public interface PushListenerConfig extends PushDataParser.SequenceDataStore {
        public String getHost();

        public int getPort();

        public String getServiceName();

        public String getUserName();

        public String getPassword();

        public String getResource();

        /** @return the number of threads the data listeners are called on */
        public int getMaxThreadCount();

        /** @return milliseconds to wait for the server's answers */
        public int getTimeout();

        /** @return milliseconds between keep-alives */
        public int getKeepAliveInterval();

        public KeepAliveManager getKeepAliveManager();

        public ReconnectManager getReconnectManager();

        public void register(ConfigurationChangedListener listener);
    }

    public interface ConnectionEventListener {
        public void onConnectionEstablished();

        /** The connection was closed by either side. */
        public void onConnectionClosed();

        /** The connection broke. */
        public void onConnectionClosedOnError();

        /** An attempt to connect failed. */
        public void onConnectionError();
    }

    public interface PushErrorListener {
        public void onPushError(Exception error);
    }

    public interface ConfigurationChangedListener {
        public void onConfigurationChanged();
    }

    /**
     * Pairs a listener with its filter. Unregistering matches on the filter instance, so one
     * filter shared by several listeners removes them all.
     */
    private static class DataListenerEntry {
        final PushDataListener mListener;
        final PushDataListener.AppDataFilter mFilter;

        DataListenerEntry(PushDataListener listener, PushDataListener.AppDataFilter filter) {
            mListener = listener;
            mFilter = filter;
        }
    }

    private final PushListenerConfig mConfig;
    private final PushDataParser mParser;
    private final CopyOnWriteArrayList<DataListenerEntry> mDataListeners = new CopyOnWriteArrayList<DataListenerEntry>();
    private final CopyOnWriteArrayList<ConnectionEventListener> mConnectionListeners = new CopyOnWriteArrayList<ConnectionEventListener>();
    private final CopyOnWriteArrayList<PushErrorListener> mErrorListeners = new CopyOnWriteArrayList<PushErrorListener>();
    private final Object mLock = new Object();
    /**
     * Null until init. _dispatch drops tasks while it is null or shut down.
     */
    private volatile ThreadPoolExecutor mExecutor;

    /**
     * Set only by a successful _connect and cleared only by _onClosed for that same connection,
     * both under mLock.
     */
    private volatile XMPPConnection mConnection;
    /** the settings mConnection was made with */
    private String mConnectedWith;
    /** id of the keep-alive not yet answered */
    private volatile String mPendingKeepAliveId;
    /**
     * Absolute time in milliseconds of the next scheduled keep-alive, handed to the
     * KeepAliveManager through getNextStartTime.
     */
    private volatile long mNextKeepAlive;
    /**
     * Once true, connect attempts return at once, a connection finishing its login is closed
     * again, and no more reconnects are scheduled.
     */
    private volatile boolean mDestroyed;

    public PushListener(PushListenerConfig config) {
        mConfig = config;
        // The config doubles as the parser's sequence store, so the last sequence id is read and
        // written through it.
        mParser = new PushDataParser(config);
    }

    /**
     * Starts the connection: the first attempt is made when the ReconnectManager calls back.
     */
    public void init() {
        // A configured count of zero or less still gets one thread. Core and maximum sizes are
        // equal, so the pool never grows past that count, and extra tasks wait in the unbounded
        // queue.
        int threads = Math.max(1, mConfig.getMaxThreadCount());
        ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        // Lets idle threads end after 60 seconds, so a quiet listener holds no threads.
        executor.allowCoreThreadTimeOut(true);
        mExecutor = executor;
        // These providers are registered in Smack's process-wide ProviderManager before any
        // connection exists. Smack then turns session and MotoData IQs into RawIQs, which is the
        // type mIQListener's filter selects.
        ProviderManager.getInstance().addIQProvider(SESSION_ELEMENT, SESSION_NAMESPACE, new RawIQProvider());
        ProviderManager.getInstance().addIQProvider(MotoData.ELEMENT, MotoData.NAMESPACE, new RawIQProvider());
        mConfig.register(mConfigListener);
        if (mConfig.getKeepAliveManager() != null) {
            mConfig.getKeepAliveManager().registerKeepAliveListener(mKeepAliveListener);
        }
        // The first connect happens only when the ReconnectManager calls back. Without a manager
        // no connection is ever made.
        _scheduleReconnect();
    }

    public boolean isConnected() {
        XMPPConnection conn = mConnection;
        // Both checks are needed because a socket can be open before login completes. _connect
        // relies on this to skip a second login.
        return conn != null && conn.isConnected() && conn.isAuthenticated();
    }

    /**
     * Closes the connection; a new one is made when the ReconnectManager calls back.
     */
    public void disconnect() {
        // The field is read once into a local because _onClosed may null it from another thread.
        XMPPConnection conn = mConnection;
        if (conn != null) {
            // Smack reports connectionClosed, which schedules the reconnect
            conn.disconnect();
        }
    }

    /**
     * Closes the connection for good.
     */
    public void destroy() {
        // The flag is set before disconnecting, so the close callback's _scheduleReconnect and any
        // racing _connect see it and stop.
        mDestroyed = true;
        disconnect();
        ThreadPoolExecutor executor = mExecutor;
        if (executor != null) {
            // shutdown lets queued listener calls finish, but _dispatch drops any new data.
            executor.shutdown();
        }
    }

    public void registerDataListener(PushDataListener listener, PushDataListener.AppDataFilter filter) {
        // Registrations are not deduplicated: registering the same pair twice delivers each item
        // twice.
        mDataListeners.add(new DataListenerEntry(listener, filter));
    }

    /**
     * The loop walks a snapshot of the CopyOnWriteArrayList, so removing inside it is allowed.
     * Every entry holding this filter instance is removed, compared by identity and not by equals.
     */
    public void unRegisterDataListener(PushDataListener.AppDataFilter filter) {
        for (DataListenerEntry entry : mDataListeners) {
            if (entry.mFilter == filter) {
                mDataListeners.remove(entry);
            }
        }
    }

    public void registerConnectionEventListener(ConnectionEventListener listener) {
        // addIfAbsent compares with equals, so registering the same listener twice still calls it
        // only once.
        mConnectionListeners.addIfAbsent(listener);
    }

    public void unRegisterConnectionEventListener(ConnectionEventListener listener) {
        mConnectionListeners.remove(listener);
    }

    public void registerOutOfSequenceListener(PushDataParser.OutOfSequenceListener listener) {
        mParser.registerOutOfSequenceListener(listener);
    }

    public void registerPushErrorListener(PushErrorListener listener) {
        mErrorListeners.addIfAbsent(listener);
    }

    /**
     * Sends xmppdata as MotoData from one app address to another, in a MotoIQ set to jid. MotoIQ
     * marks the data as a client's, the one device type its callers send.
     *
     * @return false when not connected
     */
    public boolean sendXMPP(Addr fromAddr, Addr toAddr, int devicetype, String jid, final String xmppdata) {
        XMPPConnection conn = mConnection;
        // Only authentication is checked. When it fails, the data is dropped and not queued.
        if (conn == null || !conn.isAuthenticated()) {
            Log.w(LOG_TAG, "sendXMPP(): not connected, dropped data for " + toAddr);
            return false;
        }
        // The anonymous packet supplies xmppdata as its XML exactly as given, for MotoIQ to carry
        // between the two addresses.
        IQ iq = new MotoIQ(new Packet() {
            @Override
            public String toXML() {
                return xmppdata;
            }
        }, fromAddr, toAddr);
        // Sent as a set IQ addressed to jid. No reply is awaited, so true means only that the
        // packet was handed to Smack.
        iq.setType(IQ.Type.SET);
        iq.setTo(jid);
        conn.sendPacket(iq);
        return true;
    }

    /**
     * Host, port, service, user and password form the identity that mConfigListener compares. A
     * change to the resource, timeout or keep-alive interval alone causes no reconnect.
     */
    private String _settings() {
        return mConfig.getHost() + ":" + mConfig.getPort() + "/" + mConfig.getServiceName() + "/"
                + mConfig.getUserName() + "/" + mConfig.getPassword();
    }

    private void _scheduleReconnect() {
        // Each call registers the same listener object again. Whether repeated registrations stack
        // is decided by the ReconnectManager.
        if (!mDestroyed && mConfig.getReconnectManager() != null) {
            mConfig.getReconnectManager().registerReconnectListener(mReconnectListener);
        }
    }

    /**
     * Connects and logs in unless already connected.
     */
    private void _connect() throws ReconnectManager.FailedToConnectException {
        // The lock is held for the whole attempt, including the blocking connect and login, so a
        // config change and a reconnect callback can't build two connections at once.
        synchronized (mLock) {
            if (mDestroyed || isConnected()) {
                return;
            }
            String host = mConfig.getHost();
            String service = mConfig.getServiceName();
            String user = mConfig.getUserName();
            String password = mConfig.getPassword();
            XMPPConnection conn = null;
            try {
                // Missing settings count as a failed attempt, so the ReconnectManager keeps
                // retrying until the config is complete. The port and resource are not checked.
                if (host == null || service == null || user == null || password == null) {
                    throw new XMPPException("push settings incomplete: host " + host + " service " + service
                            + " user " + user);
                }
                // Sets Smack's process-wide reply timeout, which every connection then uses. A
                // value of zero or less keeps the previous timeout.
                if (mConfig.getTimeout() > 0) {
                    SmackConfiguration.setPacketReplyTimeout(mConfig.getTimeout());
                }
                ConnectionConfiguration cfg = new ConnectionConfiguration(host, mConfig.getPort(), service);
                // Smack's own reconnection is off because reconnecting goes through the
                // ReconnectManager and the close callbacks.
                cfg.setReconnectionAllowed(false);
                cfg.setRosterLoadedAtLogin(false);
                conn = new XMPPConnection(cfg);
                Log.i(LOG_TAG, "connecting to " + host + ":" + mConfig.getPort() + " as " + user + "@" + service);
                conn.connect();
                // MyConnectionListener keeps conn, so that a later close of a replaced connection
                // can be recognised in _onClosed. Packet listeners are attached after connect but
                // before login.
                conn.addConnectionListener(new MyConnectionListener(conn));
                conn.addPacketListener(mMessageListener, new PacketTypeFilter(Message.class));
                conn.addPacketListener(mIQListener, new PacketTypeFilter(RawIQ.class));
                // Any IQ, RawIQs included, is checked against the pending keep-alive id.
                conn.addPacketListener(mKeepAliveAnswerListener, new PacketTypeFilter(IQ.class));
                conn.login(user, password, mConfig.getResource());
                // Treating a login that returns without authentication as a failure keeps a
                // half-made connection out of mConnection.
                if (!conn.isAuthenticated()) {
                    throw new XMPPException("connection lost while logging in");
                }
            } catch (XMPPException | IllegalStateException e) {
                // Smack's login throws IllegalStateException when the socket closed after connect
                Log.w(LOG_TAG, "connect failed: " + e);
                // Only the connection this attempt made is closed. Its listener's close report is
                // ignored by _onClosed, because mConnection was never set to conn.
                if (conn != null && conn.isConnected()) {
                    conn.disconnect();
                }
                for (ConnectionEventListener l : mConnectionListeners) {
                    l.onConnectionError();
                }
                _reportError(e);
                // Wrapping the cause signals the ReconnectManager to retry.
                throw new ReconnectManager.FailedToConnectException(e);
            }
            // destroy may have run during the blocking login. In that case the new connection is
            // closed rather than kept.
            if (mDestroyed) {
                conn.disconnect();
                return;
            }
            mConnection = conn;
            // Remembered so that mConfigListener can tell a real settings change from a repeated
            // notification.
            mConnectedWith = _settings();
            // A fresh connection starts with no unanswered keep-alive; otherwise the next
            // scheduled keep-alive would disconnect it at once.
            mPendingKeepAliveId = null;
            // For example, connecting at 1,000,000 ms with a 600,000 ms interval makes 1,600,000
            // ms the next start time.
            mNextKeepAlive = System.currentTimeMillis() + mConfig.getKeepAliveInterval();
            Log.i(LOG_TAG, "connected as " + conn.getUser());
        }
        // These listeners are called after mLock is released, so their code never runs while
        // holding it.
        for (ConnectionEventListener l : mConnectionListeners) {
            l.onConnectionEstablished();
        }
    }

    /**
     * Called by Smack when conn closed; only the current connection's close is reported.
     */
    private void _onClosed(XMPPConnection conn, boolean onError) {
        synchronized (mLock) {
            // A close from a replaced or never-installed connection is ignored. It neither clears
            // the live connection nor schedules another reconnect.
            if (conn != mConnection) {
                return;
            }
            mConnection = null;
            mConnectedWith = null;
        }
        Log.i(LOG_TAG, "connection closed" + (onError ? " on error" : ""));
        for (ConnectionEventListener l : mConnectionListeners) {
            if (onError) {
                l.onConnectionClosedOnError();
            } else {
                l.onConnectionClosed();
            }
        }
        // Every close of the live connection, whether requested or not, leads to a new reconnect
        // registration unless destroy has run.
        _scheduleReconnect();
    }

    private void _reportError(Exception e) {
        // Error listeners run on the reporting thread, which may be Smack's thread, a pool thread
        // or the connecting thread.
        for (PushErrorListener l : mErrorListeners) {
            l.onPushError(e);
        }
    }

    /**
     * Each matching listener gets its own task. One item may therefore run on several threads at
     * once, and with more than one thread a listener's items may finish out of order.
     */
    private void _dispatch(final PushDataParser.AppData appData) {
        boolean matched = false;
        for (final DataListenerEntry entry : mDataListeners) {
            if (entry.mFilter.matches(appData)) {
                matched = true;
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            entry.mListener.onPushDataReceived(appData);
                        } catch (RuntimeException e) {
                            Log.e(LOG_TAG, "data listener failed", e);
                            _reportError(e);
                        }
                    }
                };
                ThreadPoolExecutor executor = mExecutor;
                // Before init or after destroy the task is dropped. The item still counts as
                // matched, so it isn't logged as unclaimed.
                if (executor != null && !executor.isShutdown()) {
                    executor.execute(task);
                }
            }
        }
        if (!matched) {
            Log.i(LOG_TAG, "no listener for " + appData.appId + "." + appData.dataType);
        }
    }

    private final ReconnectManager.ReconnectListener mReconnectListener = new ReconnectManager.ReconnectListener() {
        @Override
        public void onReconnect() throws ReconnectManager.FailedToConnectException {
            // Throwing FailedToConnectException tells the ReconnectManager to try again. A normal
            // return means connected, already connected or destroyed.
            _connect();
        }
    };

    private final ConfigurationChangedListener mConfigListener = new ConfigurationChangedListener() {
        @Override
        public void onConfigurationChanged() {
            if (mDestroyed) {
                return;
            }
            XMPPConnection conn;
            synchronized (mLock) {
                conn = mConnection;
                // Unchanged settings on a live connection need no action. isConnected is checked
                // too, so any notification also revives a dead connection.
                if (conn != null && isConnected() && _settings().equals(mConnectedWith)) {
                    return;
                }
            }
            Log.i(LOG_TAG, "configuration changed, reconnecting");
            if (conn != null) {
                // Disconnecting triggers _onClosed, which schedules a reconnect before the direct
                // attempt below. If that attempt succeeds, the scheduled callback finds the
                // connection up and returns.
                conn.disconnect();
            }
            try {
                // This attempt runs on the notifying thread. If it fails, the listener is
                // registered with the ReconnectManager again.
                _connect();
            } catch (ReconnectManager.FailedToConnectException e) {
                // the ReconnectManager keeps trying
                _scheduleReconnect();
            }
        }
    };

    private final KeepAliveManager.KeepAliveListener mKeepAliveListener = new KeepAliveManager.KeepAliveListener() {
        @Override
        public void onKeepAlive(boolean forced) {
            // Only a scheduled keep-alive moves the next start time; a forced one leaves the
            // schedule as it was.
            if (!forced) {
                mNextKeepAlive = System.currentTimeMillis() + mConfig.getKeepAliveInterval();
            }
            XMPPConnection conn = mConnection;
            // With no connection, the keep-alive turns into a reconnect request.
            if (conn == null || !conn.isConnected()) {
                Log.i(LOG_TAG, "keep-alive: not connected");
                _scheduleReconnect();
                return;
            }
            // A scheduled keep-alive that finds the previous ping still unanswered ends the
            // connection, and the close callback then schedules a reconnect. A forced keep-alive
            // never does this: it sends a new ping and replaces the pending id.
            if (!forced && mPendingKeepAliveId != null) {
                // the last keep-alive went unanswered until the next scheduled one: the connection is dead
                Log.w(LOG_TAG, "keep-alive " + mPendingKeepAliveId + " unanswered, reconnecting");
                mPendingKeepAliveId = null;
                conn.disconnect();
                return;
            }
            IQ ping = new IQ() {
                @Override
                public String getChildElementXML() {
                    return "<ping xmlns=\"urn:xmpp:ping\"/>";
                }
            };
            // This is an XMPP ping to the service domain. Any IQ answer carrying the same id
            // counts as the reply, an error answer included.
            ping.setType(IQ.Type.GET);
            ping.setTo(mConfig.getServiceName());
            // The id is stored before sending, so a fast answer can't arrive before it is set.
            mPendingKeepAliveId = ping.getPacketID();
            conn.sendPacket(ping);
        }

        @Override
        public long getNextStartTime() {
            return mNextKeepAlive;
        }

        @Override
        public long getNextInterval() {
            // The interval is read from the config each time, so a change applies to the next
            // scheduling without a reconnect.
            return mConfig.getKeepAliveInterval();
        }
    };

    private class MyConnectionListener implements ConnectionListener {
        /**
         * Bound to one connection, so _onClosed can ignore closes from connections that are no
         * longer current.
         */
        private final XMPPConnection mConn;

        MyConnectionListener(XMPPConnection conn) {
            mConn = conn;
        }

        @Override
        public void connectionClosed() {
            _onClosed(mConn, false);
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            // The error is reported before close handling, so error listeners hear the cause
            // before connection listeners hear of the close.
            _reportError(e);
            _onClosed(mConn, true);
        }

        /**
         * Smack's reconnection is turned off in _connect, so these callbacks have nothing to do.
         */
        @Override
        public void reconnectingIn(int seconds) {
        }

        @Override
        public void reconnectionSuccessful() {
        }

        @Override
        public void reconnectionFailed(Exception e) {
        }
    }

    /**
     * Pushed data: a message whose body is the JSON PushDataParser reads.
     */
    private final PacketListener mMessageListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            String body = ((Message) packet).getBody();
            // A message without a body carries no push data and is skipped.
            if (body == null) {
                return;
            }
            ArrayList<PushDataParser.AppData> data;
            try {
                // One message may yield several AppData items, which are dispatched in the order
                // the parser returns them.
                data = mParser.parse(body);
            } catch (PushDataParser.ParsingException e) {
                // An unparsable body is logged whole and reported, and none of it is dispatched.
                Log.e(LOG_TAG, "unparsable push data: " + body, e);
                _reportError(e);
                return;
            }
            for (PushDataParser.AppData appData : data) {
                _dispatch(appData);
            }
        }
    };

    /**
     * MotoData for an app on this device, or the answer to an app's session request: the whole IQ
     * goes to the addressed app.
     */
    private final PacketListener mIQListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            // The IQ's full XML is used, so MotoData.find and the session pattern see exactly the
            // text that is dispatched.
            String xml = packet.toXML();
            String appId = null;
            try {
                MotoData motoData = MotoData.find(xml);
                if (motoData != null) {
                    // MotoData takes precedence over a session create when both are present; its
                    // destination app id selects the listeners.
                    appId = motoData.getDest().getAppId();
                } else {
                    Matcher m = SESSION_CREATE.matcher(xml);
                    if (m.find()) {
                        appId = com.motorola.infrastructure.xmpp.common.Addr.fromString(
                                _unescape(m.group(1))).getAppId();
                    }
                }
                if (appId != null) {
                    // A non-numeric app id makes parseInt throw NumberFormatException, an
                    // IllegalArgumentException, so it ends up in the catch below.
                    _dispatch(mParser.createAppData(Integer.parseInt(appId), xml));
                    return;
                }
            } catch (IllegalArgumentException e) {
                Log.w(LOG_TAG, "bad address in " + xml, e);
            }
            // Reached when no app id was found or the address was bad; the IQ is only logged.
            Log.i(LOG_TAG, "IQ for no app: " + xml);
        }
    };

    /** The answer to the last keep-alive marks it as answered. */
    private final PacketListener mKeepAliveAnswerListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            String id = packet.getPacketID();
            // Only the latest keep-alive's answer clears the pending id. A late answer to an
            // earlier ping doesn't.
            if (id != null && id.equals(mPendingKeepAliveId)) {
                mPendingKeepAliveId = null;
            }
        }
    };

    private static String _unescape(String s) {
        // &amp; is replaced last, which undoes exactly one level of escaping. For example,
        // &amp;lt; becomes &lt; rather than <.
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    /**
     * An IQ keeping its child element as the XML received.
     */
    static class RawIQ extends IQ {
        private final String mChildXml;

        RawIQ(String childXml) {
            mChildXml = childXml;
        }

        @Override
        public String getChildElementXML() {
            // The child is returned unchanged, so Smack writes the IQ out with the child element
            // as it was received.
            return mChildXml;
        }
    }

    /**
     * Writes the child element back out as XML, escaping text and attribute values again.
     */
    static class RawIQProvider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            // Reads from the child's start tag up to its matching end tag and stops there, leaving
            // the parser on that tag.
            StringBuilder xml = new StringBuilder();
            int depth = 0;
            // Starting from an empty namespace means the child's own namespace is always written
            // out.
            String parentNamespace = "";
            ArrayList<String> namespaces = new ArrayList<String>();
            int event = parser.getEventType();
            while (true) {
                if (event == XmlPullParser.START_TAG) {
                    String ns = parser.getNamespace();
                    xml.append('<').append(parser.getName());
                    // xmlns is written only where an element's namespace differs from its
                    // parent's, so a child in its parent's namespace gets none.
                    if (ns != null && !ns.equals(parentNamespace)) {
                        xml.append(" xmlns=\"").append(StringUtils.escapeForXML(ns)).append('"');
                    }
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        xml.append(' ').append(parser.getAttributeName(i)).append("=\"")
                                .append(StringUtils.escapeForXML(parser.getAttributeValue(i))).append('"');
                    }
                    xml.append('>');
                    // Each start tag pushes the enclosing namespace and each end tag pops it, so
                    // the stack size always equals depth.
                    namespaces.add(parentNamespace);
                    parentNamespace = ns;
                    depth++;
                } else if (event == XmlPullParser.END_TAG) {
                    xml.append("</").append(parser.getName()).append('>');
                    parentNamespace = namespaces.remove(namespaces.size() - 1);
                    depth--;
                    // Depth zero means the child's own end tag was just written. For example,
                    // <a><b/></a> moves depth 1, 2, 1, 0 and stops.
                    if (depth == 0) {
                        break;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    // The parser returns text unescaped, so it is escaped again to keep the string
                    // valid XML.
                    xml.append(StringUtils.escapeForXML(parser.getText()));
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    // Input that ends before the closing tag stops the loop with whatever was
                    // collected.
                    break;
                }
                event = parser.next();
            }
            return new RawIQ(xml.toString());
        }
    }
}
