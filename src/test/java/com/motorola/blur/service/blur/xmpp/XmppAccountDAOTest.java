package com.motorola.blur.service.blur.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
        String Y = IXmppAccountDAO.YES, N = IXmppAccountDAO.NO;

        assertTrue(dao.insert("12", "app.action", "dev-2", "u@push/12", N, Y));
        assertTrue(dao.setAutoLogin("12", false));
        // an update keeps the auto-login flag
        assertTrue(dao.insert("12", "app.action2", null, "u@push/12", Y, N));
        IXmppAccountInfo info = dao.getXmppAccountInfo("12");
        assertEquals("app.action2", info.getAction());
        assertTrue(info.getLoggedInStatus());
        assertFalse(info.isAutoLogin());
        assertFalse(info.isSessionRequired());

        assertTrue(dao.updateJid("12", "v@push/12"));
        assertTrue(dao.updateLoggedinStatus("12", N));
        info = dao.getXmppAccountInfo("12");
        assertEquals("v@push/12", info.getJid());
        assertFalse(info.getLoggedInStatus());

        // an auto-login for an unknown app makes a logged-out row without a session flag
        assertTrue(dao.setAutoLogin("34", true));
        info = dao.getXmppAccountInfo("34");
        assertTrue(info.isAutoLogin());
        assertFalse(info.getLoggedInStatus());
        assertFalse(info.isSessionRequired());
        assertEquals(2, dao.getXmppAccountInfoList().size());

        assertFalse(dao.updateJid("56", "w@push/56"));
        assertFalse(dao.updateLoggedinStatus("56", Y));
        assertNull(dao.getXmppAccountInfo("56"));

        assertTrue(dao.delete("12"));
        assertFalse(dao.delete("12"));
        dao.reset();
        assertTrue(dao.getXmppAccountInfoList().isEmpty());
    }
}
