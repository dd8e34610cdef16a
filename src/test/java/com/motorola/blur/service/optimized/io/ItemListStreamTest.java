package com.motorola.blur.service.optimized.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.motorola.blur.service.apps.status.protocol.StatusProtocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemListStreamTest {

    @Test
    public void itemsRoundTripUntilEndMarker() throws Exception {
        StatusProtocol.Status status = StatusProtocol.Status.newBuilder().setMessage("hi").build();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ItemListOutputStream out = new ItemListOutputStream(bytes);
        out.write(new ProtocolItem.ByteArrayItem((byte) 1, new byte[] { 1, 2, (byte) 0xFF }));
        out.write(new ProtocolItem.ProtocolBufferItem((byte) 2, status));
        out.complete();
        // 1 type byte + 4 length bytes per item, the end marker too
        assertEquals(5 + 3 + 5 + status.getSerializedSize() + 5, bytes.size());

        ItemListInputStream in = new ItemListInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        ProtocolItem.ByteArrayItem first = in.readItem();
        assertEquals(1, first.getAppTypeId());
        assertArrayEquals(new byte[] { 1, 2, (byte) 0xFF }, first.getItem());
        ProtocolItem.ByteArrayItem second = in.readItem();
        assertEquals(2, second.getAppTypeId());
        assertEquals(status, StatusProtocol.Status.parseFrom(second.getItem()));
        assertNull(in.readItem());
        assertEquals(bytes.size(), in.consumed());
    }

    @Test(expected = ItemListInputStream.IllegalLengthException.class)
    public void itemOverLimitIsRejected() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ItemListOutputStream out = new ItemListOutputStream(bytes);
        out.write(new ProtocolItem.ByteArrayItem((byte) 1, new byte[10]));
        out.complete();
        new ItemListInputStream(new ByteArrayInputStream(bytes.toByteArray()), 9).readItem();
    }
}
