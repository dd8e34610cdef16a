/*
 * Reader that adds every character it returns to the global received-bytes counter in XMPPStats,
 * so that counter holds characters rather than encoded bytes.
 */
package com.motorola.smack.io;

import com.motorola.io.CloseableBufferedReader;
import com.motorola.smack.stats.XMPPStats;

import java.io.IOException;
import java.io.Reader;

public class CountingBufferedReader extends CloseableBufferedReader {

    public CountingBufferedReader(Reader in) {
        super(in);
    }

    public CountingBufferedReader(Reader in, int size) {
        super(in, size);
    }

    @Override
    public int read() throws IOException {
        int ret = super.read();
        if (ret != -1) {
            XMPPStats.incrementReceivedBytes(1);
        }
        return ret;
    }

    @Override
    public int read(char[] buffer, int offset, int length) throws IOException {
        int ret = super.read(buffer, offset, length);
        // A return of 0, or -1 at end of stream, adds nothing.
        if (ret > 0) {
            XMPPStats.incrementReceivedBytes(ret);
        }
        return ret;
    }

    @Override
    public String readLine() throws IOException {
        String line = super.readLine();
        // The returned line excludes its terminator, so a 10-character line adds 10; an empty line
        // or end of stream (null) adds nothing.
        int lineLen = line != null ? line.length() : 0;
        if (lineLen > 0) {
            XMPPStats.incrementReceivedBytes(lineLen);
        }
        return line;
    }
}
