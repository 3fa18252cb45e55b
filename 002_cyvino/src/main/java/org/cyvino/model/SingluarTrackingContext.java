/*
 * Holds one tracking event's kind, message and context as a JAXB root element bound directly to
 * its fields, with getters that return an empty string instead of null.
 */
package org.cyvino.model;

import javax.annotation.Nonnull;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SingluarTrackingContext {

    public static enum TYPE {
        VIEW, UPDATE, COMMENT
    };

    /**
     * Defaults to VIEW, so an instance whose type was never set reports VIEW.
     */
    private TYPE type = TYPE.VIEW;
    private String message;
    private String context;

    public TYPE getType() {
        return type;
    }

    @Nonnull
    public String getMessage() {
        // The field stays null when never set, so a null check here lets callers of this @Nonnull
        // getter skip their own.
        if (message == null)
            return "";
        return message;
    }

    @Nonnull
    public String getContext() {
        if (context == null)
            return "";
        return context;
    }
}
