package com.welvolin.blockdelta.bitmaps;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public class BufferUtils {

    /**
     * Read from the given channel until the buffer is full or the end of the channel is reached.
     * The buffer is flipped afterwards, ready for reading.
     * @param in channel to read from
     * @param b buffer to store data into
     * @return the number of bytes stored into the buffer.
     */
    public static int readAll(final ReadableByteChannel in, final ByteBuffer b) throws IOException {
        // Counts only bytes read during this call; rewind means reading starts at position zero,
        // replacing earlier contents.
        int c = 0;
        b.rewind();
        while (b.hasRemaining()) {
            int r = in.read(b);
            if (r < 0) break; // the end is nigh.
            c += r;
        }
        // Flip sets limit to the bytes read, so a short read at end of stream leaves a short
        // readable buffer.
        b.flip();
        return c;
    }

    public static int writeAll(final WritableByteChannel out, final ByteBuffer b) throws IOException {
        int c = 0;
        // Always writes from position zero, whatever the caller's position was.
        b.rewind();
        while (b.hasRemaining()) {
            int r = out.write(b);
            if (r < 0) break; // the end is nigh.
            c += r;
        }
        b.flip();
        return c;
    }

    public static ByteBuffer mapFile(File bitmaps) throws IOException {
        FileInputStream bin = null;
        FileChannel fin = null;
        try {
            bin = new FileInputStream(bitmaps);
            fin = bin.getChannel();

            // The mapping stays valid after the channel and stream are closed below.
            return fin.map(FileChannel.MapMode.READ_ONLY, 0, fin.size());
        } finally {
            if (fin != null) fin.close();
            if (bin != null) bin.close();
        }
    }

    public static String toHexString(final byte[] data, final int offset, final int len) {
        StringBuilder dhex = new StringBuilder();
        for (int i = offset; i < offset + len; i++) {
            String h = Integer.toHexString(0xFF & data[i]);
            // Pads single-digit values with a leading zero, so each byte gives exactly two
            // characters: 0x05 gives "05".
            if (data[i] <= 0x0f && data[i] >= 0)
                dhex.append("0");
            dhex.append(h);
        }
        return dhex.toString();
    }

    public static String toHexString(final byte[] data) {
        return toHexString(data, 0, data.length);
    }

    /**
     * Left-pads with zeros only; text longer than padto is returned unchanged, e.g. ("7f",4) gives
     * "007f".
     */
    public static String zeropad(String txt, int padto) {
        if (txt.length() < padto) {
            StringBuilder w = new StringBuilder();
            for (int i = padto - txt.length(); i > 0; i--) {
                w.append('0');
            }
            w.append(txt);
            txt = w.toString();
        }
        return txt;
    }

    /**
     * Returns -1 for null, to tell it apart from a bitmap with no set bits.
     */
    public static long bitCount(final byte[] bitmap) {
        if (bitmap == null) return -1;
        long bcount = 0;
        for (final byte b : bitmap) {
            bcount += Integer.bitCount(0xFF & b);
        }
        return bcount;
    }
}
