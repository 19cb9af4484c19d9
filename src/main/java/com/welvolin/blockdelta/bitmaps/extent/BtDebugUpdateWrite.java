/*
 * Decodes a debug write record: an optional chain link, the write length, a 64-bit file offset,
 * the name length and then the UTF-16LE name. toString and formatName render the record for
 * logging, and BtDebugUpdateRename uses formatName too.
 */
package com.welvolin.blockdelta.bitmaps.extent;

import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class BtDebugUpdateWrite extends BtStructure {
	
	private static final int SIZEOF_UPDATEWRITE = 4 * Integer.SIZE / Byte.SIZE;
	private static final int SIZEOF_UPDATEWRITE_CHAIN = 5 * Integer.SIZE / Byte.SIZE;
	
	public final int next;
	
	public final String name;
	public final long offset;
	public final int length;

	public BtDebugUpdateWrite(BtExtent extent) {
		super(extent.extentOffset);
		int savelimit = extent.data.limit();
		extent.data.order(ByteOrder.LITTLE_ENDIAN);

		// The header is 4+4+8+4 = 20 bytes with the chain link and 16 without it.
		int sizeof = ((extent.flag == BtExtent.BT_EXTENT_DEBUG_UPDATEWRITE_CHAIN) ? SIZEOF_UPDATEWRITE_CHAIN : SIZEOF_UPDATEWRITE);
		
		// Non-chain records have no link field, so next is INVALID_OFFSET and the reads begin with
		// length.
		next = ((extent.flag == BtExtent.BT_EXTENT_DEBUG_UPDATEWRITE_CHAIN) ? extent.data.getInt() : INVALID_OFFSET);
		length = extent.data.getInt();
		offset = extent.data.getLong();
		int name_len = extent.data.getInt();

		Charset unicode = Charset.forName(BtString.UNICODE_CHARSET_NAME);

		extent.data.position(sizeof);
		extent.data.limit(extent.data.position() + BtString.SIZEOF_WIDECHAR*name_len);
		CharBuffer cb = unicode.decode(extent.data);
		name = cb.toString();
		
		// The limit is restored and the position returned to 0, so later parsers of this extent
		// start at the payload's start.
		extent.data.rewind();
		extent.data.limit(savelimit);
		extent.data.position(0);
	}

	@Override
	public String toString() {
		return String.format("U[@%6d:@%6d:%22d:%10d:%s]", extentOffset, next, offset, length, formatName(name));
	}

	static String formatName(String name) {
		// A null name prints bare as null; any other name is wrapped in double quotes.
		return (name == null) ? "null" : String.format("\"%s\"",name);
	}
}
