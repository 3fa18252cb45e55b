/*
 * Carries one comment's content entity from the comment listener to whatever handles
 * EasyTimeAsyncEvent, together with a logging context and an optional request payload. The
 * @AsynchronousPreferred marker asks the event system to deliver it off the publishing thread,
 * which is why the logging context travels with it.
 */
package org.cyvino.confluence.plugins.easytime.listener;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.event.api.AsynchronousPreferred;

import java.util.Map;

import org.cyvino.async.EasyTimeAsyncEvent;
import org.cyvino.plugins.techtimecore.api.cloud.RequestPayload;

/**
 * This is an <b>ASYNCHRONOUS</b> event for processing comments for EasyTime for Confluence
 */
@AsynchronousPreferred
public class EasyTimeServerAsyncEvent implements EasyTimeAsyncEvent {
    private final Map<String, String> loggingContext;
    private final RequestPayload requestPayload;
    private final ContentEntityObject contentEntity;

    public EasyTimeServerAsyncEvent(Map<String, String> loggingContext, RequestPayload requestPayload, ContentEntityObject contentEntity) {
        this.loggingContext = loggingContext;
        this.requestPayload = requestPayload;
        this.contentEntity = contentEntity;
    }

    public EasyTimeServerAsyncEvent(Map<String, String> loggingContext, ContentEntityObject contentEntity) {
        // Two-argument form used by the comment listener; the request payload is null.
        this(loggingContext, null, contentEntity);
    }

    /**
     * Returns a new event with the same context and payload but a different entity; this instance
     * is left unchanged, since all its fields are final.
     */
    public EasyTimeServerAsyncEvent updateContentEntity(ContentEntityObject contentEntity) {
        return new EasyTimeServerAsyncEvent(this.loggingContext, this.requestPayload, contentEntity);
    }

    public ContentEntityObject getContentEntity() {
        return contentEntity;
    }

    @Override
    public Map<String, String> getLoggingContext() {
        return loggingContext;
    }

    @Override
    public RequestPayload getRequestPayload() {
        return requestPayload;
    }
}
