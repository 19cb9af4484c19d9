/*
 * Shared base for change bitmaps described only by block size and the minChanged/maxChanged bounds
 * that subclasses supply, with no per-block data. It derives the change count and presence from
 * those bounds, and its next returns Long.MAX_VALUE for any offset. Serialisation covers just the
 * block size, which load returns as a plain int.
 */
package com.welvolin.blockdelta.bitmaps.changes;

import com.welvolin.blockdelta.bitmaps.BitmapConstants;
import com.welvolin.blockdelta.bitmaps.BufferUtils;
import com.welvolin.blockdelta.bitmaps.ChangeBitmap;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public abstract class AbstractTrivialChangeBitmap extends AbstractChangeBitmap implements ChangeBitmap {

	public AbstractTrivialChangeBitmap(int blocksize) {
		super(blocksize);
	}

	@Override
	public long changes() {
		// Counts by span rather than by bits: with blocksize 512, minChanged 0 and maxChanged 2048
		// the result is 4.
		return (long) Math.ceil((maxChanged() - minChanged()) / blocksize);
	}

	@Override
	public boolean hasChanges() {
		// A negative minChanged marks the no-change state.
		return minChanged() >= 0;
	}

	@Override
	public long next(long offset) {
		return Long.MAX_VALUE;
	}

	@Override
	public int hashCode() {
		// Uses only the block size, which equal objects share, so it stays consistent with equals.
		return blocksize;
	}

	/**
	 * Compares against another trivial bitmap by size, bounds and count only, as equality with a
	 * BitmapBlock or BitmapChain would be neither symmetric nor match their hash codes.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof AbstractTrivialChangeBitmap)) {
			return false;
		}
		ChangeBitmap other = (ChangeBitmap) obj;
		if (blocksize != other.blocksize()) {
			return false;
		}
		if (minChanged() != other.minChanged()) {
			return false;
		}
		if (maxChanged() != other.maxChanged()) {
			return false;
		}
		if (changes() != other.changes()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Writes only the block size, as one int in NETWORK_BYTE_ORDER; load reads the same layout
	 * back.
	 */
	protected static void store(WritableByteChannel out, AbstractTrivialChangeBitmap b) throws IOException {
		ByteBuffer bitmapHeader = ByteBuffer.allocate(BitmapConstants.SIZEOF_INT);
		bitmapHeader.order(BitmapConstants.NETWORK_BYTE_ORDER);
		bitmapHeader.rewind();
		bitmapHeader.putInt(b.blocksize());
		bitmapHeader.flip();
		while (bitmapHeader.hasRemaining()) { // a single write may not drain the buffer
			out.write(bitmapHeader);
		}
	}
	
	protected static int load(ReadableByteChannel in) throws IOException {
		ByteBuffer bitmapHeader = ByteBuffer.allocate(BitmapConstants.SIZEOF_INT);
		bitmapHeader.order(BitmapConstants.NETWORK_BYTE_ORDER);
		BufferUtils.readAll(in, bitmapHeader);
		return bitmapHeader.getInt();
	}
}
