/*
 * Stores which blocks changed as a bit array trimmed to the bytes between the first and last set
 * bit. lowBlock and highBlock hold the lowest and highest changed block, and offset holds the
 * index of the first kept byte in the untrimmed array. Queries test a block against those bounds,
 * then read its bit at bitmap[byte - offset]; changes and next walk runs of equal status through
 * nextBlock. union ORs two trimmed arrays into one spanning both, and writeChangeBitmap stores
 * bounds and bytes without offset, which readChangeBitmap recomputes as lowBlock / 8.
 */
package com.welvolin.blockdelta.bitmaps.changes;

import com.welvolin.blockdelta.bitmaps.BitmapConstants;
import com.welvolin.blockdelta.bitmaps.BitmapUtils;
import com.welvolin.blockdelta.bitmaps.BufferUtils;
import com.welvolin.blockdelta.bitmaps.ChangeBitmap;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;

public final class BitmapBlock extends AbstractChangeBitmap implements ChangeBitmap {
	private final long lowBlock;
	private final long highBlock;
	private final byte[] bitmap;
	private final int offset;

	/**
	 * Bit k of byte i stands for block i*8+k. For example, full = {0, 0x12, 0, 0x01} gives fl 1
	 * and lowBlock 9 (mask 2), fh 3 and highBlock 24, offset 1 and a three-byte copy of
	 * full[1..3]. An empty or all-zero array yields lowBlock = highBlock = -1 and an empty bitmap.
	 */
	public BitmapBlock(int blockSize, byte[] full) {
		super(blockSize);

		// Determine low bound
		int fl = 0;
		for (; fl < full.length; fl++) { // slow but does the _minimum_
			if (full[fl] != 0) { // non-empty
				break;
			}
		}

		if (fl == full.length) {
			// Nothing worth storing
			lowBlock = -1;
			offset = 0;
		} else {
			int l = fl * 8;
			if ((full[fl] & 1) != 0) { // block modified
				l += 0;
			} else if ((full[fl] & 2) != 0) { // block modified
				l += 1;
			} else if ((full[fl] & 4) != 0) { // block modified
				l += 2;
			} else if ((full[fl] & 8) != 0) { // block modified
				l += 3;
			} else if ((full[fl] & 16) != 0) { // block modified
				l += 4;
			} else if ((full[fl] & 32) != 0) { // block modified
				l += 5;
			} else if ((full[fl] & 64) != 0) { // block modified
				l += 6;
			} else if ((full[fl] & 128) != 0) { // block modified
				l += 7;
			}

			lowBlock = l;
			offset = fl;
		}

		// Determine high bound
		int fh = full.length - 1;
		for (; fh >= 0; fh--) { // slow but does the _maximal_
			if (full[fh] != 0) {
				break;
			}
		}

		if (fh < 0) {
			highBlock = -1;
		} else {
			int h = fh * 8;
			if ((full[fh] & 128) != 0) {
				h += 7;
			} else if ((full[fh] & 64) != 0) {
				h += 6;
			} else if ((full[fh] & 32) != 0) {
				h += 5;
			} else if ((full[fh] & 16) != 0) {
				h += 4;
			} else if ((full[fh] & 8) != 0) {
				h += 3;
			} else if ((full[fh] & 4) != 0) {
				h += 2;
			} else if ((full[fh] & 2) != 0) {
				h += 1;
			} else if ((full[fh] & 1) != 0) {
				h += 0;
			}
			highBlock = h;
		}

		if (lowBlock < 0 || highBlock < 0) {
			bitmap = new byte[0];
		} else {
			bitmap = Arrays.copyOfRange(full, fl, fh + 1);
		}
	}

	/**
	 * offset is derived from lowBlock; for the empty state, lowBlock -1 gives -1 / 8 = 0, matching
	 * the main constructor.
	 */
	private BitmapBlock(int blockSize, long lowBlock, long highBlock, byte[] bitmap) {
		this(blockSize, (int) (lowBlock / 8), lowBlock, highBlock, Arrays.copyOf(bitmap, bitmap.length));
	}

	private BitmapBlock(int blockSize, int offset, long lowBlock, long highBlock, byte[] bitmap) {
		super(blockSize);
		this.lowBlock = lowBlock;
		this.highBlock = highBlock;
		this.offset = offset;
		this.bitmap = bitmap;
	}

