/*
 * Kinds of tracking event a strategy reports; the same constants as SingluarTrackingContext.TYPE.
 */
package org.cyvino.strategy;

public enum EventType {
    VIEW,
    UPDATE,
    COMMENT
}
