/*
 * Maps the integer codes returned by the native block changes calls to named statuses, where 0 is
 * OK, 1 is EMPTY and negative codes name specific failures.
 */
package com.welvolin.blockdelta.bitmaps;

public enum BlockChangesStatus {
    UNKNOWN(Integer.MIN_VALUE),
    OK(0),
    EMPTY(1),
    ERROR(-1),
    BAD_ARGUMENT(-2),
    VOLUME_NAME_BAD(-3),
    VOLUME_ATTACH_FAILED(-4),
    VOLUME_DETTACH_FAILED(-5),
    PORT_CONNECT_FAILED(-6),
    PORT_DISCONNECT_FAILED(-7),
    DRIVER_UNLOADED(-8),
    DRIVER_COMMUNICATION_ERROR(-9),
    TOO_MANY_MARKERS(-10),
    BAD_MARKER_COUNT(-11);

    public final int code;

    private BlockChangesStatus(int code) {
        this.code = code;
    }

    public static BlockChangesStatus find(final int code) {
        for (final BlockChangesStatus status : BlockChangesStatus.values()) {
            if (status.code == code)
                return status;
        }
        // Any unmatched code, such as 2 or -12, falls back to UNKNOWN rather than throwing.
        return UNKNOWN;
    }
}
