/*
 * An entry list whose first header int is exposed as operationsOffset.
 */
package com.welvolin.blockdelta.bitmaps.extent;

public class BtDirectory extends BtEntries {

	public final int operationsOffset;
	
	public BtDirectory(BtExtent extent) {
		super(extent);
		operationsOffset = otherData;
	}
}
