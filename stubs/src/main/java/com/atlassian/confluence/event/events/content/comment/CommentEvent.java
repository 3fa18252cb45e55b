// Stand-in for the host's comment events: what they share.
package com.atlassian.confluence.event.events.content.comment;

import com.atlassian.confluence.pages.Comment;

public abstract class CommentEvent {

    private final Comment comment;

    protected CommentEvent(Comment comment) {
        this.comment = comment;
    }

    public Comment getComment() {
        return comment;
    }
}
