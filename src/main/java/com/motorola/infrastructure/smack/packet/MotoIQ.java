/*
 * Wraps another packet in an IQ whose child element is the inner packet's XML framed with source
 * and destination addresses and tagged as coming from a client.
 */
package com.motorola.infrastructure.smack.packet;

import com.motorola.infrastructure.xmpp.common.Addr;
import com.motorola.infrastructure.xmpp.common.DeviceType;
import com.motorola.infrastructure.xmpp.common.MotoData;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

public class MotoIQ extends IQ {

    private Packet _packet;
    private Addr _src;
    private Addr _dest;

    public MotoIQ() {
    }

    public MotoIQ(Packet packet, Addr src, Addr dest) {
        _packet = packet;
        _src = src;
        _dest = dest;
    }

    /**
     * Needs the three-argument constructor, since the no-argument one leaves the inner packet null
     * and its XML is read here.
     */
    @Override
    public String getChildElementXML() {
        return MotoData.createMotoDataString(_src, _dest, DeviceType.client, _packet.toXML());
    }
}
