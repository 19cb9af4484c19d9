/*
 * An entry list whose first header int is exposed as relatedOffset.
 */
package com.welvolin.blockdelta.bitmaps.extent;

public class BtRename extends BtEntries {
	
	public final int relatedOffset;
	
	public BtRename(BtExtent extent) {
		super(extent);
		relatedOffset = otherData;
	}
}
