/*
 * Represents a bitmap with no changed blocks: isChanged is always false, and minChanged and
 * maxChanged report -1. Serialization carries only the block size through the inherited store and
 * load.
 */
package com.welvolin.blockdelta.bitmaps.changes;

import com.welvolin.blockdelta.bitmaps.ChangeBitmap;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Minimal bitmap indicating no-changes
 */
public class BitmapMinimal extends AbstractTrivialChangeBitmap implements ChangeBitmap {

	public BitmapMinimal(int blocksize) {
		super(blocksize);
	}

	@Override
	public long minChanged() {
		return -1;
	}

	@Override
	public long maxChanged() {
		return -1;
	}

	@Override
	public BitmapMinimal clone() {
		return new BitmapMinimal(this.blocksize);
	}

	@Override
	public boolean isChanged(long offset) {
		return false;
	}

	@Override
	public boolean isSubset(ChangeBitmap other) {
		// Returns false for every argument, even another empty bitmap.
		return false;
	}

	@Override
	public ChangeBitmap union(ChangeBitmap other) {
		// Returns the argument itself, null included, so the result is shared with the caller.
		return other;
	}

	@Override
	public String toString() {
		return String.format("(0,0) T");
	}

	public static void writeChangeBitmap(WritableByteChannel out, BitmapMinimal b) throws IOException {
		store(out, b);
	}

	public static ChangeBitmap readChangeBitmap(ReadableByteChannel in) throws IOException {
		int blockSize = load(in);
		return new BitmapMinimal(blockSize);
	}

}
