package com.welvolin.blockdelta.bitmaps;

import com.welvolin.blockdelta.bitmaps.operations.Operation;

/**
 * Receives the contents of a BT buffer from {@link BlockBitmapsReader#read}: the header, the free
 * space, then the file hierarchy as nested push/pop pairs with the operations of each item. Any
 * false return stops the read.
 */
public interface BlockBitmapListener {

    /**
     * Called first, before any push; returning false ends the read at once.
     */
    boolean header(BlockBitmapsHeader header);

    boolean available(int available);

    boolean put(Operation operation);

    /**
     * Enters the named item whose extent starts at sourceOffset; every push is followed by one pop.
     */
    boolean push(String name, int sourceOffset);

    /**
     * Closes the item of the matching push; it returns nothing, so a read cannot be stopped here.
     */
    void pop();
}
