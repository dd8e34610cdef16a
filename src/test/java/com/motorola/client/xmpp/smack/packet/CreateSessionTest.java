/*
 * Checks the XML of a CreateSession IQ built from a JID: a set request from that JID whose last
 * child is a connection-manager session holding an empty create element.
 */
package com.motorola.client.xmpp.smack.packet;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreateSessionTest {

    @Test
    public void setFromJidAskingForSession() {
        String xml = new CreateSession("u@push/BlurDevice").toXML();
        assertTrue(xml, xml.contains("from=\"u@push/BlurDevice\""));
        assertTrue(xml, xml.contains("type=\"set\""));
        assertTrue(xml, xml.endsWith("><session xmlns='http://jabber.org/protocol/connectionmanager'>"
                + "<create/></session></iq>"));
    }
}
