/*
 * Contract for marking blocks set or clear at a block size, then producing a ChangeBitmap.
 */
package com.welvolin.blockdelta.bitmaps;

public interface BitmapBuilder {
  public int blocksize();

  public void clear();

  public boolean set(long block, boolean empty);

  public boolean set(long block);

  public boolean clear(long block);

  public ChangeBitmap toBitmap();

}
