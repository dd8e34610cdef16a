/*
 * Stand-in for the app-session part of the cloud's XMPP push server, for this machine only: the
 * StanzaHandler XmppStandIn hands the IQs it does not answer itself. Devices send their apps' data
 * as IQs carrying MotoData (src and dest app addresses, the payload escaped):
 * - a payload holding a MotoSession (<session xmlns="urn:xmpp:motorola:motodata-session">) asks
 *   for a session: <create>addr</create> opens one to a device the registry knows, answered with
 *   <session xmlns=... id="session id"><create>addr</create></session>, or for an unknown device
 *   with the create and an item-not-found error inside the session element (the forms
 *   XmppPacketListener reads); <close/> with the session id ends it, answered with an empty result;
 * - any other payload is routed: the IQ goes on to the destination device's connection, and the
 *   sender gets an empty result, or recipient-unavailable when that device is not connected.
 */
package standin;

import com.motorola.infrastructure.xmpp.common.Addr;
import com.motorola.infrastructure.xmpp.common.MotoData;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SessionRouter implements XmppStandIn.StanzaHandler {

    private static final String SESSION_NAMESPACE = "urn:xmpp:motorola:motodata-session";
    private static final Pattern CREATE = Pattern.compile("<create>([^<]*)</create>");
    private static final Pattern SESSION_ID = Pattern.compile("<session [^>]*id=\"([^\"]*)\"");

    private final DeviceRegistry mRegistry;
    /** open sessions: id to "src dest" */
    private final Map<String, String> mSessions = new ConcurrentHashMap<String, String>();
    private final AtomicInteger mIds = new AtomicInteger();

    /**
     * @param registry the devices a session may be opened to; null knows every device
     */
    public SessionRouter(DeviceRegistry registry) {
        mRegistry = registry;
    }

    @Override
    public boolean handle(XmppStandIn server, String fromJid, XmppStandIn.Stanza stanza) throws IOException {
        if (!"iq".equals(stanza.name)) {
            return false;
        }
        MotoData data;
        try {
            data = MotoData.find(stanza.childXml);
        } catch (IllegalArgumentException e) {
            server.deliver(fromJid, _error(server, fromJid, stanza, "bad-request"));
            return true;
        }
        if (data == null) {
            return false;
        }
        String payload = data.getPayload();
        if (payload.contains("<session xmlns=\"" + SESSION_NAMESPACE + "\"")) {
            _session(server, fromJid, stanza, data.getSrc(), payload);
        } else {
            _route(server, fromJid, stanza, data.getDest());
        }
        return true;
    }

    private void _session(XmppStandIn server, String fromJid, XmppStandIn.Stanza stanza, Addr src, String payload)
            throws IOException {
        Matcher create = CREATE.matcher(payload);
        if (create.find()) {
            String target = create.group(1);
            Addr dest;
            try {
                dest = Addr.fromString(XmppStandIn._unesc(target));
            } catch (IllegalArgumentException e) {
                dest = null;
            }
            String answer;
            if (dest != null && _known(dest.getDeviceId())) {
                String id = "session-" + mIds.incrementAndGet();
                mSessions.put(id, src + " " + dest);
                answer = "<iq type=\"result\"" + _ids(server, fromJid, stanza) + "><session xmlns=\""
                        + SESSION_NAMESPACE + "\" id=\"" + id + "\"><create>" + target + "</create></session></iq>";
            } else {
                answer = "<iq type=\"error\"" + _ids(server, fromJid, stanza) + "><session xmlns=\""
                        + SESSION_NAMESPACE + "\"><create>" + target + "</create><error code=\"404\" type=\"cancel\">"
                        + "<item-not-found xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error></session></iq>";
            }
            server.deliver(fromJid, answer);
            return;
        }
        Matcher id = SESSION_ID.matcher(payload);
        if (payload.contains("<close/>") && id.find() && mSessions.remove(XmppStandIn._unesc(id.group(1))) != null) {
            server.deliver(fromJid, "<iq type=\"result\"" + _ids(server, fromJid, stanza) + "/>");
        } else {
            server.deliver(fromJid, _error(server, fromJid, stanza, "item-not-found"));
        }
    }

    private void _route(XmppStandIn server, String fromJid, XmppStandIn.Stanza stanza, Addr dest) throws IOException {
        String toJid = server.deviceJid(dest.getDeviceId());
        String routed = "<iq type=\"set\" id=\"route-" + mIds.incrementAndGet() + "\" from=\""
                + XmppStandIn._esc(fromJid) + "\" to=\"" + XmppStandIn._esc(toJid) + "\">" + stanza.childXml + "</iq>";
        if (server.deliver(toJid, routed)) {
            server.deliver(fromJid, "<iq type=\"result\"" + _ids(server, fromJid, stanza) + "/>");
        } else {
            server.deliver(fromJid, _error(server, fromJid, stanza, "recipient-unavailable"));
        }
    }

    /** Device ids are JID node names, which ignore case. */
    private boolean _known(String deviceId) {
        if (mRegistry == null) {
            return true;
        }
        for (DeviceRegistry.Device d : mRegistry.devices()) {
            if (d.deviceId.equalsIgnoreCase(deviceId)) {
                return true;
            }
        }
        return false;
    }

    private static String _ids(XmppStandIn server, String fromJid, XmppStandIn.Stanza stanza) {
        return " id=\"" + XmppStandIn._esc(stanza.attr("id")) + "\" from=\"" + XmppStandIn._esc(server.getServiceName())
                + "\" to=\"" + XmppStandIn._esc(fromJid) + "\"";
    }

    private static String _error(XmppStandIn server, String fromJid, XmppStandIn.Stanza stanza, String condition) {
        return "<iq type=\"error\"" + _ids(server, fromJid, stanza) + "><error type=\"cancel\"><" + condition
                + " xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error></iq>";
    }
}
