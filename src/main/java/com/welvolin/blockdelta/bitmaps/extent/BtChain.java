/*
 * Parses a chain extent: two little-endian ints, next and ridx, at payload bytes 0 and 4, followed
 * by a bitmap that fills the rest of the payload.
 */
package com.welvolin.blockdelta.bitmaps.extent;

public class BtChain extends BtStructure {
	
	private static final int SIZEOF_INT = 4;
	private static final int NEXT_OFFSET = 0;
	private static final int RIDX_OFFSET = NEXT_OFFSET + SIZEOF_INT;
	private static final int BITMAP_OFFSET = RIDX_OFFSET + SIZEOF_INT;
	
	public final int next;
	public final int ridx;
	public final byte[] bitmap;
	
	public BtChain(BtExtent extent) {
		super(extent.extentOffset);
		// For an extent size of 40, the bitmap is 40-8-8 = 24 bytes.
		bitmap = new byte[extent.size-BtExtent.BT_EXTENT_HEADER_SIZE-(BITMAP_OFFSET)];
		next = extent.data.getInt(NEXT_OFFSET);
		ridx = extent.data.getInt(RIDX_OFFSET);
		extent.data.position(BITMAP_OFFSET);
		extent.data.get(bitmap);
	}
}
