/*
 * Checks that JSONStatusFormatter and JSONStatusParser round-trip a StatusAndMood: the status
 * fields go into the "s" object, and whatever they do not cover travels base64-encoded under "od".
 */
package com.motorola.blur.push.common.formatting;

import static org.junit.Assert.*;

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
                        .setAction(StatusProtocol.Action.UPDATE).setTimestamp(1234L).setMessage("hi"))
                .setMood(StatusProtocol.Mood.newBuilder().setAction(StatusProtocol.Action.CLEAR)
                        .setTimestamp(99L).setId(4).setPictureURL("http://p"))
                .build();

        String text = new JSONStatusFormatter().format(in);
        JSONObject status = new JSONObject(text).getJSONObject("s");
        // The UPDATE action is written as the number 1 under "a".
        assertEquals(1, status.getInt("a"));
        // the remainder holds only the zeroed timestamp
        assertEquals(StatusProtocol.Status.newBuilder().setTimestamp(0).build(),
                StatusProtocol.Status.parseFrom(Base64.decodeBase64(status.getString("od"))));
        // Parsing the formatter's text must give a message equal to the input in every field, the
        // mood included.
        assertEquals(in, new JSONStatusParser().parse(text));
    }

    @Test
    public void remainderIsBaseAndJsonFieldsOverrideIt() throws Exception {
        // The remainder sets three fields, while the JSON below sets only the message.
        byte[] rest = StatusProtocol.Status.newBuilder().setMessage("old")
                .setDisabledReactions("likes").setTimestamp(5L).build().toByteArray();
        StatusProtocol.Status status = new JSONStatusParser().parse("{\"s\":{\"b\":\"new\",\"od\":\""
                + Base64.encodeBase64String(rest) + "\"}}").getStatus();
        // The JSON message replaces the remainder's, and a field the JSON does not name, such as
        // the disabled reactions, keeps the remainder's value.
        assertEquals("new", status.getMessage());
        assertEquals("likes", status.getDisabledReactions());
        assertEquals(0L, status.getTimestamp());   // missing from the JSON

        // Each input must be rejected with ParsingException; fail(bad) reports which one was
        // accepted.
        for (String bad : new String[] { "x", "{\"s\":{\"me\":\"x\"}}", "{\"s\":{\"od\":\"/w==\"}}" }) {
            try {
                new JSONStatusParser().parse(bad);
                fail(bad);
            } catch (ParsingException expected) {
            }
        }
    }
}
