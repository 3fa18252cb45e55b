// Stand-in for the host's content type, named as the REST API names it: "page", "comment".
package com.atlassian.confluence.api.model.content;

public final class ContentType {

    private final String type;

    private ContentType(String type) {
        this.type = type;
    }

    public static ContentType valueOf(String type) {
        return new ContentType(type);
    }

    public String getType() {
        return type;
    }
}
