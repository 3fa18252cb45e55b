/*
 * Sends a single issue key to the Jira EasyTime v1 track endpoint over the application link and
 * turns the outcome into a JAX-RS response for the caller. A transport, credential or status
 * failure, an unparseable reply or a null reply is logged under a fresh correlation id and mapped
 * to a response that carries only that id. Otherwise the raw Jira body is passed through
 * modifyTrackingResponse and returned with Jira's own status code.
 */
package org.cyvino.confluence.plugins.easytime.strategy;

import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.user.UserManager;
import com.google.gson.JsonSyntaxException;

import java.io.InputStreamReader;
import java.util.List;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.cyvino.confluence.plugins.easytime.applinkhandler.ApplinkHandler;
import org.cyvino.confluence.plugins.easytime.license.LicenseManager;
import org.cyvino.confluence.plugins.easytime.model.one.ResponseDtoV1;
import org.cyvino.confluence.plugins.easytime.utils.ConnectionExceptionUtils;
import org.cyvino.plugins.techtimecore.api.cloud.RequestPayload;
import org.cyvino.strategy.EventType;
import org.cyvino.utils.ErrorUtils;

@Component
public class ServerV1Strategy extends ServerStrategyBase {
    /**
     * Base path of the v1 REST resource, from which the track URL below is built as
     * /rest/easytime/1.0/track.
     */
    public static final String JIRA_EASY_TIME_V1_URL = "/rest/easytime/1.0/";

    private static final String JIRA_EASY_TIME_TRACK_URL = JIRA_EASY_TIME_V1_URL + "track";

    private static final Logger log = LoggerFactory.getLogger(ServerV1Strategy.class);


    /**
     * Spring injects the collaborators and hands them all to the base class, and applinkHandler
     * and GSON used below are inherited rather than declared here.
     */
    @Inject
    public ServerV1Strategy(ApplinkHandler applinkHandler,
                            LicenseManager licenseManager,
                            @ComponentImport XhtmlContent xhtmlContent,
                            @ComponentImport UserManager userManager,
                            @ComponentImport ContentService contentService) {
        super(applinkHandler, licenseManager, xhtmlContent, userManager, contentService);
    }

    /**
     * Only issueKeys.get(0) is sent, so the list must hold at least one key or the debug log call
     * throws IndexOutOfBoundsException. payload, eventType and action are not read here.
     */
    @Override
    public Response makeTrackingRequest(RequestPayload payload, @Nonnull List<String> issueKeys, String username, EventType eventType, String title, String action) {
        log.debug("user name: {}; issue key: {}; page title: {};", username, issueKeys.get(0), title);
        com.atlassian.sal.api.net.Response response;
        String responseString;
        try {
            // The key travels as a form parameter rather than a JSON body, which matches the
            // form-urlencoded Content-Type header.
            response = applinkHandler.getApplicationLinkRequest(Request.MethodType.POST, JIRA_EASY_TIME_TRACK_URL)
                    .addHeader("Accept", "application/json")
                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .addRequestParameters("issueKey", issueKeys.get(0))
                    .execute(ApplinkHandler.RESPONSE_HANDLER);

            // Kept as a string because this is the body handed back to the caller once the checks
            // below pass.
            responseString = response.getResponseBodyAsString();
        } catch (ResponseException | CredentialsRequiredException e) {
            // Connection refusals and timeouts get their own message so they can be told apart
            // from other link or credential failures, and both paths answer 500.
            if (ConnectionExceptionUtils.isUnableToConnectToServer(e)) {
                final String uuid = ErrorUtils.getCorrelationId();
                log.error("Unable to connect to server. url: {}. Error id: {}", JIRA_EASY_TIME_TRACK_URL, uuid, e);
                return Response.status(500).entity(String.format("Unable to connect to server. Error id: %s", uuid)).build();
            }
            final String uuid = ErrorUtils.getCorrelationId();
            log.error("There was a problem with sending issue key from contentEntityObject. Error id: {}", uuid, e);
            return Response.status(500).entity(String.format("Unexpected exception connecting to EasyTime Jira, review the logs for more info. Error id: %s", uuid)).build();
        }
        // A reply that arrives but is not successful is reported as 500 whatever Jira's actual
        // status was, and that status only appears in the log.
        if (!response.isSuccessful()) {
            final String uuid = ErrorUtils.getCorrelationId();
            log.error("Issue Track response failure - Status is {}. Error id: {}", response.getStatusCode(), uuid);
            return Response.status(500).entity(String.format("Failed to track issue. Error id: %s", uuid)).build();
        }
        ResponseDtoV1 responseDto;
        try {
            // The body is parsed here only to inspect the success flag, and the DTO itself is
            // never returned.
            responseDto = GSON.fromJson(new InputStreamReader(response.getResponseBodyAsStream()), ResponseDtoV1.class);
        } catch (ResponseException | JsonSyntaxException e) {
            final String uuid = ErrorUtils.getCorrelationId();
            log.error("JsonSyntaxException. EasyTime Jira may not be running on server url: {}. Error id: {}", JIRA_EASY_TIME_TRACK_URL, uuid, e);
            return Response.status(500).entity(String.format("JsonSyntaxException. Error id: %s", uuid)).build();
        }

        // Gson yields null for an empty body, and in that case Jira's own status code is echoed
        // with just the error id.
        if (responseDto == null) {
            final String uuid = ErrorUtils.getCorrelationId();
            log.error("Response body is null. Status Code: {}. Error id: {}", response.getStatusCode(), uuid);
            return Response.status(response.getStatusCode()).entity(String.format("Error id: %s", uuid)).build();
        } else if (!responseDto.isSuccess()) {
            // An unsuccessful worklog is only logged at debug level, and the reply is still
            // returned below with Jira's status and body.
            log.debug("Failed to create a worklog. Message: {}", responseDto.getMessage());
        }
        responseString = modifyTrackingResponse(responseString);
        return Response.status(response.getStatusCode()).entity(responseString).build();
    }
}
