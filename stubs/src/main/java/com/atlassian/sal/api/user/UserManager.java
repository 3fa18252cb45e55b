// Stand-in for the host's user manager: the remote user is the one the request names,
// and a user is admin when listed in the setting confluence.admins.
package com.atlassian.sal.api.user;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

public class UserManager {

    private final Set<String> admins;

    /**
     * @param admins the admins' names, comma-separated
     */
    public UserManager(String admins) {
        this.admins = Arrays.stream(admins.split(",")).map(String::trim).filter(name -> !name.isEmpty()).collect(Collectors.toSet());
    }

    /**
     * @return the request's user, or null when it names none
     */
    public UserProfile getRemoteUser(HttpServletRequest request) {
        final String name = request.getRemoteUser();
        return name == null ? null : new UserProfile(new UserKey(name));
    }

    public boolean isAdmin(UserKey userKey) {
        return userKey != null && admins.contains(userKey.getStringValue());
    }
}
