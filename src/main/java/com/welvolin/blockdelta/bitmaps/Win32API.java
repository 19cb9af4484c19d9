package com.welvolin.blockdelta.bitmaps;

import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import java.util.Map;

/**
 * Base of the Windows libraries loaded through JNA: stdcall, with JNA's default Win32 options.
 */
public interface Win32API extends StdCallLibrary {

    /**
     * Refers to JNA's own map object; it is not copied here.
     */
    Map<String, Object> DEFAULT_OPTIONS = W32APIOptions.DEFAULT_OPTIONS;
}
