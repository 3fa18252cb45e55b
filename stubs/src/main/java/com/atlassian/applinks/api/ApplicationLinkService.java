// Stand-in for the host's application links: the primary Jira link is the setting jira.url.
package com.atlassian.applinks.api;

import com.atlassian.applinks.api.application.jira.JiraApplicationType;

import java.net.URI;

public class ApplicationLinkService {

    private final String jiraUrl;

    /**
     * @param jiraUrl the linked Jira's URL, or null when no Jira is linked
     */
    public ApplicationLinkService(String jiraUrl) {
        this.jiraUrl = jiraUrl;
    }

    /**
     * @return the primary link of that type, or null when there is none
     */
    public ApplicationLink getPrimaryApplicationLink(Class<?> type) {
        if (type != JiraApplicationType.class || jiraUrl == null || jiraUrl.isBlank()) {
            return null;
        }
        return new ApplicationLink(URI.create(jiraUrl));
    }
}
