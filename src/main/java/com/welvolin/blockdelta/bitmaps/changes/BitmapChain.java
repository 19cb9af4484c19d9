/*
 * Tracks changed 4 KiB blocks as a singly linked list of runs sorted by run index. Each run owns a
 * byte array where bit b of byte p marks block p*8+b within that run. Offsets are split into run,
 * pack and block indexes by fixed shifts. set, update and prepareRun create runs and grow arrays
 * on demand, so missing runs and bytes past an array's end read as unchanged. The stream methods
 * write and read the block size, then index, length and bytes for each run, then a -1 terminator.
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

/**
 * Represents bitmaps as chain of lists with packed block elements in
 * within each indexed range.
 * 
 */
public class BitmapChain extends AbstractChangeBitmap implements ChangeBitmap {

	private static final long BT_BLOCK_SIZE = 4096;	// 4KiB bitmap block size
	private static final long BT_PACK_SIZE = 8;		// 8 blocks per pack
	/**
	 * One run spans 32768 packs of 8 blocks, which is 262144 blocks or 1 GiB at 4 KiB, matching
	 * the shift of 30 in offsetToRidx and of 18 in blockToRidx.
	 */
	private static final long BT_RUN_SIZE = 32768;	// packs per run

	/**
	 * Runs are kept by prepareRun in strictly ascending ridx order with no duplicates; this is
	 * null until the first run is created.
	 */
	private Run root;

	/**
	 * A byte array shorter than BT_RUN_SIZE is normal, because packs past its end count as
	 * unchanged and update and set only ever grow it.
	 */
	private class Run {
		
		public final int ridx;
		public byte[] bitmap;
		public Run next;
		
		public Run(int ridx, byte[] bitmap) {
			this.ridx = ridx;
			this.bitmap = bitmap;
			this.next = null;
		}

		@Override
		public String toString() {
			return String.format("|%6d/%6d| #%3d", BufferUtils.bitCount(bitmap), 8 * bitmap.length, ridx);
		}

	}

	public BitmapChain(int blocksize) {
		super(blocksize);
		// This is checked only with assertions enabled; all index math below assumes 4096-byte
		// blocks.
		assert blocksize == BT_BLOCK_SIZE;
		this.root = null;
	}

	/**
	 * Returns the offset where the changed state first flips after the block at offset, or
	 * Long.MAX_VALUE if it never flips. For example, with blocks 0..9 set in run 0, next(0) finds
	 * block 0 changed, looks for a clear bit and returns 10*4096 = 40960.
	 */
	@Override
	public long next(long offset) {
		int ridx = offsetToRidx(offset);
		long pidx = offsetToPidx(offset);
		long block = offsetToBlock(offset);
		Run found = null;
		for (Run current = root; current != null; current = current.next) {
			if (current.ridx >= ridx) {
				found = current;
				break;
			}
		}
		if (found == null) {
			return Long.MAX_VALUE;
		}
		boolean changed = false;
		if (found.ridx == ridx) {
			int mask = BitmapUtils.bitmask(block);
			int pack = (int) (pidx % BT_RUN_SIZE);
			if (pack < found.bitmap.length) {
				changed = ((found.bitmap[pack] & mask) != 0);
			}
		}
		// The flag is inverted so the helper looks for the opposite state of the starting block.
		// After a run's last block the scan goes on in the runs that follow it.
		Run from = found.ridx < blockToRidx(block + 1) ? found.next : found;
		// With no later run, a changed block is followed by an unchanged one, so the flip is at
		// block+1; an unchanged block is never followed by a change.
		if (from == null) {
			return changed ? blockToOffset(block + 1) : Long.MAX_VALUE;
		}
		return next(from, block + 1, !changed);
	}

	/**
	 * With changed true it returns the first set bit, skipping gaps between runs. With changed
	 * false it returns the first clear bit, where a byte past an array's end, a missing run index
	 * or the list end all count as clear.
	 */
	private long next(Run run, long block, boolean changed) {
		assert run != null;
		int ridx = blockToRidx(block);
		long pidx = blockToPidx(block);
		assert run.ridx >= ridx;
		if (changed) {
			// A later run than the block's is scanned from its start.
			int p = run.ridx == ridx ? (int) (pidx % BT_RUN_SIZE) : 0;
			int b = run.ridx == ridx ? (int) (block % BT_PACK_SIZE) : 0;
			for (  ; run != null; run = run.next) {
				for ( ; p < run.bitmap.length; p++) {
					if (run.bitmap[p] != 0) {
						for (  ; b < 8; b++) {
							int m = 1 << b;
							if ((run.bitmap[p] & m) != 0) {
								return offsetOf(b, p, run.ridx);
							}
						}
					}
					b = 0;
				}
				p = 0;
				b = 0;
			}
			return Long.MAX_VALUE;
		}
		int r = ridx;
		int p = (int) (pidx % BT_RUN_SIZE);
		int b = (int) (block % BT_PACK_SIZE);
		for (  ; run != null && run.ridx == r; r++, run = run.next) {
			for ( ; p < run.bitmap.length; p++) {
				for (  ; b < 8; b++) {
					int m = 1 << b;
					if ((run.bitmap[p] & m) == 0) {
						return offsetOf(b, p, r);
					}
				}
				b = 0;
			}
			// A short array leaves p at its length, which is the first implicitly clear pack; only
			// a full run carries the search into the following run.
			if (p < BT_RUN_SIZE) {
				return offsetOf(b, p, r);
			}
			p = 0;
			b = 0;
		}
		return offsetOf(b, p, r);
	}

