package com.welvolin.blockdelta.bitmaps.mock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;

/**
 * Extracts a list of prepared files containing mock bitmap content.
 */
public class MockCorpus {

	public final static int MANY_FILES_COUNT = 6000;
	/** 1 KiB in integer bytes = 1024 */
	public static final int KiB = 1024;
	/** 1 MiB in integer bytes = 1048576 */
	public static final int MiB = KiB * KiB;

	/**
	 * A set of pre-generated changes zipped to save space.
	 */
	public static File extractChangesBitmapFile() throws IOException {
		return extractBitmapFile("/bt_bitmaps_blockfilter-changes.bt.gz");
	}

	/**
	 * Returns a bitmaps file consisting of changes with a rename in their history.
     */
	public static File extractChangesRenameBitmapFile() throws IOException {
		return extractBitmapFile("/bt_bitmaps_blockfilter-rename_changes.bt.gz");
	}

    /**
	 * A set of pre-generated chains zipped to save space.
	 */
	public static File extractChainsBitmapFile() throws IOException {
		return extractBitmapFile("/bt_bitmaps_blockfilter-chain.bt.gz");
	}

	/**
	 * Returns a bitmaps file consisting of chains with a rename in their history.
	 */
	public static File extractChainsRenameBitmapFile() throws IOException {
		return extractBitmapFile("/bt_bitmaps_blockfilter-rename_chain.bt.gz");
	}

	/**
	 * A set of pre-generated bitmaps for many files zipped to save space.
	 */
	public static File extractManyFilesBitmapFile() throws IOException {
		return extractBitmapFile("/bt_bitmaps_blockfilter-many_files.bt.gz");
	}

	/**
	 * Returns a bitmaps file consisting of a zip instead of the original file and a rename.
	 */
	public static File extractZipRenameBitmapFile() throws IOException {
		return extractBitmapFile("/bt_bitmaps_blockfilter-rename_zip.bt.gz");
	}

    public static ByteBuffer loadZipRenameBitmapFile() throws IOException {
        return loadBitmapFile("/bt_bitmaps_blockfilter-rename_zip.bt.gz");
    }

	/**
	 * Returns an example that uses a write-relative-eof operation.
	 */
	public static ByteBuffer loadUpdateWriteRelativeEOFBitmapFile() throws IOException {
		return loadBitmapFile("/bt_bitmaps_blockfilter-updatewriterelative.bt.gz");
	}

    private static ByteBuffer loadBitmapFile(String name) throws IOException {
	    // Starts at just over 1 MiB so typical corpora decompress without the array regrowing.
	    ByteArrayOutputStream btout = new ByteArrayOutputStream(MiB + KiB);
	    try {
            extractBitmapFile(name, btout);
            return ByteBuffer.wrap(btout.toByteArray());
        } finally {
	        if (btout != null) {
                btout.close();
            }
        }
    }

    private static File extractBitmapFile(final String name) throws IOException {
		FileOutputStream btout = null;
		try {
			// A new temp file is created per call, so repeated extraction never shares or
			// overwrites a file; the caller owns its deletion.
			File bitmapFile = File.createTempFile("bt_", ".bt");
			btout = new FileOutputStream(bitmapFile);
			extractBitmapFile(name, btout);
			return bitmapFile;
		} finally {
			if (btout != null) {
				// Closing in finally releases the handle even if decompression fails, though the
				// partly written temp file stays behind.
				btout.close();
			}
		}
	}

	private static void extractBitmapFile(String name, OutputStream btout) throws IOException {
		InputStream btin = null;
		GZIPInputStream btgz = null;
		try {
			// Resource names start with "/" so they resolve from the classpath root, not this
			// package; a missing resource yields null, which GZIPInputStream rejects.
			btin = MockCorpus.class.getResourceAsStream(name);
			btgz = new GZIPInputStream(btin);
			byte[] buf = new byte[4 * KiB];
			// read returns -1 only at end of stream; a zero-length read writes nothing and loops
			// again.
			for (int len = btgz.read(buf) ; len >= 0 ; len = btgz.read(buf)) {
				btout.write(buf, 0, len);
			}
		} finally {
			if (btin != null) {
				// The raw stream is closed first, then the gzip wrapper, which closes it again.
				btin.close();
			}
			if (btgz != null) {
				btgz.close();
			}
		}
	}
}
