package com.welvolin.blockdelta.bitmaps.dos;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for kernel32's QueryDosDevice and GetLastError where there is no Windows. It answers
 * from the table of DOS device names and their targets that it is given, matching names in any
 * case as kernel32 does; set it as {@link DosDevices#NATIVE_INTERFACE}.
 */
public class Kernel32Stub implements NativeDosDevices {

	/** The error kernel32 reports for an unknown device name. */
	public static final int ERROR_FILE_NOT_FOUND = 2;

	private final Map<String, String> targets;
	private int lastError;

	public Kernel32Stub(Map<String, String> targets) {
		this.targets = targets;
	}

	/**
	 * Writes every name for a null name, else the name's target, as null-terminated UTF-16LE strings
	 * with one more null at the end; returns the count of wide characters written, or 0 for an
	 * unknown name.
	 */
	@Override
	public int QueryDosDevice(String lpDeviceName, byte[] lpTargetPath, int ucchMax) {
		StringBuilder list = new StringBuilder();
		for (Map.Entry<String, String> e : targets.entrySet()) {
			if (lpDeviceName == null) {
				list.append(e.getKey()).append('\0');
			} else if (e.getKey().equalsIgnoreCase(lpDeviceName)) {
				list.append(e.getValue()).append('\0');
			}
		}
		if (list.length() == 0) {
			lastError = ERROR_FILE_NOT_FOUND;
			return 0;
		}
		byte[] wide = list.append('\0').toString().getBytes(StandardCharsets.UTF_16LE);
		// ucchMax is ignored here; kernel32 instead fails with ERROR_INSUFFICIENT_BUFFER when the
		// result does not fit.
		System.arraycopy(wide, 0, lpTargetPath, 0, wide.length);
		return wide.length / 2;
	}

	@Override
	public int GetLastError() {
		return lastError;
	}
}
