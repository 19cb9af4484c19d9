package com.welvolin.blockdelta.bitmaps.operations;

import com.welvolin.blockdelta.bitmaps.ChangeBitmap;
import com.welvolin.blockdelta.bitmaps.changes.BitmapChain;

/**
 * Represents a chain operation within a bitmap file.
 */
public class ChainOperation extends Operation implements ChangeBitmapOperation {

	/** The chain built lazily from this and the following chained operations. */
	private BitmapChain chain;

	/** The change-bitmap for this operation in the chain. */
	private final byte[] bitmap;

	/** The next chained operation. */
	public final ChainOperation next;

	/** The block size used for the chain. */
	public final int blocksize;

	/** The relative index of this operation in the chain. */
	public final int ridx;

	public ChainOperation(int blocksize, int sequence, int ridx, byte[] bitmap, ChainOperation next) {
		super(sequence);
		this.blocksize = blocksize;
		this.ridx = ridx;
		this.bitmap = bitmap;
		this.next = next;
	}

	@Override
	public String toString() {
		return "s:"+sequence+" C:"+bitmap();
	}

	@Override
	public ChangeBitmap bitmap() {
		// Built once and cached; changes to later operations after the first call are not
		// reflected.
		if (chain == null) {
			chain = buildChain();
		}
		return chain;
	}

	/**
	 * Walks from this operation to the end of the next links, so a later operation in the chain
	 * sees fewer updates than an earlier one.
	 */
	private BitmapChain buildChain() {
		BitmapChain c = new BitmapChain(blocksize);
		for (ChainOperation op = this ; op != null ; op = op.next) {
			// POPULATE THE BITMAP-CHAIN FROM THIS TO THE LAST CHAINED OPERATION
			c.update(op.ridx, op.bitmap);
		}
		// RETURN THE CHAIN
		return c;
	}
}
