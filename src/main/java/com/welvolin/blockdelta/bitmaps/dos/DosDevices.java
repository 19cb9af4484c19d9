/*
 * Lists Windows drive letters and resolves each one to its device path through the native
 * QueryDosDevice call. The native buffers it fills are decoded as UTF-16LE lists of
 * zero-terminated strings. The static block binds the native interface only when os.name starts
 * with "Windows"; otherwise it stays null. Because drives() and device() dereference it directly,
 * callers should check isSupported() first. Both query methods share splitNullTerminatedStrings to
 * cut the raw buffer into strings.
 */
package com.welvolin.blockdelta.bitmaps.dos;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DosDevices {
	
	/**
	 * This empty array is passed to toArray, so toArray allocates a String[] of exactly the result
	 * size.
	 */
	private static final String[] STRING_TEMPLATE = new String[] { };
	protected static NativeDosDevices NATIVE_INTERFACE = null;

	private static final String UNICODE_CHARSET_NAME = "UTF-16LE";
	
	static {
		// select different implementations based on platform
		if (System.getProperty("os.name").startsWith("Windows")) {
			// running in windows, use the JNA access to QueryDosDevices()
			NATIVE_INTERFACE = NativeDosDevices.INSTANCE;
		} else {
			// not running in windows: ensure that we throw an error if we try to call any of the methods.
			NATIVE_INTERFACE = null;
		}
	}
	
	public static boolean isSupported() {
		return NATIVE_INTERFACE != null;
	}
	
	public static String[] drives() {
		
		// 64 KiB of bytes holds 32768 UTF-16 chars, and the native call is given that char count,
		// not the byte count.
		final byte[] data = new byte[64*1024];
		final int dataWideLength = data.length / 2;
		int ret = NATIVE_INTERFACE.QueryDosDevice(null, data, dataWideLength);
		// A return of 0 signals failure; a return equal to the whole buffer length is also treated
		// as failure, since a full buffer cannot be relied on.
		if (ret == 0 || ret == dataWideLength)
		{
			int lasterr = NATIVE_INTERFACE.GetLastError();
			throw new RuntimeException(String.format("Unable to get drive list. ret=%d lasterr=%d (0x%08x)",ret,lasterr,lasterr));
		}
		
		List<String> results = splitNullTerminatedStrings(data, ret);
		List<String> drives = new ArrayList<String>();

		for (String d : results) {
			// Only two-char names ending in a colon are kept, such as "c:", which is stored
			// upper-cased as "C:"; every other device name is dropped.
			if (d.length() == 2 && d.endsWith(":"))
			{
				drives.add(d.toUpperCase());
			}
		}
		Collections.sort(drives);
		return drives.toArray(STRING_TEMPLATE);
	}
	
	public static String device(String drive) {

		final byte[] data = new byte[8*1024];
		final int dataWideLength = data.length / 2;
		int ret = NATIVE_INTERFACE.QueryDosDevice(drive.toUpperCase(), data, dataWideLength);
		if (ret == 0 || ret == dataWideLength)
		{
			int lasterr = NATIVE_INTERFACE.GetLastError();
			throw new RuntimeException(String.format("Unable to get device for drive %s. ret=%d lasterr=%d (0x%08x)", drive, ret, lasterr, lasterr));
		}
		
		List<String> drives = splitNullTerminatedStrings(data, ret);
		// Only the first target path is returned, or null when the split yields no strings.
		return (drives.isEmpty()) ? null : drives.get(0);
	}
	
	private static List<String> splitNullTerminatedStrings(byte[] data, int characters) {
		Charset unicode = Charset.forName(UNICODE_CHARSET_NAME);
		List<String> drives = new ArrayList<String>();
		// characters counts UTF-16 units, so the scan covers characters*2 bytes; each string ends
		// at an aligned pair of zero bytes, and pos then jumps past that terminator.
		for (int pos=0; pos < characters*2; ) {
			int endOfString;
			for (endOfString=pos; (endOfString+1 < data.length) && !(data[endOfString] == 0 && data[endOfString+1] == 0); endOfString+=2);
			ByteBuffer bb = ByteBuffer.wrap(data, pos, endOfString-pos);
			CharBuffer nameChars = unicode.decode(bb);
			String name = new String(nameChars.array());
			drives.add(name);
			pos = endOfString+2;
		}
	
		return drives;
	}
}
