/*
 * Turns Confluence comment create, update and remove events into EasyTimeServerAsyncEvent
 * instances and republishes them on the same event publisher. The bean registers with the
 * publisher once Spring has set it up and unregisters on destruction, so its handlers only receive
 * events between those two calls. Each handler passes on a copy of the current thread's MDC
 * logging context and the affected comment, with no request payload.
 */
package org.cyvino.confluence.plugins.easytime.listener;

import com.atlassian.confluence.event.events.content.comment.CommentCreateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentRemoveEvent;
import com.atlassian.confluence.event.events.content.comment.CommentUpdateEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class ConfluenceEventListener implements DisposableBean, InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(ConfluenceEventListener.class);
    private final EventPublisher eventPublisher;


    @Inject
    ConfluenceEventListener(@ComponentImport EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void destroy() {
        eventPublisher.unregister(this);
    }

    @Override
    public void afterPropertiesSet() {
        // Registering here rather than in the constructor ties event delivery to the Spring bean
        // lifecycle, and destroy() above is the matching step.
        eventPublisher.register(this);
    }

    @EventListener
    public void onCommentCreatedEvent(CommentCreateEvent event) {
        log.debug("Received comment created event, server comment event entity: {}", event);
        // The MDC belongs to the publishing thread, so a copy is taken for the event, which may be
        // handled on another thread. Created, removed and updated comments are all passed on in
        // the same way.
        eventPublisher.publish(new EasyTimeServerAsyncEvent(MDC.getCopyOfContextMap(), event.getComment()));
    }

    @EventListener
    public void onCommentRemoveEvent(CommentRemoveEvent event) {
        log.debug("Received comment removed event, server comment event entity: {}", event);
        eventPublisher.publish(new EasyTimeServerAsyncEvent(MDC.getCopyOfContextMap(), event.getComment()));
    }

    @EventListener
    public void onCommentUpdateEvent(CommentUpdateEvent event) {
        log.debug("Received comment updated event, server comment event entity: {}", event);
        eventPublisher.publish(new EasyTimeServerAsyncEvent(MDC.getCopyOfContextMap(), event.getComment()));
    }
}
