package com.welvolin.blockdelta.bitmaps;

import com.welvolin.blockdelta.bitmaps.extent.BtBitmap;
import com.welvolin.blockdelta.bitmaps.extent.BtChain;
import com.welvolin.blockdelta.bitmaps.extent.BtDebugUpdateRename;
import com.welvolin.blockdelta.bitmaps.extent.BtDebugUpdateWrite;
import com.welvolin.blockdelta.bitmaps.extent.BtDirectory;
import com.welvolin.blockdelta.bitmaps.extent.BtEntries;
import com.welvolin.blockdelta.bitmaps.extent.BtException;
import com.welvolin.blockdelta.bitmaps.extent.BtExtent;
import com.welvolin.blockdelta.bitmaps.extent.BtFile;
import com.welvolin.blockdelta.bitmaps.extent.BtFreeList;
import com.welvolin.blockdelta.bitmaps.extent.BtRename;
import com.welvolin.blockdelta.bitmaps.extent.BtString;
import com.welvolin.blockdelta.bitmaps.extent.BtStructure;
import com.welvolin.blockdelta.bitmaps.operations.ChainOperation;
import com.welvolin.blockdelta.bitmaps.operations.ChangeOperation;
import com.welvolin.blockdelta.bitmaps.operations.DeleteOperation;
import com.welvolin.blockdelta.bitmaps.operations.Operation;
import com.welvolin.blockdelta.bitmaps.operations.RelativeOperation;
import com.welvolin.blockdelta.bitmaps.operations.RenameOperation;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Read BT extents from a data buffer to hierarchically traverse.
 */


public class BlockBitmapsReader {

    public static final int IGNORE_FREELIST = 0xFFFFFFF0;
    private final boolean ignoreExtentErrors;

    public BlockBitmapsReader() {
        this(false);
    }

    public BlockBitmapsReader(boolean ignoreExtentErrors) {
        this.ignoreExtentErrors = ignoreExtentErrors;
    }

    /**
     * Read a BT buffer and stream it to the supplied handler.
     *
     * @param holder push complete state to this on completion.
     * @param bt bt buffer
     * @throws IOException read or expectation error.
     */
    public void read(BlockBitmapListener holder, ByteBuffer bt) throws IOException {

        // Populate the bit map.
        populateFromRaw(holder, bt);
    }

    /**
     * Populate update holder from the raw BT extent data.
     *
     * @param builder    state.
     * @param bt         the raw data.
     * @return builder for chaining.
     * @throws IOException      on read error.
     */
    private BlockBitmapListener populateFromRaw(BlockBitmapListener builder, ByteBuffer bt) throws IOException {

        bt.order(ByteOrder.LITTLE_ENDIAN);

        // Slice all extents, which follow the 248 byte header.
        bt.mark();
        // The 248 bytes are skipped only to slice the extent area. Every extent offset in the
        // header and in entries is relative to the slice's position zero, not to the start of the
        // whole buffer.
        bt.position(bt.position() + 248);
        // slice() does not carry over the byte order, so the order must be set again on the slice.
        // Without that, multi-byte fields in extents would be read big-endian.
        ByteBuffer data = bt.slice();
        data.order(ByteOrder.LITTLE_ENDIAN);
        // The position is restored to the header start so BlockBitmapsHeader reads from the
        // original position. The caller's buffer is left with its order changed to little-endian.
        bt.reset();

        // Header.
        BlockBitmapsHeader header = new BlockBitmapsHeader(bt);
        // The listener can veto the whole read after seeing the header. In that case nothing is
        // pushed, so no matching pop() is issued.
        boolean proceed = builder.header(header);
        if (!proceed) {
            return builder;
        }

        // Every push() from here on is matched by exactly one pop() in a finally block, even when
        // parsing throws. This keeps listener depth tracking balanced.
        try {

            // Push the root directory.
            builder.push("", header.fileRootOffset);

            // A BtExtent gateway into the root extent.
            BtExtent rootExtent = null;
            try {
                // This is the first push, and it happens before the root extent is validated. If
                // validation fails, the finally block still pops the root.
                rootExtent = new BtExtent(data, header.fileRootOffset);
            } catch (BtException e) {
                throw new BlockBitmapsIOException("Unable to read root extent", e);
            }

            // Must be a directory as root.
            if (rootExtent.flag != BtExtent.BT_EXTENT_DIRECTORY) {
                throw new BlockBitmapsIOException("Extent @" + header.fileRootOffset + " was of type: " + rootExtent.flag + " but should be a directory with flag type: " + BtExtent.BT_EXTENT_DIRECTORY);
            }

            // Directory.
            BtDirectory rootDirectory = new BtDirectory(rootExtent);

            // Free list.
            int available = sumAvailableSpace(data, header);
            // A false from available() returns early, but the finally block still pops the root
            // that was already pushed.
            proceed = builder.available(available);
            if (!proceed) {
                return builder;
            }

            // Recurse all directory contents.
            proceed = populateFromDirectory(header.blockSize, data, rootDirectory, builder);

        } finally {
            // Pop off the root directory.
            builder.pop();
        }

        return builder;
    }

