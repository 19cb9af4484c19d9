package com.welvolin.blockdelta.bitmaps;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.StringArray;
import com.sun.jna.ptr.IntByReference;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Represents a connection to the bitmap service provider, which supplies change block
 * markers and their associated bitmaps.
 */
public class BlockChanges {

    /**
     * Default bitmap data length of 1 MiB; the constructor adds 248 header bytes on top of
     * whatever size is given.
     */
    public final static int DEFAULT_BT_BITMAPS_DATA_SIZE = 1048576;

    /**
     * A journal mode operation that controls the journal stream so that it is turned on,
     * turned off, or queried.
     */
    public static enum JournalState {
        Disabled(0), Enabled(1), Query(2);

        /** The numeric value passed to the native call matching this journal state. */
        public final int code;

        /**
         * All journal state values have a corresponding numeric code that is passed to the native call.
         *
         * @param code the unique numeric code matching this journal state operation.
         */
        private JournalState(int code) {
            this.code = code;
        }
    }

    /**
     * The size in bytes of the context memory handed to the unmanaged C code.
     */
    private static final int BT_CHANGES_CONTEXT_SIZE = 11264;
    /**
     * Opaque state owned by the native library; every native call receives this same block, so it
     * must live as long as the instance.
     */
    private final Memory context = new Memory(BT_CHANGES_CONTEXT_SIZE);
    private String[] drives;

    /**
     * Total native buffer length: requested data size plus 248 header bytes, e.g. 1048576 becomes
     * 1048824.
     */
    final int bitmapsSize;

    private final Memory bitmapBuffer;

    /**
     * Volatile because finalize runs on the finalizer thread and reads these flags.
     */
    private volatile boolean connected;
    /**
     * Set before the native connect call, so even a failed connect gets a low-level disconnect
     * later to release native resources.
     */
    private volatile boolean cleanupRequired;

    // A native blockchanges access class.
    private final NativeBlockChanges nativeBlockChanges;

    /**
     * Create a new instance using the given {@link NativeBlockChanges} implementation. The bitmap
     * data size parameter is also passed in, or {@link #DEFAULT_BT_BITMAPS_DATA_SIZE} may
     * be specified.
     *
     * @param nativeBlockChanges a non-null implementation of the native blockchanges driver interface.
     * @param bitmapsDataSize    a positive integer specifying the length of bytes used by change bitmap(s) when communicating
     *                           with the block changing service.
     */
    public BlockChanges(NativeBlockChanges nativeBlockChanges, int bitmapsDataSize) {
        super();
        // extra room for the bitmap header
        bitmapsSize = bitmapsDataSize + 248;
        bitmapBuffer = new Memory(bitmapsSize);

        // Native code receives both blocks zeroed rather than with leftover memory contents.
        context.clear();
        bitmapBuffer.clear();

        this.nativeBlockChanges = nativeBlockChanges;
        connected = false;
        cleanupRequired = false;
    }

    /**
     * See {@link #BlockChanges(NativeBlockChanges, int)}. This uses the library as set by the
     * system property BLOCKCHANGES_DLL or defaulting as specified in {@link NativeBlockChanges#BLOCKCHANGES_DLL}.
     *
     * @param bitmapsDataSize a positive integer specifying the length of bytes used by change bitmap(s) when communicating
     * with the block changing service.
     */
    public BlockChanges(int bitmapsDataSize) {
        this(loadNativeBlockChanges(), bitmapsDataSize);
    }

    /**
     * Attempt to load the library in a consistent manner.
     *
     * @return a non null reference to a NativeBlockChanges implementation.
     */
    private static NativeBlockChanges loadNativeBlockChanges() {
        return Native.loadLibrary(NativeBlockChanges.BLOCKCHANGES_DLL, NativeBlockChanges.class, NativeBlockChanges.DEFAULT_OPTIONS);
    }

    /**
     * The list of named volumes passed to connect, or null if never connected. This copy should be considered immutable.
     * @return null if never connected, or else the list of named volumes in use by this instance.
     */
    public String[] drives() {
        // Returns a clone so callers cannot alter the stored drive list.
        return drives == null ? null : drives.clone();
    }

