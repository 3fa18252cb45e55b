/*
 * Serves JSON at /integration, with GET, POST and DELETE handlers that read, create and remove the
 * integration for the caller's request payload. Each handler first asks the current strategy
 * whether the request comes from an admin and answers 401 if not. It then extracts the
 * RequestPayload from the servlet request and hands storage to IntegrationComponent. Failures
 * become 400 responses whose body is either an exception message or a fixed text.
 */
package org.cyvino.config;

import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.UNAUTHORIZED;

import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.google.gson.Gson;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.cyvino.model.IntegrationCreationException;
import org.cyvino.plugins.techtimecore.api.cloud.RequestPayload;
import org.cyvino.strategy.StrategyBase;
import org.cyvino.strategy.StrategyFactoryBase;

@AnonymousAllowed
@Path("/integration")
@Consumes(MediaType.APPLICATION_JSON)
@Named
public class IntegrationResource {

    private static final Logger log = LoggerFactory.getLogger(IntegrationResource.class);

    /**
     * Used only to JSON-encode the unauthorized message in the POST handler.
     */
    private static final Gson gson = new Gson();
    private final IntegrationComponent integrationComponent;
    private final StrategyFactoryBase strategyFactory;

    @Inject
    public IntegrationResource(IntegrationComponent integrationComponent, StrategyFactoryBase strategyFactory) {
        this.integrationComponent = integrationComponent;
        this.strategyFactory = strategyFactory;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getIntegrationInfo(@Context HttpServletRequest request) {
        log.debug("Received request to return integration data: {}", request);

        StrategyBase strategy = this.strategyFactory.getStrategy();
        if (!strategy.userIsAdmin(request)) {
            log.info("Attempt to get integration info by non admin");
            return Response.status(UNAUTHORIZED).build();
        }

        RequestPayload payload = RequestPayload.extract(request);

        // user is admin, move along
        Integration integration;
        try {
            // The token is blanked on the returned object before it is serialised, so it does not
            // appear in the response body; a null result is passed to Response.ok unchanged.
            integration = this.integrationComponent.getIntegration(getSubscriptionId(payload));
            if(integration != null) {
                integration.setToken("");
            }
        } catch (IllegalArgumentException | NullPointerException e) {
            log.warn("Integration connection was not established", e);
            return Response.status(BAD_REQUEST).entity(e.getMessage()).build();
        }

        return Response.ok(integration).build();
    }

    @POST
    public Response establishIntegrationConnection(@Context HttpServletRequest request, Integration integrationData) {
        log.debug("Received request to establish integration: {} {}", request, integrationData);

        StrategyBase strategy = this.strategyFactory.getStrategy();
        if (!strategy.userIsAdmin(request)) {
            log.info("Attempt to save integration info by non admin");
            return Response.status(UNAUTHORIZED).entity(gson.toJson("Attempt to save integration info by non admin")).build();
        }

        RequestPayload payload = RequestPayload.extract(request);

        // A missing request body and a missing base URL both give 400 before any validation runs.
        String baseUrl = integrationData == null ? null : integrationData.getBaseUrl();
        if (baseUrl == null) {
            return Response.status(BAD_REQUEST).entity("Base URL is missing").build();
        }
        // Only one trailing slash is removed: "base/" becomes "base", while "base//" becomes
        // "base/".
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }

        // verify baseurl
        try {
            // The strategy returns null for an acceptable URL or an error message, and that
            // message becomes the 400 body.
            String result = strategy.validateIntegrationBaseUrl(payload, baseUrl);
            if(result != null) {
                return Response.status(BAD_REQUEST).entity(result).build();
            }
        } catch (IllegalArgumentException e) {
            log.error("failed to validate url; could not establish integration connection", e);
            return Response.status(BAD_REQUEST).entity("Something went wrong").build();
        }

        // create integration
        try {
            this.integrationComponent.createIntegration(payload, baseUrl);
        } catch (RuntimeException e) {
            log.error("Establishing integration failed unexpectedly", e);
            return Response.status(BAD_REQUEST).entity("Something went wrong").build();
        } catch (IntegrationCreationException e) {
            log.debug("Establishing integration failed", e);
            return Response.status(BAD_REQUEST).entity(e.getMessage()).build();
        }

        log.debug("Integration established.");
        return Response.ok().build();
    }

    @DELETE
    public Response deleteIntegrationConnection(@Context HttpServletRequest request) {
        log.debug("Received request to de-establish integration: {}", request);

        StrategyBase strategy = this.strategyFactory.getStrategy();
        if (!strategy.userIsAdmin(request)) {
            log.info("Attempt to delete integration info by non admin");
            return Response.status(UNAUTHORIZED).build();
        }

        RequestPayload payload = RequestPayload.extract(request);

        try {
            this.integrationComponent.removeIntegration(payload);
        } catch (IllegalStateException e) {
            log.warn("Integration could not be de-established: {}", e.getMessage());
            return Response.status(BAD_REQUEST).entity(e.getMessage()).build();
        }
        return Response.ok().build();
    }

    /**
     * Returns 0 for a null payload; otherwise it unboxes the subscription id.
     */
    private long getSubscriptionId(RequestPayload payload) {
        return payload == null ? 0L : payload.getSubscriptionId().longValue();
    }
}
