package com.welvolin.blockdelta.bitmaps;

/**
 * A bitmap represents a collection of of bits corresponding to blocks ("sectors"), which
 * are marked as active or inactive within the bitmap. Active means changed or
 * modified, while inactive means that the block is the same as some prior stored state.
 */
public interface ChangeBitmap extends Cloneable {
    /**
     * What is the width of a single block in bytes?
     * @return a positive non-zero integral number of bytes, that is typically a power of 2.
     */
    int blocksize();

    /**
     * Is the value at logical given index equal to one?
     * @param i a non-negative integer.
     * @return true if corresponding bit at given index is one, else false if zero.
     */
    boolean isChanged(long i);

    /**
     * What is the index of the next non-zero bit greater than or equal to i, implying the
     * index of the first/next block to change.
     *
     * @param i a non-negative integer.
     * @return index of the next bit set to one.
     */
    long next(long i);

    /**
     * Minimum value of an index for which the bit is one.
     *
     * @return the first bit set to one, or -1 if no bits are set.
     */
    long minChanged();

    /**
     * Maximum value of an index for which the bit is one.
     *
     * @return the index of the bit set to one, or -1 if not bits are set.
     */
    long maxChanged();

    /**
     * Does this instance contain any changes?
     *
     * @return true if this instance contains changes, else false.
     */
    boolean hasChanges();



    /**
     * Test if this bitmap is a subset of the specific bitmap.
     * @param other a non-null potential super set of this bitmap.
     * @return true is this bitmap is a subset of specified bitmap, else false.
     */
    boolean isSubset(ChangeBitmap other);

    /**
     * The union of this bitmap and the specified bitmap. That is, a ChangeBitmap that has changes
     * when either this bitmap or given bitmap has changes.
     *
     * @param other a non-null bitmap to union with this bitmap.
     * @return the union of both bitmaps
     */
    ChangeBitmap union(ChangeBitmap other);

    /**
     * @return the number of changes in this bitmap
     */
    long changes();

    /**
     * Narrows Object.clone to a public method that returns ChangeBitmap.
     */
    ChangeBitmap clone();

    /**
     * Compute a hash code for this change bitmap.
     *
     * @return the hash code.
     */
    @Override
    int hashCode();

    @Override
    boolean equals(Object other);

    @Override
    String toString();
}
