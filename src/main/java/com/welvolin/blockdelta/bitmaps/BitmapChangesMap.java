/*
 * Keeps one ChangeBitmap per location in sorted maps, with an optional origin location per entry
 * and a Ranges per drive letter. Every location passes through Separators.normaliseLocation and
 * then checkLocation, so keys are normalised, non-empty and never end in a slash or backslash.
 * store unions into any existing bitmap, while move and remove act on a location and everything
 * below it, using the sorted order to find that subtree as one run of keys.
 */
package com.welvolin.blockdelta.bitmaps;

import com.welvolin.blockdelta.bitmaps.changes.BitmapBuilders;
import com.welvolin.blockdelta.bitmaps.changes.BitmapChanges;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class BitmapChangesMap implements BitmapChanges {
  /**
   * Sorted so a location and all keys beginning with it are adjacent, which move and remove rely
   * on.
   */
  private final SortedMap<String, ChangeBitmap> bitmaps =
      new TreeMap<String, ChangeBitmap>();
  /**
   * origin() falls back to the location itself when this map has no entry for it.
   */
  private final SortedMap<String, String> origins =
      new TreeMap<String, String>();
  /**
   * Keyed by upper-case letter so verify can look up either case.
   */
  private final SortedMap<Character, Ranges> ranges =
      new TreeMap<Character, Ranges>();

  @Override
  public void subst(String[] prefixes, String[] replacements) {
    // Rewrites bitmap keys only; origins and ranges keep their old keys.
    BitmapSubstitutions substs = new BitmapSubstitutions(prefixes, replacements);
    substs.subst(this.bitmaps);
  }

  @Override
  public void markers(Map<Character, Ranges> ranges) {
    this.ranges.clear();
    for (Map.Entry<Character, Ranges> e : ranges.entrySet()) {
      // If the input holds both cases of a letter, whichever comes later in iteration wins.
      this.ranges.put(Character.toUpperCase(e.getKey()), e.getValue());
    }
  }

  @Override
  public void store(String location, ChangeBitmap bitmap) {
    String nlocation = Separators.normaliseLocation(location);

    checkLocation(nlocation);

    ChangeBitmap b = bitmaps.get(nlocation);
    // A location that holds no bitmap keeps no origin from a bitmap removed or moved before.
    if (b == null)
      origins.remove(nlocation);
    // Storing twice accumulates changed blocks through union instead of replacing the earlier
    // bitmap.
    ChangeBitmap m = b == null ? bitmap : bitmap.union(b);
    bitmaps.put(nlocation, m);
  }

  @Override
  public void store(String location, ChangeBitmap bitmap, String origin) {
    store(location, bitmap);

    // A null origin leaves any origin already recorded for the location in place.
    if (origin != null) {
      String nlocation = Separators.normaliseLocation(location);
      checkLocation(nlocation);

      String norigin = Separators.normaliseLocation(origin);
      checkLocation(norigin);

      origins.put(nlocation, norigin);
    }
  }


  @Override
  public void move(String fromLocation, String toLocation) {
    String nfromLocation = Separators.normaliseLocation(fromLocation);
    String ntoLocation = Separators.normaliseLocation(toLocation);
    checkLocation(nfromLocation);
    checkLocation(ntoLocation);

    // Read before anything moves; null when the source holds no bitmap. Only the destination
    // itself gets this origin, moved descendants get none.
    String fromLocationOrigin = origin(nfromLocation);
    origins.put(ntoLocation, fromLocationOrigin);

    // Clears the whole destination subtree so no old entry below it survives beside the moved
    // ones.
    remove(ntoLocation);

    // Moved entries are added after the loop because putting into bitmaps while iterating its tail
    // view would break the iterator, and new keys could land inside the range being scanned.
    Map<String, ChangeBitmap> staged = new HashMap<String, ChangeBitmap>();
    SortedMap<String, ChangeBitmap> t = bitmaps.tailMap(nfromLocation);
    String nfromLocationDir = nfromLocation + Separators.LOCAL_SEPARATOR;
    for (Iterator<Map.Entry<String, ChangeBitmap>> i = t.entrySet().iterator(); i
        .hasNext();) {
      Map.Entry<String, ChangeBitmap> e = i.next();
      String l = e.getKey();
      // Example: moving a to c turns a into c and a + separator + x into c + separator + x, while
      // a sibling such as ab stays.
      if (l.equals(nfromLocation) || l.startsWith(nfromLocationDir)) {
        ChangeBitmap b = e.getValue();
        i.remove();
        String n = ntoLocation + l.substring(nfromLocation.length());
        staged.put(n, b);
      } else if (!l.startsWith(nfromLocation)) {
        break;
      }
    }
    bitmaps.putAll(staged);
  }

  @Override
  public void remove(String location) {
    String nlocation = Separators.normaliseLocation(location);
    checkLocation(nlocation);

    String nlocationDir = nlocation + Separators.LOCAL_SEPARATOR;

    SortedMap<String, ChangeBitmap> t = bitmaps.tailMap(nlocation);
    for (Iterator<Map.Entry<String, ChangeBitmap>> i = t.entrySet().iterator(); i
        .hasNext();) {
      Map.Entry<String, ChangeBitmap> e = i.next();
      String l = e.getKey();
      // Same subtree rule as move; removing through the tail view's iterator deletes from bitmaps,
      // while origin entries remain until store finds the location empty.
      if (l.equals(nlocation) || l.startsWith(nlocationDir)) {
        i.remove();
      } else if (!l.startsWith(nlocation)) {
        break;
      }
    }
  }

  @Override
  public ChangeBitmap bitmap(String location) {

    String nlocation = Separators.normaliseLocation(location);
    checkLocation(nlocation);

    // A missing location yields a bitmap from a new builder at the default block size instead of
    // null, and nothing is added to the map.
    ChangeBitmap b = bitmaps.get(nlocation);
    if (b == null) {
      BitmapBuilder cbb = BitmapBuilders.newInstance(BitmapConstants.DEFAULT_BLOCK_SIZE);
      return cbb.toBitmap();
    }
    return b;
  }

  @Override
  public String origin(String location) {

    String nlocation = Separators.normaliseLocation(location);
    checkLocation(nlocation);

    // Null for a location holding no bitmap, even if an origin entry lingers.
    if (bitmaps.containsKey(nlocation)) {
      String ol = origins.get(nlocation);
      return ol == null ? nlocation : ol;
    }

    return null;
  }

  @Override
  public Set<String> locations() {
    // Live sorted view of the keys; removing through it also drops the bitmaps.
    return bitmaps.keySet();
  }

  public Set<Map.Entry<String, ChangeBitmap>> entries() {
    return bitmaps.entrySet();
  }

  @Override
  public boolean verify(char driveLetter, long... usns) {
    char driveUpper = Character.toUpperCase(driveLetter);
    Ranges driveRanges = ranges.get(driveUpper);
    // An unknown drive fails verification instead of passing.
    if (driveRanges == null) {
      return false;
    } else {
      return driveRanges.verify(usns);
    }
  }

  @Override
  public Map<Character, Ranges> markers() {
    // Returns a new map of new Ranges objects, so adding or removing entries in it leaves this
    // map's markers alone.
    SortedMap<Character, Ranges> copy = new TreeMap<Character, Ranges>();
    for (Map.Entry<Character, Ranges> e : ranges.entrySet()) {
      copy.put(e.getKey(), new Ranges(e.getValue()));
    }
    return copy;
  }

  /**
   * Called on the normalised form, so it checks the string actually used as a key.
   */
  private static void checkLocation(String location) {
    if (location == null)
      throw new NullPointerException("Location was null");

    if (location.isEmpty())
      throw new IllegalArgumentException("Location is empty");

    if (location.endsWith("/"))
      throw new IllegalArgumentException("Location ends with '/' {" + location
          + "}");

    if (location.endsWith("\\"))
      throw new IllegalArgumentException("Location ends with '\\' {" + location
          + "}");
  }

}
