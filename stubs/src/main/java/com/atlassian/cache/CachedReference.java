// Stand-in for the host's cached reference.
package com.atlassian.cache;

import java.util.function.Supplier;

/**
 * Computes its value on the first get and keeps it until expireAfterWrite has passed or reset().
 */
public class CachedReference<V> {

    private final Supplier<V> supplier;
    private final Long expireAfterWriteMillis;
    private V value;
    private long writtenAt;

    CachedReference(Supplier<V> supplier, Long expireAfterWriteMillis) {
        this.supplier = supplier;
        this.expireAfterWriteMillis = expireAfterWriteMillis;
    }

    public synchronized V get() {
        final long now = System.currentTimeMillis();
        if (value == null || (expireAfterWriteMillis != null && now - writtenAt >= expireAfterWriteMillis)) {
            value = supplier.get();
            writtenAt = now;
        }
        return value;
    }

    public synchronized void reset() {
        value = null;
    }
}
