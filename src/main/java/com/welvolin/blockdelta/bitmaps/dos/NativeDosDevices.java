/*
 * JNA binding to two kernel32 functions; the library loads when this interface is first
 * initialized, which DosDevices triggers only on Windows.
 */
package com.welvolin.blockdelta.bitmaps.dos;

import com.welvolin.blockdelta.bitmaps.Win32API;
import com.sun.jna.Native;

public interface NativeDosDevices extends Win32API {
	
	NativeDosDevices INSTANCE = Native.loadLibrary("kernel32", NativeDosDevices.class, DEFAULT_OPTIONS);

	/**
	 * ucchMax is a count of wide chars, which DosDevices passes as half the byte array's length.
	 */
	int QueryDosDevice(
			String lpDeviceName,
			byte[] lpTargetPath,
			int ucchMax
		);

	int GetLastError();
}
