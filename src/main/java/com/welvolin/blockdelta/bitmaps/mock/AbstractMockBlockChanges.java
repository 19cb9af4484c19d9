package com.welvolin.blockdelta.bitmaps.mock;

import com.welvolin.blockdelta.bitmaps.BlockChanges.JournalState;
import com.welvolin.blockdelta.bitmaps.BlockChangesStatus;
import com.welvolin.blockdelta.bitmaps.BufferUtils;
import com.welvolin.blockdelta.bitmaps.NativeBlockChanges;
import com.sun.jna.Memory;
import com.sun.jna.StringArray;
import com.sun.jna.ptr.IntByReference;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Base implementation of {@link NativeBlockChanges} that returns
 * {@link BlockChangesStatus#EMPTY} where there are no changes
 * <em>AND</em> returns {@link #MOCK_AVAILABLE} for available bytes
 * in order for client code to stop polling.
 */
public abstract class AbstractMockBlockChanges implements NativeBlockChanges {

	/**
	 * Fixed value reported by available(), so any positive watermark up to 100 is reached on the
	 * first poll.
	 */
	public final static int MOCK_AVAILABLE = 100;

	private final File bitmapFile;
	private int journal = JournalState.Disabled.code;

	public AbstractMockBlockChanges(final File bitmapFile) throws IOException {
		this.bitmapFile = bitmapFile;
		this.bitmapFile.deleteOnExit();
	}

	public int dataSize() {
		// Assumes the file carries a 248-byte header ahead of the data; a file shorter than that
		// gives a negative size, and one over 2 GiB overflows the int cast.
		return ((int) bitmapFile.length()) - 248;
	}

	public int available() {
		return MOCK_AVAILABLE;
	}

	@Override
	public int bt_changes_connect(Memory context, int drivesCount, StringArray drives) {
		// NOOP connect
		return 0;
	}

	@Override
	public int bt_changes_disconnect(Memory context) {
		// NOOP disconnect
		return 0;
	}

	@Override
	public int bt_journal_configure(Memory context, int toggle, IntByReference oldToggle) {
		// REPORT THE STATE BEFORE THE CALL, AND CHANGE IT UNLESS QUERIED
		oldToggle.setValue(journal);
		if (toggle != JournalState.Query.code) journal = toggle;
		return 0;
	}

	@Override
	public int bt_journal_poll(Memory context, int availableWatermark, int bufferSize, Memory buffer) {
		// MOCK JOURNAL FUNCTIONALITY: THE CHANGES WHILE JOURNALING, ELSE NONE
		if (journal != JournalState.Enabled.code) return BlockChangesStatus.EMPTY.code;
		return bt_changes_poll(context, availableWatermark, 0, null, bufferSize, buffer);
	}

	@Override
	public int bt_changes_poll(Memory context, int availableWatermark, final int markerCount, final long[] markers, int bufferSize, Memory buffer) {
		// MOCK THE NATIVE IMPLEMENTATION
		if (availableWatermark < 0 || context == null || buffer == null) {
			return BlockChangesStatus.BAD_ARGUMENT.code;
		} else if (availableWatermark != 0 && available() >= availableWatermark) {
			// REPORT NO CHANGES ONCE THE WATERMARK IS REACHED
			return BlockChangesStatus.EMPTY.code;
		} else {
			// READ THE MOCK CONTENT
			final ByteBuffer m = buffer.getByteBuffer(0L, bufferSize);
			ByteBuffer b = null;
			try {
				b = BufferUtils.mapFile(bitmapFile);
			} catch (IOException e) {
				// A mapping failure is reported as ERROR rather than thrown, keeping the
				// native-style int return.
				e.printStackTrace();
				return BlockChangesStatus.ERROR.code;
			}
			// RESET BUFFERS.
			b.rewind();
			m.rewind();
			m.put(b);
			return BlockChangesStatus.OK.code;
		}
	}

	/**
	 * Deletion here and deleteOnExit in the constructor both try to remove the temp file;
	 * whichever runs second finds it gone.
	 */
	@Override
	protected void finalize() {
		// CLEAN UP THE BITMAP FILE
		clear();
	}

	/**
	 * Returns true only when an existing file was actually deleted; a missing file gives false.
	 */
	protected boolean clear() {
		if (bitmapFile != null && bitmapFile.exists()) {
			return bitmapFile.delete();
		}
		return false;
	}
}
