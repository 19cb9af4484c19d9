package com.welvolin.blockdelta.bitmaps;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map in access order that drops the least recently used entry once it holds more than maxSize.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private final int maxSize;

    public LRUCache(int initialSize, int maxSize) {
        // true selects access order, so a get moves an entry to the newest end and the entry is
        // evicted later.
        super(initialSize, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxSize;
    }
}
