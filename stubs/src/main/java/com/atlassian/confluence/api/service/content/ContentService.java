// Stand-in for the host's content service: pages and comments held in memory.
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentBody;
import com.atlassian.confluence.api.model.content.ContentRepresentation;
import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.core.ContentEntityObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ContentService {

    private static final String STORAGE_BODY = "body.storage";

    private final Map<Long, ContentEntityObject> contents = new ConcurrentHashMap<>();
    private final AtomicLong lastId = new AtomicLong();

    /**
     * Keeps the content under a new id.
     */
    public <T extends ContentEntityObject> T save(T content) {
        content.setId(lastId.incrementAndGet());
        contents.put(content.getId(), content);
        return content;
    }

    public ContentEntityObject getById(long id) {
        return contents.get(id);
    }

    public ContentEntityObject remove(long id) {
        return contents.remove(id);
    }

    public ParameterContentFinder find(String... expansions) {
        // Only body.storage has an effect here; other expansions are ignored, unlike Confluence,
        // which expands each one named.
        return new ParameterContentFinder(Arrays.asList(expansions).contains(STORAGE_BODY));
    }

    /**
     * Finds one content by type, status (current unless told) and id.
     */
    public class ParameterContentFinder {
        private final boolean expandStorageBody;
        private ContentType type;
        private ContentStatus status = ContentStatus.CURRENT;

        private ParameterContentFinder(boolean expandStorageBody) {
            this.expandStorageBody = expandStorageBody;
        }

        public ParameterContentFinder withType(ContentType type) {
            this.type = type;
            return this;
        }

        public ParameterContentFinder withStatus(ContentStatus status) {
            this.status = status;
            return this;
        }

        public SingleContentFetcher withId(ContentId id) {
            // Finds stored content without checking the signed-in user's permissions, unlike
            // Confluence's content service, which only finds content that user may view.
            return () -> Optional.ofNullable(contents.get(id.asLong()))
                    .filter(content -> content.getType().equals(type.getType()) && content.getStatus() == status)
                    .map(content -> new Content(content.getTitle(), expandStorageBody
                            ? Map.of(ContentRepresentation.STORAGE, new ContentBody(content.getBodyAsString()))
                            : Collections.emptyMap()));
        }
    }

    public interface SingleContentFetcher {
        Optional<Content> fetch();
    }
}
