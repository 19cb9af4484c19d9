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
	 * Verify markers against the ranges held for a drive.
	 * 
	 * @param driveLetter
	 *            the drive whose marker ranges are checked, in either case
	 * @param usns
	 *            markers that must each fall in one of the drive's ranges
	 * @return false if failed verification or unable verify
	 */
	boolean verify(char driveLetter, long... usns);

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
	 * Merges with any bitmap already stored under name.
	 */
	void store(String name, ChangeBitmap bitmap);

	void store(String name, ChangeBitmap bitmap, String origin);

	/**
	 * Moves the bitmap stored under source so it is stored under dest.
	 */
	void move(String source, String dest);

	void remove(String label);

}
