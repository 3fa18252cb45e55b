/*
 * Talks to Jira over the primary Jira application link. It answers yes/no questions: whether the
 * link exists, whether Jira reports itself running, and which EasyTime REST API the remote side
 * serves. It also returns the link's display URL. Each probe looks up the primary link again and
 * returns false when there is none, then builds an authenticated request through
 * getApplicationLinkRequest, which does its own lookup. Error statuses arrive as
 * ResponseStatusException and are mapped to booleans, so a network, credential or status failure
 * reaches the caller as false rather than an exception.
 */
package org.cyvino.confluence.plugins.easytime.applinkhandler;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ResponseStatusException;
import com.google.gson.Gson;

import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.cyvino.confluence.plugins.easytime.strategy.ServerV1Strategy;
import org.cyvino.confluence.plugins.easytime.strategy.ServerV2Strategy;
import org.cyvino.confluence.plugins.easytime.utils.ConnectionExceptionUtils;
import org.cyvino.confluence.plugins.easytime.utils.VersionUtils;

@Component
public class ApplinkHandler {
    /**
     * Shared handler that returns the raw Response unchanged, leaving status and body to whoever
     * runs a request with it; when credentials are missing it yields null instead.
     */
    public static final ApplicationLinkResponseHandler<Response> RESPONSE_HANDLER = new PassthroughResponseHandler();
    /**
     * Path of the status resource requested by isJiraEasyTimeServerRunning; the "state" field of
     * its JSON body is compared with RUNNING_SERVER_STATUS.
     */
    private static final String JIRA_SERVER_STATUS_URL = "/status";
    private static final String RUNNING_SERVER_STATUS = "RUNNING";
    private static final Logger log = LoggerFactory.getLogger(ApplinkHandler.class);
    private final ApplicationLinkService applicationLinkService;
    /**
     * One Gson instance per component, used to parse the status and info bodies into untyped maps.
     */
    private final Gson GSON;


    @Inject
    ApplinkHandler(@ComponentImport final ApplicationLinkService applicationLinkService) {
        this.applicationLinkService = applicationLinkService;
        this.GSON = new Gson();
    }

    /**
     * Checks if the Jira applink is set up
     *
     * @return true if there is an AppLink to Jira
     */
    public boolean hasJiraAppLink() {
        // Null here means no primary Jira link is configured; nothing is sent over the network,
        // unlike the other probes.
        ApplicationLink applicationLink = applicationLinkService.getPrimaryApplicationLink(JiraApplicationType.class);

        return applicationLink != null;

    }

    /**
     * Check if the Jira server is running and available. Using the Jira AppLink connection.
     *
     * @return true if the Jira server status resource returns RUNNING
     */
    public boolean isJiraEasyTimeServerRunning() {
        ApplicationLink jiraApplicationLink = applicationLinkService.getPrimaryApplicationLink(JiraApplicationType.class);

        // With no link there is nothing to call, and returning early keeps
        // getApplicationLinkRequest from throwing IllegalStateException.
        if (jiraApplicationLink == null) {
            return false;
        }

        try {
            ApplicationLinkRequest applicationLinkRequest = getApplicationLinkRequest(Request.MethodType.GET, JIRA_SERVER_STATUS_URL)
                    .addHeader("Accept", "application/json")
                    .addHeader("Content-Type", "application/json");

            String response = applicationLinkRequest.execute();
            log.debug("Jira Server status response: {}", response);

            // Gson parses the body into a raw Map, so {"state":"RUNNING"} gives a map whose
            // "state" entry equals RUNNING_SERVER_STATUS.
            Map infoJsonObject = GSON.fromJson(response, Map.class);

            // The match is exact and case-sensitive, and the constant is on the left, so a missing
            // "state" key (null) just compares false. Any other state, for example "STARTING",
            // falls through to the error log below.
            if (RUNNING_SERVER_STATUS.equals(infoJsonObject.get("state"))) {
                return true;
            }

        } catch (ResponseStatusException rse) {
            // A 404 from the status resource is read as Jira being offline and logged at warn
            // level, while any other status is logged as an error; both return false.
            if (rse.getResponse().getStatusCode() == 404) {
                log.warn("Jira is offline: {}", jiraApplicationLink.getDisplayUrl());
            } else {
                log.error("Jira response status exception on server {}, exception: ", jiraApplicationLink.getDisplayUrl(), rse);
            }
            return false;
        } catch (ResponseException | CredentialsRequiredException re) {
            // ConnectionExceptionUtils only chooses the log message; connection failures and other
            // request or credential problems all give false.
            if (ConnectionExceptionUtils.isUnableToConnectToServer(re)) {
                log.error("Unable to connect to server {}. Exception: ", jiraApplicationLink.getDisplayUrl(), re);
            } else {
                log.error("Unable to access Jira status url for server {}. Exception: ", jiraApplicationLink.getDisplayUrl(), re);
            }
            return false;
        }

        // Reached when the body parsed but its state was not RUNNING.
        log.error("Unable to access Jira status url for server {}.", jiraApplicationLink.getDisplayUrl());
        return false;
    }

