/*
 * Reads one extent from a buffer holding the whole bitmap. The header is a one-byte type flag,
 * three reserved bytes and a four-byte size that counts the header as well. Once the offset, size
 * and flag pass their checks, the bytes after the header are exposed as a little-endian slice,
 * which the Bt* parsers take as input. The debug parsers check for the _CHAIN types, whose records
 * carry a leading next link.
 */
package com.welvolin.blockdelta.bitmaps.extent;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BtExtent extends BtStructure {
	
	public static final int BT_EXTENT_NONE                      = 0x00;
	public static final int BT_EXTENT_FREELIST                  = 0x01;
	public static final int BT_EXTENT_FREE                      = 0x02;
	public static final int BT_EXTENT_ALLOCATED                 = 0x03;
	public static final int BT_EXTENT_FILE                      = 0x04;
	public static final int BT_EXTENT_DIRECTORY                 = 0x05;
	public static final int BT_EXTENT_CHANGES                   = 0x06;
	public static final int BT_EXTENT_RENAME                    = 0x07;
	public static final int BT_EXTENT_STRINGLIST                = 0x08;
	public static final int BT_EXTENT_STRINGPOOL                = 0x09;
	public static final int BT_EXTENT_STRINGPOOL_REVERSE        = 0x0a;
	public static final int BT_EXTENT_CHAIN                     = 0x0b;

	public static final int BT_EXTENT_DEBUG_UPDATENOP           = 0x0c;
	public static final int BT_EXTENT_DEBUG_UPDATEWRITE         = 0x0d;
	public static final int BT_EXTENT_DEBUG_UPDATERENAME        = 0x0e;
	public static final int BT_EXTENT_DEBUG_UPDATEDELETE        = 0x0f;
	
	public static final int BT_EXTENT_DEBUG_UPDATENOP_CHAIN     = 0x10;
	public static final int BT_EXTENT_DEBUG_UPDATEWRITE_CHAIN   = 0x11;
	public static final int BT_EXTENT_DEBUG_UPDATERENAME_CHAIN  = 0x12;
	public static final int BT_EXTENT_DEBUG_UPDATEDELETE_CHAIN  = 0x13;

	public static final int BT_EXTENT_LAST_VALID                = 0x13;

	/**
	 * flag + reserved + size; the size field includes these 8 bytes.
	 */
	public static final int BT_EXTENT_HEADER_SIZE               = 1+3+4;
	
	public final byte flag;
	public final byte reserved[];
	public final int  size;
	@SuppressWarnings("all")
	public final ByteBuffer data;
	
	public BtExtent(ByteBuffer buf, int offset) throws BtException {
		super(offset);
		// TODO: we should be getting the bitmap.size from the superblock, and 
		// verifying that the flags and sizes look sane using that size as a max value.
		// Basically, we should be validating ALL sub-buffers (i.e. headers) in this manner.
		int len = -1;
		// Both stay at -1 until they are read, so an underflow message shows which fields were
		// reached.
		int end = -1;
		try {
			reserved = new byte[3];
			// An offset equal to the capacity passes this check, but the flag read below then
			// underflows and is reported through the catch.
			if (offset < 0 || offset > buf.capacity()) {
	    		throw new BtException("WARNING! buf = "+buf+" extent @"+offset);
			}
			buf.position(offset);
			flag = buf.get();
			buf.get(reserved);
			len = buf.getInt();
			size = len;
			end = offset+len;
			// The flag is a signed byte, so it is compared unsigned: 0x80 and above are invalid too.
			if (len < 0 || end > buf.capacity() || (flag & 0xff) > BT_EXTENT_LAST_VALID) {
	    		throw new BtException("WARNING! buf = "+buf+" extent @"+offset+" flag = "+flag+" size = "+len+" end = "+end);
			}
			// With offset 100 and size 40, the slice covers bytes 108 to 139, a 32-byte payload.
			buf.position(offset+BT_EXTENT_HEADER_SIZE);
			buf.limit(end);
			data = buf.slice();
			data.order(ByteOrder.LITTLE_ENDIAN);
			// The full limit is restored so the caller's buffer can be read at other offsets; its
			// position is left just after the header.
			buf.limit(buf.capacity());
	    } catch (BufferUnderflowException e) {
	    	throw new BtException(String.format("Error while loading extent @%08d len=%d end=%d capacity=%d",offset,len,end,buf.capacity()),e);
	    }
	}

	@Override
	public String toString() {
		return String.format("E[@%6d:%2d:%5d]",extentOffset,flag,size);
	}
}
