/*
 * Base for change bitmaps that stores the block size and answers blocksize(), leaving clone and
 * every change query to subclasses.
 */
package com.welvolin.blockdelta.bitmaps.changes;

import com.welvolin.blockdelta.bitmaps.ChangeBitmap;

public abstract class AbstractChangeBitmap implements ChangeBitmap {
	final int blocksize;
	
	public AbstractChangeBitmap(int blocksize) {
		this.blocksize = blocksize;
	}
	
	@Override
	public int blocksize() {
		return blocksize;
	}
	
	@Override
	public abstract ChangeBitmap clone();
}