	private  long offsetOf(int block, int pack, int ridx) {
		return blockToOffset(block + pack * BT_PACK_SIZE +
							 ridx * BT_PACK_SIZE * BT_RUN_SIZE);
	}

	@Override
	public boolean isSubset(ChangeBitmap other) {
		if (other == null) {
			return false;
		}
		if (!(other instanceof BitmapChain)) {
			if (other.hasChanges()) {
				throw new IllegalStateException("Unable to mix block bitmap with chain bitmap");
			}
			other = new BitmapChain(other.blocksize());
		}
		Run l = this.root;
		for (Run x = ((BitmapChain) other).root; x != null; x = x.next) {
			if (!hasChanges(x)) {
				continue;
			}
			if (l == null) {
				return false;
			}
			// Both lists ascend by ridx, so l only moves forward and the check is a single merge
			// pass.
			for ( ; (l != null && l.ridx < x.ridx); l = l.next) {
				// look for beginning of range
			}
			if (l == null || l.ridx != x.ridx) {
				return false;
			}
			for (int i = 0; i < x.bitmap.length; i++) {
				if (x.bitmap[i] != 0) {
					if (i >= l.bitmap.length) {
						return false;
					}
					if (((l.bitmap[i] | x.bitmap[i]) != l.bitmap[i])) {
						return false;
					}
				}
			}
		}
		return true;
	}

	@Override
	public ChangeBitmap union(ChangeBitmap other) {
		if (other == null) {
			return null;
		}
		if (other instanceof BitmapMaximal || other instanceof BitmapMinimal) {
			return other.union(this);
		} else if (other instanceof BitmapChain) {
			// fallthrough
		} else {
			if (other.hasChanges()) {
				throw new IllegalStateException(String.format("Unable to mix bitmap representations: %s with %s",
						this.getClass().getSimpleName(),
						other.getClass().getSimpleName()));
			}
			other = new BitmapChain(other.blocksize());
		}
		BitmapChain otherChain = (BitmapChain) other;
		BitmapChain copy = clone();
		for (Run x = otherChain.root; x != null; x = x.next) {
			copy.update(x.ridx, x.bitmap);
		}
		return copy;
	}

	/**
	 * ORs bitmap into run ridx, creating the run and widening its array first. The array never
	 * shrinks, so merging 4 bytes into a 10-byte run keeps all 10 bytes.
	 */
	public void update(int ridx, byte[] bitmap) {
		assert bitmap.length <= BT_RUN_SIZE;
		Run target = prepareRun(ridx);
		if (target.bitmap.length < bitmap.length) {
			byte[] grown = new byte[bitmap.length];
			System.arraycopy(target.bitmap, 0, grown, 0, target.bitmap.length);
			target.bitmap = grown;
		}
		for (int i = 0; i < bitmap.length; i++) {
			target.bitmap[i] |= bitmap[i];
		}
	}

	/**
	 * Sets or clears one block and returns its previous state. Even a clear creates the run and
	 * grows its array up to the block's pack.
	 */
	protected boolean set(long block, boolean isChanged) {
		// get run
		int ridx = blockToRidx(block);
		BitmapChain.Run c = prepareRun(ridx);
		// get pack
		long pidx = blockToPidx(block);
		// For example, block 262153 lies in run 1 and pack 32769, so p is 1 and the array grows to
		// at least 2 bytes.
		long r_pidx_low = ridxToPidx(ridx);
		int p = (int)(pidx - r_pidx_low);
		if (c.bitmap.length <= p) {
			byte[] b = new byte[p + 1];
			System.arraycopy(c.bitmap, 0, b, 0, c.bitmap.length);
			c.bitmap = b;
		}
		// set bit
		boolean wasChanged = (c.bitmap[p] & BitmapUtils.bitmask(block)) != 0;
		if (isChanged) {
			c.bitmap[p] |= BitmapUtils.bitmask(block);
		} else {
			c.bitmap[p] &= ~BitmapUtils.bitmask(block);
		}
		return wasChanged;
	}

