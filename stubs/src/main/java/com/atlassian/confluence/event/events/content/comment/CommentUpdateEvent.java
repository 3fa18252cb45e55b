// Stand-in for the host's event: a comment was updated.
package com.atlassian.confluence.event.events.content.comment;

import com.atlassian.confluence.pages.Comment;

public class CommentUpdateEvent extends CommentEvent {

    public CommentUpdateEvent(Comment comment) {
        super(comment);
    }
}
