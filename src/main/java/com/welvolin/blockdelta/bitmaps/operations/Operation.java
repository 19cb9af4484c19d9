package com.welvolin.blockdelta.bitmaps.operations;

/**
 * Represents an operation within the bitmap file.
 */
public abstract class Operation {
	/**
	 * Position of this operation in the bitmap file, printed by every toString.
	 */
	public final int sequence;
	public Operation(int sequence) {
		this.sequence = sequence;
	}
	@Override
	public abstract String toString();
}
