// Stand-in for the host's cache settings.
package com.atlassian.cache;

public class CacheSettings {

    private final Long expireAfterWriteMillis;

    CacheSettings(Long expireAfterWriteMillis) {
        this.expireAfterWriteMillis = expireAfterWriteMillis;
    }

    /**
     * @return null when entries don't expire
     */
    public Long getExpireAfterWriteMillis() {
        return expireAfterWriteMillis;
    }
}