	@Override
	public long minChanged() {
		return BitmapUtils.offset(blocksize, lowBlock);
	}

	@Override
	public long maxChanged() {
		return BitmapUtils.offset(blocksize, highBlock);
	}

	@Override
	public boolean hasChanges() {
		return bitmap.length > 0;
	}

	@Override
	public int blocksize() {
		return blocksize;
	}

	@Override
	public boolean isSubset(ChangeBitmap b) {
		if (b == null) {
			return false;
		}
		if (!(b instanceof BitmapBlock)) {
			return false;
		}
		BitmapBlock m = union((BitmapBlock) b);
		return m.equals(this);
	}

	@Override
	public ChangeBitmap union(ChangeBitmap b) {
		if (b == null) {
			return null;
		}

		if (b instanceof BitmapMinimal || b instanceof BitmapMaximal) { // the trivial representations handle the merge themselves
			return b.union(this);
		}

		if (!(b instanceof BitmapBlock)) {
			if (b.hasChanges()) {
				throw new IllegalStateException(String.format("Unable to mix bitmap representations: %s with %s", getClass().getSimpleName(), b.getClass().getSimpleName()));
			} else { // obtain the null block
				b = new BitmapBlock(b.blocksize(), new byte[0]);
			}
		}
		if (!(b instanceof BitmapBlock)) {
			return null;
		}
		return union((BitmapBlock) b);
	}

	@Override
	public boolean isChanged(long cur) {
		long cb = BitmapUtils.block(blocksize, cur);
		return isBlockChanged(cb);
	}

	@Override
	public long changes() {
		long c = 0;
		// Counts set bits run by run: for blocks 9, 12 and 24, the runs [9,10), [12,13) and
		// [24,25) add 1 each for a total of 3, and nextBlock(25) returns Long.MAX_VALUE to stop.
		// An empty bitmap starts at Long.MAX_VALUE and returns 0.
		for (long changed = lowBlock < 0 ? Long.MAX_VALUE : lowBlock, unchanged = 0; changed != Long.MAX_VALUE; changed = nextBlock(unchanged) /* first changed value starting from unchanged */) {
			unchanged = nextBlock(changed); // end of the current changed run
			c += unchanged - changed;
		}
		return c;
	}

	@Override
	public long next(long offset) {
		// nextBlock returns the first block whose status differs from the starting block. From an
		// unchanged block that is the next changed one; from a changed block it is the end of its
		// run, and a run ending at highBlock gives (highBlock + 1) * blocksize.
		long fb = BitmapUtils.block(blocksize, offset);
		long cb = nextBlock(fb);
		return cb == Long.MAX_VALUE ? Long.MAX_VALUE : cb * blocksize;
	}

