/*
 * Adds nothing to the common Addr; since equality goes by text, an instance equals a common Addr
 * with the same fields.
 */
package org.jivesoftware.smack.packet;

/**
 * The app address of com.motorola.infrastructure.xmpp.common under the name the service's XMPP
 * code uses (Smack 3.2.1 has no such class); it is the same type.
 */
public class Addr extends com.motorola.infrastructure.xmpp.common.Addr {

    public Addr(String deviceId, String appId, short cloudId) {
        super(deviceId, appId, cloudId);
    }
}
