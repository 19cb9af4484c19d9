/*
 * Lets an operation hand out the change bitmap it carries.
 */
package com.welvolin.blockdelta.bitmaps.operations;

import com.welvolin.blockdelta.bitmaps.ChangeBitmap;

public interface ChangeBitmapOperation {
    ChangeBitmap bitmap();
}
