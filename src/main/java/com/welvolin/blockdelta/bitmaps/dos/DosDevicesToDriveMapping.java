/*
 * Captures each drive letter with its device path at construction, as two parallel arrays in which
 * index i belongs to the same drive; it requires DosDevices.isSupported().
 */
package com.welvolin.blockdelta.bitmaps.dos;

public class DosDevicesToDriveMapping {

	private final String[] drives;
	private final String[] devices;
	
	public DosDevicesToDriveMapping() {
		drives = DosDevices.drives();
		devices = new String[drives.length];
		int count = 0;
		for (String drive : drives) {
			devices[count++] = DosDevices.device(drive);
		}
	}

	public String[] getDrives() {
		return drives;
	}

	public String[] getDevices() {
		return devices;
	}
	
}
