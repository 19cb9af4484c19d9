/*
 * Shared sizes and byte order: block size limits, fixed byte widths used when serialising ints and
 * longs, and the big-endian order for stored numbers.
 */
package com.welvolin.blockdelta.bitmaps;

import java.nio.ByteOrder;

public class BitmapConstants {
  public static final int SIZEOF_C_INT = 4;
  public static final int SIZEOF_C_LONG = 4;
  public static final int SIZEOF_C_LONG_LONG = 8;

  public static final int MAX_BLOCK_SIZE = 64 * 1024;
  public static final int DEFAULT_BLOCK_SIZE = 4 * 1024;

  public static final ByteOrder NETWORK_BYTE_ORDER = ByteOrder.BIG_ENDIAN;
  
  public static final int SIZEOF_INT = 4;
  public static final int SIZEOF_LONG = 8;
}
