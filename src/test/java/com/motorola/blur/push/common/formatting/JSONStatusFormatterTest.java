package com.motorola.blur.push.common.formatting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.motorola.blur.service.apps.status.protocol.StatusProtocol;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONStatusFormatterTest {

    @Test
    public void statusAndMoodRoundTripThroughJson() throws Exception {
        StatusProtocol.StatusAndMood in = StatusProtocol.StatusAndMood.newBuilder()
                .setProviderId(3).setFriendId("friend")
                .setStatus(StatusProtocol.Status.newBuilder().setIsMe(true).setSyncAnchor("a1")
                        .setAction(StatusProtocol.Action.UPDATE).setTimestamp(1234L)
                        .setMessage("hello").setStatusId("s9"))
                .setMood(StatusProtocol.Mood.newBuilder().setAction(StatusProtocol.Action.CLEAR)
                        .setTimestamp(99L).setId(4).setPictureURL("http://p"))
                .build();

        String text = new JSONStatusFormatter().format(in);
        JSONObject json = new JSONObject(text);
        JSONObject status = json.getJSONObject("s");
        assertEquals(1, status.getInt("a"));
        assertEquals("hello", status.getString("b"));
        assertEquals(0, json.getJSONObject("m").getInt("a"));
        // the remainder holds only the zeroed timestamp
        StatusProtocol.Status rest = StatusProtocol.Status.parseFrom(
                Base64.decodeBase64(status.getString("od").getBytes("utf-8")));
        assertTrue(rest.hasTimestamp());
        assertEquals(0L, rest.getTimestamp());
        assertFalse(rest.hasMessage());

        assertEquals(in, new JSONStatusParser().parse(text));
    }

    @Test
    public void remainderIsBaseAndJsonFieldsOverrideIt() throws Exception {
        byte[] rest = StatusProtocol.Status.newBuilder().setMessage("old")
                .setDisabledReactions("likes").setTimestamp(5L).build().toByteArray();
        String text = "{\"s\":{\"b\":\"new\",\"od\":\""
                + new String(Base64.encodeBase64(rest), "utf-8") + "\"}}";

        StatusProtocol.Status status = new JSONStatusParser().parse(text).getStatus();
        assertEquals("new", status.getMessage());
        assertEquals("likes", status.getDisabledReactions());
        // a missing timestamp is 0 even when the remainder had one
        assertEquals(0L, status.getTimestamp());
        assertFalse(status.hasAction());

        for (String bad : new String[] { "not json", "{\"s\":{\"me\":\"x\"}}",
                "{\"s\":{\"od\":\"/w==\"}}" }) {
            try {
                new JSONStatusParser().parse(bad);
                throw new AssertionError("parsed " + bad);
            } catch (ParsingException expected) {
            }
        }
    }
}
