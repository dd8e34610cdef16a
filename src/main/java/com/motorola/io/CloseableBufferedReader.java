/*
 * Wraps a Reader in a BufferedReader and keeps its own reference to that reader so close() can
 * reach it directly.
 */
package com.motorola.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * A BufferedReader that another thread can close while a read is blocked in it: close() first
 * closes the underlying reader, which ends the blocked read, instead of waiting for the lock that
 * read holds.
 */
public class CloseableBufferedReader extends BufferedReader {

    /**
     * BufferedReader keeps its wrapped reader private, so close() uses this copy.
     */
    private final Reader mIn;

    public CloseableBufferedReader(Reader in) {
        super(in);
        mIn = in;
    }

    public CloseableBufferedReader(Reader in, int size) {
        super(in, size);
        mIn = in;
    }

    @Override
    public void close() throws IOException {
        // Closing mIn first does not need BufferedReader's lock, which a blocked read holds;
        // super.close then finishes the buffered side.
        mIn.close();
        super.close();
    }
}
