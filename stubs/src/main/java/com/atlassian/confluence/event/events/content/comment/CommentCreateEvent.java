// Stand-in for the host's event: a comment was created.
package com.atlassian.confluence.event.events.content.comment;

import com.atlassian.confluence.pages.Comment;

public class CommentCreateEvent extends CommentEvent {

    public CommentCreateEvent(Comment comment) {
        super(comment);
    }
}
