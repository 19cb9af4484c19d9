package com.welvolin.blockdelta.bitmaps.mock;

import com.welvolin.blockdelta.bitmaps.BlockBitmapsReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * Writes the gzip BT corpus files that {@link MockCorpus} reads: a 248-byte header in the layout
 * that BlockBitmapsHeader documents, then extents laid back to back. Its argument is the folder to
 * write to, src/main/resources by default.
 */
public class MockCorpusWriter {

	private static final int BLOCK_SIZE = 4096;

	private final ByteArrayOutputStream area = new ByteArrayOutputStream();

	public static void main(String[] args) throws IOException {
		File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
		write(dir, "changes", changes());
		write(dir, "rename_changes", rename(false));
		write(dir, "chain", chain());
		write(dir, "rename_chain", rename(true));
		write(dir, "many_files", manyFiles());
		write(dir, "rename_zip", renameZip());
		write(dir, "updatewriterelative", updateWriteRelative());
	}

	private static void write(File dir, String name, byte[] bt) throws IOException {
		OutputStream out = new GZIPOutputStream(new FileOutputStream(new File(dir, "bt_bitmaps_blockfilter-" + name + ".bt.gz")));
		try {
			out.write(bt);
		} finally {
			// Closing finishes the gzip trailer; without it the file cannot be read back.
			out.close();
		}
	}

	static byte[] changes() {
		MockCorpusWriter w = new MockCorpusWriter();
		int logs = w.dir(w.name("app.log"), w.file(6, 1, w.changes(0, 0, 1)));
		int root = w.dir(w.name("readme.txt"), w.file(1, 1, w.changes(1)),
				w.name("data.bin"), w.file(2, 1, w.changes(0x0f), 3, 1, w.changes(0, 0x80)),
				w.name("old.tmp"), w.file(4, 1, w.changes(6), 5, 2, 0),
				w.name("logs"), logs);
		return w.bt(root, w.freeList(), -1);
	}

	static byte[] chain() {
		MockCorpusWriter w = new MockCorpusWriter();
		// The second chain extent is written first, because the first one needs its offset.
		int second = w.chain(-1, 1, 0, 0x10);
		int root = w.dir(w.name("disk.vhd"), w.file(1, 7, w.chain(second, 0, 3)),
				w.name("small.txt"), w.file(2, 7, w.chain(-1, 0, 0, 1)));
		return w.bt(root, w.freeList(), -1);
	}

	/**
	 * A file renamed from another, that other renamed to it, and a directory whose entries were
	 * renamed (op 6, or 5 with chains) with an entry of the rename's own.
	 */
	static byte[] rename(boolean chains) {
		MockCorpusWriter w = new MockCorpusWriter();
		int op = chains ? 7 : 1;
		int renamed = w.extent(7, w.name("photos"), 1, -1, 0, w.name("a.jpg"), w.file(4, op, w.bitmap(chains, 2)));
		int albums = w.extent(5, w.file(3, chains ? 5 : 6, renamed), 1, -1, 0,
				w.name("b.jpg"), w.file(5, op, w.bitmap(chains, 4)));
		int root = w.dir(w.name("new.dat"), w.file(1, 4, w.name("old.dat"), 2, op, w.bitmap(chains, 1)),
				w.name("old.dat"), w.file(1, 3, w.name("new.dat")),
				w.name("albums"), albums);
		return w.bt(root, w.freeList(), -1);
	}

	/**
	 * MockCorpus.MANY_FILES_COUNT files in a root directory of two linked runs; file i changed block
	 * i % 8.
	 */
	static byte[] manyFiles() {
		MockCorpusWriter w = new MockCorpusWriter();
		int half = MockCorpus.MANY_FILES_COUNT / 2;
		int[][] runs = new int[2][2 * half];
		for (int i = 0; i < MockCorpus.MANY_FILES_COUNT; i++) {
			// MANY_FILES_COUNT must be even. With an odd count the last file indexes runs[2] and
			// throws.
			runs[i / half][2 * (i % half)] = w.name(String.format("file%04d.dat", i));
			runs[i / half][2 * (i % half) + 1] = w.file(i, 1, w.changes(1 << (i % 8)));
		}
		// The second run is written first so the first run can point to it.
		int second = w.extent(5, -1, half, -1, 0, runs[1]);
		return w.bt(w.extent(5, -1, half, second, 0, runs[0]), w.freeList(), -1);
	}

