// Stand-in for the host's user key.
package com.atlassian.sal.api.user;

public class UserKey {

    private final String key;

    public UserKey(String key) {
        this.key = key;
    }

    public String getStringValue() {
        return key;
    }

    @Override
    public String toString() {
        return key;
    }
}
