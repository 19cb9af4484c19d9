/*
 * Copies an extent's whole payload, all bytes after its 8-byte header, into a byte array; the copy
 * leaves the payload buffer's position at its end.
 */
package com.welvolin.blockdelta.bitmaps.extent;

public class BtBitmap extends BtStructure {

	public final byte[] bitmap;
	
	public BtBitmap(BtExtent extent) {
		super(extent.extentOffset);
		bitmap = new byte[extent.size-BtExtent.BT_EXTENT_HEADER_SIZE];
		extent.data.position(0);
		extent.data.get(bitmap);
	}
}
