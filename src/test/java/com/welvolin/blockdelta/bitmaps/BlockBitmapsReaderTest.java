/*
 * Checks how BlockBitmapsReader streams BT buffers from the mock corpora and the mock driver.
 * RecordingListener turns each callback into a line of text, so that every test can compare the
 * whole stream with a list of expected lines. The tests also cover stopping on a false return,
 * strict versus lenient handling of a damaged entry, and dumpExtents output with and without a
 * free list.
 */
package com.welvolin.blockdelta.bitmaps;

import com.welvolin.blockdelta.bitmaps.mock.MockBlockChanges;
import com.welvolin.blockdelta.bitmaps.mock.MockCorpus;
import com.welvolin.blockdelta.bitmaps.operations.ChainOperation;
import com.welvolin.blockdelta.bitmaps.operations.ChangeBitmapOperation;
import com.welvolin.blockdelta.bitmaps.operations.ChangeOperation;
import com.welvolin.blockdelta.bitmaps.operations.Operation;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

public class BlockBitmapsReaderTest {

    /**
     * The expected stream of the changes corpus: a header, then the root "{", the free space, and
     * each item's operations between its "name{" and "}". "c: 0-3" means that blocks 0 to 3
     * changed.
     */
    static final List<String> CHANGES = Arrays.asList("header 4096", "{", "available 96",
            "readme.txt{", "s:1 c: 0", "}",
            "data.bin{", "s:2 c: 0-3", "s:3 c: 15", "}",
            "old.tmp{", "s:4 c: 1-2", "s:5 d", "}",
            "logs{", "app.log{", "s:6 c: 16", "}", "}", "}");

    /**
     * In the chains corpus "C:" marks a chain operation; "0-1 262156" is a run of blocks 0 to 1
     * followed by the single block 262156.
     */
    static final List<String> CHAINS = Arrays.asList("header 4096", "{", "available 96",
            "disk.vhd{", "s:1 C: 0-1 262156", "}",
            "small.txt{", "s:2 C: 8", "}", "}");

    /**
     * Records what the reader streams as lines: "name{" for a push, "}" for a pop, and each
     * operation with the changed blocks of its bitmap; it stops at the push of the name in stop, or
     * at the header if stop is "header".
     */
    static class RecordingListener implements BlockBitmapListener {
        final List<String> lines = new ArrayList<String>();
        final String stop;
        /**
         * header sets this field and put divides by it, so header has to arrive before any change
         * operation.
         */
        int blockSize;

        RecordingListener(String stop) {
            this.stop = stop;
        }

        @Override
        public boolean header(BlockBitmapsHeader header) {
            blockSize = header.blockSize;
            lines.add("header " + header.blockSize);
            return !"header".equals(stop);
        }

        @Override
        public boolean available(int available) {
            lines.add("available " + available);
            return true;
        }

        @Override
        public boolean put(Operation operation) {
            // Operations without a change bitmap, such as deletes and renames, are recorded
            // through toString.
            if (!(operation instanceof ChangeOperation || operation instanceof ChainOperation)) {
                lines.add(operation.toString());
                return true;
            }
            ChangeBitmap b = ((ChangeBitmapOperation) operation).bitmap();
            StringBuilder s = new StringBuilder("s:" + operation.sequence + (operation instanceof ChainOperation ? " C:" : " c:"));
            // Walks the runs of changed bytes: next(o) gives the end of the run that starts at o,
            // next(end) gives the start of the following run, and Long.MAX_VALUE ends the loop.
            for (long o = b.minChanged(); o != Long.MAX_VALUE; ) {
                long end = b.next(o);
                // With blockSize 4096, a run from 0 to 16384 prints "0-3", and a single-block run
                // from 61440 to 65536 prints just "15".
                s.append(' ').append(o / blockSize).append(end - o > blockSize ? "-" + (end / blockSize - 1) : "");
                o = b.next(end);
            }
            lines.add(s.toString());
            return true;
        }

        @Override
        public boolean push(String name, int sourceOffset) {
            lines.add(name + "{");
            // The push is recorded first, so a stop at a name still shows that name's "{".
            return !name.equals(stop);
        }

        @Override
        public void pop() {
            lines.add("}");
        }
    }

    /**
     * lenient is passed straight to the reader, and stop is the name at whose push, or "header" at
     * whose header, the listener returns false.
     */
    static List<String> read(ByteBuffer bt, boolean lenient, String stop) throws IOException {
        RecordingListener listener = new RecordingListener(stop);
        new BlockBitmapsReader(lenient).read(listener, bt);
        return listener.lines;
    }

    static List<String> read(ByteBuffer bt) throws IOException {
        return read(bt, false, null);
    }

    /**
     * c is "c" or "C" for plain or chain changes, and entriesRename is the direction that the
     * albums rename is expected to print.
     */
    static List<String> renames(String c, String entriesRename) {
        return Arrays.asList("header 4096", "{", "available 96",
                "new.dat{", "s:1 from r:{old.dat}", "s:2 " + c + ": 0", "}",
                "old.dat{", "s:1 to r:{new.dat}", "}",
                "albums{", "s:3 " + entriesRename + " r:{photos}", "a.jpg{", "s:4 " + c + ": 1", "}",
                "b.jpg{", "s:5 " + c + ": 2", "}", "}", "}");
    }