	@Override
	public BitmapBlock clone() {
		return new BitmapBlock(blocksize, offset, lowBlock, highBlock, Arrays.copyOf(bitmap, bitmap.length));
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(bitmap);
		result = prime * result + blocksize;
		result = prime * result + (int) (highBlock ^ (highBlock >>> 32));
		result = prime * result + (int) (lowBlock ^ (lowBlock >>> 32));
		result = prime * result + offset;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof BitmapBlock)) {
			return false;
		}
		BitmapBlock other = (BitmapBlock) obj;
		if (!Arrays.equals(bitmap, other.bitmap)) {
			return false;
		}
		if (blocksize != other.blocksize) {
			return false;
		}
		if (highBlock != other.highBlock) {
			return false;
		}
		if (lowBlock != other.lowBlock) {
			return false;
		}
		if (offset != other.offset) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		long c = changes();
		long span = highBlock - lowBlock + 1;
		return String.format("[%06d,%06d] %d/%d=%.2f (%.2f) B", lowBlock, highBlock, c, span, ((double) c) / span, ((double) c) / (highBlock + 1));
	}

	private BitmapBlock union(BitmapBlock b) {
		// Empty sides short-cut to a copy of the other side, keeping its block size and bounds.
		if (bitmap.length == 0) {
			return b.clone();
		}
		if (b.bitmap.length == 0) {
			return clone();
		}

		// te, be and me are absolute indices of last bytes, and mo is the lowest first byte. For
		// example, this at bytes 1..3 and b at 4..5 give mo 1 and ml 5, with this copied to index
		// 0 and b ORed in from index 3.
		int te = offset + bitmap.length - 1;
		int be = b.offset + b.bitmap.length - 1;
		int me = te < be ? be : te;
		int mo = offset < b.offset ? offset : b.offset;
		int ml = (me - mo + 1);

		byte[] changes = new byte[ml];
		long lb = lowBlock < b.lowBlock ? lowBlock : b.lowBlock;
		long hb = highBlock > b.highBlock ? highBlock : b.highBlock;

		System.arraycopy(bitmap, 0, changes, (offset - mo), bitmap.length);
		for (int i = 0; i < b.bitmap.length; i++) {
			changes[b.offset - mo + i] |= b.bitmap[i];
		}
		return new BitmapBlock(blocksize, mo, lb, hb, changes);
	}

	private boolean isBlockChanged(long block) {
		// The bounds test keeps p - offset inside the trimmed array and rejects every block in the
		// empty state, whose bounds are both -1.
		if (block < 0 || block < lowBlock || block > highBlock) {
			return false;
		}
		int p = BitmapUtils.bitbyte(block);
		byte x = bitmap[p - offset];
		int m = BitmapUtils.bitmask(block);
		return (x & m) != 0;
	}

	/**
	 * Scans upward from fb for the first block whose status differs from fb's, returning highBlock
	 * + 1 if none does, and Long.MAX_VALUE when fb already lies past highBlock.
	 */
	private long nextBlock(long fb) {
		boolean status = isBlockChanged(fb);

		if (fb > highBlock) {
			return Long.MAX_VALUE;
		}

		boolean tooHigh, isDifferent;

		for (long cb = fb; ; cb++) {
			tooHigh = cb > highBlock;
			if (tooHigh) {
				return cb;
			}

			boolean cbChanged = isBlockChanged(cb);

			isDifferent = cbChanged != status;
			if (isDifferent) {
				return cb;
			}
		}
	}

	public static void writeChangeBitmap(WritableByteChannel out, BitmapBlock b) throws IOException {
		// The 24-byte header holds block size (4), lowBlock (8), highBlock (8) and byte length
		// (4), followed by the trimmed bytes; offset is not written.
		ByteBuffer bitmapHeader = ByteBuffer.allocate(6 * 4);
		bitmapHeader.order(BitmapConstants.NETWORK_BYTE_ORDER);
		bitmapHeader.rewind();
		bitmapHeader.putInt(b.blocksize());
		bitmapHeader.putLong(b.lowBlock);
		bitmapHeader.putLong(b.highBlock);
		bitmapHeader.putInt(b.bitmap.length);
		bitmapHeader.flip();
		while (bitmapHeader.hasRemaining()) { // a single write may not drain the buffer
			out.write(bitmapHeader);
		}
		ByteBuffer bb = ByteBuffer.wrap(b.bitmap);
		while (bb.hasRemaining()) {
			out.write(bb);
		}
	}

	public static BitmapBlock readChangeBitmap(ReadableByteChannel in) throws IOException {
		ByteBuffer bitmapHeader = ByteBuffer.allocate(6 * 4);
		bitmapHeader.order(BitmapConstants.NETWORK_BYTE_ORDER);
		BufferUtils.readAll(in, bitmapHeader);
		int blockSize = bitmapHeader.getInt();
		long lowBlock = bitmapHeader.getLong();
		long highBlock = bitmapHeader.getLong();
		int len = bitmapHeader.getInt();

		// An empty body needs negative bounds, and a non-empty one needs ordered, non-negative
		// bounds whose byte span matches len; for example, blocks 9..24 cover bytes 1..3, so len
		// must be 3.
		if (len < 0) {
			throw new IOException(String.format("Invalid bitmap length %d", len));
		}
		if (len == 0) {
			if (lowBlock >= 0 || highBlock >= 0) {
				throw new IOException(String.format("Invalid empty bitmap bounds [%d,%d]", lowBlock, highBlock));
			}
		} else {
			if (lowBlock < 0 || highBlock < lowBlock || highBlock / 8 > Integer.MAX_VALUE
					|| highBlock / 8 - lowBlock / 8 + 1 != len) {
				throw new IOException(String.format("Invalid bitmap bounds [%d,%d] for length %d", lowBlock, highBlock, len));
			}
		}

		byte[] data = new byte[len];
		ByteBuffer bb = ByteBuffer.wrap(data);
		BufferUtils.readAll(in, bb);

		return new BitmapBlock(blockSize, lowBlock, highBlock, data);
	}
}
