/*
 * Keeps a static map from name to repository, so each name's repository lasts as long as the class
 * is loaded.
 */
package com.zallenor.utils.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Hands out one repository per name, made on first use.
 */
public final class CacheRepositoryManager {

    private static final ConcurrentMap<String, CacheRepository<?, ?>> repositories =
            new ConcurrentHashMap<String, CacheRepository<?, ?>>();

    private CacheRepositoryManager() {
    }

    @SuppressWarnings("unchecked")
    public static <K, V> CacheRepository<K, V> getRepository(String name) {
        // computeIfAbsent makes at most one repository per name, even across threads. The cast is
        // unchecked, so callers sharing a name must agree on key and value types.
        return (CacheRepository<K, V>) repositories.computeIfAbsent(name, n -> new CacheRepository<K, V>());
    }
}
