/*
 * Checks the XML child element that MotoSession builds in the session namespace, for create, close
 * and error cases. The element has an id attribute only when an id is set, and one child named
 * after the mode. When an error is set, an error element replaces the mode child. Addr parts and
 * the id are XML-escaped.
 */
package com.motorola.blur.service.blur.xmpp;

import static org.junit.Assert.*;

import org.jivesoftware.smack.packet.Addr;
import org.jivesoftware.smack.packet.XMPPError;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MotoSessionTest {

    private static final String OPEN = "<session xmlns=\"urn:xmpp:motorola:motodata-session\"";

    @Test
    public void sessionElementForEachMode() {
        MotoSession create = new MotoSession(new Addr("dev<1>", "12", (short) 0), "create");
        create.setId("s&1");
        // The address is written as the second Addr argument, an @, the first argument, a slash
        // and the short, with "<" and ">" escaped.
        assertEquals(OPEN + " id=\"s&amp;1\"><create>12@dev&lt;1&gt;/0</create></session>",
                create.getChildElementXML());
        assertTrue(create.toXML().contains("type=\"set\""));

        MotoSession close = new MotoSession();
        close.setMode("close");
        assertEquals(OPEN + "><close/></session>", close.getChildElementXML());

        // With an error set, the mode "other" is not written at all; the error element takes its
        // place.
        MotoSession refused = new MotoSession(null, "other");
        refused.setError(new XMPPError(XMPPError.Condition.item_not_found));
        String xml = refused.getChildElementXML();
        assertTrue(xml, xml.startsWith(OPEN + "><error") && xml.endsWith("</error></session>"));
    }
}
