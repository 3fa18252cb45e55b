// Stand-in for the host's content statuses.
package com.atlassian.confluence.api.model.content;

public enum ContentStatus {
    CURRENT,
    DRAFT
}
