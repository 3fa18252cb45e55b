/*
 * Immutable pair of a page's title and storage-format body, fixed by the constructor and only read
 * afterwards.
 */
package org.cyvino.model;

/**
 * A page's title and its storage-format body.
 */
public class PageEntity {

    private final String title;

    private final String body;

    public PageEntity(String title, String body) {
        this.title = title;
        this.body = body;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }
}
