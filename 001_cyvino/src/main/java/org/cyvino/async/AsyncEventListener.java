/*
 * Connects the event publisher to EasyTimeComponent. The bean registers itself once its properties
 * are set and unregisters when it is destroyed. Each received EasyTimeAsyncEvent is processed with
 * its logging context installed in the MDC for the duration of the call.
 */
package org.cyvino.async;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.cyvino.EasyTimeComponent;

@Named
public class AsyncEventListener implements InitializingBean, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(AsyncEventListener.class);

    @ComponentImport
    private final EventPublisher eventPublisher;

    private final EasyTimeComponent easyTimeComponent;

    @Inject
    public AsyncEventListener(EventPublisher eventPublisher, EasyTimeComponent easyTimeComponent) {
        this.eventPublisher = eventPublisher;
        this.easyTimeComponent = easyTimeComponent;
    }

    @EventListener
    public void onEasyTimeAsyncEvent(EasyTimeAsyncEvent easyTimeAsyncEvent) {
        log.debug("Received EasyTime asynchronous event, async event entity: {}", easyTimeAsyncEvent);

        try {
            // Replaces the thread's whole MDC map with the event's context, so log lines written
            // during processing carry it. The finally block wipes the map even if processing
            // throws.
            MDC.setContextMap(easyTimeAsyncEvent.getLoggingContext());
            easyTimeComponent.processEventEntity(easyTimeAsyncEvent);
        } finally {
            // always clear the mdc on exit to prevent leaking between threads
            MDC.clear();
        }
    }

    @Override
    public void destroy() {
        eventPublisher.unregister(this);
    }

    @Override
    public void afterPropertiesSet() {
        eventPublisher.register(this);
    }
}
