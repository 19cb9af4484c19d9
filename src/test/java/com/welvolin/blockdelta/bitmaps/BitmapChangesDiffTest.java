/*
 * Checks that iterating a BitmapChangesDiff of two BitmapChangesMap instances yields one (type,
 * location) pair for every location in either map. The pairs come grouped by type in the order
 * SAME, LEFT_SUBSET, RIGHT_SUBSET, DIFFERENT, LEFT_ONLY, RIGHT_ONLY, and are sorted by location
 * within each type.
 */
package com.welvolin.blockdelta.bitmaps;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.welvolin.blockdelta.bitmaps.BitmapChangesDiff.Type.*;
import static com.welvolin.blockdelta.bitmaps.changes.ChangeBitmapTest.block;
import static org.junit.Assert.assertEquals;

public class BitmapChangesDiffTest {

    @Test
    public void everyLocationIsClassifiedInTypeThenLocationOrder() {
        BitmapChangesMap left = new BitmapChangesMap();
        BitmapChangesMap right = new BitmapChangesMap();
        left.store("same", block(1));
        right.store("same", block(1));
        // Left holds block 1 and right holds blocks 1 and 2, so the left bitmap lies inside the
        // right one; the smallright entries below are the mirror case.
        left.store("smallleft", block(1));
        right.store("smallleft", block(1, 2));
        left.store("smallright", block(1, 2));
        right.store("smallright", block(2));
        left.store("diff", block(1));
        right.store("diff", block(2));
        // only2 is stored before only1, so the expected only1-then-only2 order shows that
        // locations are sorted rather than kept in insertion order.
        left.store("only2", block(1));
        left.store("only1", block(1));
        right.store("right", block(1));

        List<String> seen = new ArrayList<String>();
        for (Pair<BitmapChangesDiff.Type, String> p : new BitmapChangesDiff(left, right)) {
            seen.add(p.first + " " + p.second);
        }
        assertEquals(Arrays.asList("SAME same", "LEFT_SUBSET smallleft", "RIGHT_SUBSET smallright",
                "DIFFERENT diff", "LEFT_ONLY only1", "LEFT_ONLY only2", "RIGHT_ONLY right"), seen);
    }
}
