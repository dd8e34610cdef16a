/*
 * Tests PushDataParser together with PushDataFormatBuilder: the builder merges push actions by key
 * and the parser reads the JSON it builds. The test class itself serves as the parser's sequence
 * store, so the stored id and the number of out-of-sequence callbacks can be checked after each
 * parse.
 */
package com.motorola.blur.push;

import static org.junit.Assert.*;

import com.motorola.blur.push.impl.PushDataFormatBuilder;
import com.motorola.blur.service.push.protocol.PushProtocol._PushData;
import com.motorola.blur.service.push.protocol.PushProtocol._PushDataAction;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushDataParserTest implements PushDataParser.SequenceDataStore {

    /**
     * mStored is what the parser reads as the last id and overwrites after parsing; mOutOfSequence
     * counts listener calls.
     */
    private int mStored;
    private int mOutOfSequence;

    public int retrieve() {
        return mStored;
    }

    public void store(int sequenceId) {
        mStored = sequenceId;
    }

    /**
     * Resets both counters so one test can run several parsers from a known start.
     */
    private PushDataParser _parser(int stored) {
        mStored = stored;
        mOutOfSequence = 0;
        PushDataParser parser = new PushDataParser(this);
        parser.registerOutOfSequenceListener(() -> mOutOfSequence++);
        return parser;
    }

    /**
     * Every action is for app "7" and data type "SYNC"; as these tests use it, action 0 sets a
     * key's data and action 1 removes the key.
     */
    private static _PushDataAction _action(String key, int action, int seq, String data) {
        return _PushDataAction.newBuilder().setAccountId(1).setDeviceId(2).setKey(key).setAction(action)
                .setData(_PushData.newBuilder().setAppId("7").setDataType("SYNC").setSequenceId(seq)
                        .setData(data)).build();
    }

    @Test
    public void builtDataParsesInSequence() throws Exception {
        PushDataFormatBuilder builder = new PushDataFormatBuilder();
        builder.add(_action("a", 0, 5, "x"));
        builder.add(_action("a", 0, 6, "y"));   // newer value for the same key
        builder.add(_action("b", 0, 7, "z"));
        builder.add(_action("c", 0, 8, "c"));
        builder.add(_action("c", 1, 9, ""));    // removed again

        // Ids 5 to 9 follow the stored 4 without a gap, so no callback fires. The stored id ends
        // at 9, the delete's own id, even though c yields no data, and only y and z are left for
        // the one app.
        ArrayList<PushDataParser.AppData> apps = _parser(4).parse(builder.build().toString());
        assertEquals(0, mOutOfSequence);
        assertEquals(9, mStored);
        assertEquals(1, apps.size());
        assertEquals("SYNC", apps.get(0).dataType);
        assertEquals(2, apps.get(0).pushDataList.size());
        assertEquals("y", apps.get(0).pushDataList.get(0).getData());
        assertEquals("z", apps.get(0).pushDataList.get(1).getData());

        // a delete followed by an older update of its key: the delete wins
        builder = new PushDataFormatBuilder();
        builder.add(_action("a", 0, 5, "x"));
        builder.add(_action("a", 1, 7, ""));
        builder.add(_action("a", 0, 6, "y"));
        // Nothing is left after the merge, so build returns null instead of an empty result.
        assertNull(builder.build());
    }

    @Test
    public void gapAndRepeatAreCountedAndHighestIdStored() throws Exception {
        PushDataFormatBuilder builder = new PushDataFormatBuilder();
        builder.add(_action("a", 0, 5, "x"));
        builder.add(_action("b", 0, 8, "y"));
        PushDataParser parser = _parser(4);
        parser.parse(builder.build().toString());
        assertEquals(1, mOutOfSequence);   // 6 and 7 never came
        assertEquals(8, mStored);

        // {5,7} follows 4, {6,9} repeats 6 and 7, {12} skips 10 and 11
        parser = _parser(4);
        // 12 is the highest id among these items, and it is what must be stored; the three
        // callbacks come from the ranges counted in the comment above.
        parser.parse("{\"7\":{\"SYNC\":[{\"q\":5,\"k\":2},{\"q\":6,\"k\":3}],\"F\":[{\"q\":12}]}}");
        assertEquals(3, mOutOfSequence);
        assertEquals(12, mStored);

        try {
            // SYNC maps to an object where a list is expected, so parsing fails and the store
            // keeps 12.
            parser.parse("{\"7\":{\"SYNC\":{}}}");
            fail();
        } catch (PushDataParser.ParsingException expected) {
        }
        assertEquals(12, mStored);

        // an item without a sequence id has no range
        parser = _parser(4);
        // Only the first item has an id, so 5 follows 4 with no callback and is stored.
        parser.parse("{\"7\":{\"SYNC\":[{\"q\":5},{\"d\":\"x\"}]}}");
        assertEquals(0, mOutOfSequence);
        assertEquals(5, mStored);
    }
}
