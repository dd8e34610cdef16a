/*
 * Keeps four process-wide counters, for packets and bytes sent and received, each in its own
 * AtomicLong shared by all callers. A caller either reads a total as it stands or takes it and
 * zeroes it in one atomic step, so a periodic reporter sees only what arrived since its previous
 * call.
 */
package com.motorola.smack.stats;

import java.util.concurrent.atomic.AtomicLong;

public class XMPPStats {
    private static final AtomicLong sSentPackets = new AtomicLong(0L);
    private static final AtomicLong sSentBytes = new AtomicLong(0L);
    private static final AtomicLong sReceivedPackets = new AtomicLong(0L);
    private static final AtomicLong sReceivedBytes = new AtomicLong(0L);

    public static long getSentPackets() {
        return get(sSentPackets);
    }

    public static long getAndResetSentPackets() {
        return getAndReset(sSentPackets);
    }

    public static void incrementSentPackets(long packets) {
        increment(sSentPackets, packets);
    }

    public static long getSentBytes() {
        return get(sSentBytes);
    }

    public static long getAndResetSentBytes() {
        return getAndReset(sSentBytes);
    }

    public static void incrementSentBytes(long bytes) {
        increment(sSentBytes, bytes);
    }

    public static long getReceivedPackets() {
        return get(sReceivedPackets);
    }

    public static long getAndResetReceivedPackets() {
        return getAndReset(sReceivedPackets);
    }

    public static void incrementReceivedPackets(long packets) {
        increment(sReceivedPackets, packets);
    }

    public static long getReceivedBytes() {
        return get(sReceivedBytes);
    }

    public static long getAndResetReceivedBytes() {
        return getAndReset(sReceivedBytes);
    }

    public static void incrementReceivedBytes(long bytes) {
        increment(sReceivedBytes, bytes);
    }

    private static long get(AtomicLong metric) {
        return metric.get();
    }

    /**
     * Returns the total so far and leaves 0 in one atomic step, so no increment lands between the
     * read and the reset.
     */
    private static long getAndReset(AtomicLong metric) {
        return metric.getAndSet(0L);
    }

    private static void increment(AtomicLong metric, long value) {
        // Zero and negative amounts are ignored, so a counter only grows until it is reset.
        if (value > 0L) {
            // For example, adding 5 to Long.MAX_VALUE - 2 wraps to a negative value, which the
            // next step replaces with 0.
            long val = metric.addAndGet(value);
            // Reset the counter on overflow
            if (val < 0L) {
                metric.set(0L);
            }
        }
    }
}
