// Stand-in for the host's body representations.
package com.atlassian.confluence.api.model.content;

public enum ContentRepresentation {
    STORAGE
}
