/*
 * Common base that records the byte offset of the extent a structure was read from; INVALID_OFFSET
 * marks an absent next link.
 */
package com.welvolin.blockdelta.bitmaps.extent;

public class BtStructure {
	public static final int INVALID_OFFSET = -1;
	public final int extentOffset;
	public BtStructure(int extentOffset) {
		this.extentOffset = extentOffset;
	}
}
