/*
 * Drives BlockChanges against the mock drivers through connect, flush, poll, journal and
 * disconnect. The tests check the buffers it returns with BlockBitmapsReaderTest's expected lines,
 * and check how drive names, repeated connects and journaling state are handled. Each test builds
 * its own BlockChanges, so no state is shared between them.
 */
package com.welvolin.blockdelta.bitmaps;

import com.welvolin.blockdelta.bitmaps.mock.AbstractMockBlockChanges;
import com.welvolin.blockdelta.bitmaps.mock.MockBlockChains;
import com.welvolin.blockdelta.bitmaps.mock.MockBlockChanges;
import org.junit.Test;

import java.io.IOException;

import static com.welvolin.blockdelta.bitmaps.BlockBitmapsReaderTest.*;
import static org.junit.Assert.*;

public class BlockChangesTest {

    /**
     * A single marker value passed to flush.
     */
    static final long[] MARKERS = {1};

    /**
     * Every test that needs a live connection goes through this helper with drive "C:".
     */
    static BlockChanges connected(AbstractMockBlockChanges mock) throws IOException {
        BlockChanges changes = new BlockChanges(mock, mock.dataSize());
        changes.connect("C:");
        return changes;
    }

    @Test
    public void flushGivesTheDriversBufferAndAReachedWatermarkNothing() throws IOException {
        BlockChanges changes = connected(new MockBlockChanges());
        assertTrue(changes.isConnected());
        assertEquals(CHANGES, read(changes.flush(MARKERS)));
        // Polling at the mock's own available value gives null, not a buffer.
        assertNull(changes.poll(AbstractMockBlockChanges.MOCK_AVAILABLE, MARKERS));
        changes.disconnect();
        assertFalse(changes.isConnected());

        // The chains mock yields the chain stream through the same flush call.
        assertEquals(CHAINS, read(connected(new MockBlockChains()).flush(MARKERS)));
    }

    @Test
    public void connectRefusesBadDrivesAndASecondConnect() throws IOException {
        MockBlockChanges mock = new MockBlockChanges();
        BlockChanges changes = new BlockChanges(mock, mock.dataSize());
        // Refused in turn: a letter without a colon, two letters, and a drive followed by a path.
        for (String bad : new String[]{"C", "CC:", "C:\\x"}) {
            try {
                changes.connect(bad);
                fail(bad);
            } catch (BlockBitmapsIOException expected) {
            }
        }
        try {
            // Calling connect with no drive fails with IllegalArgumentException rather than
            // BlockBitmapsIOException.
            changes.connect();
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertFalse(changes.isConnected());
        // A lowercase letter with a trailing backslash is accepted.
        changes.connect("c:\\");
        try {
            // A second connect while one drive is connected throws, and drives still reports only
            // the first one.
            changes.connect("D:");
            fail();
        } catch (BlockBitmapsIOException expected) {
        }
        // drives returns the name exactly as it was given to connect.
        assertArrayEquals(new String[]{"c:\\"}, changes.drives());
    }

    @Test(expected = BlockBitmapsIOException.class)
    public void disconnectWhenNotConnectedThrows() throws IOException {
        MockBlockChanges mock = new MockBlockChanges();
        // disconnect on a BlockChanges that never connected throws BlockBitmapsIOException.
        new BlockChanges(mock, mock.dataSize()).disconnect();
    }

    @Test
    public void journalHandsOutChangesOnlyWhileOn() throws IOException {
        BlockChanges changes = connected(new MockBlockChanges());
        assertFalse(changes.isJournaling());
        // With journaling off, journal returns null instead of a buffer.
        assertNull(changes.journal(0));
        // toggleJournaling returns the state before the toggle: false when first turned on, and
        // true when turned off again.
        assertFalse(changes.toggleJournaling(true));
        assertTrue(changes.isJournaling());
        assertEquals(CHANGES, read(changes.journal(0)));
        assertTrue(changes.toggleJournaling(false));
        assertFalse(changes.isJournaling());
        assertNull(changes.journal(0));
    }
}
