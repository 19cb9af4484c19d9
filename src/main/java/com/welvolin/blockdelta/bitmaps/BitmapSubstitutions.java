/*
 * Rewrites location keys by replacing the first matching prefix from a list with its paired
 * replacement, and moves map entries to the rewritten keys. Prefixes are tried in array order and
 * only the first match applies.
 */
package com.welvolin.blockdelta.bitmaps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class BitmapSubstitutions {
  private final String[] prefixes;
  private final String[] replacements;

  public BitmapSubstitutions(String[] prefixes, String[] replacements) {
    this.prefixes = prefixes;
    this.replacements = replacements;
    assert(prefixes != null && replacements != null && prefixes.length == replacements.length);
  }

  /**
   * Changes are collected first because the key set cannot be modified while iterating it. All
   * removals run before any put, so a new key equal to another old key being moved is not lost; a
   * new key equal to an unmoved key overwrites that entry.
   */
  public <V> void subst(Map<String, V> bitmaps) {
    SortedMap<String, V> updates = new TreeMap<>();
    List<String> removals = new ArrayList<>();
    for (String l : bitmaps.keySet()) {
      String ls = subst(l);
      // Reference comparison works because subst returns the same String instance when no prefix
      // matches; a match counts as a change even if the text is unchanged.
      if (ls != l) {
        removals.add(l);
        updates.put(ls, bitmaps.get(l));
      }
    }

    for (String l : removals) {
      bitmaps.remove(l);
    }

    for (Map.Entry<String, V> el : updates.entrySet()) {
      bitmaps.put(el.getKey(), el.getValue());
    }
  }

  public String subst(String location) {
    for (int i = 0; i < prefixes.length; i++) {
      String ls = subst(location, prefixes[i], replacements[i]);
      if (ls != location) {
        return ls;
      }
    }
    return location;
  }

  private static String subst(String location, String prefix, String replacement) {
    String l = Separators.normaliseLocation(location);
    String p = Separators.normaliseLocation(prefix);
    String r = Separators.normaliseLocation(replacement);
    // A plain string prefix, so prefix a also matches ab. The kept tail is cut from the original
    // location at the normalised prefix's length.
    if (l.startsWith(p)) {
      return r + location.substring(p.length());
    }
    return location;
  }

}
