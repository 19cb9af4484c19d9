package com.welvolin.blockdelta.bitmaps;

import com.welvolin.blockdelta.bitmaps.operations.ChangeBitmapOperation;
import com.welvolin.blockdelta.bitmaps.operations.Operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents some filesystem path, by composition of individual operations. Think of each of these
 * as a branch in a directory hierarchy which, like a filesystem, has directories and files. Directories
 * stored named sub-items, but files do not. However, a single node may contain both file operations and
 * child entries.
 */

public final class BlockItem {

    /**
     * Both collections stay null until first use, and specialisation() depends on that nullness.
     */
    private Map<String, BlockItem> entries;
    private List<Operation> operations;

    public final BlockSource source;

    public static enum Specialisation {
        EMPTY("0", "Empty", "A trivial node with no information content at all."),
        ONLY_CHANGES("B", "Bitmap", "A simple file node that only contains file block changes and no other operations or entries."),
        ONLY_OPERATIONS("F", "File", "A file node can have multiple assocaited operations, but no child entries."),
        ONLY_ENTRIES("D", "Directory", "A directory node can contain multiple child entries, but no file operations."),
        ANY("N", "Node", "A general node that contains can contain both file operations and child entries."),
        ;

        public final String code, name, description;

        private Specialisation(String code, String name, String description) {
            this.code = code;
            this.name = name;
            this.description = description;
        }
    }


    public BlockItem(BlockSource source) {
        this.source = source;
        entries = null;
        operations = null;
    }

    /**
     * Returns the bitmap of the most recently added change operation, or null if there is none.
     */
    public ChangeBitmap last() {
        ChangeBitmapOperation lastChange = null;
        for (Operation op : operations()) {
            if (op instanceof ChangeBitmapOperation)
                lastChange = (ChangeBitmapOperation) op;
        }
        return lastChange == null ? null : lastChange.bitmap();
    }

    /**
     * ONLY_CHANGES is never returned here. A node whose collections were created but later emptied
     * still counts as non-empty.
     */
    public Specialisation specialisation() {
        if (operations == null && entries == null) return Specialisation.EMPTY;
        if (operations != null && entries == null) return Specialisation.ONLY_OPERATIONS;
        if (operations == null && entries != null) return Specialisation.ONLY_ENTRIES;
        if (operations != null && entries != null) return Specialisation.ANY;
        return Specialisation.EMPTY;
    }

    /**
     * @return a new empty list if no operations, else the list of recorded operations.
     */
    public List<Operation> operations() {
        // A fresh list is returned when nothing has been recorded, so adding to it does not change
        // this item; use put instead.
        return operations == null ? new ArrayList<Operation>() : operations;
    }

    public Map<String, BlockItem> entries() {
        return entries == null ? new HashMap<String, BlockItem>() : entries;
    }

    /**
     * Names are single path segments; any separator is rejected so get() can split paths without
     * ambiguity.
     */
    protected BlockItem put(String name, BlockItem item) {
        for (String separator : Separators.SEPARATORS) {
            if (name.contains(separator))
                throw new IllegalArgumentException("Name can not contain a seperator [" + separator + "] {" + name + "}");
        }
        if (entries == null) entries = new HashMap<String, BlockItem>();
        return entries.put(name, item);
    }

    public boolean put(Operation operation) {
        if (operations == null) operations = new ArrayList<Operation>();
        return operations.add(operation);
    }

    /**
     * Return the named child at relative path, else null if no such child is found.
     *
     * @param path a non-null path specified relative to this instance.
     * @return the item at the relative path or null
     */
    public BlockItem get(String path) {
        // Splits on both back slash and forward slash. Empty segments, from leading, doubled or
        // trailing separators, are skipped, so "/a//b" resolves like "a/b".
        String[] parts = path.split("\\\\|/");
        BlockItem cur = this;
        for (String p : parts) {
            if (cur == null) return null;
            if (p.isEmpty()) continue;
            cur = cur.entries().get(p);
        }
        return cur; // if not yet null, we found the named item somewhere under this hierarchy
    }

    public Set<String> names() {
        return entries().keySet();
    }
}