    /**
     * Is the context connected to the service?
     * @return true if connected, else false for multiple possible reasons.
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Connects to the bitmap marker service prior to polling for changes.
     * @throws BlockBitmapsIOException if the underlying call failed.
     */
    public void connect(final String... drives) throws BlockBitmapsIOException {
        // Reconnecting is refused, so the connected context is never overwritten by a second
        // connect.
        if (connected)
            throw new BlockBitmapsIOException("Error attempting to reconnect.",
                    new IllegalStateException("Can not try connect, as already connected."));
        if (drives == null)
            throw new NullPointerException("drives can not be null");
        if (drives.length == 0)
            throw new IllegalArgumentException("there must be at least 1 drive");
        // Drives are stored before validation, so a rejected name still leaves them visible
        // through drives().
        this.drives = drives.clone();
        for (String d : drives) {
            // Accepts only "X:" or "X:\" shaped names; null, one-character or longer names are
            // rejected before any native call.
            if (d == null || d.length() < 2 || d.length() > 3 || d.charAt(1) != ':')
                throw new BlockBitmapsIOException(String.format(
                        "The volume name {%s} is not in the drive letter format 'X:\\' or 'X:'", d));
        }

        final StringArray driveNames = new StringArray(drives, false);

        // Marked before the call because a failed connect may still have allocated native state.
        cleanupRequired = true;
        final int ret = nativeBlockChanges.bt_changes_connect(context, drives.length, driveNames);
        final BlockChangesStatus sret = BlockChangesStatus.find(ret);
        if (sret != BlockChangesStatus.OK) {
            connected = false;
            throw new BlockBitmapsIOException("failed to connect to filter: " + sret, ret);
        }
        connected = true;
    }

    /**
     * Disconnects from the bitmap marker service to free associated resources.
     *
     * @throws BlockBitmapsIOException if the underlying call failed.
     */
    public void disconnect() throws BlockBitmapsIOException {
        disconnect(false);
    }

    /**
     * Force skips the not-connected errors so finalize can release resources quietly; the native
     * disconnect still runs at most once per connect attempt.
     */
    private void disconnect(boolean force) throws BlockBitmapsIOException {
        if (cleanupRequired) {
            // Cleared first so a failing native disconnect is not retried on a later call or in
            // finalize.
            cleanupRequired = false;
            int ret = nativeBlockChanges.bt_changes_disconnect(context);
            final BlockChangesStatus sret = BlockChangesStatus.find(ret);
            if (sret != BlockChangesStatus.OK)
                throw new BlockBitmapsIOException("failed to disconnect from filter: " + sret, ret);
            // Captured before clearing so a disconnect after a failed connect still reports an
            // error, but only after native cleanup has finished.
            final boolean wasConnected = connected;
            connected = false;
            if (!force && !wasConnected)
                throw new BlockBitmapsIOException("Error attempting to disconnect when not connected.",
                        new IllegalStateException("It is an error to attempt to disconnect, when not connected. However, a low level disconnect has completed successfully in order release resources."));
        } else {
            if (!force && !connected)
                throw new BlockBitmapsIOException("Error attempting to disconnect when not connected.",
                        new IllegalStateException("It is an error to attempt to disconnect when not connected. Furthermore, no cleanup was required, so no low level disconnect was attempted."));
        }
    }

    /**
     * Query for the next set of bitmaps available for the specified markers.
     *
     * @param minAvailableSpace the minimum available space required before changes are returned.
     * @param markers the markers to poll changes for.
     * @return a copy of the bitmap buffer, or null if no changes are available.
     * @throws IOException if the underlying call failed.
     */
    public ByteBuffer poll(final int minAvailableSpace, final long[] markers) throws IOException {
        // The buffer length is cast to int; the native call is told the full header-plus-data
        // size.
        final int ret = nativeBlockChanges.bt_changes_poll(context, minAvailableSpace, markers.length, markers,
                (int) bitmapBuffer.size(), bitmapBuffer);
        return copyBitmaps(ret, bitmapBuffer);
    }

