package com.welvolin.blockdelta.bitmaps;

import com.sun.jna.Memory;
import com.sun.jna.StringArray;
import com.sun.jna.ptr.IntByReference;

/**
 * Defines the interface to the blockchanges.dll service, accessed through Java native access.
 */
public interface NativeBlockChanges extends Win32API {

    /** The default name of the blockchanges dll */
    String BLOCKCHANGES_DLL = System.getProperty("BLOCKCHANGES_DLL", "blockchanges.dll");

    /**
     * Every call returns a status code that BlockChangesStatus.find maps; context is the shared
     * native state block.
     */
    int bt_changes_connect(Memory context, int driveCount, StringArray driveNames);

    int bt_changes_disconnect(Memory context);

    /**
     * bitmapBufLen must match the real size of bitmapMemory; the native side fills up to that
     * length.
     */
    int bt_changes_poll(Memory context, int minimumSpace, int markerCount, long[] markers, int bitmapBufLen, Memory bitmapMemory);

    int bt_journal_configure(Memory context, int request, IntByReference oldToggle);

    int bt_journal_poll(Memory context, int minimumSpace, int bitmapBufLen, Memory bitmapMemory);
}
