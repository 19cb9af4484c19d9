package com.welvolin.blockdelta.bitmaps;

import java.nio.ByteBuffer;

/**
 * The 248-byte header at the start of a BT buffer, read little-endian:
 * <pre>
 *   0  int  blockSize
 *   4  int  fileRootOffset   (the root directory extent)
 *   8  int  freeListOffset   (BlockBitmapsReader.IGNORE_FREELIST when there is none)
 *  12  int  debugDataOffset  (-1 when there is none)
 *  16  232 reserved bytes
 * </pre>
 * Offsets are relative to the extent area that follows the header.
 */
public class BlockBitmapsHeader {

    public final int blockSize;
    public final int fileRootOffset;
    public final int freeListOffset;
    public final int debugDataOffset;

    /**
     * @param bt buffer positioned at the header start, already little-endian; its position is kept.
     */
    public BlockBitmapsHeader(ByteBuffer bt) {
        // Absolute reads from start leave the buffer's position where the caller put it. Byte
        // order is whatever the caller set, since it is not changed here.
        int start = bt.position();
        blockSize = bt.getInt(start);
        fileRootOffset = bt.getInt(start + 4);
        freeListOffset = bt.getInt(start + 8);
        debugDataOffset = bt.getInt(start + 12);
    }

    @Override
    public String toString() {
        return String.format("H[blockSize=%d,root=@%d,freeList=@%d,debug=@%d]", blockSize, fileRootOffset, freeListOffset, debugDataOffset);
    }
}
