/*
 * Tests ChangeBitmap through its two builder kinds from BitmapBuilders, block and chain, and
 * through the fixed BitmapMaximal and BitmapMinimal. Each test turns block indexes into a bitmap
 * with block() or chain(), then queries it by byte offset, which is the index times BS. The tests
 * cover membership, bounds, counts, next, union, isSubset and equality, plus the rule that block
 * and chain bitmaps mix only when one side is empty.
 */
package com.welvolin.blockdelta.bitmaps.changes;

import com.welvolin.blockdelta.bitmaps.BitmapBuilder;
import com.welvolin.blockdelta.bitmaps.ChangeBitmap;
import org.junit.Test;

import static org.junit.Assert.*;

public class ChangeBitmapTest {

    /**
     * Block size in bytes given to every builder; block b covers offsets b * BS to (b + 1) * BS -
     * 1.
     */
    public static final int BS = 4096;
    /** The first block of a chain's second run (ridx 1). */
    static final long RUN = 32768 * 8;

    public static ChangeBitmap block(long... blocks) {
        return build(BitmapBuilders.newBlockInstance(BS), blocks);
    }

    static ChangeBitmap chain(long... blocks) {
        return build(BitmapBuilders.newChainInstance(BS), blocks);
    }

    /**
     * Sets each index on the fresh builder before toBitmap, so order does not matter; a repeated
     * index only makes set report true.
     */
    private static ChangeBitmap build(BitmapBuilder builder, long... blocks) {
        for (long b : blocks) {
            builder.set(b);
        }
        return builder.toBitmap();
    }

    @Test
    public void blockBitmapAnswersFromItsBlocks() {
        ChangeBitmap b = block(3, 4, 5, 9);
        assertTrue(b.isChanged(3 * BS));
        // Blocks 3, 4 and 5 form one run covering 3 * BS to 6 * BS - 1, so offset 6 * BS falls in
        // unchanged block 6.
        assertTrue(b.isChanged(6 * BS - 1));
        assertFalse(b.isChanged(6 * BS));
        assertEquals(3 * BS, b.minChanged());
        assertEquals(9 * BS, b.maxChanged());
        assertEquals(4, b.changes());
        // next returns the next offset where the changed state flips: from changed 3 * BS to the
        // run's end at 6 * BS, from unchanged 6 * BS to changed 9 * BS, and Long.MAX_VALUE once no
        // change is left.
        assertEquals(6 * BS, b.next(3 * BS));
        assertEquals(9 * BS, b.next(6 * BS));
        assertEquals(Long.MAX_VALUE, b.next(10 * BS));
    }

    @Test
    public void emptyBitmapsCountNoChange() {
        ChangeBitmap b = BitmapBuilders.newBlockInstance(BS).toBitmap();
        assertEquals(0, b.changes());
        assertFalse(b.hasChanges());
        assertTrue(b.toString().contains(" 0/1="));
        assertEquals(0, BitmapBuilders.newChainInstance(BS).toBitmap().changes());
        // A BitmapMinimal also counts zero changes.
        assertEquals(0, new BitmapMinimal(BS).changes());
    }

    @Test
    public void blockBuilderSetsAndClears() {
        BitmapBuilder builder = BitmapBuilders.newBlockInstance(BS);
        // set reports whether the block was already set, false then true; clear reports true
        // because 100 was set, leaving only block 2.
        assertFalse(builder.set(100));
        assertTrue(builder.set(100));
        builder.set(2);
        assertTrue(builder.clear(100));
        ChangeBitmap b = builder.toBitmap();
        assertEquals(1, b.changes());
        assertEquals(2 * BS, b.maxChanged());
    }

    @Test
    public void chainBitmapAnswersAcrossRuns() {
        // Blocks 0 and 1 sit in the first run and RUN + 5 in the second, so the queries cross
        // runs.
        ChangeBitmap c = chain(0, 1, RUN + 5);
        assertTrue(c.isChanged(0));
        assertTrue(c.isChanged((RUN + 5) * BS));
        assertFalse(c.isChanged(2 * BS));
        assertEquals(0, c.minChanged());
        assertEquals((RUN + 5) * BS, c.maxChanged());
        assertEquals(3, c.changes());
        assertEquals(2 * BS, c.next(0));
        assertEquals((RUN + 5) * BS, c.next(2 * BS));
    }

