/*
 * Writer that adds each character passed to it to the global sent-bytes counter in XMPPStats,
 * counting when the text enters the buffer rather than when it is flushed.
 */
package com.motorola.smack.io;

import com.motorola.smack.stats.XMPPStats;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;

public class CountingBufferedWriter extends BufferedWriter {

    public CountingBufferedWriter(Writer out) {
        super(out);
    }

    public CountingBufferedWriter(Writer out, int size) {
        super(out, size);
    }

    @Override
    public void write(int oneChar) throws IOException {
        super.write(oneChar);
        // Counting follows the write, so a call that throws adds nothing.
        XMPPStats.incrementSentBytes(1);
    }

    @Override
    public void write(char[] buffer, int offset, int count) throws IOException {
        super.write(buffer, offset, count);
        XMPPStats.incrementSentBytes(count);
    }

    @Override
    public void write(String str, int offset, int count) throws IOException {
        super.write(str, offset, count);
        XMPPStats.incrementSentBytes(count);
    }
}
