package com.welvolin.blockdelta.bitmaps.operations;

import com.welvolin.blockdelta.bitmaps.ChangeBitmap;
import com.welvolin.blockdelta.bitmaps.changes.BitmapMaximal;

/**
 * Represents a relative operation within a bitmap file.
 */
public class RelativeOperation extends Operation implements ChangeBitmapOperation {

	/** Represents the base operation for relative changes. */
	public enum Base {
		/** The end of file (EOF). */
		EOF,
		/** An in-line start pointer. */
		POINTER, ;
	}

	/** The location used to calculate relative positions. */
	public final Base base;

	/** The length of the relative write. */
	public final int length;

	private final ChangeBitmap bitmap;

	public RelativeOperation(int sequence, int blocksize, Base base, int length) {
		super(sequence);
		this.base = base;
		this.length = length;
		// Every relative write is given a maximal bitmap for its block size, regardless of base or
		// length.
		bitmap = new BitmapMaximal(blocksize);
	}

	@Override
	public ChangeBitmap bitmap() {
		return bitmap;
	}

	@Override
	public String toString() {
		return "s:" + sequence + " @" + base + "+" + length;
	}
}
