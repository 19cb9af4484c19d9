/*
 * Parses an entry-list extent: a 16-byte header (other data, entry count, next link, reserved)
 * followed by that many 8-byte entries. Each entry holds a name offset and a contents offset.
 * BtDirectory and BtRename reuse this class and rename the first header int. All reads use
 * absolute indexes, so the payload's position is left unchanged.
 */
package com.welvolin.blockdelta.bitmaps.extent;

public class BtEntries extends BtStructure {
	
	private static final int INT_SIZE = Integer.SIZE / Byte.SIZE;
	private static final int OTHER_INDEX = 0;
	private static final int LENGTH_INDEX = OTHER_INDEX + INT_SIZE;
	private static final int NEXT_INDEX = LENGTH_INDEX + INT_SIZE;
	private static final int RESERVED_INDEX = NEXT_INDEX + INT_SIZE;
	private static final int ENTRY_START_INDEX = RESERVED_INDEX + INT_SIZE;
	private static final int ENTRY_SIZE = 2 * INT_SIZE;
	public static class Entry {
		public final int nameOffset;
		public final int contentsOffset;
		public Entry(int name, int content) {
			nameOffset = name;
			contentsOffset = content;
		}
		@Override
		public String toString() {
			return "[@"+nameOffset+",@"+contentsOffset+"]";
		}
	}
	
	public final int otherData;
	public final int length;
	public final int next;
	public final Entry[] entries;
	
	public BtEntries(BtExtent extent) {
		super(extent.extentOffset);
		otherData = extent.data.getInt(OTHER_INDEX);
		length = extent.data.getInt(LENGTH_INDEX);
		next = extent.data.getInt(NEXT_INDEX);
		// A 48-byte payload holds (48-16)/8 = 4 entries; a count below 0 or above this throws an
		// unchecked IndexOutOfBoundsException instead of reading past the payload.
		int maxEntries = (extent.data.capacity() - ENTRY_START_INDEX) / ENTRY_SIZE;
		if (length < 0 || length > maxEntries) {
			throw new IndexOutOfBoundsException("Entry count "+length+" does not fit extent @"+extent.extentOffset);
		}
		entries = new Entry[length];
		for (int i=0; i<length; i++)
		{
			// Entry i starts at byte 16 + 8*i; entry 2, for example, has its name at byte 32 and
			// its contents at byte 36.
			int nameIndex = (i*ENTRY_SIZE) + ENTRY_START_INDEX;
			int contentIndex = nameIndex + INT_SIZE;
			int name = extent.data.getInt(nameIndex);
			int content = extent.data.getInt(contentIndex);
			entries[i] = new Entry(name,content);
		}
	}
	
	@Override
	public String toString() {
		return String.format("N[@%6d:len=%d:next=@%d,other=%d]",extentOffset,length,next,otherData);
	}
}
