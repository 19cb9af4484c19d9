/*
 * Converts between block numbers, byte offsets and positions in a bit array of one bit per block,
 * eight bits per byte.
 */
package com.welvolin.blockdelta.bitmaps;

public class BitmapUtils {

  /**
   * Byte index holding a block's bit: block 19 gives byte 2.
   */
  public static int bitbyte(long block) {
    // bits per byte
    final long BPB = 8L;
    long p = block / BPB;
    assert(p >= 0 && p <= Integer.MAX_VALUE);
    return (int) p;
  }

  /**
   * Bytes needed for that many bits, rounded up: 17 gives 3.
   */
  public static int bitbytes(long blocks) {
    // bits per byte
    final long BPB = 8L;
    long n = blocks / BPB + ((blocks % BPB) == 0 ? 0 : 1);
    assert(n >= 0 && n <= Integer.MAX_VALUE);
    return (int) n;
  }

  /**
   * Bit within its byte: block 19 gives 1 << 3, which is 8.
   */
  public static int bitmask(long block) {
    // bits per byte
    final long BPB = 8L;
    int n = (int) (block % BPB);
    return 1 << n;
  }

  /**
   * Block count rounded up: block size 4096 and length 5000 give 2.
   */
  public static long blocks(int blockSize, long length) {
    return length / blockSize + (length % blockSize == 0 ? 0 : 1);
  }

  public static long block(int blocksize, long offset) {
    return offset / blocksize;
  }

  public static long offset(int blocksize, long block) {
    return blocksize * block;
  }

  /**
   * Uses the bitmap's own block size to turn the block into a byte offset.
   */
  public static boolean isBlockChanged(ChangeBitmap cb, long block) {
    return cb.isChanged(offset(cb.blocksize(), block));
  }

}
