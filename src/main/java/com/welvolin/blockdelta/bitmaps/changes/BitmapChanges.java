package com.welvolin.blockdelta.bitmaps.changes;

import com.welvolin.blockdelta.bitmaps.ChangeBitmap;
import com.welvolin.blockdelta.bitmaps.Ranges;

import java.util.Map;
import java.util.Set;

/**
 * Interface for storing, retrieving, and updating bitmaps
 */
public interface BitmapChanges {

	/**
	 * Verify change bitmap at remote location.
	 * 
	 * @param eor
	 *            optional end-of-rebuild marker, few positive values known as
	 *            at-end indexes, other just verified as changed
	 * @param points
	 *            optional array of absolute locations to verify
	 * @return false if failed verification or unable verify
	 */
	boolean verify(char eor, long... points);

	/**
	 * Names under which bitmaps are currently stored.
	 */
	Set<String> locations();

	ChangeBitmap bitmap(String name);

	String origin(String name);

	/**
	 * Entries of old and now are taken pairwise as names to substitute.
	 */
	void subst(String[] old, String[] now);

	void markers(Map<Character, Ranges> markers);

	Map<Character, Ranges> markers();

	/**
	 * Replaces any bitmap already stored under name.
	 */
	void store(String name, ChangeBitmap bitmap);

	void store(String name, ChangeBitmap bitmap, String origin);

	/**
	 * Moves the bitmap stored under source so it is stored under dest.
	 */
	void move(String source, String dest);

	void remove(String label);

}
