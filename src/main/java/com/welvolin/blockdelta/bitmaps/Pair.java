/*
 * Holds two comparable values as an immutable pair. compareTo orders pairs by the first value and
 * breaks ties with the second, and equals and hashCode both use the two values so that equal pairs
 * hash alike.
 */
package com.welvolin.blockdelta.bitmaps;

/**
 * Immutable pair of two values, ordered by the first and then the second value.
 */
public class Pair<A extends Comparable<? super A>, B extends Comparable<? super B>>
    implements Comparable<Pair<A, B>> {
  public final A first;
  public final B second;

  public Pair(A first, B second) {
    this.first = first;
    this.second = second;
  }

  @Override
  public int compareTo(Pair<A, B> other) {
    int c = first.compareTo(other.first);
    // For example, comparing (1, "b") with (1, "a") gives c of 0, so the second values decide and
    // the result is positive.
    return c != 0 ? c : second.compareTo(other.second);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof Pair)) {
      return false;
    }
    Pair<?, ?> other = (Pair<?, ?>) obj;
    return first.equals(other.first) && second.equals(other.second);
  }

  @Override
  public int hashCode() {
    return 31 * first.hashCode() + second.hashCode();
  }
}
