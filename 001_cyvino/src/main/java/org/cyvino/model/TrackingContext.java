/*
 * JAXB-bound, field-accessed description of tracked content: its id, content type and draft flag,
 * plus a list of single tracking entries. Only getters exist, so values come from unmarshalling;
 * the list getter returns null when no entries were supplied.
 */
package org.cyvino.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TrackingContext {

    private long contentId;

    private String contentType;

    private boolean isDraft;

    private List<SingluarTrackingContext> trackingContexts;

    public List<SingluarTrackingContext> getTrackingContexts() {
        return trackingContexts;
    }

    public long getContentId() {
        return contentId;
    }

    public String getContentType() {
        return contentType;
    }

    public boolean isDraft() {
        return isDraft;
    }
}
