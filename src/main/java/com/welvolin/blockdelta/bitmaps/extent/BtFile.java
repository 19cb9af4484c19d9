/*
 * Parses a file extent: an entry count at payload byte 0, then that many 12-byte entries of
 * sequence, operation code and offset. The BT_OP_* constants name the operation codes stored in
 * Entry.operation. All reads use absolute indexes, so the payload position is left unchanged.
 */
package com.welvolin.blockdelta.bitmaps.extent;

public class BtFile extends BtStructure {

	public static final int BT_OP_NOP               =0x00000000;
	public static final int BT_OP_CHANGES           =0x00000001;
	public static final int BT_OP_DELETE            =0x00000002;
	public static final int BT_OP_RENAME_TO         =0x00000003;
	public static final int BT_OP_RENAME_FROM       =0x00000004;
	public static final int BT_OP_RENAME_ENTRIES_TO =0x00000005;
	public static final int BT_OP_RENAME_ENTRIES_FROM=0x00000006;
	public static final int BT_OP_CHAIN             =0x00000007;
	public static final int BT_OP_WRITE_RELATIVE_EOF=0x00000008;
	public static final int BT_OP_WRITE_RELATIVE_POINTER=0x00000009;
	
	private static final int INT_SIZE = Integer.SIZE / Byte.SIZE;
	private static final int ENTRY_SIZE = 3 * INT_SIZE;
	private static final int ENTRY_START = INT_SIZE;
	public static class Entry {
		public final int sequence;
		public final int operation;
		public final int offset;

		public Entry(int sequence, int operation, int offset) {
			this.sequence = sequence;
			this.operation = operation;
			this.offset = offset;
		}

		@Override
		public String toString() {
			return "["+sequence+","+operation+",@"+offset+"]";
		}
	}
	
	public final int length;
	public final Entry[] entries;
	public BtFile(BtExtent extent) {
		super(extent.extentOffset);
		length = extent.data.getInt(0);
		// A 40-byte payload fits (40-4)/12 = 3 entries; a count outside 0 to that maximum throws
		// IndexOutOfBoundsException before any entry is read.
		int maxEntries = (extent.data.capacity() - ENTRY_START) / ENTRY_SIZE;
		if (length < 0 || length > maxEntries) {
			throw new IndexOutOfBoundsException("Entry count "+length+" does not fit extent @"+extent.extentOffset);
		}
		entries = new Entry[length];
		for (int i=0; i<length; i++)
		{
			// Entry 1 occupies bytes 16 to 27: sequence at 16, operation at 20 and offset at 24.
			int sequenceIndex = (i*ENTRY_SIZE) + ENTRY_START;
			int operationIndex = sequenceIndex + INT_SIZE;
			int offsetIndex = operationIndex + INT_SIZE;
			int sequence = extent.data.getInt(sequenceIndex);
			int operation = extent.data.getInt(operationIndex);
			int offset = extent.data.getInt(offsetIndex);
			entries[i] = new Entry(sequence,operation,offset);
		}
	}
}
