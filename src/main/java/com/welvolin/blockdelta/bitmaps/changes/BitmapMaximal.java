/*
 * Represents a bitmap in which every block counts as changed: isChanged is always true, and the
 * range runs from 0 to Long.MAX_VALUE. Every bitmap counts as its subset, and union returns this
 * instance. Serialization passes only the block size through the inherited store and load.
 */
package com.welvolin.blockdelta.bitmaps.changes;

import com.welvolin.blockdelta.bitmaps.ChangeBitmap;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Maximal bitmap suitable under "safe" defaults when the changes are
 * unknown. Considered to have all blocks in the range [0, Long.MAX_VALUE]
 * modified.
 *
 */
public class BitmapMaximal extends AbstractTrivialChangeBitmap implements ChangeBitmap {

	public BitmapMaximal(int blocksize) {
		super(blocksize);
	}

	@Override
	public BitmapMaximal clone() {
		return new BitmapMaximal(this.blocksize);
	}

	@Override
	public boolean isChanged(long offset) {
		return true;
	}

	@Override
	public long minChanged() {
		return 0;
	}

	@Override
	public long maxChanged() {
		return Long.MAX_VALUE;
	}

	@Override
	public boolean isSubset(ChangeBitmap other) {
		return true;
	}

	@Override
	public ChangeBitmap union(ChangeBitmap other) {
		// Nothing can be added to an all-changed set, so no copy is made.
		return this;
	}

	@Override
	public String toString() {
		return String.format("[0,Long.MAX_VALUE] T");
	}

	public static void writeChangeBitmap(WritableByteChannel out, BitmapMaximal b) throws IOException {
		store(out, b);
	}

	public static ChangeBitmap readChangeBitmap(ReadableByteChannel in) throws IOException {
		int blockSize = load(in);
		return new BitmapMaximal(blockSize);
	}

}
