/*
 * Reads a zero-terminated UTF-16LE string that starts at a byte offset in a buffer, and stops at
 * the buffer's limit when no terminator occurs.
 */
package com.welvolin.blockdelta.bitmaps.extent;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class BtString {

	public static final String UNICODE_CHARSET_NAME = "UTF-16LE";
	public static final int SIZEOF_WIDECHAR = Character.SIZE / Byte.SIZE;
	
	public final int offset;
	public final String value;
	
	public BtString(ByteBuffer data, int offset) {
		int savelimit = data.limit();
		this.offset = offset;
		data.position(offset);
		int length = 0;
		// The terminator test works in either byte order, since a zero char is two zero bytes;
		// length counts the chars before it.
		while(data.hasRemaining() && data.getChar() != '\0') {
			length++;
		}
		data.position(offset);
		// For "AB" at offset 10, length is 2, so decoding is limited to bytes 10 to 13.
		data.limit(offset + SIZEOF_WIDECHAR*length);
		Charset unicode = Charset.forName(UNICODE_CHARSET_NAME);
		CharBuffer cb = unicode.decode(data);
		value = cb.toString();
		data.limit(savelimit);
		// The position is reset to 0, not to where it was on entry.
		data.position(0);
	}

	@Override
	public String toString() {
		return "@"+offset+":"+value;
	}
}
