package com.welvolin.blockdelta.bitmaps;

import com.welvolin.blockdelta.bitmaps.operations.Operation;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Builds the {@link BlockItem} tree of a BT buffer as {@link BlockBitmapsReader#read} streams it:
 * the first push makes the root, each later push a named child of the current item.
 */
public class BlockItemBuilder implements BlockBitmapListener {

    private final BlockSource source;
    private final Deque<BlockItem> items = new ArrayDeque<BlockItem>();
    private BlockItem root;

    public BlockItemBuilder(BlockSource source) {
        this.source = source;
    }

    /**
     * @return the root item of the last read, or null before any read.
     */
    public BlockItem root() {
        return root;
    }

    @Override
    public boolean header(BlockBitmapsHeader header) {
        return true;
    }

    @Override
    public boolean available(int available) {
        return true;
    }

    @Override
    public boolean put(Operation operation) {
        // Adds to the innermost open item. peek on an empty deque gives null, so a put before the
        // first push throws NullPointerException.
        return items.peek().put(operation);
    }

    @Override
    public boolean push(String name, int sourceOffset) {
        BlockItem item = new BlockItem(source.relative(sourceOffset));
        // The stack is empty only at the first push of a read, so each new read replaces the root.
        // The root's own name is not kept.
        if (items.isEmpty()) {
            root = item;
        } else {
            items.peek().put(name, item);
        }
        items.push(item);
        return true;
    }

    @Override
    public void pop() {
        items.pop();
    }
}
