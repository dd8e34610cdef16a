/*
 * Builds a set-type IQ, sent from the given JID, whose child element asks a connection manager to
 * create a session.
 */
package com.motorola.client.xmpp.smack.packet;

import org.jivesoftware.smack.packet.IQ;

public class CreateSession extends IQ {

    public CreateSession(String fromJID) {
        setType(IQ.Type.SET);
        setFrom(fromJID);
    }

    @Override
    public String getChildElementXML() {
        return "<session xmlns='http://jabber.org/protocol/connectionmanager'>" + "<create/>"
                + "</session>";
    }
}