    @Test
    public void changesAndChainsCorporaStreamTheirTree() throws IOException {
        assertEquals(CHANGES, read(BufferUtils.mapFile(MockCorpus.extractChangesBitmapFile())));
        assertEquals(CHAINS, read(BufferUtils.mapFile(MockCorpus.extractChainsBitmapFile())));
    }

    @Test
    public void renameCorporaCarryRelatedNamesAndRenamedEntries() throws IOException {
        assertEquals(renames("c", "from"), read(BufferUtils.mapFile(MockCorpus.extractChangesRenameBitmapFile())));
        assertEquals(renames("C", "to"), read(BufferUtils.mapFile(MockCorpus.extractChainsRenameBitmapFile())));
        assertEquals(Arrays.asList("header 4096", "{", "available 96",
                "report.doc{", "s:1 c: 0-3", "s:2 d", "}",
                "report.zip{", "s:3 from r:{report.zip.tmp}", "s:4 c: 0-1", "}", "}"),
                read(MockCorpus.loadZipRenameBitmapFile()));
    }

    @Test
    public void relativeOpsAndNoFreeList() throws IOException {
        assertEquals(Arrays.asList("header 4096", "{", "available 0",
                "log.txt{", "s:1 c: 0", "s:2 @EOF+8192", "s:3 @POINTER+4096", "}", "}"),
                read(MockCorpus.loadUpdateWriteRelativeEOFBitmapFile()));
    }

    @Test
    public void manyFilesAcrossLinkedDirectoryRuns() throws IOException {
        List<String> lines = read(BufferUtils.mapFile(MockCorpus.extractManyFilesBitmapFile()));
        // Three opening lines, three lines (push, one change, pop) for each file, and the root's
        // closing "}".
        assertEquals(3 + 3 * MockCorpus.MANY_FILES_COUNT + 1, lines.size());
        // File n starts at index 3 + 3 * n, so file4321's lines sit at indices 12966 to 12968.
        assertEquals(Arrays.asList("file4321.dat{", "s:4321 c: 1", "}"), lines.subList(3 + 3 * 4321, 6 + 3 * 4321));
        assertEquals("file5999.dat{", lines.get(3 + 3 * 5999));
    }

    @Test
    public void falseFromTheListenerStopsTheRead() throws IOException {
        // A false return from header stops the read before anything else is streamed.
        assertEquals(Arrays.asList("header 4096"), read(BufferUtils.mapFile(MockCorpus.extractChangesBitmapFile()), false, "header"));
        // A false return from data.bin's push skips its operations and every later item, yet pop
        // still runs for data.bin and for the root.
        assertEquals(Arrays.asList("header 4096", "{", "available 96", "readme.txt{", "s:1 c: 0", "}", "data.bin{", "}", "}"),
                read(BufferUtils.mapFile(MockCorpus.extractChangesBitmapFile()), false, "data.bin"));
    }

    @Test
    public void damagedEntryFailsStrictAndIsPassedOverLenient() throws IOException {
        MockBlockChanges mock = new MockBlockChanges();
        // An empty marker array is passed, and flush returns the mock driver's BT buffer.
        ByteBuffer bt = new BlockChanges(mock, mock.dataSize()).flush(new long[0]);
        // The header fields and the entry offset used below are little-endian ints.
        bt.order(ByteOrder.LITTLE_ENDIAN);
        // the contents offset of the root directory's first entry, readme.txt
        bt.putInt(248 + bt.getInt(4) + 28, 0x7fffff00);
        try {
            read(bt);
            fail();
        } catch (BlockBitmapsIOException expected) {
        }
        // The header is read from the buffer's position, so the position is reset before the
        // second read.
        bt.rewind();
        List<String> lenient = new ArrayList<String>(CHANGES);
        // Drops indices 3 to 5, which hold readme.txt's push, operation and pop, because lenient
        // mode passes over the damaged entry and keeps the rest.
        lenient.subList(3, 6).clear();
        assertEquals(lenient, read(bt, true, null));
    }

    static String dump(ByteBuffer bt) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush is on so that everything printed has reached out before toString.
        BlockBitmapsReader.dumpExtents(new PrintStream(out, true), bt, 0, false);
        return out.toString();
    }

    @Test
    public void dumpWalksTheExtentsAndTotalsTheFreeList() throws IOException {
        String dump = dump(BufferUtils.mapFile(MockCorpus.extractChangesBitmapFile()));
        assertTrue(dump, dump.contains("=={readme.txt}"));
        assertTrue(dump, dump.contains("(5,2,0)"));
        assertFalse(dump, dump.contains(":null"));
        // The free-list total matches the "available 96" that the reader streams for the same
        // corpus.
        assertTrue(dump, dump.trim().endsWith("[total free=96]"));
    }

    @Test
    public void dumpWithoutFreeListReadsAndPrintsTheDebugChain() throws IOException {
        String dump = dump(MockCorpus.loadUpdateWriteRelativeEOFBitmapFile());
        assertTrue(dump, dump.contains("Using reader."));
        // Splitting on "U[" gives three parts, so the dump contains exactly two such entries.
        assertEquals(dump, 3, dump.split("U\\[").length);
        assertTrue(dump, dump.contains(":\"log.tmp\" --> \"log.txt\"]"));
        assertTrue(dump, dump.contains("    put(s:2 @EOF+8192)"));
    }
}
