/*
 * Stand-in for the cloud's XMPP push server, for this machine only (part of the cloud stand-in,
 * sharing its DeviceRegistry). A small XMPP server on loopback speaking what Smack 3.2.1 needs:
 * the stream, SASL PLAIN checked against the registry (user name = device id, password = the
 * device's current session token), resource binding and the session, and an answer to each
 * keep-alive (an IQ get with urn:xmpp:ping). It delivers push data: push(deviceId, actions) takes
 * _PushDataAction items (PushProtocol), builds the JSON with the project's PushDataFormatBuilder
 * and sends it as the body of a message from the service to the device's JIDs, the form
 * PushDataParser reads. Items without a sequence id get the device's next one.
 *
 * For tests and the launcher: start()/stop() (stop is "the server went away": every connection
 * is dropped and the port refuses connections; start brings it back on the same port),
 * getKeepAlives(deviceId),
 * isConnected(deviceId), pushWhenConnected("appId:dataType:data") (the launcher's one push).
 * Hook for other parts of the stand-in: the StanzaHandler (SessionRouter) gets every IQ get/set
 * and message the server does not answer itself;
 * deliver(toJid, stanzaXml) sends a stanza to a connected JID (a bare JID reaches all of its
 * resources). JIDs compare without case, as Smack sends user names in lower case.
 */
package standin;

import com.motorola.blur.push.impl.PushDataFormatBuilder;
import com.motorola.blur.service.push.protocol.PushProtocol._PushDataAction;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

public class XmppStandIn {

    public static final String RESOURCE_DEVICE = "BlurDevice";

    /** One stanza from a client, as received. */
    public static class Stanza {
        /** "iq", "message" or "presence" */
        public final String name;
        public final Map<String, String> attributes;
        /** the whole stanza */
        public final String xml;
        /** the stanza's child elements */
        public final String childXml;

        Stanza(String name, Map<String, String> attributes, String xml, String childXml) {
            this.name = name;
            this.attributes = attributes;
            this.xml = xml;
            this.childXml = childXml;
        }

        public String attr(String name) {
            return attributes.get(name);
        }
    }

    /** Gets the stanzas the server does not answer itself. */
    public interface StanzaHandler {
        /**
         * @param fromJid the full JID of the sending connection
         * @return true when handled; an unhandled IQ get/set is answered service-unavailable
         */
        boolean handle(XmppStandIn server, String fromJid, Stanza stanza) throws IOException;
    }

    private final DeviceRegistry mRegistry;
    private final String mServiceName;
    private final List<Client> mClients = new CopyOnWriteArrayList<Client>();
    private final Map<String, Integer> mSequenceIds = new HashMap<String, Integer>();
    private final Map<String, AtomicInteger> mKeepAlives = new HashMap<String, AtomicInteger>();
    private final AtomicInteger mStreamIds = new AtomicInteger();
    private volatile StanzaHandler mHandler;
    private ServerSocket mServer;
    private int mPort;

    /**
     * @param registry the cloud's devices; null accepts any credentials
     * @param serviceName the XMPP service (domain) the devices log in to
     */
    public XmppStandIn(DeviceRegistry registry, String serviceName) {
        mRegistry = registry;
        mServiceName = serviceName;
        mHandler = new SessionRouter(registry);
    }