	static byte[] renameZip() {
		MockCorpusWriter w = new MockCorpusWriter();
		int root = w.dir(w.name("report.doc"), w.file(1, 1, w.changes(0x0f), 2, 2, 0),
				w.name("report.zip"), w.file(3, 4, w.name("report.zip.tmp"), 4, 1, w.changes(3)));
		return w.bt(root, w.freeList(), -1);
	}

	/**
	 * Write-relative ops and no free list; the header points at a debug chain of a write, a rename
	 * and a last plain write.
	 */
	static byte[] updateWriteRelative() {
		MockCorpusWriter w = new MockCorpusWriter();
		int root = w.dir(w.name("log.txt"), w.file(1, 1, w.changes(1), 2, 8, 8192, 3, 9, 4096));
		int write = w.extent(13, 512, 0L, 7, "log.txt");
		// Each debug extent points back to the one written before it, so they are written in this
		// order.
		int rename = w.extent(18, write, 7, 7, "log.tmp", "log.txt");
		int debug = w.extent(17, rename, 4096, 8192L, 7, "log.txt");
		return w.bt(root, BlockBitmapsReader.IGNORE_FREELIST, debug);
	}

	/**
	 * Appends an extent of the given flag whose payload is the parts, little-endian: Integer, Long,
	 * int[] and byte[] as they are, a String as null-terminated UTF-16LE.
	 */
	int extent(int flag, Object... parts) {
		// One extent holds at most 64 KiB; a larger payload throws BufferOverflowException.
		ByteBuffer b = ByteBuffer.allocate(64 * 1024).order(ByteOrder.LITTLE_ENDIAN);
		// Extent header: flag byte, three zero bytes, then an int length at offset 4, filled in
		// once the payload is written.
		b.put((byte) flag).put(new byte[3]).putInt(0);
		for (Object p : parts) {
			if (p instanceof Integer) {
				b.putInt((Integer) p);
			} else if (p instanceof Long) {
				b.putLong((Long) p);
			} else if (p instanceof int[]) {
				// The int view starts at the current position with little-endian order, but it
				// moves its own position, so the byte position is advanced by hand.
				b.asIntBuffer().put((int[]) p);
				b.position(b.position() + 4 * ((int[]) p).length);
			} else if (p instanceof byte[]) {
				b.put((byte[]) p);
			} else {
				// Any other part is written through toString. For example "a" becomes 61 00 00 00.
				b.put((p + "\0").getBytes(StandardCharsets.UTF_16LE));
			}
		}
		// The length includes the 8-byte header; name("a") gives 8 + 4 = 12.
		b.putInt(4, b.position());
		// Offsets are relative to the area. bt() puts the area after the 248-byte header, so the
		// file position is offset + 248.
		int offset = area.size();
		area.write(b.array(), 0, b.position());
		return offset;
	}

	/** A string pool extent holding the name; gives the name's offset. */
	int name(String name) {
		// The payload starts 8 bytes into the extent, so the offset points at the string itself.
		return extent(9, name) + 8;
	}

	/** A directory without operations, of (name, contents) offset pairs. */
	int dir(int... entries) {
		// The third int is the next run's offset, -1 for none; manyFiles sets it to link its two
		// runs.
		return extent(5, -1, entries.length / 2, -1, 0, entries);
	}

	/** A file of (sequence, operation, offset) triples. */
	int file(int... ops) {
		return extent(4, ops.length / 3, ops);
	}

	int changes(int... bitmap) {
		return extent(6, bytes(bitmap));
	}

	int chain(int next, int ridx, int... bitmap) {
		return extent(11, next, ridx, bytes(bitmap));
	}

	int bitmap(boolean chain, int bits) {
		return chain ? chain(-1, 0, bits) : changes(bits);
	}

	/** Two free extents of 32 and 64 bytes and the free list naming them. */
	int freeList() {
		// Each free extent is 8 header bytes plus 24 or 56, giving 32 and 64. They are written
		// before the list, so they lie ahead of it in the area.
		return extent(1, 2, extent(2, new byte[24]), extent(2, new byte[56]));
	}

	byte[] bt(int root, int freeList, int debug) {
		ByteBuffer b = ByteBuffer.allocate(248 + area.size()).order(ByteOrder.LITTLE_ENDIAN);
		// Block size, root, free list and debug offsets; the rest of the 248 bytes stays zero.
		b.putInt(BLOCK_SIZE).putInt(root).putInt(freeList).putInt(debug).position(248);
		b.put(area.toByteArray());
		return b.array();
	}

	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			// Only the low 8 bits are kept, so 0x80 is stored as byte -128.
			b[i] = (byte) values[i];
		}
		return b;
	}
}
