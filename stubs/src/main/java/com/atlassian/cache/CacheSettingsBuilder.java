// Stand-in for the host's builder of cache settings.
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {

    private Long expireAfterWriteMillis;

    /**
     * The stand-in host has one node, so every cache is local.
     */
    public CacheSettingsBuilder local() {
        return this;
    }

    public CacheSettingsBuilder expireAfterWrite(long expireAfter, TimeUnit timeUnit) {
        this.expireAfterWriteMillis = timeUnit.toMillis(expireAfter);
        return this;
    }

    /**
     * A cached reference holds a single entry, whatever the limit.
     */
    public CacheSettingsBuilder maxEntries(int maxEntries) {
        return this;
    }

    public CacheSettings build() {
        return new CacheSettings(expireAfterWriteMillis);
    }
}
