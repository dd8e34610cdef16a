/*
 * Checks the framed format shared by ItemListOutputStream and ItemListInputStream. Each item is
 * written with a type id and a length header, and complete() appends an end marker. The reader
 * returns the items in order and null at the marker, and consumed() counts every byte it read. The
 * input stream can also be read as plain bytes, and a length limit passed to its constructor
 * rejects longer items.
 */
package com.motorola.blur.service.optimized.io;

import static org.junit.Assert.*;

import com.motorola.blur.service.apps.status.protocol.StatusProtocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemListStreamTest {

    @Test
    public void itemsRoundTripUntilEndMarkerAndOversizedOneIsRejected() throws Exception {
        StatusProtocol.Status status = StatusProtocol.Status.newBuilder().setMessage("hi").build();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ItemListOutputStream out = new ItemListOutputStream(bytes);
        out.write(new ProtocolItem.ByteArrayItem((byte) 1, new byte[] { 1, 2, (byte) 0xFF }));
        out.write(new ProtocolItem.ProtocolBufferItem((byte) 2, status));
        out.complete();

        ItemListInputStream in = new ItemListInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        ProtocolItem.ByteArrayItem first = in.readItem();
        assertEquals(1, first.getAppTypeId());
        assertArrayEquals(new byte[] { 1, 2, (byte) 0xFF }, first.getItem());
        // The second item's bytes are the serialized protocol buffer, and they parse back to an
        // equal Status.
        assertEquals(status, StatusProtocol.Status.parseFrom(in.readItem().getItem()));
        assertNull(in.readItem());
        // 5 header bytes for each item and the end marker
        assertEquals(5 + 3 + 5 + status.getSerializedSize() + 5, in.consumed());
        // Because headers are counted too, consumed() equals the full written size once the end
        // marker has been read.
        assertEquals(bytes.size(), in.consumed());

        // read as plain bytes, the stream ends with -1
        in = new ItemListInputStream(new ByteArrayInputStream(new byte[] { 7, (byte) 0xFF }));
        assertEquals(7, in.read());
        // Bytes come back in the range 0 to 255, as InputStream.read defines, so 0xFF reads as 255
        // and is not confused with end of stream.
        assertEquals(255, in.read());
        assertEquals(-1, in.read());

        try {
            // A limit of 2 is smaller than the first item's 3 bytes, so the very first readItem
            // throws IllegalLengthException.
            new ItemListInputStream(new ByteArrayInputStream(bytes.toByteArray()), 2).readItem();
            fail();
        } catch (ItemListInputStream.IllegalLengthException expected) {
        }
    }
}
