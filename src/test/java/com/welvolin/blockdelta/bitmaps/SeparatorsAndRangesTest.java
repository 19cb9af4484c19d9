/*
 * Checks Separators' normalising, localising and compressing of locations, and the half-open
 * interval checks of Ranges, including the arguments that Ranges refuses.
 */
package com.welvolin.blockdelta.bitmaps;

import org.junit.Test;

import static org.junit.Assert.*;

public class SeparatorsAndRangesTest {

    @Test
    public void separatorsAreLowerCasedLocalisedAndCompressed() {
        String s = Separators.LOCAL_SEPARATOR;
        // normaliseLocation lowercases, collapses mixed runs such as "\/" into one separator and
        // localises it.
        assertEquals("c:" + s + "a" + s + "b" + s + "c", Separators.normaliseLocation("C:\\A//b\\/c"));
        // localiseSeparators keeps case and only swaps the separators.
        assertEquals("a" + s + "B" + s + "c", Separators.localiseSeparators("a\\B/c"));
        // compressSeparators keeps the separator kind and only collapses repeats.
        assertEquals("a/b\\c", Separators.compressSeparators("a///b\\\\c"));
        assertNull(Separators.normaliseLocation(""));
        assertNull(Separators.localiseSeparators(null));
    }

    @Test
    public void rangesAreHalfOpenAndVerifyEveryMarker() {
        Ranges r = new Ranges();
        r.append(0, 5);
        // [10,10) is empty, so marker 10 fails even though it is the bound.
        r.append(10, 10);
        assertTrue(r.verify(0, 4));
        assertFalse(r.verify(4, 5));
        assertFalse(r.verify(10));
        // verify with no markers is true, but a null array is false.
        assertTrue(r.verify());
        assertFalse(r.verify((long[]) null));
        assertEquals("[0,5)[10,10)", r.toString());
    }

    @Test(expected = IllegalArgumentException.class)
    public void rangeUpperBoundBelowLowerIsRefused() {
        new Ranges().append(5, 3);
    }

    @Test(expected = IllegalArgumentException.class)
    public void negativeRangeIsRefused() {
        // A range whose bounds are both negative is refused even though its order is valid.
        new Ranges().append(-2, -1);
    }
}