    /**
     * Look at the free list extents and figure out how much is available.
     * 
     * @param data the extents data area.
     * @param header the header.
     * @return the total size of the free extents in the BT.
     * @throws BlockBitmapsIOException on parse error.
     */
    private static int sumAvailableSpace(ByteBuffer data, BlockBitmapsHeader header) throws BlockBitmapsIOException {

        // A BT may have the IGNORE_FREELIST (0xFFFFFFF0) specifier instead of a free list.
        if (header.freeListOffset == IGNORE_FREELIST) {
            return 0;
        }

        // Read freelist.
        int available = 0;
        try {
            BtExtent freeList = new BtExtent(data, header.freeListOffset);
            BtFreeList freeListExtents = new BtFreeList(freeList);
            // Free extent sizes are summed into an int with no overflow check. For example, free
            // extents of 64 and 128 bytes report 192.
            for (int i = 0; i < freeListExtents.length; i++) {
                BtExtent freeExtent = new BtExtent(data, freeListExtents.extents[i]);
                available += freeExtent.size;
            }
        } catch (BtException e) {
            // Free list errors are always fatal, even when ignoreExtentErrors is set.
            throw new BlockBitmapsIOException("Unable to read free list extents", e);
        }

        return available;
    }

    /**
     * Recursively populate from directory via the supplied listener.
     *
     * @param blockSize the size of a block.
     * @param data      raw BT extents data.
     * @param directory BT directory root extent.
     * @param builder   to issue push()/pop()/put() operations to.
     * @return false to abort parsing.
     * @throws BlockBitmapsIOException on any parsing or syntax error.
     */
    private boolean populateFromDirectory(int blockSize, ByteBuffer data, BtDirectory directory, BlockBitmapListener builder) throws BlockBitmapsIOException {

        boolean proceed = true;

        // Nothing to read.
        if (directory == null) {
            return proceed;
        }

        // Operations directly on directory.
        if (directory.operationsOffset != BtStructure.INVALID_OFFSET) {
            try {
                BtExtent operationsExtent = new BtExtent(data, directory.operationsOffset);
                BtFile file = new BtFile(operationsExtent);
                proceed = populateFromOperations(blockSize, data, file, builder);
            } catch (BtException e) {
                if (!ignoreExtentErrors) {
                    throw new BlockBitmapsIOException("Failed to load directory operations extent", e);
                } else {
                    // In lenient mode a bad operations extent is skipped and the directory's
                    // entries are still read.
                    System.err.println(e.getMessage());
                }
            }
        }

        // Read this directory.
        if (proceed) {
            proceed = populateFromEntries(blockSize, data, directory, builder);
        }

        // Done.
        return proceed;
    }

    /**
     * Populate from rename node that can contain entries etc.
     *
     * @param blockSize size of block.
     * @param data      entire extent data pool.
     * @param rename    rename extent.
     * @param builder   state.
     * @return false means abort.
     * @throws IOException      on read error.
     */
    private boolean populateFromRename(int blockSize, ByteBuffer data, BtRename rename, BlockBitmapListener builder) throws BlockBitmapsIOException {

        // Rename.
        boolean proceed = true;
        if (rename == null) {
            return proceed;
        }

        // Read this rename.
        proceed = populateFromEntries(blockSize, data, rename, builder);

        // Done.
        return proceed;
    }

