/*
 * Creates uniquely named temporary directories and recursively deletes directory trees.
 */
package com.welvolin.blockdelta.bitmaps;

import java.io.File;
import java.io.IOException;

public class Directories {

    public static File createTmpDirectory(final String prefix) throws IOException {
        // A unique name is reserved by creating a temp file, which is then deleted so a directory
        // can be made at that path; either step failing returns null.
        File tmp = File.createTempFile(prefix, "");
        boolean ret = tmp.delete();
        if (!ret) return null;
        ret = tmp.mkdirs();
        if (!ret) return null;
        assert (ret);
        assert (tmp.isDirectory());
        return tmp;
    }

    public static boolean deleteDirectory(final File tmpDir) {
        if (tmpDir == null) return false;
        if (!tmpDir.exists()) return false;
        if (tmpDir.isDirectory()) {
            // Children are deleted depth first; the first failed delete returns false and leaves
            // the rest of the tree in place.
            for (File f : tmpDir.listFiles()) {
                boolean ret = deleteDirectory(f);
                if (!ret) return false;
            }
        }
        return tmpDir.delete();
    }
}