    /**
     * Checks if EasyTime for Jira is installed on the server.
     * Sends a POST to the '/rest/easytime/1.0/' resource:
     * if EasyTime for Jira is installed, the resource will respond "405" Method Not Allowed,
     * if EasyTime for Jira is not installed the resource will respond "404" Not Found
     *
     * @return true if EasyTime for Jira responds on '/rest/easytime/1.0' API
     */
    public boolean isEasyTimeV1Installed() {
        ApplicationLink jiraApplicationLink = applicationLinkService.getPrimaryApplicationLink(JiraApplicationType.class);

        if (jiraApplicationLink == null) {
            return false;
        }

        try {
            // Probes by method mismatch: it POSTs to the v1 resource with a form content type, and
            // the answer is read from the error status, not from the body.
            ApplicationLinkRequest applicationLinkRequest = getApplicationLinkRequest(Request.MethodType.POST, ServerV1Strategy.JIRA_EASY_TIME_V1_URL);
            applicationLinkRequest.addHeader("Content-Type", "application/x-www-form-urlencoded");

            // A successful response is neither 405 nor 404, so it is not counted as installed and
            // falls through to the error log and false below.
            String response = applicationLinkRequest.execute();
            log.debug("org.cyvino easytime /1.0/ response: {}", response);

        } catch (ResponseStatusException rse) {
            // 405 Method Not Allowed shows the resource exists, so it is the only status that
            // returns true; 404, 401 and every other status return false and differ only in what
            // is logged.
            if (rse.getResponse().getStatusCode() == 405) {
                log.debug("Easytime for Jira is enabled on remote server");
                return true;
            } else if (rse.getResponse().getStatusCode() == 404) {
                log.debug("Easytime for Jira is not running");
                return false;
            } else if (rse.getResponse().getStatusCode() == 401) {
                log.debug("Unable to access EasyTime for Jira test url: {}", jiraApplicationLink.getDisplayUrl());
                return false;
            } else {
                log.debug("Unable to access EasyTime for Jira test url. Response status code: {}, status text: {}", rse.getResponse().getStatusCode(), rse.getResponse().getStatusText());
                return false;
            }
        } catch (CredentialsRequiredException | ResponseException re) {
            // Connection failures are logged at debug because an unreachable Jira is an expected
            // case here; other request or credential failures are logged as errors.
            if (ConnectionExceptionUtils.isUnableToConnectToServer(re)) {
                log.debug("Unable to connect to server {}. ", jiraApplicationLink.getDisplayUrl());
            } else {
                log.error("Unexpected exception for {}", jiraApplicationLink.getDisplayUrl(), re);
            }
            return false;
        }

        // Reached only after execute() finished without an error status; see the note above the
        // request.
        log.error("Unable to access Jira status url for server {}.", jiraApplicationLink.getDisplayUrl());
        return false;
    }