    @Test
    public void chainNextScansLaterPacksAndRunsFromTheirStart() {
        assertEquals(16 * BS, chain(16).next(2 * BS));
        assertEquals((RUN + 1) * BS, chain(RUN + 1).next(30 * BS));
        // The changed blocks RUN - 1 and RUN straddle the run boundary, yet next from RUN - 1
        // still reaches the run's end at RUN + 1.
        assertEquals((RUN + 1) * BS, chain(RUN - 1, RUN).next((RUN - 1) * BS));
        assertEquals((RUN + 3) * BS, chain(1, RUN + 3).next((RUN - 1) * BS));
    }

    @Test
    public void unionMergesWithoutChangingEitherSide() {
        ChangeBitmap a = block(1, 2);
        // union returns a new bitmap and leaves a unchanged; block 2, set on both sides, counts
        // once.
        ChangeBitmap u = a.union(block(2, 40));
        assertEquals(block(1, 2, 40), u);
        assertEquals(2, a.changes());

        ChangeBitmap c = chain(1);
        ChangeBitmap cu = c.union(chain(RUN));
        assertEquals(chain(1, RUN), cu);
        assertEquals(2, cu.changes());
        assertEquals(1, c.changes());
    }

    @Test
    public void subsetMeansTheOtherIsContained() {
        // a.isSubset(b) holds when every block of b is in a, so the receiver is the larger side.
        assertTrue(block(1, 2, 9).isSubset(block(2, 9)));
        assertFalse(block(2, 9).isSubset(block(1, 2, 9)));
        assertTrue(chain(1, 2).isSubset(chain(2)));
        assertFalse(chain(2).isSubset(chain(1, 2)));
        assertFalse(chain(1).isSubset(chain(RUN + 1)));
    }

    @Test
    public void equalityIsByChangedBlocks() {
        assertEquals(block(7, 1), block(1, 7));
        assertNotEquals(block(1), block(2));
        assertEquals(chain(RUN, 1), chain(1, RUN));
        // Block 100 is set and then cleared, so this bitmap must equal chain(1) and hash the same.
        BitmapBuilder longer = BitmapBuilders.newChainInstance(BS);
        longer.set(1);
        longer.set(100);
        longer.clear(100);
        assertEquals(chain(1), longer.toBitmap());
        assertEquals(chain(1).hashCode(), longer.toBitmap().hashCode());
        assertNotEquals(chain(1), chain(RUN + 1));
        assertNotEquals(block(1), chain(1));
    }

    @Test
    public void blockAndChainMixOnlyWhenEmpty() {
        // Crossing kinds throws IllegalStateException when both sides have changes, but an empty
        // other side is accepted and yields the receiver's blocks.
        try {
            block(1).union(chain(1));
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            chain(1).union(block(1));
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            chain(1).isSubset(block(1));
            fail();
        } catch (IllegalStateException expected) {
        }
        assertEquals(chain(1), chain(1).union(block()));
        assertEquals(block(1), block(1).union(chain()));
    }

    @Test
    public void trivialBitmapsAbsorbOrYield() {
        // BitmapMaximal counts every offset as changed; union with it returns that same instance,
        // and it contains any bitmap.
        BitmapMaximal max = new BitmapMaximal(BS);
        BitmapMinimal min = new BitmapMinimal(BS);
        assertTrue(max.isChanged(123456789L));
        assertEquals(0, max.minChanged());
        assertEquals(Long.MAX_VALUE, max.maxChanged());
        assertSame(max, block(1).union(max));
        assertSame(max, chain(1).union(max));
        assertTrue(max.isSubset(block(1)));

        assertFalse(min.isChanged(0));
        assertFalse(min.hasChanges());
        ChangeBitmap b = block(1);
        // A union with BitmapMinimal returns the receiver itself, while the minimal bitmap is not
        // a subset even of itself.
        assertSame(b, b.union(min));
        assertFalse(min.isSubset(min));

        assertEquals(new BitmapMinimal(BS), min);
        assertNotEquals(max, min);
    }
}
