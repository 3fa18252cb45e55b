package org.cyvino.model;

/**
 * A Jira issue found in a content entity, by its key.
 */
public class IssueDto {

    private final String issueKey;

    public IssueDto(String issueKey) {
        this.issueKey = issueKey;
    }

    public String getIssueKey() {
        return issueKey;
    }
}
