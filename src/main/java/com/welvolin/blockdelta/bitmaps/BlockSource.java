/*
 * Holds a source name with an integer offset as an immutable pair; relative() keeps the name and
 * pairs it with a new offset.
 */
package com.welvolin.blockdelta.bitmaps;

public class BlockSource {
    public final String name;
    public final int offset;

    private BlockSource(String name, int offset) {
        this.name = name;
        this.offset = offset;
    }

    public static BlockSource source(String sourceName, int offset) {
        return new BlockSource(sourceName, offset);
    }

    public BlockSource relative(int offset) {
        return source(name, offset);
    }
}
