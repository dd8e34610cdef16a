/*
 * A single constant switch for XMPP statistics, set to false.
 */
package com.motorola.smack.stats;

public class XMPPStatsConfig {
    public static final boolean ENABLED = false;
}
