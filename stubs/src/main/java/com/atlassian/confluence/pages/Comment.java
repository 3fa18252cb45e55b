// Stand-in for the host's comment: on a container page, maybe in reply to a parent comment.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public class Comment extends ContentEntityObject {

    private ContentEntityObject container;
    private Comment parent;

    @Override
    public String getType() {
        return "comment";
    }

    public ContentEntityObject getContainer() {
        return container;
    }

    public void setContainer(ContentEntityObject container) {
        this.container = container;
    }

    /**
     * @return the comment this one replies to, or null
     */
    public Comment getParent() {
        return parent;
    }

    public void setParent(Comment parent) {
        this.parent = parent;
    }
}
