/*
 * Collects block changes into a BitmapChain by forwarding each set and clear to the chain's set.
 * toBitmap hands out the live chain, not a copy, so later calls keep altering it until clear swaps
 * in a fresh chain.
 */
package com.welvolin.blockdelta.bitmaps.changes;

import com.welvolin.blockdelta.bitmaps.BitmapBuilder;
import com.welvolin.blockdelta.bitmaps.ChangeBitmap;

public class BitmapChainBuilder implements BitmapBuilder {

	private final int blocksize;
	private BitmapChain current;

	public BitmapChainBuilder(int blocksize) {
		this.blocksize = blocksize;
		this.current = new BitmapChain(blocksize);
	}

	@Override
	public int blocksize() {
		return this.blocksize;
	}

	@Override
	public void clear() {
		this.current = new BitmapChain(blocksize);
	}

	@Override
	public boolean set(long block, boolean isChanged) {
		return current.set(block, isChanged);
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
		return current;
	}

}