    /**
     * Checks if EasyTime for Jira responds on the '/rest/easytime/2.0/info' API with a REST API version of at least 2.0
     *
     * @return true if the remote REST API version is 2.0 or greater
     */
    public boolean isEasyTimeV2Installed() {
        ApplicationLink jiraApplicationLink = applicationLinkService.getPrimaryApplicationLink(JiraApplicationType.class);

        if (jiraApplicationLink == null) {
            return false;
        }

        try {
            // GET on the v2 info resource. A 2xx answer shows the v2 API is served, and the
            // reported version then decides the result.
            ApplicationLinkRequest applicationLinkRequest = getApplicationLinkRequest(Request.MethodType.GET, ServerV2Strategy.JIRA_EASY_TIME_V2_INFO_URL)
                    .addHeader("Accept", "application/json")
                    .addHeader("Content-Type", "application/json");

            String response = applicationLinkRequest.execute();
            log.debug("org.cyvino easytime info api response: {}", response);

            Map infoJsonObject = GSON.fromJson(response, Map.class);

            // A body without restApiVersion counts as not installed.
            if (!infoJsonObject.containsKey("restApiVersion")) {
                return false;
            }

            // Gson reads JSON numbers as Double, so a numeric 2 becomes the string "2.0" here,
            // while a JSON string such as "2.1" is kept as it is.
            String version = infoJsonObject.get("restApiVersion").toString();

            // The branches split on the sign of compareVersions against "2.0": positive (e.g.
            // "2.1") or zero gives true, and negative (e.g. "1.9") gives false. Each branch calls
            // compareVersions again with the same inputs.
            if (VersionUtils.compareVersions(version, "2.0") > 0) {
                log.debug("Jira EasyTime remote API version greater than 2.0");
                return true;
            } else if (VersionUtils.compareVersions(version, "2.0") == 0) {
                log.debug("Jira EasyTime remote API is version 2.0");
                return true;
            } else if (VersionUtils.compareVersions(version, "2.0") < 0) {
                log.debug("Jira EasyTime remote API is responding on the v2 API but with an API version less than 2.0");
                return false;
            }

        } catch (ResponseStatusException rse) {
            Response responseObject = rse.getResponse();

            // 404 means the v2 resource is absent, while 401 and other statuses mean the response
            // could not be read; all of them return false, with the status logged.
            if (responseObject.getStatusCode() == 404) {
                log.debug("Remote EasyTime for Jira API v2 not running");
                return false;
            } else if (responseObject.getStatusCode() == 401) {
                log.debug("Unable to access EasyTime for Jira test url: {}", jiraApplicationLink.getDisplayUrl());
                return false;
            } else {
                log.debug("Unable to access EasyTime for Jira test url. Response status code: {}, status text: {}", responseObject.getStatusCode(), responseObject.getStatusText());
                return false;
            }
        } catch (CredentialsRequiredException | ResponseException re) {
            if (ConnectionExceptionUtils.isUnableToConnectToServer(re)) {
                log.debug("Unable to connect to server {}", jiraApplicationLink.getDisplayUrl(), re);
            } else {
                log.error("Unexpected exception for {}", jiraApplicationLink.getDisplayUrl(), re);
            }
            return false;
        }
        return false;
    }

    /**
     * Get the Jira server URL
     *
     * @return Jira server URL, or null if there is no Jira applink
     */
    @Nullable
    public String getApplicationLinkURL() {
        ApplicationLink jiraApplicationLink = applicationLinkService.getPrimaryApplicationLink(JiraApplicationType.class);

        if (jiraApplicationLink == null) {
            return null;
        }

        // Turns the link's display URL into a plain string; the null return above covers the case
        // with no link.
        return jiraApplicationLink.getDisplayUrl().toString();
    }

    /**
     * Get the application link request for the primary Jira applink
     *
     * @param methodType      Method type
     * @param applinkResource applink resource path
     * @return same type of request used in {@link com.atlassian.sal.api.net.RequestFactory}
     * @throws CredentialsRequiredException if the authenticated request factory requires credentials
     */
    public ApplicationLinkRequest getApplicationLinkRequest(Request.MethodType methodType, String applinkResource) throws CredentialsRequiredException {
        // Looks up the primary link itself rather than taking it as an argument, so it can be
        // called on its own; with no link it throws IllegalStateException instead of returning
        // null.
        ApplicationLink jiraApplicationLink = applicationLinkService.getPrimaryApplicationLink(JiraApplicationType.class);

        if (jiraApplicationLink == null) {
            throw new IllegalStateException("Primary Application Link for Jira is null");
        }
        // The authenticated factory applies the link's configured authentication; when the current
        // user lacks credentials, CredentialsRequiredException passes to the caller, and the
        // probes above catch it.
        ApplicationLinkRequestFactory requestFactory = jiraApplicationLink.createAuthenticatedRequestFactory();
        return requestFactory.createRequest(methodType, applinkResource);
    }

    /**
     * This handler returns the response as is, allowing it to be handled manually.
     */
    private static class PassthroughResponseHandler implements ApplicationLinkResponseHandler<Response> {
        private static final Logger log = LoggerFactory.getLogger(PassthroughResponseHandler.class);

        @Nullable
        @Override
        public Response credentialsRequired(Response response) {
            // After this warning the handler's result is null, so code running a request with
            // RESPONSE_HANDLER must expect a null Response when credentials are missing.
            log.warn("CredentialsRequiredException \u2013 when the target ApplicationLink requires authentication, but no credentials are available for the context user.");
            return null;
        }

        @Override
        public Response handle(Response response) {
            // Returns the response untouched so the caller reads the status code and body itself.
            return response;
        }
    }
}
