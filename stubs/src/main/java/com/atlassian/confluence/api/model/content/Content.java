// Stand-in for the host's content model: a content's title and its bodies.
package com.atlassian.confluence.api.model.content;

import java.util.Map;

public class Content {

    private final String title;
    private final Map<ContentRepresentation, ContentBody> body;

    public Content(String title, Map<ContentRepresentation, ContentBody> body) {
        this.title = title;
        this.body = body;
    }

    public String getTitle() {
        return title;
    }

    /**
     * @return the bodies that were expanded, by representation
     */
    public Map<ContentRepresentation, ContentBody> getBody() {
        return body;
    }
}
