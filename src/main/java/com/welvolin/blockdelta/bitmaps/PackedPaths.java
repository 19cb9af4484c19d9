package com.welvolin.blockdelta.bitmaps;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * A packed path is a reference to strings of arbitrary length, which is always a non-negative integer.
 * Every path is built up from parts or paths, with a hierarchical structure. Each part is unique, and
 * each path must be unique, such that {@link Object#equals(Object)} only solves to true when packed
 * paths are deemed identical.
 *
 * Every newly packed or read path is passed to the recorder.
 */
public class PackedPaths {

    /**
     * The string cache starts at 256 entries and is capped at 2048.
     */
    private static final int INITIAL_CACHE_SIZE = 256;
    private static final int MAX_CACHE_SIZE = INITIAL_CACHE_SIZE * 8;

    private final Map<Integer, PackedPath> packedById;
    private final Map<PackedPath, Integer> packedByPath;

    private final LRUCache<Integer, String> unpackedCache;

    private final Recorder recorder;

    /**
     * Ids are handed out in order, and a path's parts always get lower ids than the path itself.
     */
    private int nextId;

    public static interface Recorder {
        void record(PackedPaths packedPaths, int id, PackedPath path);
    }

    public PackedPaths() {
        this(new Recorder() {
            /** Nothing to do. Deliberately empty. */
            @Override
            public void record(PackedPaths packedPaths, int id, PackedPath path) { }
        });
    }

    public PackedPaths(final Recorder recorder) {
        this.recorder = recorder;
        packedById = new HashMap<>();
        packedByPath = new HashMap<>();
        unpackedCache = new LRUCache<>(INITIAL_CACHE_SIZE, MAX_CACHE_SIZE);
        nextId = 0;
    }


    /**
     * Pack the specified path into a single reference value
     * @param path the path to pack
     * @return a packed reference to the specified path
     */
    public PackedPath pack(String path) {
        final int id = resolve(path);
        return packedById.get(id);
    }

    /**
     * Translate given packed path into a string that represents the full path.
     * @param path path to translate into a string.
     * @return full path
     */
    public String toString(PackedPath path) {
        return path == null ? null : path.toString();
    }

    /**
     * Translate the given id to the corresponding packed path.
     * @param id packed path reference
     * @return packed path with specified reference or null if no matching reference
     */
    public PackedPath resolve(int id) {
        return packedById.get(id);
    }

    /**
     * Get the integer reference of the given packed path.
     * @param p a non-null packed path
     * @return the reference of the packed path
     */
    public int reference(PackedPath p) {
        return p.reference();
    }

    /**
     * Part text is written as UTF-16LE bytes, while the integer header fields use big-endian
     * order.
     */
    private static final Charset UNICODE_CHARSET = Charset.forName("UTF-16LE");
    private static final ByteOrder NETWORK_BYTE_ORDER = ByteOrder.BIG_ENDIAN;

    public void write(final WritableByteChannel out, final PackedPath p) throws IOException {
        if (p instanceof Part) {
            final Part pp = (Part) p;
            final ByteBuffer bpp = UNICODE_CHARSET.encode(pp.part);

            ByteBuffer h = ByteBuffer.allocate(2 * BitmapConstants.SIZEOF_INT);
            h.order(NETWORK_BYTE_ORDER);
            // Parts are written with negative ids, -id-1, so id 0 becomes -1; read() tells parts
            // and paths apart by sign.
            final int id = -pp.cacheId - 1;
            h.putInt(id);
            h.putInt(bpp.limit());
            h.flip();

            while (h.hasRemaining())
                out.write(h);
            while (bpp.hasRemaining())
                out.write(bpp);
        } else {
            ByteBuffer h = ByteBuffer.allocate(3 * BitmapConstants.SIZEOF_INT);
            h.order(NETWORK_BYTE_ORDER);
            final Path pp = (Path) p;
            h.putInt(pp.cacheId);
            h.putInt(pp.lhs);
            h.putInt(pp.rhs);
            h.flip();

            while (h.hasRemaining())
                out.write(h);
        }
    }

    /**
     * Read the next packed path from given channel.
     * @param in the channel to read from
     * @return the next packed path.
     */
    public PackedPath read(final ReadableByteChannel in) throws IOException {
        // One 4-byte buffer is reused for each header field; readAll rewinds it before every read.
        ByteBuffer intb = ByteBuffer.allocate(BitmapConstants.SIZEOF_INT);
        intb.order(NETWORK_BYTE_ORDER);
        BufferUtils.readAll(in, intb);
        int id = intb.getInt();
        // a negative id marks a part, otherwise it is a path
        if (id < 0) {
            // Reverses the write-side encoding: -1 gives back id 0.
            id = -id - 1;
            BufferUtils.readAll(in, intb);
            final int len = intb.getInt();
            String part = null;
            // A zero or negative length yields an empty part and no payload is read.
            if (len > 0) {
                final ByteBuffer data = readBytes(in, len);
                final CharBuffer cb = UNICODE_CHARSET.decode(data);
                part = cb.toString();
            } else {
                part = "";
            }
            // Read entries are recorded under the stream's ids; record() moves nextId past them.
            final PackedPath p = new Part(part, id);
            record(id, p);
            return p;
        } else {
            BufferUtils.readAll(in, intb);
            final int lhs = intb.getInt();
            BufferUtils.readAll(in, intb);
            final int rhs = intb.getInt();
            final PackedPath p = new Path(lhs, rhs, id);
            record(id, p);
            return p;
        }
    }

    /**
     * Read up to len bytes from the given channel, growing the buffer as data arrives.
     * The returned buffer is flipped, ready for reading.
     */
    private static ByteBuffer readBytes(final ReadableByteChannel in, final int len) throws IOException {
        // The first allocation is capped at 8 KiB and doubles as data arrives, so a large declared
        // length does not allocate everything up front.
        ByteBuffer data = ByteBuffer.allocate(Math.min(len, 8192));
        while (data.position() < len) {
            if (!data.hasRemaining()) {
                final ByteBuffer grown = ByteBuffer.allocate((int) Math.min((long) len, 2L * data.capacity()));
                data.flip();
                grown.put(data);
                data = grown;
            }
            // Stops early at end of stream, so the result may hold fewer than len bytes.
            if (in.read(data) < 0) break;
        }
        data.flip();
        return data;
    }

    private void record(int id, PackedPath p) {
        if (id >= nextId) nextId = id + 1;
        packedByPath.put(p, id);
        packedById.put(id, p);
        recorder.record(this, id, p);
    }

    /**
     * Splits at the last separator and packs both halves recursively: "a/b/c" gives "a/b" and "c",
     * then "a" and "b".
     */
    private int resolve(String path) {
        // Lookup relies on Part equality falling back to string comparison, so one key can match a
        // Path whose full text equals path.
        final PackedPath needle = new Part(path);
        Integer id = packedByPath.get(needle);
        if (id != null) return id;
        // Guards the id counter before any increment could wrap to negative, which would clash
        // with the part encoding.
        if (nextId == Integer.MAX_VALUE) throw new RuntimeException("Too many paths packed.");
        int s = path.lastIndexOf(Separators.LOCAL_SEPARATOR);
        PackedPath p = null;
        if (s < 0) {
            id = nextId++;
            p = new Part(path, id);
        } else {
            String lpath = path.substring(0, s);
            String rpath = path.substring(s + Separators.LOCAL_SEPARATOR.length());
            int lhs = resolve(lpath);
            int rhs = resolve(rpath);
            id = nextId++;
            p = new Path(lhs, rhs, id);
        }
        record(id, p);
        return id;
    }


    private static abstract class PackedPathBase implements PackedPath {
        /**
         * The id that write() emits and read() restores; -1 marks a lookup-only Part.
         */
        final transient int cacheId;
        public PackedPathBase(int cacheId) {
            this.cacheId = cacheId;
        }

        @Override
        public int reference() {
            return cacheId;
        }
    }

    private static class Part extends PackedPathBase {
        public final String part;

        public Part(String part) {
            this(part, -1);
        }

        public Part(final String part, final int cacheId) {
            super(cacheId);
            this.part = part;
        }

        @Override
        public int hashCode() {
            return part.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (obj instanceof Part) {
                Part other = (Part) obj;
                // The hash code is the string's hash, matching Path.hashCode, so a Part and a Path
                // with the same text fall in one bucket.
                if (this.part == other.part) return true;
                if (this.part.equals(other.part)) return true;
            }
            // fallback
            String opath = obj.toString();
            String tpath = this.toString();
            return tpath.equals(opath);
        }

        @Override
        public String toString() {
            return part;
        }
    }

    /**
     * Not static: rebuilding the text needs the owning instance's id table and cache.
     */
    private class Path extends PackedPathBase {
        public final int lhs, rhs;

        private Integer hashCode;

        public Path(int lhs, int rhs, int cacheId) {
            super(cacheId);
            this.lhs = lhs;
            this.rhs = rhs;
            hashCode = null;
        }

        @Override
        public int hashCode() {
            // The hash is computed once from the full text; if toString gives null at that point,
            // unboxing will throw.
            if (hashCode == null) {
                final String p = this.toString();
                this.hashCode = p.hashCode();
            }
            return hashCode;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (obj instanceof Path) {
                Path other = (Path) obj;
                if (this.lhs == other.lhs && this.rhs == other.rhs) return true;
            }
            // fallback
            String opath = obj.toString();
            String tpath = this.toString();
            return tpath.equals(opath);
        }

        @Override
        public String toString() {
            // Lookup-only ids below zero skip the cache. Cached text is found by id, so it must
            // not change for a given id.
            String s = cacheId >= 0 ? unpackedCache.get(cacheId) : null;
            if (s == null) {
                final PackedPath l = packedById.get(lhs);
                final PackedPath r = packedById.get(rhs);
                // Gives null if either half has not been recorded yet, for example while reading
                // out of order.
                if (l == null || r == null) return null;
                s = l.toString() + Separators.LOCAL_SEPARATOR + r.toString();
                if (cacheId >= 0) unpackedCache.put(cacheId, s);
            }
            return s;
        }



    }

}
