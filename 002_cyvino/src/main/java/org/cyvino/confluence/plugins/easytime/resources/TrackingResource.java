/*
 * Handles POST requests to track that carry a JSON TrackingContext, and forwards them to whichever
 * strategy the factory currently holds. It checks in order: an authenticated remote user (else
 * 401), a non-empty tracking context list (else 400), and a page the strategy can find (else 400).
 * It then reads Jira issue keys from the page body and, if there are none, answers 200 with a
 * hand-built NO_ISSUE object. Otherwise it returns the strategy's response as is.
 */
package org.cyvino.confluence.plugins.easytime.resources;

import java.util.List;
import java.util.Optional;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.cyvino.confluence.plugins.easytime.strategy.ServerStrategyFactory;
import org.cyvino.model.PageEntity;
import org.cyvino.model.TrackingContext;
import org.cyvino.plugins.techtimecore.api.cloud.RequestPayload;
import org.cyvino.strategy.EventType;
import org.cyvino.strategy.StrategyBase;

@Path("/")
public class TrackingResource {

    private final ServerStrategyFactory factory;
    private static final Logger log = LoggerFactory.getLogger(TrackingResource.class);

    @Inject
    public TrackingResource(final ServerStrategyFactory factory) {
        this.factory = factory;
    }

    @POST
    @Path("track")
    @Consumes("application/json")
    @Produces("application/json")
    public Response sendTrackRequest(@Context HttpServletRequest request, TrackingContext trackingContext, @QueryParam("action") String action) {
        // Checked first so unauthenticated callers get 401 before any page lookup or Jira call.
        if (request.getRemoteUser() == null) {
            log.debug("Unable to authenticate track request as remote user is null");
            return Response.status(401).build();
        }
        if (trackingContext.getTrackingContexts().isEmpty()) {
            log.debug("Bad request - tracking contexts list was empty");
            return Response.status(400).build();
        }

        // Fetched once per request; the factory may return its cached strategy or one just
        // reselected after a reset.
        final StrategyBase strategy = factory.getStrategy();

        final Optional<PageEntity> maybePage = strategy.getPage(trackingContext.getContentId(), trackingContext.getContentType(), trackingContext.isDraft());

        if (!maybePage.isPresent()) {
            log.debug("Bad request - confluence page was not found");
            return Response.status(400).build();
        }

        final PageEntity page = maybePage.get();

        final List<String> issueKeys = strategy.getIssueKeys(page);

        if (issueKeys.isEmpty()) {
            String properties;
            // Only drafts get nextAttemptAfter 15000 next to the error type; for a published page
            // the body is exactly { "errorType": "NO_ISSUE" }.
            if (trackingContext.isDraft()) {
                properties = "\"nextAttemptAfter\": 15000, \"errorType\": \"NO_ISSUE\"";
            } else {
                properties = "\"errorType\": \"NO_ISSUE\"";
            }
            return Response.status(200).entity(String.format("{ %s }", properties)).build();
        }

        // Only the first context's type is used. valueOf throws IllegalArgumentException if
        // EventType has no constant of that name.
        final EventType type = EventType.valueOf(trackingContext.getTrackingContexts().get(0).getType().name());

        // The action query parameter is null when absent and is passed on unchanged, along with
        // the remote user, the first context's type and the page title.
        return strategy.makeTrackingRequest(RequestPayload.extract(request), issueKeys, request.getRemoteUser(), type, page.getTitle(), action);
    }
}
