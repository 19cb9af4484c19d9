package com.welvolin.blockdelta.bitmaps;

import java.io.IOException;

/**
 * Failure to talk to the driver or to parse a BT buffer.
 */
public class BlockBitmapsIOException extends IOException {

    private static final long serialVersionUID = 1L;

    /** The driver's status code, or {@link BlockChangesStatus#UNKNOWN}'s code when there is none. */
    public final int status;

    public BlockBitmapsIOException(String message) {
        this(message, BlockChangesStatus.UNKNOWN.code);
    }

    /**
     * A wrapped cause carries no driver status, so it gets UNKNOWN's code, as the message-only
     * constructor does.
     */
    public BlockBitmapsIOException(String message, Throwable cause) {
        super(message, cause);
        status = BlockChangesStatus.UNKNOWN.code;
    }

    public BlockBitmapsIOException(String message, int status) {
        super(message);
        this.status = status;
    }
}
