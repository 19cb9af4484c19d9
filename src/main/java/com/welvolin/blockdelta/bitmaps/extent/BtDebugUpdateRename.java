/*
 * Decodes a debug rename record from an extent. The record holds an optional chain link, the
 * lengths of the old and new names, and then both UTF-16LE names, each followed by a one-char
 * terminator. Afterwards the buffer's limit is restored and its position reset to 0, so the same
 * extent can be parsed again.
 */
package com.welvolin.blockdelta.bitmaps.extent;

import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class BtDebugUpdateRename extends BtStructure {
	
	private static final int SIZEOF_UPDATERENAME = 2 * Integer.SIZE / Byte.SIZE;
	private static final int SIZEOF_UPDATERENAME_CHAIN = 3 * Integer.SIZE / Byte.SIZE;
	
	public final int next;
	
	public final String nameFrom;
	public final String nameTo;

	public BtDebugUpdateRename(BtExtent extent) {
		super(extent.extentOffset);
		int savelimit = extent.data.limit();
		extent.data.order(ByteOrder.LITTLE_ENDIAN);

		// The chain variant adds a leading next int, so its names start at byte 12 instead of 8.
		int sizeof = ((extent.flag == BtExtent.BT_EXTENT_DEBUG_UPDATERENAME_CHAIN) ? SIZEOF_UPDATERENAME_CHAIN : SIZEOF_UPDATERENAME);
		
		// The relative reads start at the payload's current position, which must be 0 here.
		next = ((extent.flag == BtExtent.BT_EXTENT_DEBUG_UPDATERENAME_CHAIN) ? extent.data.getInt() : INVALID_OFFSET);
		int nameFrom_len = extent.data.getInt();
		int nameTo_len = extent.data.getInt();

		Charset unicode = Charset.forName(BtString.UNICODE_CHARSET_NAME);

		extent.data.position(sizeof);
		extent.data.limit(extent.data.position() + BtString.SIZEOF_WIDECHAR*nameFrom_len);
		CharBuffer cb = unicode.decode(extent.data);
		nameFrom = cb.toString();
		
		// The limit is widened before the position moves, because a position may not pass the
		// current limit.
		extent.data.limit(extent.data.capacity());
		// This skips nameFrom and its terminator: with sizeof 8 and nameFrom_len 3, nameTo starts
		// at byte 8+2*4 = 16.
		extent.data.position(sizeof+BtString.SIZEOF_WIDECHAR*(nameFrom_len+1));
		extent.data.limit(extent.data.position() + BtString.SIZEOF_WIDECHAR*nameTo_len);
		cb = unicode.decode(extent.data);
		nameTo = cb.toString();
		
		extent.data.limit(savelimit);
		extent.data.position(0);
	}

	@Override
	public String toString() {
		return String.format("R[@%6d:@%6d:%s --> %s]",
				extentOffset,
				next,
				BtDebugUpdateWrite.formatName(nameFrom),
				BtDebugUpdateWrite.formatName(nameTo));
	}
}
