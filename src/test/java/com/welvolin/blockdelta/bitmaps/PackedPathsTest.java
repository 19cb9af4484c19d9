/*
 * Packs three paths that share leading parts into PackedPaths. A Recorder callback writes each new
 * part or path record to a byte channel as it is created, and the test counts the records. A fresh
 * PackedPaths then reads those records back, resolves the references from the first instance to
 * the same strings, and packs a new path on top of them.
 */
package com.welvolin.blockdelta.bitmaps;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import static org.junit.Assert.*;

public class PackedPathsTest {

    @Test
    public void pathsSharingPartsAreWrittenOnceAndReadBack() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final WritableByteChannel out = Channels.newChannel(bytes);
        // A one-element array, so that the anonymous recorder can increment the count.
        final int[] records = {0};
        PackedPaths packer = new PackedPaths(new PackedPaths.Recorder() {
            @Override
            public void record(PackedPaths packedPaths, int id, PackedPath path) {
                records[0]++;
                try {
                    // Each record is written as soon as it is made, so the stream keeps creation
                    // order.
                    packedPaths.write(out, path);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        });
        String s = Separators.LOCAL_SEPARATOR;
        String[] paths = {"c:" + s + "data" + s + "a.txt", "c:" + s + "data" + s + "b.txt", "c:" + s + "other"};
        int[] refs = new int[paths.length];
        for (int i = 0; i < paths.length; i++) {
            refs[i] = packer.pack(paths[i]).reference();
        }
        // Packing a known path again returns the same reference and writes no new record.
        assertEquals(refs[0], packer.pack(paths[0]).reference());
        // c:, data, c:/data, a.txt, c:/data/a.txt, b.txt, c:/data/b.txt, other, c:/other
        assertEquals(9, records[0]);

        PackedPaths reader = new PackedPaths();
        ReadableByteChannel in = Channels.newChannel(new ByteArrayInputStream(bytes.toByteArray()));
        // read takes one record per call, so the loop replays exactly as many records as were
        // written.
        for (int i = 0; i < records[0]; i++) {
            reader.read(in);
        }
        String added = "c:" + s + "new";
        // After loading, the reader still accepts a path it has never seen.
        assertEquals(added, reader.pack(added).toString());
        for (int i = 0; i < paths.length; i++) {
            // References issued by the writer resolve to the same strings in the reader.
            assertEquals(paths[i], reader.resolve(refs[i]).toString());
        }
    }
}
