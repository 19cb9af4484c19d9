package com.welvolin.blockdelta.bitmaps.operations;

import com.welvolin.blockdelta.bitmaps.Separators;

/**
 * Represents a move operation within a bitmap file.
 */
public class RenameOperation extends Operation {

	/** Determines whether this is a move-to or a move-from operation. */
	public final boolean movedTo;

	/** The name of the file being moved (from or to). */
	private final String related;

	/** The cached normalised form of {@link #related}. */
	private String normalised;

	public RenameOperation(int sequence, String related, boolean isMovedTo) {
		super(sequence);
		movedTo = isMovedTo;
		this.related = related;
		normalised = null;
	}

	/**
	 * Returns the normalised name of the related file, or null if there is none.
	 *
	 * @see Separators#normaliseLocation(String)
	 */
	public String related() {
		// A null name is returned as null without normalising and without caching.
		if (related == null) {
			return null;
		}
		// Normalised once on first call and cached, so later calls return the same string.
		if (normalised == null) {
			normalised = Separators.normaliseLocation(related);
		}
		return normalised;
	}

	@Override
	public String toString() {
		// Direction is printed as "to" or "from" by movedTo, with the normalised name.
		return "s:"+sequence+" " + (movedTo ? "to" : "from") + " r:{"+related()+"}";
	}
}
