/*
 * Keeps half-open ranges in the order they are appended, without sorting or merging, so
 * overlapping or duplicate ranges stay as separate entries. Ranges come in through append, which
 * rejects reversed or negative bounds, and verify then checks markers against all of them.
 */
package com.welvolin.blockdelta.bitmaps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Mutable list of half-open ranges [from,to).
 */
public class Ranges implements Iterable<Ranges.Range> {
	private final List<Range> ranges = new ArrayList<Range>();
	
	public Ranges() {
		super();
	}

	/**
	 * Deep copy: each Range is duplicated, so the new list shares nothing with rs's list.
	 */
	public Ranges(Ranges rs) {
		for (Range r : rs.ranges) {
			ranges.add(new Range(r));
		}
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		for (Range r : ranges) {
			b.append(r.toString());
		}
		return b.toString();
	}
	
	public int size() {
		return ranges.size();
	}
	
	@Override
	public Iterator<Range> iterator() {
		return ranges.iterator();
	}

	/**
	 * A null array fails and an empty one passes; otherwise each marker must fall inside at least
	 * one range, e.g. markers 2 and 9 against [0,4)[8,10) pass, while 4 fails.
	 */
	public boolean verify(long... markers) {
		if (markers == null) {
			return false;
		}
		for (long m : markers) {
			boolean isValid = false;
			for (Range r : ranges) {
				if (r.contains(m)) {
					isValid = true;
					break;
				}
			}
			if (!isValid) { 
				return false;
			}
		}
		return true;
	}
	
	public void append(long from, long to) {
		if (to < from) {
			throw new IllegalArgumentException(String.format("Invalid range [%d,%d) since the upper bound is less than the lower bound. (check that block filter didn't carry over markers from last run)", from, to));
		}
		if (to < 0 || from < 0) {
			throw new IllegalArgumentException(String.format("Invalid range [%d,%d) one or bound bounds are negative.", from, to));
		}
		
		ranges.add(new Range(from, to));
	}
	
	public static class Range {
		public final long from;
		public final long to;
		
		public Range(long from, long to) {
			this.from = from;
			this.to = to;
			assert from <= to;
		}

		public Range(Range r) {
			this.from = r.from;
			this.to = r.to;
		}
		
		public boolean contains(long x) {
			return from <= x && x < to;
		}
		
		@Override
		public String toString() {
			return String.format("[%d,%d)", from, to);
		}
	}
}