    /**
     * Query for the next set of bitmaps available. This is a specific instance of
     * {@link #poll(int, long[])} which is configured as a true flush
     * operation with 0 requested available space. Therefore, the same constraints apply, as
     * above.
     */
    public ByteBuffer flush(final long[] markers) throws IOException {
        // an immediate flush that collects everything.
        return poll(0, markers); // that is, always return any currently available bitmaps, if any.
    }

    /**
     * Returns the set of change bitmaps as queued by the journal. This is a special case version of
     * {@link #poll}.
     *
     * @param minAvailableSpace minimum number of bytes worth of change bitmaps that triggers a return.
     * @return a copy of the bitmap buffer, or null if no changes are available.
     * @throws IOException if the underlying call failed.
     */
    public ByteBuffer journal(final int minAvailableSpace) throws IOException {
        // Same buffer as poll, so one result's content is overwritten by the next call; callers
        // get a copy.
        final int ret = nativeBlockChanges.bt_journal_poll(context, minAvailableSpace, (int) bitmapBuffer.size(), bitmapBuffer);
        return copyBitmaps(ret, bitmapBuffer);
    }

    /**
     * Are changes currently being collected into the journal mode?
     *
     * @return true if the journal mode is in use, else false.
     * @throws BlockBitmapsIOException if an error occurred during the operation.
     */
    public boolean isJournaling() throws BlockBitmapsIOException {
        return toggleJournaling(JournalState.Query);
    }

    /**
     * Sets the journal state to specified state, and then returns the journal state prior
     * to the operation.
     *
     * @param enable true to turn on the journal stream, or false to turn it off.
     * @return the old journaling state, either true or false.
     * @throws BlockBitmapsIOException if an error occurred during the operation.
     */
    public boolean toggleJournaling(boolean enable) throws BlockBitmapsIOException {
        return toggleJournaling(enable ? JournalState.Enabled : JournalState.Disabled);
    }

    /**
     * The native call reports the state held before the request; Query only reads it without
     * changing it.
     */
    private boolean toggleJournaling(JournalState request) throws BlockBitmapsIOException {
        IntByReference oldToggle = new IntByReference(0);
        int ret = nativeBlockChanges.bt_journal_configure(context, request.code, oldToggle);
        BlockChangesStatus sret = BlockChangesStatus.find(ret);
        switch (sret) {
            case OK:
                // Any state code other than enabled or disabled is an error, even when the call
                // itself reports OK.
                if (oldToggle.getValue() == JournalState.Enabled.code) return true;
                if (oldToggle.getValue() == JournalState.Disabled.code) return false;
                throw new BlockBitmapsIOException(String.format("unexpected journal state %s while querying journaling status.", oldToggle.getValue()));
            default:
                throw new BlockBitmapsIOException(String.format("error while querying or updating the journaling status: %s",
                        sret), ret);
        }
    }

    /**
     * Copies native memory into a heap buffer so the result remains valid after the next poll
     * reuses bitmapBuffer. EMPTY maps to null and any other status throws.
     */
    private ByteBuffer copyBitmaps(final int ret, Memory bitmapMemory) throws BlockBitmapsIOException {
        final BlockChangesStatus sret = BlockChangesStatus.find(ret);
        switch (sret) {
            case OK:
                // Copies the whole buffer, header included, no matter how many bytes the native
                // call actually filled.
                final ByteBuffer btdata = bitmapMemory.getByteBuffer(0L, bitmapMemory.size());
                btdata.rewind();
                ByteBuffer copy = ByteBuffer.allocate(btdata.capacity());
                copy.put(btdata);
                copy.rewind();
                return copy;
            case EMPTY:
                return null;
            default:
                throw new BlockBitmapsIOException("error while polling for new bitmap changes: " + sret, ret);
        }
    }


    /**
     * Safety net for instances never disconnected; errors are only printed because finalize cannot
     * propagate them.
     */
    @Override
    protected void finalize() {
        try {
            this.disconnect(true);
        } catch (BlockBitmapsIOException e) {
            e.printStackTrace(System.err);
        }
    }

}