    /**
     * Load all entries from a specified location.
     *
     * @param blockSize size of block.
     * @param data      entire extents data pool.
     * @param entries   btree entries: directory or rename.
     * @param builder   state.
     * @return false to abort.
     * @throws BlockBitmapsIOException on read error.
     */
    private boolean populateFromEntries(int blockSize, ByteBuffer data, BtEntries entries, BlockBitmapListener builder) throws BlockBitmapsIOException {

        // Nothing to read.
        boolean proceed = true;
        if (entries == null) {
            return proceed;
        }

        // Walk all directory entries, including those in linked runs.
        Collection<BtEntries.Entry> parsedEntries = parseEntries(data, entries);
        // Linked runs are fully collected before any entry is visited. A broken link in lenient
        // mode yields only the runs read so far.
        for (BtEntries.Entry entry : parsedEntries) {

            // Handle file v directory.
            BtString name = new BtString(data, entry.nameOffset);

            BtExtent content = null;
            try {
                content = new BtExtent(data, entry.contentsOffset);
            } catch (BtException e) {
                // In lenient mode an unreadable entry is skipped entirely: no push and no pop are
                // issued for it.
                if (!ignoreExtentErrors) {
                    throw new BlockBitmapsIOException("Failed to load contents extent", e);
                } else {
                    System.err.println(e.getMessage());
                    continue;
                }
            }

            // Depth-first.
            switch (content.flag) {
                case BtExtent.BT_EXTENT_FILE:
                    BtFile file = new BtFile(content);
                    try {
                        // pop() runs in finally even when push() returns false. The listener
                        // therefore sees one pop per push attempt, whether or not that push was
                        // accepted.
                        proceed = builder.push(name.value, file.extentOffset);
                        if (proceed) {
                            proceed = populateFromOperations(blockSize, data, file, builder);
                        }
                    } finally {
                        builder.pop();
                    }
                    break;
                case BtExtent.BT_EXTENT_DIRECTORY:
                    BtDirectory subdirectory = new BtDirectory(content);
                    try {
                        proceed = builder.push(name.value, subdirectory.extentOffset);
                        if (proceed) {
                            proceed = populateFromDirectory(blockSize, data, subdirectory, builder);
                        }
                    } finally {
                        builder.pop();
                    }
                    break;
                default:
                    StringBuilder sb = new StringBuilder();
                    // The message lists every entry of the first run only, not entries from linked
                    // runs.
                    sb.append(String.format("Reading %s. Found extent: %s - but should be a directory: %d or a file: %d.", entries, content, BtExtent.BT_EXTENT_DIRECTORY, BtExtent.BT_EXTENT_FILE));
                    sb.append(" >> ");
                    for (BtEntries.Entry n : entries.entries) {
                        sb.append(n);
                    }
                    String msg = sb.toString();
                    if (!ignoreExtentErrors) {
                        throw new BlockBitmapsIOException(msg);
                    } else {
                        System.err.println(msg);
                    }
                    // In lenient mode an unknown content type is logged, and the walk continues
                    // with proceed unchanged.
                    break;
            }

            // Bail?
            if (!proceed) {
                break;
            }
        }

        // Done.
        return proceed;
    }

