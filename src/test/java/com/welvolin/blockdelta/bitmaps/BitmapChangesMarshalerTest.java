/*
 * Round-trips a BitmapChangesMap through BitmapChangesMarshaler and a temporary file. The test
 * then checks that every location, bitmap kind, origin and drive marker comes back, and that load
 * rejects a stream it cannot parse. The bitmaps cover a plain block set, a chain bitmap and the
 * maximal and minimal bitmaps, so each of these encodings is written and read once.
 */
package com.welvolin.blockdelta.bitmaps;

import com.welvolin.blockdelta.bitmaps.changes.BitmapBuilders;
import com.welvolin.blockdelta.bitmaps.changes.BitmapMaximal;
import com.welvolin.blockdelta.bitmaps.changes.BitmapMinimal;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.channels.Channels;
import java.util.Collections;

import static com.welvolin.blockdelta.bitmaps.BitmapChangesMapTest.*;
import static com.welvolin.blockdelta.bitmaps.changes.ChangeBitmapTest.BS;
import static com.welvolin.blockdelta.bitmaps.changes.ChangeBitmapTest.block;
import static org.junit.Assert.*;

public class BitmapChangesMarshalerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void storedMapLoadsBackWhole() throws IOException {
        BitmapBuilder chain = BitmapBuilders.newChainInstance(BS);
        chain.set(3);
        // The second set bit lies at 32768 * 8 + 1 = 262145, far from bit 3.
        chain.set(32768 * 8 + 1);
        BitmapChangesMap stored = new BitmapChangesMap();
        stored.store("c:/a/one", block(1, 2, 70));
        stored.store("c:/a/two", chain.toBitmap(), "c:/old/two");
        // The maximal and minimal bitmaps have to come back as the same classes, which the
        // instanceof checks below confirm.
        stored.store("c:/b/max", new BitmapMaximal(BS));
        stored.store("c:/b/min", new BitmapMinimal(BS));
        // Stores the two ranges [1,5) and [10,20) for drive c.
        stored.markers(Collections.singletonMap('c', ranges(1, 5, 10, 20)));

        File file = tmp.newFile();
        new BitmapChangesMarshaler().store(file, stored);
        BitmapChangesMap loaded = new BitmapChangesMap();
        new BitmapChangesMarshaler().load(file, loaded);

        assertEquals(stored.locations(), loaded.locations());
        assertEquals(block(1, 2, 70), loaded.bitmap("c:/a/one"));
        assertEquals(chain.toBitmap(), loaded.bitmap("c:/a/two"));
        assertTrue(loaded.bitmap("c:/b/max") instanceof BitmapMaximal);
        assertTrue(loaded.bitmap("c:/b/min") instanceof BitmapMinimal);
        assertEquals(loc("c:/old/two"), loaded.origin("c:/a/two"));
        // A location stored without an origin reports itself as its origin after loading too.
        assertEquals(loc("c:/a/one"), loaded.origin("c:/a/one"));
        assertTrue(loaded.verify('C', 1, 4, 19));
        assertFalse(loaded.verify('C', 5));
    }

    @Test(expected = IOException.class)
    public void unknownRecordTypeFails() throws IOException {
        // The test expects load to fail on these bytes with an IOException rather than return.
        byte[] stream = {'B', 'T', 'C', 0, 0, 0, 0, 0, 0x09};
        new BitmapChangesMarshaler().load(Channels.newChannel(new ByteArrayInputStream(stream)), new BitmapChangesMap());
    }
}
