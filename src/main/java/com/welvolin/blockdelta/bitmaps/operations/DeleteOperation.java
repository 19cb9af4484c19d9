package com.welvolin.blockdelta.bitmaps.operations;

/**
 * Represents a delete operation within a bitmap file.
 */
public class DeleteOperation extends Operation {
	/**
	 * Carries only its sequence number; no bitmap.
	 */
	public DeleteOperation(int sequence) {
		super(sequence);
	}
	@Override
	public String toString() {
		return "s:"+sequence+" d";
	}
}