	/**
	 * Returns the run for ridx. A new empty run goes before the first run with a larger index, or
	 * at the end, which keeps the list sorted. An empty list gets it as root, and the loop then
	 * finds it.
	 */
	protected Run prepareRun(int ridx) {
		if (this.root == null) {
			this.root = new Run(ridx, new byte[0]);
		}
		Run l = null;
		Run c = null;
		for (Run x = this.root; x != null; ) {
			if (x.ridx == ridx) {
				c = x;
				break;
			} else if (x.ridx < ridx) {
				l = x;
				x = x.next;
				continue;
			} else if (x.ridx > ridx) {
				c = new Run(ridx, new byte[0]);
				c.next = x;
				if (l == null) {
					this.root = c;
				} else {
					assert l.next == x;
					l.next = c;
				}
				break;
			}
		}
		if (c == null) {
			assert l != null;
			assert l.ridx < ridx;
			assert l.next == null;
			c = new Run(ridx, new byte[0]);
			l.next = c;
		}
		return c;
	}

	@Override
	public BitmapChain clone() {
		BitmapChain c = new BitmapChain(this.blocksize);
		for (Run x = this.root; x != null; x = x.next) {
			c.update(x.ridx, Arrays.copyOf(x.bitmap, x.bitmap.length));
		}
		return c;
	}

	@Override
	public int blocksize() {
		return this.blocksize;
	}

	@Override
	public boolean isChanged(long offset) {
		int ridx = offsetToRidx(offset);
		long pidx = offsetToPidx(offset);
		long block = offsetToBlock(offset);
		for (Run x = this.root; x != null; x = x.next) {
			if (x.ridx == ridx) {
				long r_pidx_low = ridxToPidx(x.ridx);
				int p = (int)(pidx - r_pidx_low);
				if (p >= x.bitmap.length || x.bitmap[p] == 0) {
					return false;
				}
				int m = BitmapUtils.bitmask(block);
				return (x.bitmap[p] & m) != 0;
			}
		}
		return false;
	}

	@Override
	public long minChanged() {
		Run l;
		int pidx = 0;
		for (l = this.root; l != null; l = l.next) {
			for (pidx = 0; pidx < l.bitmap.length; pidx++) {
				if (l.bitmap[pidx] != 0) {
					break;
				}
			}
			if (pidx < l.bitmap.length) {
				break;
			}
		}
		if (l == null) {
			return 0;
		} else {
			if (pidx < 0 || pidx >= l.bitmap.length) {
				return 0;
			}
			int b = Integer.lowestOneBit(0xff & l.bitmap[pidx]);
			int n = packBlock(b);
			return ridxToOffset(l.ridx) + 
					pidxToOffset(pidx) +
					blockToOffset(n);
		}
	}

	@Override
	public long maxChanged() {
		Run l;
		Run h = this.root;
		int pidx = 0;
		// highest changed pack within h
		int hpidx = -1;
		for (l = this.root; l != null; l = l.next) {
			for (pidx = l.bitmap.length - 1; pidx >= 0; pidx--) {
				if (l.bitmap[pidx] != 0) {
					break;
				}
			}
			if (pidx >= 0) {
				h = l;
				hpidx = pidx;
			}
		}
		if (h == null) {
			return 0;
		}
		if (hpidx < 0 || hpidx >= h.bitmap.length)  {
			return 0;
		}
		// The 0xff mask keeps a byte such as 0x80 from sign-extending into a negative int, whose
		// highest bit would make packBlock return -1.
		int b = Integer.highestOneBit(0xff & h.bitmap[hpidx]);
		int n = packBlock(b);
		return ridxToOffset(h.ridx) +
				pidxToOffset(hpidx) +
				blockToOffset(n);
	}

	/**
	 * Maps a one-bit mask to its bit index 0..7, which is the block within the pack; any other
	 * value gives -1.
	 */
	private int packBlock(int b) {
		assert Integer.bitCount(b) == 1;
		switch(b)  {
			case 0x01: return 0;
			case 0x02: return 1;
			case 0x04: return 2;
			case 0x08: return 3;
			case 0x10: return 4;
			case 0x20: return 5;
			case 0x40: return 6;
			case 0x80: return 7;
			default: return -1;
		}
	}