    /**
     * Big operation state. Read all the operations and pass it through to the operations holder.
     *
     * @param blockSize size of block.
     * @param data      entire extents data pool.
     * @param file      to load operations from.
     * @param holder    to populate.
     * @return false for abort.
     */
    private boolean populateFromOperations(int blockSize, ByteBuffer data, BtFile file, BlockBitmapListener holder) throws BlockBitmapsIOException {

        boolean proceed = true;

        for (BtFile.Entry op : file.entries) {

            // Types 1 through 9 are the known file operations. Any other type is fatal unless
            // ignoreExtentErrors is set.
            switch (op.operation) {
                case BtFile.BT_OP_CHANGES: {
                    ChangeOperation change = parseChange(blockSize, data, op);
                    // A null result means the changes extent failed to load in lenient mode. The
                    // operation is dropped and proceed keeps its prior value.
                    if (change == null) {
                        break;
                    }
                    proceed = holder.put(change);
                    break;
                }
                case BtFile.BT_OP_DELETE: {
                    DeleteOperation delete = new DeleteOperation(op.sequence);
                    proceed = holder.put(delete);
                    break;
                }
                case BtFile.BT_OP_RENAME_TO:
                case BtFile.BT_OP_RENAME_FROM: {
                    BtString other = new BtString(data, op.offset);
                    // The flag is true for type 3 and false for type 4. The dump output labels
                    // type 3 as "to:" and type 4 as "from:".
                    RenameOperation rename = new RenameOperation(op.sequence, other.value, op.operation == BtFile.BT_OP_RENAME_TO);
                    proceed = holder.put(rename);
                    break;
                }
                case BtFile.BT_OP_RENAME_ENTRIES_TO:
                case BtFile.BT_OP_RENAME_ENTRIES_FROM: {

                    // Must contain an entries extent.
                    BtExtent renameContent = null;
                    try {
                        renameContent = new BtExtent(data, op.offset);
                    } catch (BtException e) {
                        if (!ignoreExtentErrors) {
                            throw new BlockBitmapsIOException("Failed to load rename contents extent via operations @" + file.extentOffset, e);
                        } else {
                            System.err.println(e.getMessage());
                            // continue skips this operation but still reaches the next one,
                            // because the bail check below is bypassed with proceed unchanged.
                            continue;
                        }
                    }

                    // Load rename extent.
                    BtRename renameEntries = new BtRename(renameContent);

                    // Get the related file/directory name for the rename operation.
                    BtString renameRelated = new BtString(data, renameEntries.relatedOffset);

                    // Our rename operation.
                    RenameOperation rename = new RenameOperation(op.sequence, renameRelated.value, op.operation == BtFile.BT_OP_RENAME_ENTRIES_TO);

                    // Add to holder.
                    proceed = holder.put(rename);
                    // The rename's own entries are walked only after the rename operation is put.
                    // They go to the same listener at the current depth, with no push.
                    if (proceed) {
                        proceed = populateFromRename(blockSize, data, renameEntries, holder);
                    }
                    break;
                }
                case BtFile.BT_OP_CHAIN: {
                    ChainOperation chain = parseChain(blockSize, data, op.sequence, op.offset);
                    if (chain == null) {
                        break;
                    }

                    proceed = holder.put(chain);
                    break;
                }
                case BtFile.BT_OP_WRITE_RELATIVE_EOF: {
                    // Types 8 and 9 carry no extent; op.offset is passed directly as the relative
                    // amount.
                    RelativeOperation relativeEOF = new RelativeOperation(op.sequence, blockSize, RelativeOperation.Base.EOF, op.offset);
                    proceed = holder.put(relativeEOF);
                    break;
                }
                case BtFile.BT_OP_WRITE_RELATIVE_POINTER: {
                    RelativeOperation relativePointer = new RelativeOperation(op.sequence, blockSize, RelativeOperation.Base.POINTER, op.offset);
                    proceed = holder.put(relativePointer);
                    break;
                }
                default:

                    String msg = String.format("Extent: @%d. Unsupported file operation type: %d", file.extentOffset, op.operation);
                    if (!ignoreExtentErrors) {
                        throw new BlockBitmapsIOException(msg);
                    } else {
                        System.err.println(msg);
                    }
                    break;
            }

            // Bail?
            if (!proceed) {
                break;
            }
        }

        // Done.
        return proceed;
    }

    /**
     * Parse a change operation.
     *
     * @param blocksize  the disc block size in bytes.
     * @param data       the raw extents data area.
     * @param op         the op to parse.
     * @return the parsed change operation.
     * @throws BlockBitmapsIOException on parse error.
     */
    private ChangeOperation parseChange(int blocksize, ByteBuffer data, BtFile.Entry op) throws BlockBitmapsIOException {
        BtExtent changesContent;
        try {
            changesContent = new BtExtent(data, op.offset);
        } catch (BtException e) {
            if (!ignoreExtentErrors) {
                throw new BlockBitmapsIOException("Failed to load changes contents extent", e);
            } else {
                System.err.println(e.getMessage());
                return null;
            }
        }

        // Parse the changes.
        BtBitmap bitmap = new BtBitmap(changesContent);
        return new ChangeOperation(op.sequence, blocksize, bitmap.bitmap);
    }

