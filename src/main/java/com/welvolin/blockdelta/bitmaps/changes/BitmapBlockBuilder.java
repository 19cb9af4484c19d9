/*
 * Collects changed blocks in an untrimmed bit array that grows on demand, then hands it to the
 * BitmapBlock constructor, which trims and copies it, so later edits here do not alter a bitmap
 * already built.
 */
package com.welvolin.blockdelta.bitmaps.changes;

import com.welvolin.blockdelta.bitmaps.BitmapBuilder;
import com.welvolin.blockdelta.bitmaps.BitmapUtils;
import com.welvolin.blockdelta.bitmaps.ChangeBitmap;

import java.util.Arrays;

public class BitmapBlockBuilder implements BitmapBuilder {
	private final int blockSize;
	private byte[] bytes;

	public BitmapBlockBuilder(int blockSize) {
		this(blockSize, 10);
	}

	private BitmapBlockBuilder(int blockSize, int initialBlockCount) {
		this.blockSize = blockSize;
		this.bytes = new byte[BitmapUtils.bitbytes(initialBlockCount)];
	}

	@Override
	public int blocksize() {
		return blockSize;
	}

	@Override
	public void clear() {
		Arrays.fill(bytes, (byte) 0);
	}

	@Override
	public boolean set(long block, boolean isChanged) {
		int m = BitmapUtils.bitmask(block);
		int p = BitmapUtils.bitbyte(block);
		if (p >= this.bytes.length) {
			byte[] old = this.bytes;
			// The new length is 1 + p + p/2, e.g. p = 4 gives 7 bytes; old bytes are copied over
			// and the rest start cleared.
			this.bytes = new byte[1 + p + (p >> 1)]; // room for index p plus half again as headroom
			System.arraycopy(old, 0, this.bytes, 0, old.length);
		}
		// The returned flag is the block's previous state.
		boolean was = (bytes[p] & m) != 0;
		if (isChanged) {
			bytes[p] |= m;
		} else {
			bytes[p] &= ~m;
		}
		return was;
	}

	@Override
	public boolean set(long block) {
		return set(block, true);
	}

	@Override
	public boolean clear(long block) {
		return set(block, false);
	}

	@Override
	public ChangeBitmap toBitmap() {
		return new BitmapBlock(blockSize, bytes);
	}
}
