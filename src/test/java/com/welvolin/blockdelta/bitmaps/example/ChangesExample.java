/*
 * Connects a BlockChanges over MockBlockChanges to C:, flushes it, and reads the bitmaps into a
 * BlockItemBuilder whose source is C: at offset 0. The resulting item tree is walked depth-first
 * into a BitmapChangesMap, and the map is written out last. The disconnect in finally runs even
 * when reading or writing throws.
 */
package com.welvolin.blockdelta.bitmaps.example;

import com.welvolin.blockdelta.bitmaps.BitmapChangesMap;
import com.welvolin.blockdelta.bitmaps.BitmapChangesMarshaler;
import com.welvolin.blockdelta.bitmaps.BlockBitmapsReader;
import com.welvolin.blockdelta.bitmaps.BlockChanges;
import com.welvolin.blockdelta.bitmaps.BlockItem;
import com.welvolin.blockdelta.bitmaps.BlockItemBuilder;
import com.welvolin.blockdelta.bitmaps.BlockSource;
import com.welvolin.blockdelta.bitmaps.ChangeBitmap;
import com.welvolin.blockdelta.bitmaps.mock.MockBlockChanges;

import java.io.File;
import java.io.IOException;
import java.util.TreeSet;

/**
 * Reads the changes of drive C: from the mock driver, prints each file's last bitmap and writes
 * them, by location, to the file named by the argument.
 */
public class ChangesExample {

    public static void main(String[] args) throws IOException {
        MockBlockChanges driver = new MockBlockChanges();
        BlockChanges changes = new BlockChanges(driver, driver.dataSize());
        changes.connect("C:");
        try {
            BlockItemBuilder builder = new BlockItemBuilder(BlockSource.source("C:", 0));
            new BlockBitmapsReader().read(builder, changes.flush(new long[0]));
            BitmapChangesMap map = new BitmapChangesMap();
            store(map, "C:", builder.root());
            new BitmapChangesMarshaler().store(new File(args[0]), map);
        } finally {
            changes.disconnect();
        }
    }

    /**
     * Recurses over the item tree: an item without a last bitmap is not stored, but its children
     * are still visited; names are sorted so paths such as C:/logs/app.log come out in a stable
     * order.
     */
    private static void store(BitmapChangesMap map, String path, BlockItem item) {
        ChangeBitmap last = item.last();
        if (last != null) {
            System.out.println(path + " " + last);
            map.store(path, last);
        }
        for (String name : new TreeSet<String>(item.names())) {
            store(map, path + "/" + name, item.get(name));
        }
    }
}
