package com.welvolin.blockdelta.bitmaps;

/**
 * Identity of a packed path is its full string form; reference is its integer id within the owning
 * PackedPaths.
 */
public interface PackedPath {
    /** The integer reference to this packed path. */
    public int reference();

    @Override
    public boolean equals(Object o);
    @Override
    public int hashCode();

    @Override
    public String toString();
}
