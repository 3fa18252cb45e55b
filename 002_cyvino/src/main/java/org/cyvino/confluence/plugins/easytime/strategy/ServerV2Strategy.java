/*
 * Builds a JSON tracking request for the Jira EasyTime v2 API from the issue keys, page title and
 * event type. It posts that request over the application link to the track endpoint, with the
 * caller's action added as a query parameter. The public override only assembles the RequestDtoV2,
 * and a private overload makes the call so it can call itself again with the create action when
 * Jira answers 300. Failures are logged under a fresh correlation id and answered with just that
 * id, while a parsed reply is returned with Jira's status and the body after
 * modifyTrackingResponse.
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

import java.util.List;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.cyvino.confluence.plugins.easytime.applinkhandler.ApplinkHandler;
import org.cyvino.confluence.plugins.easytime.license.LicenseManager;
import org.cyvino.confluence.plugins.easytime.model.two.RequestDtoV2;
import org.cyvino.confluence.plugins.easytime.model.two.ResponseDtoV2;
import org.cyvino.confluence.plugins.easytime.utils.ConnectionExceptionUtils;
import org.cyvino.plugins.techtimecore.api.cloud.RequestPayload;
import org.cyvino.strategy.EventType;
import org.cyvino.utils.ErrorUtils;

@Component
public class ServerV2Strategy extends ServerStrategyBase {
    /**
     * Public path of the v2 info resource, which this class itself does not call.
     */
    public static final String JIRA_EASY_TIME_V2_INFO_URL = "/rest/easytime/2.0/info";

    /**
     * Ends with action= so the caller's action is appended directly, for example create gives
     * /rest/easytime/2.0/track?action=create.
     */
    private static final String JIRA_EASY_TIME_TRACK_URL = "/rest/easytime/2.0/track?action=";

    private static final Logger log = LoggerFactory.getLogger(ServerV2Strategy.class);
    /**
     * Written into every request body to identify the calling integration.
     */
    private static final String INTEGRATION_KEY = "org.cyvino.confluence.plugins.easytime";
    private static final String CREATE_ACTION = "create";
    private static final String EXTEND_ACTION = "extend";
    private static final String TRACK_ACTION = "track";

    @Inject
    public ServerV2Strategy(ApplinkHandler applinkHandler,
                            LicenseManager licenseManager,
                            @ComponentImport XhtmlContent xhtmlContent,
                            @ComponentImport UserManager userManager,
                            @ComponentImport ContentService contentService) {
        super(applinkHandler, licenseManager, xhtmlContent, userManager, contentService);
    }

    /**
     * payload is ignored, and all of issueKeys is sent, unlike v1, which sends only the first key.
     */
    @Override
    public Response makeTrackingRequest(RequestPayload payload, @Nonnull List<String> issueKeys, String username, EventType eventType, String title, String action) {
        final RequestDtoV2 requestDtoV2 = new RequestDtoV2(issueKeys);
        requestDtoV2.setMessage(title);
        requestDtoV2.setIntegrationKey(INTEGRATION_KEY);
        requestDtoV2.setType(eventType);
        return this.makeTrackingRequest(username, eventType, title, action, requestDtoV2);
    }

    /**
     * The same DTO is reused on a retry, so each attempt serializes an identical body and only the
     * action in the URL changes.
     */
    private Response makeTrackingRequest(String username, EventType eventType, String title, String action, RequestDtoV2 requestDtoV2) {
        log.debug("user name: {}; issue keys: {}; page title: {}; eventType: {}; action {};", username, requestDtoV2.getIssueKeys(), title, eventType, action);

        final String jsonBody = GSON.toJson(requestDtoV2);
        log.debug("JiraRequestHandlerV2 - sendIssueRequest: {}", jsonBody);
        final String fullJiraEasyTimeTrackURL = JIRA_EASY_TIME_TRACK_URL + action;

        com.atlassian.sal.api.net.Response response;
        String responseString;
        try {
            // The JSON body is sent as the request entity with JSON content headers instead of as
            // form parameters.
            response = applinkHandler.getApplicationLinkRequest(Request.MethodType.POST, fullJiraEasyTimeTrackURL)
                    .addHeader("Accept", "application/json")
                    .addHeader("Content-Type", "application/json")
                    .setRequestBody(jsonBody)
                    .execute(ApplinkHandler.RESPONSE_HANDLER);

            responseString = response.getResponseBodyAsString();
        } catch (ResponseException | CredentialsRequiredException e) {
            // Refused connections and timeouts are reported separately from other link or
            // credential errors, and both paths return 500.
            if (ConnectionExceptionUtils.isUnableToConnectToServer(e)) {
                final String uuid = ErrorUtils.getCorrelationId();
                log.error("Unable to connect to server. url: {}. Error id: {}", fullJiraEasyTimeTrackURL, uuid, e);
                return Response.status(500).entity(String.format("Unable to connect to server. Error id: %s", uuid)).build();
            }
            final String uuid = ErrorUtils.getCorrelationId();
            log.error("There was a problem with sending issue key from contentEntityObject. Error id: {}", uuid, e);
            return Response.status(500).entity(String.format("Unexpected exception connecting to EasyTime Jira, review the logs for more info. Error id: %s", uuid)).build();
        }
        // Any reply not reported as successful becomes 500, and Jira's real status is kept only in
        // the log.
        if (!response.isSuccessful()) {
            final String uuid = ErrorUtils.getCorrelationId();
            log.error("Issue Track response failure - Status is {}. Error id: {}", response.getStatusCode(), uuid);
            return Response.status(500).entity(String.format("Failed to track issue. Error id: %s", uuid)).build();
        }

        // A 300 means Jira offers to extend an earlier worklog or create a new one, and the
        // request is repeated with action create. Because of the CREATE_ACTION guard, a 300
        // answering a create request falls through and is parsed like any other reply, so this
        // recursion goes at most one level deep.
        if (response.getStatusCode() == 300 && !CREATE_ACTION.equals(action)) {
            log.debug("Previous worklog with option to extend or create, creating new worklog");
            return this.makeTrackingRequest(username, eventType, title, CREATE_ACTION, requestDtoV2);
        }

        ResponseDtoV2 responseDto;
        try {
            // Parses the string already read, only to inspect the success flag and error type.
            responseDto = GSON.fromJson(responseString, ResponseDtoV2.class);
        } catch (JsonSyntaxException e) {
            final String uuid = ErrorUtils.getCorrelationId();
            log.error("JsonSyntaxException. EasyTime Jira may not be running on server url: {}. Error id: {}", fullJiraEasyTimeTrackURL, uuid, e);
            return Response.status(500).entity(String.format("JsonSyntaxException. Error id: %s", uuid)).build();
        }

        // Gson returns null for an empty body, and the client then gets Jira's status code with
        // only the error id.
        if (responseDto == null) {
            final String uuid = ErrorUtils.getCorrelationId();
            log.error("Response body is null. Status Code: {}. Error id: {}", response.getStatusCode(), uuid);
            return Response.status(response.getStatusCode()).entity(String.format("Error id: %s", uuid)).build();
        } else if (!responseDto.isSuccess()) {
            // A reply with success false is only logged, and it is still passed back with Jira's
            // status and body.
            log.debug("Failed to create a worklog. ErrorType: {} Message: {}", responseDto.getErrorType(), responseDto.getMessage());
        }
        responseString = modifyTrackingResponse(responseString);
        return Response.status(response.getStatusCode()).entity(responseString).build();
    }
}
