/*
 * Writes a BitmapChanges to a byte channel or file and reads it back into one. The stream holds a
 * four-byte header, then the drive markers as counts and big-endian from/to long pairs, then
 * tagged records: PATH records defining packed paths, and change records of a tag byte, a path id,
 * usually an origin id, and the bitmap body written by the bitmap's own class. Both directions
 * share the Artifact codes and PackedPaths, whose ids link change records to paths. The File
 * methods only open and close streams around the channel methods.
 */
package com.welvolin.blockdelta.bitmaps;

import com.welvolin.blockdelta.bitmaps.changes.BitmapBlock;
import com.welvolin.blockdelta.bitmaps.changes.BitmapChain;
import com.welvolin.blockdelta.bitmaps.changes.BitmapChanges;
import com.welvolin.blockdelta.bitmaps.changes.BitmapMaximal;
import com.welvolin.blockdelta.bitmaps.changes.BitmapMinimal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Map;
import java.util.TreeMap;

public class BitmapChangesMarshaler {

  /**
   * Tag byte placed before every record; code is the value written to the stream.
   */
  public static enum Artifact {
    UNKOWN((byte) 0x00), BITMAP((byte) 0x01), PATH((byte) 0x02), CHAIN(
        (byte) 0x03), BITMAP_O((byte) 0x04), CHAIN_O((byte) 0x05),
        CHANGE_MAXIMAL((byte) 0x06), CHANGE_MINIMAL((byte) 0x07);

    /**
     * Maps a tag byte back to its constant; 0 and any value outside 1 to 7 give UNKOWN, which load
     * rejects with an IOException.
     */
    static Artifact byCode(byte code) {
      switch (code) {
        case 0x1:
          return BITMAP;
        case 0x2:
          return PATH;
        case 0x3:
          return CHAIN;
        case 0x4:
          return BITMAP_O;
        case 0x5:
          return CHAIN_O;
        case 0x6:
          return CHANGE_MAXIMAL;
        case 0x7:
          return CHANGE_MINIMAL;
        default:
          return UNKOWN;
      }
    }

    public final byte code;

    Artifact(byte code) {
      this.code = code;
    }

  }

  private static final ByteOrder NETWORK_BYTE_ORDER =
      BitmapConstants.NETWORK_BYTE_ORDER;

  public BitmapChangesMarshaler() {}

  /**
   * Opens the file, writes through its channel, and closes the stream in finally even when writing
   * fails.
   */
  public void store(File out, BitmapChanges changes) throws IOException {
    FileOutputStream fout = null;
    try {
      fout = new FileOutputStream(out);
      WritableByteChannel bin = fout.getChannel();
      store(bin, changes);
    } finally {
      if (fout != null) {
        fout.close();
      }
    }
  }

  /**
   * Opens the file, reads through its channel, and closes the stream in finally even when reading
   * fails.
   */
  public void load(File in, BitmapChanges changes) throws IOException {
    FileInputStream fin = null;
    try {
      fin = new FileInputStream(in);
      ReadableByteChannel bin = fin.getChannel();
      load(bin, changes);
    } finally {
      if (fin != null) {
        fin.close();
      }
    }
  }

  /**
   * Carries an IOException out of PackedPaths.Recorder.record, which cannot throw checked
   * exceptions; store catches it and rethrows the original.
   */
  private static final class RuntimeIOException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    public final IOException cause;

