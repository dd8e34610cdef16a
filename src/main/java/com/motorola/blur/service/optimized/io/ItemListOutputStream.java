/*
 * Writes a sequence of framed items to a wrapped stream through a protobuf CodedOutputStream
 * buffer, each item being one app type byte, a little-endian 32-bit length and then the payload.
 * Callers write items, then call complete() to append a zero type and zero length terminator and
 * flush. Buffered bytes reach the wrapped stream only on flush, complete or close, and close
 * flushes before closing the wrapped stream.
 */
package com.motorola.blur.service.optimized.io;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessage;

import java.io.IOException;
import java.io.OutputStream;

public class ItemListOutputStream extends OutputStream {

    private CodedOutputStream out;
    private OutputStream original;

    public ItemListOutputStream(OutputStream out) {
        this.original = out;
        this.out = CodedOutputStream.newInstance(out);
    }

    @Override
    public void write(int b) throws IOException {
        out.writeRawByte(b);
    }

    /**
     * Writes an item to the {@link ItemListOutputStream}. The item is written as its type byte, a little-endian
     * 32-bit length and the raw bytes.
     * 
     * @see com.motorola.blur.service.optimized.io.ProtocolItem
     */
    public void write(ProtocolItem<?> item) throws IOException {
        byte[] bytes = null;
        switch (item.getType()) {
            case BYTE_ARRAY :
                bytes = ((ProtocolItem<byte[]>) item).getItem();
                break;
            // The message is serialized into a new array, so later changes to it are not written.
            case PROTOCOL_BUFFER : // copy bytes here.
                bytes = ((ProtocolItem<GeneratedMessage>) item).getItem().toByteArray();
                break;
            default :
                throw new UnknownItemTypeException("The protocol item type is "
                        + (item != null ? item.getClass().getName() : "null")
                        + " which is not a known value");
        }

        out.writeRawByte(item.getAppTypeId());
        // The length takes four bytes, lowest first, so a 300-byte payload gets the header bytes
        // 0x2C 0x01 0x00 0x00.
        out.writeRawLittleEndian32(bytes.length);
        out.writeRawBytes(bytes);
    }

    public void complete() throws IOException {
        // The terminator is a five-byte header with type 0 and length 0, which
        // ItemListInputStream.readItem returns as null because the length is not positive.
        out.writeRawByte(0);
        out.writeRawLittleEndian32(0);
        out.flush();
    }

    public void flush() throws IOException {
        out.flush();
    }

    /**
     * Flushes the buffered bytes to the wrapped stream, then closes it.
     */
    @Override
    public void close() throws IOException {
        out.flush();
        original.close();
    }

    public OutputStream getInternal() {
        return original;
    }

    public class UnknownItemTypeException extends IOException {

        private static final long serialVersionUID = 1L;

        public UnknownItemTypeException() {
        }

        public UnknownItemTypeException(String message, Throwable cause) {
            super(message, cause);
        }

        public UnknownItemTypeException(String message) {
            super(message);
        }

        public UnknownItemTypeException(Throwable cause) {
            super(cause);
        }

    }

}
