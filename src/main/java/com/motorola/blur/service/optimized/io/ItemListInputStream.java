package com.motorola.blur.service.optimized.io;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;
import java.io.InputStream;

public class ItemListInputStream extends InputStream {

    /**
     * Replaces CodedInputStream's default size limit so that long streams of items are not
     * rejected partway through.
     */
    private static final int MAX_STREAM_SIZE = Integer.MAX_VALUE; // practically no limit.

    /** Number of bytes for the length part of the item. */
    private static final int ItemLengthSize = 4;
    /** Number of bytes for item type. */
    private static final int ItemTypeSize = 1;
    /** Number of bytes for the item list's header item. */
    public static final int ItemListHeaderSize = ItemLengthSize + ItemTypeSize;

    private CodedInputStream input;
    private InputStream original;
    private int consumed = 0;
    private int maxItemLength = Integer.MAX_VALUE;

    public ItemListInputStream(InputStream input) {
        this.original = input;
        this.input = CodedInputStream.newInstance(input);
        this.input.setSizeLimit(MAX_STREAM_SIZE);
    }

    public ItemListInputStream(InputStream input, int maxItemLength) {
        this.original = input;
        this.input = CodedInputStream.newInstance(input);
        this.input.setSizeLimit(MAX_STREAM_SIZE);
        this.maxItemLength = maxItemLength;
    }

    @Override
    public int read() throws IOException {
        if (input.isAtEnd()) {
            return -1;
        }
        // Returns the byte as 0..255 (for example, byte -1 gives 255), as InputStream.read
        // requires for data.
        byte val = input.readRawByte();
        consumed += 1;
        return val & 0xFF;
    }

    /**
     * Reads a byte array item from the {@link ItemListInputStream}. The item is read as a type byte, followed by a
     * little-endian 32-bit integer that specifies the length of the byte array data, followed by the data itself.
     * Returns null if the length is not positive.
     * 
     * @throws IOException
     */
    public ProtocolItem.ByteArrayItem readItem() throws IOException {
        ProtocolItem.ByteArrayItem item = null;
        byte appTypeId = input.readRawByte();
        int length = input.readRawLittleEndian32();

        // A zero length marks the end of the list, as written by ItemListOutputStream.complete, so
        // null is returned then.
        if (length > 0) {
            // The limit is checked before the data is read, so an oversized length is rejected
            // without allocating a buffer for it.
            if (length > maxItemLength) {
                throw new IllegalLengthException("appTypeID: " + appTypeId + "; length: " + length
                        + "; greater than upper limit: " + maxItemLength);
            }

            byte[] bytes = input.readRawBytes(length);

            item = new ProtocolItem.ByteArrayItem(appTypeId, bytes);
        }

        // Counts the 5-byte header plus the data, so a 10-byte item adds 15.
        consumed += length + ItemListHeaderSize;

        return item;
    }

    public InputStream getOriginal() {
        return original;
    }

    public int consumed() {
        return consumed;
    }

    public static class IllegalLengthException extends IOException {
        public IllegalLengthException(String msg) {
            super(msg);
        }
    }

}
