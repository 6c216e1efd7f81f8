package com.zallenor.utils.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A named store of cached values, shared by every servlet that names it.
 */
public class CacheRepository<K, V> {

    private final ConcurrentMap<K, V> entries = new ConcurrentHashMap<K, V>();

    /** The value stored under the key, or null. */
    public V getCache(K key) {
        return entries.get(key);
    }

    public void putCache(K key, V value) {
        entries.put(key, value);
    }
}
