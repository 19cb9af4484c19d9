/*
 * Compares two BitmapChanges location by location and holds one (Type, location) pair per location
 * in a sorted set. Locations on both sides are classified by comparing their bitmaps, and
 * locations on only one side become LEFT_ONLY or RIGHT_ONLY. A Progress callback is told about
 * each location as it is visited, left side first, then right.
 */
package com.welvolin.blockdelta.bitmaps;

import com.welvolin.blockdelta.bitmaps.changes.BitmapChanges;

import java.util.Set;
import java.util.TreeSet;

public class BitmapChangesDiff extends
    TreeSet<Pair<BitmapChangesDiff.Type, String>> {

  public interface Progress {
    public void progress(boolean left, String location);
  }

  public enum Type {
    UNKOWN, SAME, LEFT_SUBSET, RIGHT_SUBSET, DIFFERENT, LEFT_ONLY, RIGHT_ONLY;
  }

  private static final long serialVersionUID = 1L;

  public BitmapChangesDiff(final BitmapChanges left, final BitmapChanges right) {
    // Uses a progress callback that ignores every call.
    this(left, right, new Progress() {
      @Override
      public void progress(boolean left, String location) {
        return;
      }
    });
  }

  public BitmapChangesDiff(final BitmapChanges left, final BitmapChanges right,
      final Progress progress) {
    // Signals the start with a null location before any location is compared.
    progress.progress(true, null);
    Set<String> leftLocations = left.locations();
    Set<String> rightLocations = right.locations();
    for (String l : leftLocations) {
      progress.progress(true, l);
      if (rightLocations.contains(l)) {
        ChangeBitmap lb = left.bitmap(l);
        ChangeBitmap rb = right.bitmap(l);
        // Equality is tested first, then lb.isSubset(rb), then rb.isSubset(lb); DIFFERENT is
        // recorded only when none holds.
        if (lb.equals(rb)) {
          add(new Pair<Type, String>(Type.SAME, l));
        } else if (lb.isSubset(rb)) {
          add(new Pair<Type, String>(Type.RIGHT_SUBSET, l));
        } else if (rb.isSubset(lb)) {
          add(new Pair<Type, String>(Type.LEFT_SUBSET, l));
        } else {
          add(new Pair<Type, String>(Type.DIFFERENT, l));
        }
      } else {
        add(new Pair<Type, String>(Type.LEFT_ONLY, l));
      }
    }
    // The second pass reports every right location to progress but adds only those missing on the
    // left, since shared ones were classified above.
    for (String l : rightLocations) {
      progress.progress(false, l);
      if (!leftLocations.contains(l)) {
        add(new Pair<Type, String>(Type.RIGHT_ONLY, l));
      }
    }
  }

}
