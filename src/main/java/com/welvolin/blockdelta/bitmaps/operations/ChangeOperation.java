/*
 * Holds a change operation's raw bitmap bytes and block size, and builds the BitmapBlock view of
 * them only when bitmap() is first called.
 */
package com.welvolin.blockdelta.bitmaps.operations;

import com.welvolin.blockdelta.bitmaps.ChangeBitmap;
import com.welvolin.blockdelta.bitmaps.changes.BitmapBlock;

/**
 * Represents a change operation within a bitmap file.
 */
public class ChangeOperation extends Operation implements ChangeBitmapOperation {

	private BitmapBlock bitmap;

	private final byte[] data;

	private final int blocksize;

	public ChangeOperation(int sequence, int blocksize, byte[] bitmap) {
		super(sequence);
		this.blocksize = blocksize;
		data = bitmap;
	}

	@Override
	public ChangeBitmap bitmap() {
		// The BitmapBlock is built once and cached, so later calls and toString reuse the same
		// instance.
		if (bitmap == null) {
			bitmap = new BitmapBlock(blocksize, data);
		}
		return bitmap;
	}

	@Override
	public String toString() {
		return "s:"+sequence+" c:"+bitmap();
	}
}