    /**
     * Starts serving; the first start picks a free loopback port, a later one takes it again.
     */
    public synchronized void start() throws IOException {
        if (mServer != null) {
            return;
        }
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), mPort));
        mServer = server;
        mPort = server.getLocalPort();
        Thread accept = new Thread(() -> _accept(server), "XmppStandIn-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** The server goes away: connections drop and the port refuses new ones until start(). */
    public synchronized void stop() {
        if (mServer == null) {
            return;
        }
        _close(mServer);
        mServer = null;
        for (Client c : mClients) {
            c.close();
        }
        mClients.clear();
    }

    public int getPort() {
        return mPort;
    }

    public String getServiceName() {
        return mServiceName;
    }

    /** The device's JID, as the device binds it (Smack lower-cases the user name). */
    public String deviceJid(String deviceId) {
        return deviceId.toLowerCase() + "@" + mServiceName + "/" + RESOURCE_DEVICE;
    }

    /** @return the full JIDs of the logged-in connections */
    public List<String> connectedJids() {
        List<String> jids = new ArrayList<String>();
        for (Client c : mClients) {
            if (c.mJid != null) {
                jids.add(c.mJid);
            }
        }
        return jids;
    }

    public boolean isConnected(String deviceId) {
        for (String jid : connectedJids()) {
            if (jid.equalsIgnoreCase(deviceJid(deviceId))) {
                return true;
            }
        }
        return false;
    }

    /** @return how many keep-alives the device's connections sent */
    public int getKeepAlives(String deviceId) {
        synchronized (mKeepAlives) {
            AtomicInteger n = mKeepAlives.get(deviceId.toLowerCase());
            return n == null ? 0 : n.get();
        }
    }

    /**
     * Sends a stanza to a connected JID; a bare JID reaches every resource.
     *
     * @return false when no such JID is connected
     */
    public boolean deliver(String toJid, String stanzaXml) throws IOException {
        boolean sent = false;
        for (Client c : mClients) {
            if (c.mJid != null && (c.mJid.equalsIgnoreCase(toJid) || _bare(c.mJid).equalsIgnoreCase(toJid))) {
                c.write(stanzaXml);
                sent = true;
            }
        }
        return sent;
    }

    /**
     * Pushes the actions to the device as one message: PushDataFormatBuilder's JSON as the body.
     *
     * @return false when the device is not connected
     */
    public boolean push(String deviceId, List<_PushDataAction> actions) throws Exception {
        PushDataFormatBuilder builder = new PushDataFormatBuilder();
        String key = deviceId.toLowerCase();
        synchronized (mSequenceIds) {
            int next = mSequenceIds.containsKey(key) ? mSequenceIds.get(key) : 1;
            for (_PushDataAction action : actions) {
                if (!action.getData().hasSequenceId()) {
                    action = action.toBuilder().setData(action.getData().toBuilder().setSequenceId(next)).build();
                }
                next = Math.max(next, action.getData().getSequenceId() + 1);
                builder.add(action);
            }
            mSequenceIds.put(key, next);
        }
        JSONObject json = builder.build();
        if (json == null) {
            return false;
        }
        String message = "<message to=\"" + _esc(deviceJid(deviceId)) + "\" from=\"" + _esc(mServiceName)
                + "\"><body>" + _esc(json.toString()) + "</body></message>";
        return deliver(deviceJid(deviceId), message);
    }

    /**
     * The launcher's command: once a device connects, pushes it one item given as
     * "appId:dataType:data" (data may be empty), printing what it sent.
     */
    public void pushWhenConnected(final String command) {
        final String[] parts = command.split(":", 3);
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    for (String jid : connectedJids()) {
                        if (jid.endsWith("/" + RESOURCE_DEVICE)) {
                            String deviceId = jid.substring(0, jid.indexOf('@'));
                            boolean sent = push(deviceId, java.util.Collections.singletonList(action(parts[0],
                                    parts.length > 1 ? parts[1] : "DATA", "", parts.length > 2 && parts[2].length() > 0
                                            ? parts[2] : null)));
                            System.out.println("---- push stand-in: pushed " + command + " to " + jid + ": " + sent);
                            return;
                        }
                    }
                    Thread.sleep(200);
                }
            } catch (Exception e) {
                System.out.println("---- push stand-in: push failed: " + e);
            }
        }, "XmppStandIn-push");
        t.setDaemon(true);
        t.start();
    }

    /**
     * One item for push(): data of the app's type under a key (items of one app, type and key
     * replace each other); the device's next sequence id is used.
     */
    public static _PushDataAction action(String appId, String dataType, String key, String data) {
        com.motorola.blur.service.push.protocol.PushProtocol._PushData.Builder d =
                com.motorola.blur.service.push.protocol.PushProtocol._PushData.newBuilder()
                        .setAppId(appId).setDataType(dataType);
        if (data != null) {
            d.setData(data);
        }
        return _PushDataAction.newBuilder().setKey(key).setAction(0).setData(d).build();
    }

    // ---- the connections

    private void _accept(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Client client = new Client(socket);
                mClients.add(client);
                Thread t = new Thread(client::run, "XmppStandIn-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private class Client {
        private final Socket mSocket;
        private Writer mOut;
        private String mUser;
        private volatile String mJid;

        Client(Socket socket) {
            mSocket = socket;
        }

        synchronized void write(String xml) throws IOException {
            mOut.write(xml);
            mOut.flush();
        }

        void close() {
            _close(mSocket);
        }

        void run() {
            try {
                mOut = new OutputStreamWriter(mSocket.getOutputStream(), StandardCharsets.UTF_8);
                Reader in = new InputStreamReader(mSocket.getInputStream(), StandardCharsets.UTF_8);
                XmlPullParser parser = new MXParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in);
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG) {
                        if ("stream:stream".equals(parser.getName())) {
                            _openStream();
                        } else {
                            _stanza(_read(parser));
                        }
                    } else if (event == XmlPullParser.END_TAG && "stream:stream".equals(parser.getName())) {
                        write("</stream:stream>");
                        break;
                    }
                    event = parser.next();
                }
            } catch (Exception e) {
                // the connection dropped
            } finally {
                mClients.remove(this);
                close();
            }
        }

        private void _openStream() throws IOException {
            StringBuilder out = new StringBuilder("<?xml version='1.0'?><stream:stream xmlns=\"jabber:client\""
                    + " xmlns:stream=\"http://etherx.jabber.org/streams\" id=\"s" + mStreamIds.incrementAndGet()
                    + "\" from=\"" + _esc(mServiceName) + "\" version=\"1.0\"><stream:features>");
            if (mUser == null) {
                out.append("<mechanisms xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"><mechanism>PLAIN</mechanism>"
                        + "</mechanisms>");
            } else {
                out.append("<bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"/>"
                        + "<session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/>");
            }
            out.append("</stream:features>");
            write(out.toString());
        }

        private void _stanza(Stanza s) throws IOException {
            if ("auth".equals(s.name)) {
                _auth(s);
                return;
            }
            if (mJid == null && !("iq".equals(s.name) && mUser != null)) {
                // nothing but binding before the device is logged in
                return;
            }
            String type = s.attr("type");
            if ("iq".equals(s.name)) {
                String child = s.childXml;
                if (child.contains("urn:ietf:params:xml:ns:xmpp-bind")) {
                    String resource = _text(child, "resource");
                    mJid = mUser + "@" + mServiceName + "/" + (resource != null ? resource : RESOURCE_DEVICE);
                    write(_result(s, "<bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"><jid>" + _esc(mJid)
                            + "</jid></bind>"));
                    return;
                }
                if (child.contains("urn:ietf:params:xml:ns:xmpp-session")) {
                    write(_result(s, ""));
                    return;
                }
                if (child.contains("urn:xmpp:ping") && "get".equals(type)) {
                    synchronized (mKeepAlives) {
                        AtomicInteger n = mKeepAlives.get(mUser.toLowerCase());
                        if (n == null) {
                            mKeepAlives.put(mUser.toLowerCase(), n = new AtomicInteger());
                        }
                        n.incrementAndGet();
                    }
                    write(_result(s, ""));
                    return;
                }
            }
            if ("presence".equals(s.name) || "result".equals(type) || "error".equals(type)) {
                return;
            }
            StanzaHandler handler = mHandler;
            if (handler != null && handler.handle(XmppStandIn.this, mJid, s)) {
                return;
            }
            if ("iq".equals(s.name)) {
                write("<iq type=\"error\" id=\"" + _esc(s.attr("id")) + "\" from=\"" + _esc(mServiceName)
                        + "\" to=\"" + _esc(mJid) + "\">" + s.childXml + "<error type=\"cancel\">"
                        + "<service-unavailable xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error></iq>");
            }
        }

        /** SASL PLAIN: [authzid] NUL device id NUL session token. */
        private void _auth(Stanza s) throws IOException {
            String user = null;
            String password = null;
            if ("PLAIN".equals(s.attr("mechanism"))) {
                try {
                    String text = new String(Base64.getMimeDecoder().decode(_innerText(s.xml)),
                            StandardCharsets.UTF_8);
                    String[] parts = text.split("\u0000", -1);
                    if (parts.length == 3) {
                        user = parts[1];
                        password = parts[2];
                    }
                } catch (IllegalArgumentException e) {
                    // not base64
                }
            }
            // Smack sends the user name in lower case (XMPP node names ignore case)
            String deviceId = user;
            if (mRegistry != null && user != null) {
                for (DeviceRegistry.Device d : mRegistry.devices()) {
                    if (d.deviceId.equalsIgnoreCase(user)) {
                        deviceId = d.deviceId;
                    }
                }
            }
            boolean ok = user != null
                    && (mRegistry == null || mRegistry.checkToken(deviceId, password));
            if (ok) {
                mUser = user;
                write("<success xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"/>");
            } else {
                write("<failure xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"><not-authorized/></failure>");
            }
        }

        private String _result(Stanza s, String child) {
            return "<iq type=\"result\" id=\"" + _esc(s.attr("id")) + "\" from=\"" + _esc(mServiceName)
                    + "\"" + (mJid != null ? " to=\"" + _esc(mJid) + "\"" : "") + ">" + child + "</iq>";
        }
    }

    /** Reads the element at the parser's start tag, returning it as XML text. */
    private static Stanza _read(XmlPullParser parser) throws Exception {
        String name = parser.getName();
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        StringBuilder xml = new StringBuilder();
        int childStart = -1;
        int childEnd = -1;
        int depth = 0;
        int event = parser.getEventType();
        while (true) {
            if (event == XmlPullParser.START_TAG) {
                xml.append('<').append(parser.getName());
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    xml.append(' ').append(parser.getAttributeName(i)).append("=\"")
                            .append(_esc(parser.getAttributeValue(i))).append('"');
                }
                xml.append('>');
                if (++depth == 1) {
                    childStart = xml.length();
                }
            } else if (event == XmlPullParser.END_TAG) {
                if (--depth == 0) {
                    childEnd = xml.length();
                }
                xml.append("</").append(parser.getName()).append('>');
                if (depth == 0) {
                    break;
                }
            } else if (event == XmlPullParser.TEXT) {
                xml.append(_esc(parser.getText()));
            }
            event = parser.next();
        }
        return new Stanza(name, attributes, xml.toString(), xml.substring(childStart, childEnd));
    }

    private static String _text(String xml, String element) {
        int start = xml.indexOf("<" + element + ">");
        int end = xml.indexOf("</" + element + ">");
        return start >= 0 && end > start ? _unesc(xml.substring(start + element.length() + 2, end)) : null;
    }

    private static String _innerText(String xml) {
        return _unesc(xml.substring(xml.indexOf('>') + 1, xml.lastIndexOf('<')));
    }

    private static String _bare(String jid) {
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    static String _esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    static String _unesc(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    private static void _close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