    /**
     * We have a full change node - parse it recursively...
     * 
     * @param blocksize disc block size.
     * @param data the raw extents buffer.
     * @param sequence the operation sequence.
     * @param extentOffset the chain to parse.
     * @return the parsed chain. Could be linked.
     * @throws BlockBitmapsIOException on parse error.
     */
    private ChainOperation parseChain(int blocksize, ByteBuffer data, int sequence, int extentOffset) throws BlockBitmapsIOException {
        BtExtent chainContent;
        try {
            chainContent = new BtExtent(data, extentOffset);
        } catch (BtException e) {
            if (!ignoreExtentErrors) {
                throw new BlockBitmapsIOException("Failed to load chain contents extent", e);
            } else {
                System.err.println(e.getMessage());
                return null;
            }
        }

        // Reconstruct the full change chain.
        BtChain btchain = new BtChain(chainContent);

        // Step into the full change bitmap chain.
        ChainOperation next = null;
        // The range check already excludes -1 and Integer.MAX_VALUE, so any negative link or
        // MAX_VALUE ends the chain here. Each linked extent adds one level of recursion, so a very
        // long chain deepens the stack by one frame per link.
        if (btchain.next >= 0 && btchain.next < Integer.MAX_VALUE) {
            if (btchain.next != BtStructure.INVALID_OFFSET) {
                // Every link in the chain carries the same operation sequence as the head; only
                // ridx, bitmap and next differ per link.
                next = parseChain(blocksize, data, sequence, btchain.next);
            }
        }
        return new ChainOperation(blocksize, sequence, btchain.ridx, btchain.bitmap, next);
    }

    /**
     * Parse entries from a directory or rename extent
     * - there could be more extents attached to them which need to be read.
     *
     * @param entries extents containing directory or rename entries.
     * @return parsed entries all in a collection.
     * @throws IOException on extent read error.
     */
    private Collection<BtEntries.Entry> parseEntries(ByteBuffer data, BtEntries entries) throws BlockBitmapsIOException {
        Collection<BtEntries.Entry> collected = new ArrayList<BtEntries.Entry>();

        BtEntries curr = entries;
        while (curr != null) {

            // Curr
            for (BtEntries.Entry entry : curr.entries) {
                collected.add(entry);
            }

            // Step to next.
            if (curr.next == BtStructure.INVALID_OFFSET) {
                curr = null;
            } else {

                BtExtent run = null;
                try {
                    run = new BtExtent(data, curr.next);
                } catch (BtException e) {
                    if (!ignoreExtentErrors) {
                        throw new BlockBitmapsIOException("Failed to load entires extent", e);
                    } else {
                        System.err.println(e.getMessage());
                        return collected;
                    }
                }

                curr = new BtEntries(run);
            }
        }

        return collected;
    }

    /**
     * Dumps raw extents.
     * @param out to write to.
     * @param bt the raw extents data.
     * @param start where to start dumping data from, can be zero.
     * @throws IOException on some read / parse error that we can do nothing about.
     */
    public static void dumpExtents(PrintStream out, ByteBuffer bt, int start, boolean ignoreErrors) throws IOException {
        bt.order(ByteOrder.LITTLE_ENDIAN);

        // Slice all extents, which follow the 248 byte header.
        bt.mark();
        bt.position(bt.position() + 248);
        ByteBuffer data = bt.slice();
        data.order(ByteOrder.LITTLE_ENDIAN);
        bt.reset();

        // Header.
        BlockBitmapsHeader header = new BlockBitmapsHeader(bt);

        out.printf("BT Header[%d] = %s%n%n", 248, header);

        // Can only dump extents located on free list - not IGNORE_FREELIST.
        if (header.freeListOffset == IGNORE_FREELIST) {
            // The reader path also walks the debug chain from the header, which the free-list dump
            // does not.
            out.printf("free list extent == INGORE_FREELIST == 0x%08x. Dump only supported for Free List allocator. Using reader.%n", header.freeListOffset);
            // The reset returns to the mark set above, so the reader sees the buffer positioned at
            // the header again.
            bt.reset();
            dumpReader(out, bt, data, ignoreErrors);
        } else dumpFreeList(out, header, start, data);
    }

