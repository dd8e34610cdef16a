/*
 * Checks that MotoIQ wraps a Smack packet in a client-type motodata element with src, dest and the
 * packet's XML as an escaped payload. It also checks that MotoData.find reads the addresses and
 * the unescaped payload back.
 */
package com.motorola.infrastructure.smack.packet;

import static org.junit.Assert.*;

import com.motorola.infrastructure.xmpp.common.*;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MotoIQTest {

    @Test
    public void wrapsPacketAsMotoDataFromClient() {
        Message msg = new Message("bob@push/x");
        // The < and & in the body force the payload to be escaped.
        msg.setBody("a < b & c");
        Addr src = new Addr("dev-1", "12", (short) 0);
        Addr dest = new org.jivesoftware.smack.packet.Addr("dev-2", "34", (short) 1);

        String xml = new MotoIQ(msg, src, dest).toXML();
        // An Addr built from ("dev-1", "12", 0) is expected to render as 12@dev-1/0.
        assertTrue(xml, xml.contains("><motodata xmlns=\"urn:xmpp:motorola:motodata\" type=\"client\">"
                + "<src>12@dev-1/0</src><dest>34@dev-2/1</dest><payload>&lt;message"));
        MotoData data = MotoData.find(xml);
        assertEquals(src, data.getSrc());
        assertEquals(dest, data.getDest());
        assertEquals(msg.toXML(), data.getPayload());
    }
}
