/*
 * Carries what listeners need from an event: a logging context map and the request payload.
 */
package org.cyvino.async;

import java.util.Map;

import org.cyvino.plugins.techtimecore.api.cloud.RequestPayload;

/**
 * EasyTimeAsyncEvent interface.
 */
public interface EasyTimeAsyncEvent {
    Map<String, String> getLoggingContext();

    RequestPayload getRequestPayload();
}
