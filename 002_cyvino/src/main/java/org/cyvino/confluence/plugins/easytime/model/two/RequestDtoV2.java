/*
 * Holds one tracking request: the event type, the issue keys it covers, and optional message,
 * context and integration key, which setters fill in after construction. Only the type and issue
 * keys can be read back; the other fields appear only in toString.
 */
package org.cyvino.confluence.plugins.easytime.model.two;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.cyvino.strategy.EventType;

public class RequestDtoV2 {
    private final static Logger log = LoggerFactory.getLogger(RequestDtoV2.class);
    private EventType type;
    private final List<String> issueKeys;
    private String message;
    private String context;
    private String integrationKey;

    public RequestDtoV2(String issueKey) {
        // singletonList gives a fixed one-element list, and a null key still yields a list of size
        // one.
        this.issueKeys = Collections.singletonList(issueKey);
        // Runs before any setter, so this debug line always shows type, message, context and
        // integrationKey as null.
        log.debug("Create RequestDtoV2 {}", this);
    }

    public RequestDtoV2(List<String> issueKeys) {
        // Copies the caller's list so later changes to it don't reach this request; a null list
        // throws NullPointerException here.
        this.issueKeys = new ArrayList<>(issueKeys);
        log.debug("Create RequestDtoV2 {}", this);
    }

    public void setType(EventType type) {
        this.type = type;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public void setIntegrationKey(String key) {
        this.integrationKey = key;
    }

    public EventType getType() {
        return type;
    }

    public List<String> getIssueKeys() {
        return issueKeys;
    }

    @Override
    public String toString() {
        return "RequestDtoV2{" +
                "type=" + type +
                ", issueKeys=" + issueKeys +
                ", message='" + message + '\'' +
                ", context='" + context + '\'' +
                ", integrationKey='" + integrationKey + '\'' +
                '}';
    }
}
