// Stand-in for the host's cache manager.
package com.atlassian.cache;

import java.util.function.Supplier;

public class CacheManager {

    /**
     * New reference each call, where Atlassian reuses one per name.
     */
    public <V> CachedReference<V> getCachedReference(String name, Supplier<V> supplier, CacheSettings settings) {
        return new CachedReference<>(supplier, settings.getExpireAfterWriteMillis());
    }
}
