// Stand-in for the host's content entity: a page or a comment, with its storage-format body.
package com.atlassian.confluence.core;

import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.renderer.RenderContext;

public abstract class ContentEntityObject {

    private long id;
    private String title;
    private String bodyAsString = "";
    private ContentStatus status = ContentStatus.CURRENT;

    /**
     * @return the type as the REST API names it
     */
    public abstract String getType();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBodyAsString() {
        return bodyAsString;
    }

    public void setBodyAsString(String bodyAsString) {
        this.bodyAsString = bodyAsString;
    }

    public ContentStatus getStatus() {
        return status;
    }

    public void setStatus(ContentStatus status) {
        this.status = status;
    }

    public RenderContext toPageContext() {
        return new RenderContext();
    }
}
