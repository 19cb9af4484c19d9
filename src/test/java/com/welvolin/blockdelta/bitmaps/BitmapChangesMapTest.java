/*
 * Exercises how BitmapChangesMap keys, merges, moves, removes and rewrites locations, and how it
 * checks drive markers. Expected keys go through loc so that they use this machine's separator.
 * The map lowercases and compresses the locations it is given, but it refuses null, empty and
 * trailing-separator names.
 */
package com.welvolin.blockdelta.bitmaps;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import static com.welvolin.blockdelta.bitmaps.changes.ChangeBitmapTest.block;
import static org.junit.Assert.*;

public class BitmapChangesMapTest {

    /** The location as the map keys it on this machine. */
    static String loc(String location) {
        // Only the separators are localised here, so callers pass locations that are already
        // lowercase, such as "c:/data/a.txt".
        return Separators.localiseSeparators(location);
    }

    /**
     * Reads bounds two at a time as lower and upper pairs; ranges(1, 5, 10, 20) appends [1,5) and
     * then [10,20).
     */
    static Ranges ranges(long... bounds) {
        Ranges r = new Ranges();
        for (int i = 0; i < bounds.length; i += 2) {
            r.append(bounds[i], bounds[i + 1]);
        }
        return r;
    }

    @Test
    public void storeMergesAtTheNormalisedLocation() {
        BitmapChangesMap m = new BitmapChangesMap();
        m.store("C:\\Data\\a.txt", block(1));
        // This location differs from the first one by backslashes, a doubled separator and case,
        // yet both blocks end up under the single key c:/data/a.txt.
        m.store("c:/data//A.txt", block(2));
        assertEquals(Collections.singleton(loc("c:/data/a.txt")), m.locations());
        assertEquals(block(1, 2), m.bitmap("C:/DATA/a.txt"));
        // A location that was never stored still yields a bitmap, one without changes, rather than
        // null.
        assertFalse(m.bitmap("c:/unknown").hasChanges());
    }

    @Test
    public void originIsRecordedOrTheLocationItself() {
        BitmapChangesMap m = new BitmapChangesMap();
        // The third argument records the origin, which is normalised like the location itself.
        m.store("c:/x/b", block(1), "C:\\Old\\b");
        m.store("c:/x/c", block(1));
        assertEquals(loc("c:/old/b"), m.origin("C:/X/B"));
        assertEquals(loc("c:/x/c"), m.origin("c:/x/c"));
        assertNull(m.origin("c:/x/none"));
        m.remove("c:/x/b");
        // After remove, a store with no origin makes origin fall back to the location itself, so
        // the old C:\Old\b origin does not survive.
        m.store("c:/x/b", block(2));
        assertEquals(loc("c:/x/b"), m.origin("c:/x/b"));
    }

    @Test
    public void moveTakesTheLocationAndItsChildrenOnly() {
        BitmapChangesMap m = new BitmapChangesMap();
        m.store("a/b", block(1));
        m.store("a/b/f1", block(2));
        m.store("a/b/sub/f2", block(3));
        m.store("a/bc/f3", block(4));
        m.store("z/stale", block(5));
        // a/bc shares the text prefix a/b but is not its child, so it stays put; z/stale, already
        // under the target, is gone after the move.
        m.move("a/b", "z");
        assertEquals(new HashSet<String>(Arrays.asList(loc("a/bc/f3"), loc("z"), loc("z/f1"), loc("z/sub/f2"))),
                m.locations());
        assertEquals(block(3), m.bitmap("z/sub/f2"));
        // The moved root's origin becomes its old location.
        assertEquals(loc("a/b"), m.origin("z"));
    }

    @Test
    public void removeTakesTheLocationAndItsChildrenOnly() {
        BitmapChangesMap m = new BitmapChangesMap();
        m.store("z/f1", block(1));
        m.store("z/sub/f2", block(2));
        m.store("zz/f", block(3));
        // The uppercase Z still matches the z entries, and zz/f survives because only z itself and
        // paths under z/ are removed.
        m.remove("Z");
        assertEquals(Collections.singleton(loc("zz/f")), m.locations());
    }

    @Test
    public void substReplacesTheFirstMatchingPrefix() {
        BitmapChangesMap m = new BitmapChangesMap();
        m.store("c:/data/a.txt", block(1));
        m.store("e:/keep", block(2));
        // c:/data/a.txt matches both "C:\Data" and "c:", but only the first match is replaced;
        // e:/keep matches neither and is left alone.
        m.subst(new String[]{"C:\\Data", "c:"}, new String[]{"D:/backup", "x:"});
        assertEquals(new HashSet<String>(Arrays.asList(loc("d:/backup/a.txt"), loc("e:/keep"))), m.locations());
        assertEquals(block(1), m.bitmap("d:/backup/a.txt"));
    }

    @Test
    public void markersVerifyByDriveLetterInAnyCase() {
        BitmapChangesMap m = new BitmapChangesMap();
        // Markers are given under a lowercase drive letter and range [10,20).
        m.markers(Collections.singletonMap('c', ranges(10, 20)));
        assertTrue(m.verify('C', 10, 19));
        assertTrue(m.verify('c', 15));
        // 20 is the open upper bound, so it fails; drive d has no ranges at all.
        assertFalse(m.verify('c', 20));
        assertFalse(m.verify('d', 15));
        Map<Character, Ranges> copy = m.markers();
        // The returned copy keys the drive in uppercase, and appending to it does not reach the
        // map, so 25 still fails verify.
        assertEquals(Collections.singleton('C'), copy.keySet());
        copy.get('C').append(20, 30);
        assertFalse(m.verify('c', 25));
    }

    @Test
    public void locationsMustBeNamedWithoutTrailingSeparator() {
        BitmapChangesMap m = new BitmapChangesMap();
        // null and the empty string fail with NullPointerException, not IllegalArgumentException.
        for (String bad : new String[]{null, ""}) {
            try {
                m.store(bad, block(1));
                fail(bad);
            } catch (NullPointerException expected) {
            }
        }
        // Any trailing separator, of either kind or doubled, is refused with
        // IllegalArgumentException.
        for (String bad : new String[]{"a/", "a\\", "a//"}) {
            try {
                m.store(bad, block(1));
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
        // None of the refused stores leaves an entry behind.
        assertTrue(m.locations().isEmpty());
    }
}
