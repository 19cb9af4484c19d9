/*
 * Parses a free-list extent: a count at payload byte 0, followed by that many int extent offsets.
 */
package com.welvolin.blockdelta.bitmaps.extent;

public class BtFreeList extends BtStructure {
	private static final int INT_SIZE = Integer.SIZE / Byte.SIZE;
	private static final int ENTRY_SIZE = 1 * INT_SIZE;
	private static final int ENTRY_START = INT_SIZE;
	public final int length;
	public final int[] extents;
	public BtFreeList(BtExtent extent) {
		super(extent.extentOffset);
		length = extent.data.getInt(0);
		// A 20-byte payload fits (20-4)/4 = 4 offsets; a count outside that range throws
		// IndexOutOfBoundsException.
		int maxEntries = (extent.data.capacity() - ENTRY_START) / ENTRY_SIZE;
		if (length < 0 || length > maxEntries) {
			throw new IndexOutOfBoundsException("Entry count "+length+" does not fit extent @"+extent.extentOffset);
		}
		extents = new int[length];
		for (int i=0; i<length; i++)
		{
			int index = (i*ENTRY_SIZE) + ENTRY_START;
			int free = extent.data.getInt(index);
			extents[i] = free;
		}
	}
}
