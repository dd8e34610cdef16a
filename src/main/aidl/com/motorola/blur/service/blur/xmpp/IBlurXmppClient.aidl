package com.motorola.blur.service.blur.xmpp;

interface IBlurXmppClient {
    boolean isLoggedIn(int appID);
    boolean isSessionEstablished(int appID);
    int login(int appID, String action, String targetDeviceID, String jid);
    int loginNoSession(int appID, String action, String jid);
    int logout(int appID);
    int sendPacket(int appID, String msg);
    int sendMessage(int fromApID, int toAppID, String targetDeviceID, int toCloudID, String message);
    String getJid(int appID);
    int echo(int appID, String msg);
    int setAutoLogin(int appID, boolean flag);
    String createJid(int appID);
    boolean isXmppServiceInitialized();
}