	@Override
	public boolean hasChanges() {
		for (Run x = this.root; x != null; x = x.next) {
			if (hasChanges(x)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public long changes() {
		long count = 0;
		for (Run x = this.root; x != null; x = x.next) {
			for (byte b : x.bitmap) {
				int bi = 0xff & b;
				count += Integer.bitCount(bi);
			}
		}
		return count;
	}

	private boolean hasChanges(Run x) {
		for (byte b : x.bitmap) {
			if (b != 0) {
				return true;
			}
		}
		return false;
	}

	private int offsetToRidx(long offset) {
		return (int)(offset >> 30);
	}

	private long offsetToPidx(long offset) {
		return (offset >> 15);
	}

	private long offsetToBlock(long offset) {
		return (offset >> 12);
	}

	private long blockToOffset(long block) {
		return block * BT_BLOCK_SIZE;
	}

	private long blockToPidx(long block) {
		return block >> 3;
	}

	private int blockToRidx(long block) {
		return (int)(block >> 18);
	}

	private long pidxToBlock(long pidx) {
		return pidx * BT_PACK_SIZE;
	}

	private long ridxToPidx(int ridx) {
		return ridx * BT_RUN_SIZE;
	}

	private long pidxToOffset(long pidx) {
		return blockToOffset(pidxToBlock(pidx));
	}

	private long ridxToBlock(int ridx) {
		return ridx * BT_RUN_SIZE * BT_PACK_SIZE;
	}
	private long ridxToOffset(int ridx) {
		return blockToOffset(ridxToBlock(ridx));
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		for (Run x = this.root; x != null; x = x.next) {
			int localResult = 1;
			boolean hasLocalChanges = false;
			for (byte b : x.bitmap) {
				localResult = prime * localResult + b;
				if (b != 0) {
					hasLocalChanges = true;
				}
			}
			if (hasLocalChanges) {
				for (int i = 0; i < BT_RUN_SIZE - x.bitmap.length; i++) {
					localResult = prime * localResult + 0;
				}
				localResult = prime * localResult + x.ridx;
				result = prime * result + localResult;
			}
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof BitmapChain)) {
			return false;
		}
		BitmapChain o = (BitmapChain) obj;
		if (!this.isSubset(o)) {
			return false;
		}
		if (!o.isSubset(this)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		long c = changes();
		long lowBlock = BitmapUtils.block(this.blocksize, minChanged());
		long highBlock = BitmapUtils.block(this.blocksize, maxChanged());
		long span = (highBlock - lowBlock + 1);
		return String.format("[%06d,%06d] %d/%d=%.2f (%.2f) C",
				lowBlock, highBlock, c, span,
				((double) c / span),
				((double) c / (highBlock + 1)));
	}

	/**
	 * fixed holds two ints. Each write loops because a channel may accept only part of a buffer.
	 */
	public static void writeChangeBitmap(WritableByteChannel out, BitmapChain b) throws IOException {
		ByteBuffer fixed = ByteBuffer.allocate(2 * Integer.SIZE / 8);
		fixed.order(BitmapConstants.NETWORK_BYTE_ORDER);
		fixed.clear();
		fixed.putInt(b.blocksize);
		fixed.flip();
		while (fixed.hasRemaining()) {
			out.write(fixed);
		}
		for (Run x = b.root; x != null; x = x.next) {
			fixed.clear();
			fixed.putInt(x.ridx);
			fixed.putInt(x.bitmap.length);
			fixed.flip();
			while (fixed.hasRemaining()) {
				out.write(fixed);
			}
			ByteBuffer buffer = ByteBuffer.wrap(x.bitmap);
			while (buffer.hasRemaining()) {
				out.write(buffer);
			}
		}
		fixed.clear();
		fixed.putInt(-1);
		fixed.flip();
		while (fixed.hasRemaining()) {
			out.write(fixed);
		}
	}
	
	/**
	 * A negative index ends the list and lengths outside 0..32768 are rejected. A repeated index
	 * is ORed into the earlier run by update.
	 */
	public static BitmapChain readChangeBitmap(ReadableByteChannel in) throws IOException {
		ByteBuffer fixed = ByteBuffer.allocate(Integer.SIZE / 8);
		fixed.order(BitmapConstants.NETWORK_BYTE_ORDER);
		int bs = readInt(in, fixed);
		BitmapChain c = new BitmapChain(bs);
		for (int ridx = readInt(in, fixed); ridx >= 0; ridx = readInt(in, fixed)) {
			int blen = readInt(in, fixed);
			if (blen < 0 || blen > BT_RUN_SIZE) {
				throw new IOException("Invalid bitmap run length: " + blen);
			}
			byte[] data = new byte[blen];
			ByteBuffer buffer = ByteBuffer.wrap(data);
			readFully(in, buffer);
			c.update(ridx, data);
		}
		return c;
	}
	
	private  static int readInt(ReadableByteChannel in, ByteBuffer fixed) throws IOException {
		readFully(in, fixed);
		return fixed.getInt();
	}
	
	/**
	 * Loops on short reads and fails at end of stream, then flips the buffer so readInt's getInt
	 * starts at position 0.
	 */
	private static void readFully(ReadableByteChannel in, ByteBuffer fixed) throws IOException {
		fixed.clear();
		while (fixed.hasRemaining()) {
			int r = in.read(fixed);
			if (r < 0) {
				throw new IOException("Unexpected end-of-stream");
			}
		}
		fixed.flip();
	}

}
