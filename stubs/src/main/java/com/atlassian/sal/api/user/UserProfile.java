// Stand-in for the host's user profile.
package com.atlassian.sal.api.user;

public class UserProfile {

    private final UserKey userKey;

    public UserProfile(UserKey userKey) {
        this.userKey = userKey;
    }

    public UserKey getUserKey() {
        return userKey;
    }
}
