/*
 * Factory for bitmap builders: newInstance returns the chain-based builder, while newBlockInstance
 * gives the array-backed BitmapBlockBuilder.
 */
package com.welvolin.blockdelta.bitmaps.changes;

import com.welvolin.blockdelta.bitmaps.BitmapBuilder;

public class BitmapBuilders {

	public static BitmapBuilder newInstance(int blocksize) {
		return newChainInstance(blocksize);
	}

	public static BitmapBuilder newBlockInstance(int blocksize) {
		return new BitmapBlockBuilder(blocksize);
	}
	
	public static BitmapBuilder newChainInstance(int blocksize) {
		return new BitmapChainBuilder(blocksize);
	}
}
