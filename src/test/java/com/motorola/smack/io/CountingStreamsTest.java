/*
 * Checks that CountingBufferedReader and CountingBufferedWriter pass characters through unchanged
 * while adding their counts to XMPPStats' received and sent totals.
 */
package com.motorola.smack.io;

import static org.junit.Assert.assertEquals;

import com.motorola.smack.stats.XMPPStats;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CountingStreamsTest {

    @Test
    public void readerAndWriterCountCharsInXmppStats() throws Exception {
        // The totals are static, so they are read and reset first to drop counts left by earlier
        // code.
        XMPPStats.getAndResetReceivedBytes();
        XMPPStats.getAndResetSentBytes();

        CountingBufferedReader reader = new CountingBufferedReader(new StringReader("<iq/>\n<a>x</a>"), 4);
        assertEquals("<iq/>", reader.readLine());
        assertEquals('<', reader.read());
        char[] buf = new char[64];
        while (reader.read(buf, 0, buf.length) > 0) {
        }
        // Of the 14 input chars, readLine gives 5, read gives 1 and the loop gives 7, so 13 are
        // expected.
        assertEquals(-1, reader.read());
        // each char once, the line terminator not at all
        assertEquals(13, XMPPStats.getAndResetReceivedBytes());

        StringWriter sink = new StringWriter();
        CountingBufferedWriter writer = new CountingBufferedWriter(sink, 4);
        writer.write("<presence/>");
        writer.write('\n');
        writer.write("abc".toCharArray());
        writer.flush();
        assertEquals("<presence/>\nabc", sink.toString());
        // 11 chars for the string, 1 for the newline and 3 for the array make 15.
        assertEquals(15, XMPPStats.getAndResetSentBytes());
    }
}