    /**
     * This dump will silently fail to detect leaked extents (not on free list).
     * @param out to dump to.
     * @param raw the raw buffer, positioned at the header.
     * @param data partitioned raw data only.
     * @param ignoreErrors whether to skip extents that fail to load.
     */
    private static void dumpReader(PrintStream out, ByteBuffer raw, ByteBuffer data, boolean ignoreErrors) throws IOException {

        BlockBitmapsReader reader = new BlockBitmapsReader(ignoreErrors);
        reader.read(new BlockBitmapListener() {

            private int depth = 0;
            private Map<Integer, String> pads = new HashMap<Integer, String>();

            @Override
            public boolean header(BlockBitmapsHeader header) {
                try {
                    readDebugChain(out, data, header.debugDataOffset);
                } catch (BtException e) {
                    System.err.printf("Unable to parse out debug extent @%d%n", header.debugDataOffset);
                }
                return true;
            }

            private void readDebugChain(PrintStream out, ByteBuffer data, int debugDataOffset) throws BtException {
                int offset = debugDataOffset;
                // -1 ends the debug chain. An unknown extent flag also stops the walk, because
                // there is no next link to follow.
                while (offset != BtStructure.INVALID_OFFSET) {

                    BtExtent x = new BtExtent(data, offset);
                    switch (x.flag) {
                        case BtExtent.BT_EXTENT_DEBUG_UPDATEWRITE:
                        case BtExtent.BT_EXTENT_DEBUG_UPDATEWRITE_CHAIN: {
                            BtDebugUpdateWrite debugUpdateWrite = new BtDebugUpdateWrite(x);
                            out.printf("%s%n", debugUpdateWrite);
                            offset = debugUpdateWrite.next;
                            break;
                        }
                        case BtExtent.BT_EXTENT_DEBUG_UPDATERENAME:
                        case BtExtent.BT_EXTENT_DEBUG_UPDATERENAME_CHAIN: {
                            BtDebugUpdateRename debugUpdateRename = new BtDebugUpdateRename(x);
                            out.printf("%s%n", debugUpdateRename);
                            offset = debugUpdateRename.next;
                            break;
                        }
                        default:
                            System.err.printf("Unsupported debug extent %d @%d%n", x.flag, offset);
                            // No link to follow from an unknown extent.
                            offset = BtStructure.INVALID_OFFSET;
                            break;
                    }
                }
            }

            @Override
            public boolean available(int available) {
                return true;
            }

            @Override
            public boolean put(Operation operation) {
                out.printf("%sput(%s)%n", pad(depth), operation);
                return true;
            }

            @Override
            public boolean push(String name, int sourceOffset) {
                out.printf("%spush(\"%s\",@%d) {%n", pad(depth), name, sourceOffset);
                depth++;
                return true;
            }

            @Override
            public void pop() {
                depth--;
                out.printf("%s}%n", pad(depth));
            }

            // Computed pads are never stored in pads, so the map lookup always misses and the pad
            // is rebuilt on every call. Each depth level adds two spaces; depth 3 gives six.
            private String pad(int len) {
                String pad = pads.get(len);
                if (pad != null) return pad;
                StringBuilder sb = new StringBuilder();
                while (len-- > 0) {
                    sb.append("  ");
                }
                pad = sb.toString();
                return pad;
            }
        }, raw);
    }

