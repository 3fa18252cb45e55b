/*
 * JAXB-bound holder for one tracking entry, filled field by field. Its type defaults to VIEW when
 * absent, and the message and context getters return an empty string instead of null.
 */
package org.cyvino.model;

import javax.annotation.Nonnull;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SingluarTrackingContext {
    public enum TYPE {
        VIEW,
        UPDATE,
        COMMENT
    }

    private TYPE type = TYPE.VIEW;

    private String message;

    private String context;

    public TYPE getType() {
        return type;
    }

    @Nonnull
    public String getMessage() {
        if(message == null) {
            return "";
        }
        return message;
    }
    @Nonnull
    public String getContext() {
        if(context == null) {
            return "";
        }

        return context;
    }
}
