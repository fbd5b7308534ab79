/*
 * Keeps one shared map from string keys to arbitrary objects, created when the class loads and
 * reached through getInstance; entries stay until overwritten or cleared.
 */
package com.calvibex.ad.util;

import java.util.HashMap;
import java.util.Map;

public class MemoryCache {

    private static MemoryCache instance = new MemoryCache();
    private final Map<String, Object> cache;

    private MemoryCache() {
        super();

        this.cache = new HashMap<>();
    }

    public static MemoryCache getInstance() {
        return instance;
    }

    public Object get(String key) {
        return this.cache.get(key);
    }

    public void put(String key, Object object) {
        this.cache.put(key, object);
    }

    public void clear() {
        this.cache.clear();
    }

    /**
     * Unlike get, this tells a key stored with a null value apart from a missing key.
     */
    public boolean contains(String key) {
        return this.cache.containsKey(key);
    }

}
