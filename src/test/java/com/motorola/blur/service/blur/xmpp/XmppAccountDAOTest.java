/*
 * Checks that XmppAccountDAO keeps one account row per app id in the Robolectric application's
 * database. Inserting an existing id updates that row. updateJid and updateLoggedinStatus fail for
 * unknown ids. setAutoLogin creates a row when none exists, delete reports whether a row was
 * removed, and reset empties the table.
 */
package com.motorola.blur.service.blur.xmpp;

import static org.junit.Assert.*;

import com.motorola.blur.service.blur.xmpp.IXmppAccountDAO.IXmppAccountInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XmppAccountDAOTest {

    @Test
    public void accountsAreKeptPerAppId() {
        XmppAccountDAO dao = new XmppAccountDAO(RuntimeEnvironment.getApplication());
        assertTrue(dao.insert("12", "act", "dev-2", "u@push/12", "n", "y"));
        assertTrue(dao.setAutoLogin("12", false));
        // an update keeps the auto-login flag
        assertTrue(dao.insert("12", "act2", null, "u@push/12", "y", "n"));
        // updateJid changes only the jid, so the action from the later insert is still there.
        assertTrue(dao.updateJid("12", "v@push/12"));
        IXmppAccountInfo info = dao.getXmppAccountInfo("12");
        assertEquals("act2", info.getAction());
        assertEquals("v@push/12", info.getJid());
        assertTrue(info.getLoggedInStatus());
        assertFalse(info.isAutoLogin());
        assertFalse(info.isSessionRequired());

        // auto-login for an unknown app makes a logged-out row without a session flag
        assertTrue(dao.setAutoLogin("34", true));
        info = dao.getXmppAccountInfo("34");
        assertTrue(info.isAutoLogin());
        assertFalse(info.getLoggedInStatus() || info.isSessionRequired());
        // There are two rows, for app ids 12 and 34.
        assertEquals(2, dao.getXmppAccountInfoList().size());

        assertFalse(dao.updateJid("56", "w@push/56"));
        assertFalse(dao.updateLoggedinStatus("56", "y"));
        assertNull(dao.getXmppAccountInfo("56"));
        // delete returns false once the row is gone, so deleting the same id twice fails the
        // second time.
        assertTrue(dao.delete("12"));
        assertFalse(dao.delete("12"));
        dao.reset();
        assertTrue(dao.getXmppAccountInfoList().isEmpty());
    }
}
