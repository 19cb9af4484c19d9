/*
 * Checks DosDevices and DosDevicesToDriveMapping against a Kernel32Stub that answers from a fixed
 * table. The stub is placed in the static DosDevices.NATIVE_INTERFACE before each test, and the
 * previous value is put back after each test.
 */
package com.welvolin.blockdelta.bitmaps.dos;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.*;

public class DosDevicesTest {

    private NativeDosDevices host;

    @Before
    public void standInForKernel32() {
        // The table mixes drive letters, one in lower case, with non-drive names; the tests expect
        // only the letters, upper-cased and sorted, as C: then D:.
        Map<String, String> table = new LinkedHashMap<String, String>();
        table.put("PhysicalDrive0", "\\Device\\Harddisk0\\DR0");
        table.put("d:", "\\Device\\HarddiskVolume3");
        table.put("COM1", "\\Device\\Serial0");
        table.put("C:", "\\Device\\HarddiskVolume2");
        host = DosDevices.NATIVE_INTERFACE;
        DosDevices.NATIVE_INTERFACE = new Kernel32Stub(table);
    }

    @After
    public void restore() {
        // Puts back the saved interface so later tests see the original.
        DosDevices.NATIVE_INTERFACE = host;
    }

    @Test
    public void drivesMapToTheirDevices() {
        assertArrayEquals(new String[]{"C:", "D:"}, DosDevices.drives());
        assertEquals("\\Device\\HarddiskVolume2", DosDevices.device("c:"));
        DosDevicesToDriveMapping mapping = new DosDevicesToDriveMapping();
        assertArrayEquals(new String[]{"C:", "D:"}, mapping.getDrives());
        assertArrayEquals(new String[]{"\\Device\\HarddiskVolume2", "\\Device\\HarddiskVolume3"}, mapping.getDevices());
    }

    @Test
    public void unknownDriveRaisesTheErrorCode() {
        // Z: is not in the table, so the stub returns 0 and records ERROR_FILE_NOT_FOUND; the
        // exception message must carry that code after "lasterr=".
        try {
            DosDevices.device("Z:");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("lasterr=" + Kernel32Stub.ERROR_FILE_NOT_FOUND));
        }
    }
}