    /**
     * Dumps extents by walking them one after another from the start offset.
     * @param out to dump to.
     * @param header header.
     * @param start start offset.
     * @param data partitioned data.
     */
    private static void dumpFreeList(PrintStream out, BlockBitmapsHeader header, int start, ByteBuffer data) {

        try {

            // Remember all extents sizes so we can compare with free list referenced extents.
            Map<Integer, Integer> extentSizes = new HashMap<Integer, Integer>();

            // Slide through these and display
            BtFreeList freelist = null;
            // This walk assumes extents are packed back to back, starting exactly at start. A
            // zero-size extent would never advance pos.
            for (int pos = start; (pos < data.capacity()); ) {

                // Position context and read.
                BtExtent extent = new BtExtent(data, pos);

                // Capture the extent size.
                extentSizes.put(pos, extent.size);

                // Dump the extent.
                StringBuilder sb = new StringBuilder();
                sb.append(extent.toString());

                // Render directory and rename tree entries.
                if (extent.flag == BtExtent.BT_EXTENT_DIRECTORY || extent.flag == BtExtent.BT_EXTENT_RENAME) {

                    sb.append(" - ");

                    // Read directory and rename entries extent for listing.
                    BtEntries entries = (extent.flag == BtExtent.BT_EXTENT_DIRECTORY ? new BtDirectory(extent) : new BtRename(extent));

                    sb.append("[");
                    sb.append("other=@").append(entries.otherData).append(" ");
                    sb.append("] ");

                    // Dump out each nugget...
                    for (int i = 0; i < entries.entries.length; i++) {

                        // The entry.
                        BtEntries.Entry entry = entries.entries[i];

                        // Read the name.
                        BtString name = new BtString(data, entry.nameOffset);

                        sb.append(entry);
                        sb.append("==").append("{").append(name.value).append("}");
                    }
                }

                // Render file contents.
                if (extent.flag == BtExtent.BT_EXTENT_FILE) {

                    sb.append(" ~ ");

                    // Read file operations extent for listing.
                    BtFile file = new BtFile(extent);

                    // Dump out each nugget...
                    for (int i = 0; i < file.entries.length; i++) {

                        // The entry.
                        BtFile.Entry entry = file.entries[i];

                        sb.append("(");
                        sb.append(entry.sequence).append(",").append(entry.operation).append(",").append(entry.offset);

                        // Read the from or to name.
                        if (entry.operation == BtFile.BT_OP_RENAME_FROM || entry.operation == BtFile.BT_OP_RENAME_TO) {
                            BtString name = new BtString(data, entry.offset);
                            sb.append("{").append(entry.operation == BtFile.BT_OP_RENAME_FROM ? "from:" : "to:").append(name.value).append("}");
                        }
                        sb.append(")");

                    }
                }

                // Free List?
                if (extent.flag == BtExtent.BT_EXTENT_FREELIST || pos == header.freeListOffset) {

                    sb.append(" #");

                    // Read freelist.
                    BtFreeList free = new BtFreeList(extent);
                    for (int f : free.extents) {
                        sb.append(" @").append(f);
                    }


                    // Warn if there are two...
                    if (freelist != null) {
                        System.err.printf("Warning another freelist @%d was found.%n", pos);
                    } else {
                        freelist = free;
                    }
                }

                // Full change bitmap.
                if (extent.flag == BtExtent.BT_EXTENT_CHAIN) {
                    BtChain chain = new BtChain(extent);
                    sb.append(String.format(" > @%06d->@%06d |%6d/%6d| #%3d", chain.extentOffset, chain.next, BufferUtils.bitCount(chain.bitmap), 8 * chain.bitmap.length, chain.ridx));
                }

                out.println(sb.toString());

                // Seek to next position.
                pos += extent.size;

            }

            // This cross-checks each free list reference against the sizes seen while walking.
            // Only entries that the walk found are added to the total.
            if (freelist != null) {
                // Free list specified? Let's check the freelist with accumulated extent sizes diligently...
                int total = 0;
                try {
                    out.printf("# ");
                    for (int f : freelist.extents) {
                        Integer s = extentSizes.get(f);
                        out.printf(" @%d:%d", f, s);
                        BtExtent freeExtent = new BtExtent(data, f);
                        if (s != null && freeExtent.size != s) {
                            System.err.printf("Warning, free list contains extent @%d:%d but the size differs from recorded size %d.%n", f, freeExtent.size, s);
                        }
                        if (freeExtent.flag != BtExtent.BT_EXTENT_FREE) {
                            System.err.printf("Warning, free list contains extent @%d:%d but the flag is %d and not free=%d.%n", f, freeExtent.size, freeExtent.flag, BtExtent.BT_EXTENT_FREE);
                        }
                        if (s == null) {
                            System.err.printf("Warning, the freelist contains an unknown extent @%d.%n", f);
                        }
                        else total += s;
                    }
                } finally {
                    // The total is printed even if reading a referenced extent throws partway
                    // through.
                    out.printf(" [total free=%d]%n", total);
                }
            } else {
                System.err.printf("Warning, no freelist was found.%n");
            }

        }
        // Catch and warn about thrown exceptions with a nice stack render.
        catch (BtException e) {
            System.err.printf("Caught exception while trying to dump extents: %s%n", e.getMessage());
            e.printStackTrace(System.err);
        }
    }
}
