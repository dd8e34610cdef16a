/*
 * Defines the storage contract for per-app XMPP account records keyed by an app ID. Flags are
 * stored as the YES and NO strings, and lookups return the read-only IXmppAccountInfo view of one
 * record.
 */
package com.motorola.blur.service.blur.xmpp;

import java.util.List;

public interface IXmppAccountDAO
{

    // database constants
    public static final String YES = "y";
    public static final String NO = "n";

    public interface IXmppAccountInfo
    {
        public String getAppID();
        public String getAction();
        public boolean isAutoLogin();
        public String getTargetDeviceID();
        public String getJid();
        public boolean getLoggedInStatus();

        boolean isSessionRequired();
    }
    
    public void reset();
    
    /**
     * loggedInStatus and session_required_flag are passed as raw stored strings; XmppAccountDAO
     * turns them into booleans on read by comparing them with YES.
     */
    public boolean insert( String appID, String action, String targetDeviceID, String jid, String loggedInStatus, String session_required_flag );
    
    public boolean updateJid(String appID, String jid);

    public boolean updateLoggedinStatus( String appID, String status );

    public boolean delete( String appID );

    public List<IXmppAccountInfo> getXmppAccountInfoList();
    
    public IXmppAccountInfo getXmppAccountInfo( String appID );
    
    public boolean setAutoLogin( String appID, boolean flag );
}
