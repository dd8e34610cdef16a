package com.motorola.blur.service.blur.xmpp;

interface IBlurXmppReceiver {
    void handlePacket(int errorCode, String packet);
}
