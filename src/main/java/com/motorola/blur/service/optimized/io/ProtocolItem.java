/*
 * Pairs a payload with an app type id byte and a kind tag that tells ItemListOutputStream how to
 * get its bytes. The constructor is private, so items are built only through the two nested
 * subclasses, each fixing the tag to match its payload type: raw byte arrays or protobuf messages.
 */
package com.motorola.blur.service.optimized.io;

import com.google.protobuf.GeneratedMessage;

public class ProtocolItem<T> {
    private ProtocolItemType type;
    private byte appTypeId;
    /**
     * Held as given; a byte array payload is written out as-is.
     */
    private T item;

    private ProtocolItem(ProtocolItemType type, byte appTypeId, T item) {
        this.type = type;
        this.appTypeId = appTypeId;
        this.item = item;
    }

    public ProtocolItemType getType() {
        return this.type;
    }

    public byte getAppTypeId() {
        return this.appTypeId;
    }

    public T getItem() {
        return this.item;
    }

    public enum ProtocolItemType {
        PROTOCOL_BUFFER, BYTE_ARRAY
    }

    public static class ByteArrayItem extends ProtocolItem<byte[]> {
        public ByteArrayItem(byte appTypeId, byte[] item) {
            super(ProtocolItemType.BYTE_ARRAY, appTypeId, item);
        }
    }

    public static class ProtocolBufferItem extends ProtocolItem<GeneratedMessage> {
        public ProtocolBufferItem(byte appTypeId, GeneratedMessage item) {
            super(ProtocolItemType.PROTOCOL_BUFFER, appTypeId, item);
        }
    }

}
