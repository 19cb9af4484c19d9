/*
 * Checked exception raised when an extent header cannot be read or lies outside its buffer.
 */
package com.welvolin.blockdelta.bitmaps.extent;

public class BtException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public BtException(String msg, Throwable cause) {
		super(msg,cause);
	}
	public BtException(String msg) {
		super(msg);
	}

}
