// Stand-in for the host's application type of a linked Jira.
package com.atlassian.applinks.api.application.jira;

public interface JiraApplicationType {
}