    public RuntimeIOException(IOException cause) {
      this.cause = cause;
    }

  }

  public void store(final WritableByteChannel out, BitmapChanges changes)
      throws IOException {
    try {
    ByteBuffer changesHeader = ByteBuffer.allocate(4);
    changesHeader.put((byte) 'B').put((byte) 'T').put((byte) 'C')
        .put((byte) 0x00);
    BufferUtils.writeAll(out, changesHeader);

    // Drive section: an int drive count, then for each drive a 2-byte char and an int range count
    // followed by that many 16-byte from/to pairs.
    Map<Character, Ranges> driveMarks = changes.markers();

    ByteBuffer count = ByteBuffer.allocate(BitmapConstants.SIZEOF_INT);
    ByteBuffer drive = ByteBuffer.allocate(2);
    ByteBuffer range = ByteBuffer.allocate(BitmapConstants.SIZEOF_LONG + BitmapConstants.SIZEOF_LONG);

    count.order(NETWORK_BYTE_ORDER);
    drive.order(NETWORK_BYTE_ORDER);
    range.order(NETWORK_BYTE_ORDER);

    count.putInt(driveMarks.size());
    // Rewind rather than flip works because the int fills the buffer: position 0 and limit 4 write
    // exactly those bytes.
    count.rewind();
    out.write(count);

    for (Map.Entry<Character, Ranges> e : driveMarks.entrySet()) {
      Ranges ranges = e.getValue();

      drive.clear();
      count.clear();
      drive.putChar(e.getKey());
      count.putInt(ranges.size());
      drive.rewind();
      count.rewind();

      out.write(drive);
      out.write(count);

      for (Ranges.Range r : ranges) {
        range.clear();
        range.putLong(r.from);
        range.putLong(r.to);
        range.flip();
        out.write(range);
      }
    }

    // Change record header of tag byte, path id and origin id, 9 bytes in all.
    ByteBuffer changeHeader = ByteBuffer.allocate(1 + BitmapConstants.SIZEOF_INT + BitmapConstants.SIZEOF_INT);
    changeHeader.order(NETWORK_BYTE_ORDER);

    // Holds the single PATH tag; rewinding before each write resends it because the limit stays at
    // its capacity of 1.
    final ByteBuffer partHeader = ByteBuffer.allocate(1);
    partHeader.order(NETWORK_BYTE_ORDER);
    partHeader.put(Artifact.PATH.code);


    // Each record call writes a PATH tag and then the path. load resolves ids only against PATH
    // records already read, so a path has to be recorded before any change record naming its id.
    PackedPaths packed = new PackedPaths(new PackedPaths.Recorder() {

      @Override
      public void record(PackedPaths packedPaths, int id, PackedPath p) {
        try {
	  partHeader.rewind();
	  out.write(partHeader);
	  packedPaths.write(out, p);
        } catch (IOException e) {
	   throw new RuntimeIOException(e);
        }
      }
    });
    for (String location : changes.locations()) {

      PackedPath p = packed.pack(location);
      int id = p.reference();
      // A location with no separate origin reports itself, and writing its own id as origin lets
      // load turn that back into no origin. o must be non-null for each listed location.
      String o = changes.origin(location);
      final int oid;
      if (o.equals(location)) {
        oid = id;
      } else {
        PackedPath op = packed.pack(o);
        oid = op.reference();
      }

      ChangeBitmap b = changes.bitmap(location);
      // Only these four classes are written, each with an origin id; the BITMAP and CHAIN tags,
      // which carry none, are only read by load. Any other class leaves UNKOWN and is rejected
      // with UnsupportedOperationException below.
      Artifact at = Artifact.UNKOWN;
      if (b instanceof BitmapBlock) {
        at = Artifact.BITMAP_O;
      } else if (b instanceof BitmapChain) {
        at = Artifact.CHAIN_O;
      } else if (b instanceof BitmapMaximal) {
        at = Artifact.CHANGE_MAXIMAL;
      } else if (b instanceof BitmapMinimal) {
        at = Artifact.CHANGE_MINIMAL;
      }

      // Rewind, three puts and a flip so the write covers exactly the 9 header bytes.
      changeHeader.rewind();
      changeHeader.put(at.code);
      changeHeader.putInt(id);
      changeHeader.putInt(oid);
      changeHeader.flip();
      out.write(changeHeader);

      switch (at) {
        case BITMAP_O:
          BitmapBlock.writeChangeBitmap(out, (BitmapBlock) b);
          break;
        case CHAIN_O:
          BitmapChain.writeChangeBitmap(out, (BitmapChain) b);
          break;
        case CHANGE_MAXIMAL:
          BitmapMaximal.writeChangeBitmap(out, (BitmapMaximal) b);
          break;
        case CHANGE_MINIMAL:
          BitmapMinimal.writeChangeBitmap(out, (BitmapMinimal) b);
          break;
        default:
          throw new UnsupportedOperationException("ChangeBitmap " + b
              + " not supported");
      }
    }
    } catch (RuntimeIOException e) {
      // Rethrows the IOException raised inside the recorder as the checked exception this method
      // declares.
      throw e.cause;
    }
  }

  public void load(ReadableByteChannel in, BitmapChanges changes)
      throws IOException {
    // Fills as PATH records are read; change records resolve their ids against it.
    PackedPaths packedPaths = new PackedPaths();

    // Consumes the four-byte header written by store.
    ByteBuffer changesHeader = ByteBuffer.allocate(4);
    BufferUtils.readAll(in, changesHeader);

    Map<Character, Ranges> driveMarks = new TreeMap<Character, Ranges>();
    ByteBuffer count = ByteBuffer.allocate(BitmapConstants.SIZEOF_INT);
    ByteBuffer drive = ByteBuffer.allocate(2);
    ByteBuffer range = ByteBuffer.allocate(BitmapConstants.SIZEOF_LONG + BitmapConstants.SIZEOF_LONG);
    count.order(NETWORK_BYTE_ORDER);
    drive.order(NETWORK_BYTE_ORDER);
    range.order(NETWORK_BYTE_ORDER);
    count.putInt(driveMarks.size());
    count.rewind();
    BufferUtils.readAll(in, count);
    int driveCount = count.getInt();

    // Mirrors the drive section of store, rebuilding each Ranges by appending pairs in stream
    // order.
    for (int i = 0; i < driveCount; i++) {
      drive.clear();
      count.clear();
      BufferUtils.readAll(in, drive);
      BufferUtils.readAll(in, count);
      char driveLetter = drive.getChar();
      int rangeCount = count.getInt();
      Ranges ranges = new Ranges();
      for (int j = 0; j < rangeCount; j++) {
        range.clear();
        BufferUtils.readAll(in, range);
        long from = range.getLong();
        long to = range.getLong();
        ranges.append(from, to);
      }
      driveMarks.put(driveLetter, ranges);
    }

    // Replaces the target's markers with those read.
    changes.markers(driveMarks);

    // One four-byte buffer, read once for the path id and again for the origin id.
    ByteBuffer changeHeader = ByteBuffer.allocate(BitmapConstants.SIZEOF_INT);
    changeHeader.order(NETWORK_BYTE_ORDER);

    ByteBuffer artifact = ByteBuffer.allocate(1);
    artifact.order(NETWORK_BYTE_ORDER);

    // Reads one tag byte per record until readAll returns zero or less.
    while (BufferUtils.readAll(in, artifact) > 0) {
      byte atCode = artifact.get();
      Artifact at = Artifact.byCode(atCode);
      if (at == Artifact.BITMAP || at == Artifact.CHAIN
          || at == Artifact.BITMAP_O || at == Artifact.CHAIN_O
          || at == Artifact.CHANGE_MAXIMAL || at == Artifact.CHANGE_MINIMAL) {
        BufferUtils.readAll(in, changeHeader);
        int id = changeHeader.getInt();
        int oid = -1;
        // BITMAP and CHAIN records have no origin id, so oid stays -1 and the location gets no
        // origin.
        if (at == Artifact.BITMAP || at == Artifact.CHAIN) {
        } else {
          BufferUtils.readAll(in, changeHeader);
          oid = changeHeader.getInt();
        }
        ChangeBitmap bitmap = null;
        switch (at) {
          case BITMAP:
          case BITMAP_O:
            bitmap = BitmapBlock.readChangeBitmap(in);
            break;
          case CHAIN:
          case CHAIN_O:
            bitmap = BitmapChain.readChangeBitmap(in);
            break;
          case CHANGE_MAXIMAL:
            bitmap = BitmapMaximal.readChangeBitmap(in);
            break;
          case CHANGE_MINIMAL:
            bitmap = BitmapMinimal.readChangeBitmap(in);
            break;
          default:
            break;
        }
        String location = packedPaths.resolve(id).toString();
        String origin = (oid == -1 ? null : packedPaths.resolve(oid).toString());
        // store writes a location's own id when it has no separate origin; mapping that back to
        // null restores the same state.
        if (location.equals(origin)) {
          origin = null;
        }
        // With BitmapChangesMap, a location already present is unioned with the loaded bitmap
        // instead of replaced.
        changes.store(location, bitmap, origin);
      } else if (at == Artifact.PATH) {
        // Registers the path so later ids resolve; it adds nothing to changes.
        PackedPath p = packedPaths.read(in);
        assert(p != null);
      } else {
        throw new IOException("Unknow artifact type: " + atCode);
      }
    }
  }
}
