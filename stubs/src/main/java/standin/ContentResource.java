// The Confluence stand-in's own content calls under /rest/api: pages and comments, in the shape
// {"type": "page" or "comment", "title", "status": "current" or "draft",
//  "body": {"storage": {"value"}}, "container": {"id"}, "ancestors": [{"id"}]},
// where a comment's container is its page and its first ancestor the comment it replies to.
// Creating, updating and deleting a comment publish its comment event.
package standin;

import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.comment.CommentCreateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentRemoveEvent;
import com.atlassian.confluence.event.events.content.comment.CommentUpdateEvent;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.event.api.EventPublisher;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/content")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class ContentResource {

    private static final Gson GSON = new Gson();

    private final ContentService contentService;
    private final EventPublisher eventPublisher;

    public ContentResource(ContentService contentService, EventPublisher eventPublisher) {
        this.contentService = contentService;
        this.eventPublisher = eventPublisher;
    }

    @POST
    public Response create(String json) {
        final JsonObject request = GSON.fromJson(json, JsonObject.class);
        final String type = string(request, "type");
        final ContentEntityObject container = contentService.getById(id(request.getAsJsonObject("container")));
        final ContentEntityObject content;
        if ("page".equals(type)) {
            content = new Page();
        } else if ("comment".equals(type) && container != null) {
            final Comment comment = new Comment();
            comment.setContainer(container);
            if (request.has("ancestors") && !request.getAsJsonArray("ancestors").isEmpty()) {
                comment.setParent((Comment) contentService.getById(id(request.getAsJsonArray("ancestors").get(0).getAsJsonObject())));
            }
            content = comment;
        } else {
            return Response.status(400).entity(GSON.toJson("A page, or a comment with the id of its container, is needed")).build();
        }
        content.setTitle(string(request, "title"));
        content.setStatus("draft".equals(string(request, "status")) ? ContentStatus.DRAFT : ContentStatus.CURRENT);
        content.setBodyAsString(storageBody(request));
        contentService.save(content);
        if (content instanceof Comment) {
            eventPublisher.publish(new CommentCreateEvent((Comment) content));
        }
        return answer(content);
    }

    @PUT
    @Path("{id}")
    public Response update(@PathParam("id") long id, String json) {
        final ContentEntityObject content = contentService.getById(id);
        if (content == null) {
            return Response.status(404).build();
        }
        // Replaces only the body; title, status and any version number in the request are ignored,
        // while Confluence requires the next version number and answers with a conflict without
        // it.
        content.setBodyAsString(storageBody(GSON.fromJson(json, JsonObject.class)));
        if (content instanceof Comment) {
            eventPublisher.publish(new CommentUpdateEvent((Comment) content));
        }
        return answer(content);
    }

    @DELETE
    @Path("{id}")
    public Response delete(@PathParam("id") long id) {
        // Removes the content for good, while Confluence's DELETE moves current content to the
        // trash.
        final ContentEntityObject content = contentService.remove(id);
        if (content == null) {
            return Response.status(404).build();
        }
        if (content instanceof Comment) {
            eventPublisher.publish(new CommentRemoveEvent((Comment) content));
        }
        return Response.noContent().build();
    }

    /**
     * Answers only id, type and title, with the id as a JSON number, while Confluence's content
     * API answers the full content with its id as a string.
     */
    private static Response answer(ContentEntityObject content) {
        final JsonObject answer = new JsonObject();
        answer.addProperty("id", content.getId());
        answer.addProperty("type", content.getType());
        answer.addProperty("title", content.getTitle());
        return Response.ok(answer.toString()).build();
    }

    private static String storageBody(JsonObject request) {
        final JsonObject body = request.getAsJsonObject("body");
        return body == null || !body.has("storage") ? "" : string(body.getAsJsonObject("storage"), "value");
    }

    private static long id(JsonObject reference) {
        return reference == null || !reference.has("id") ? -1 : reference.get("id").getAsLong();
    }

    private static String string(JsonObject object, String name) {
        final JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
