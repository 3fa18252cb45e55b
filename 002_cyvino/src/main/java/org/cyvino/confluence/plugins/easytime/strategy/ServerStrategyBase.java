/*
 * Shared Confluence Server logic for tracking strategies. It looks up page content, pulls Jira
 * issue keys out of jira macros, derives event type, user and page title from async events, checks
 * admin rights, and rewrites tracking responses using issue data fetched from Jira over the
 * application link. The async-event methods cast the event to EasyTimeServerAsyncEvent and work on
 * its content entity. getIssues and getPageTitle move from a comment to its parent or container
 * when the comment itself is not enough. modifyTrackingResponse calls getIssueKey, which calls
 * getIssue, so a numeric issue id costs one extra GET to Jira.
 */
package org.cyvino.confluence.plugins.easytime.strategy;

import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentRepresentation;
import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.rest.api.model.ExpansionsParser;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.renderer.RenderContext;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.cyvino.async.EasyTimeAsyncEvent;
import org.cyvino.confluence.plugins.easytime.applinkhandler.ApplinkHandler;
import org.cyvino.confluence.plugins.easytime.license.LicenseManager;
import org.cyvino.confluence.plugins.easytime.listener.EasyTimeServerAsyncEvent;
import org.cyvino.confluence.plugins.easytime.utils.ConnectionExceptionUtils;
import org.cyvino.confluence.plugins.easytime.utils.StringUtils;
import org.cyvino.model.IssueDto;
import org.cyvino.model.PageEntity;
import org.cyvino.plugins.techtimecore.api.cloud.RequestPayload;
import org.cyvino.strategy.EventType;
import org.cyvino.strategy.StrategyBase;

public abstract class ServerStrategyBase implements StrategyBase {

    private static final Logger log = LoggerFactory.getLogger(ServerStrategyBase.class);

    /**
     * Matches strings made only of digits, e.g. "10023" but not "ABC-12", which is how a numeric
     * issue id is told apart from a key.
     */
    private static final Pattern issueIdPattern = Pattern.compile("^\\d+$");

    protected static final String JIRA_MACRO_ISSUE = "jira";
    /**
     * Used both as the jira macro parameter name and as the property read from Jira's issue JSON
     * in getIssueKey.
     */
    protected static final String ISSUE_KEY = "key";

    /**
     * One Gson instance is shared by all callers; Gson instances are thread-safe.
     */
    protected static final Gson GSON = new Gson();

    protected final ApplinkHandler applinkHandler;
    protected final LicenseManager licenseManager;
    protected final XhtmlContent xhtmlContent;
    protected final ContentService contentService;

    protected final UserManager userManager;

    protected ServerStrategyBase(final ApplinkHandler applinkHandler,
                                 final LicenseManager licenseManager,
                                 final XhtmlContent xhtmlContent,
                                 final UserManager userManager,
                                 final ContentService contentService) {
        this.applinkHandler = applinkHandler;
        this.licenseManager = licenseManager;
        this.xhtmlContent = xhtmlContent;
        this.userManager = userManager;
        this.contentService = contentService;
    }

    @Override
    public boolean canMakeRequest() {
        // Unless a subclass overrides this, the factory never resets its cache for this strategy
        // and keeps it until expiry.
        return true;
    }

    public boolean isLicenseValid() {
        return licenseManager.isLicenseValid();
    }

    public EventType getRequestType(EasyTimeAsyncEvent event) {
        // Any event that isn't an EasyTimeServerAsyncEvent makes this cast throw
        // ClassCastException.
        final EasyTimeServerAsyncEvent serverEvent = (EasyTimeServerAsyncEvent) event;
        final ContentEntityObject contentEntity = serverEvent.getContentEntity();

        // Only comments map to COMMENT; any other entity, null included, ends as VIEW.
        if (contentEntity instanceof Comment) {
            return EventType.COMMENT;
        }
        if (contentEntity instanceof Page) {
            return EventType.VIEW;
        }
        if (contentEntity instanceof AbstractPage) {
            return EventType.VIEW;
        }
        return EventType.VIEW;
    }

    @Override
    public Optional<PageEntity> getPage(final long id, final String contentTypeString, final boolean isDraft) {
        final ContentType contentType = ContentType.valueOf(contentTypeString);
        // The body.storage expansion loads the storage-format body, which getIssueKeys later scans
        // for jira macros.
        ContentService.ParameterContentFinder contentFinder = contentService.find(ExpansionsParser.parse("body.storage")).withType(contentType);
        // Drafts are searched with DRAFT status; for other content the finder's default status
        // applies.
        if (isDraft) {
            contentFinder = contentFinder.withStatus(ContentStatus.DRAFT);
        }

        final ContentService.SingleContentFetcher contentFetcher = contentFinder.withId(ContentId.of(id));
        final Optional<Content> maybeContent = contentFetcher.fetch();

        if (!maybeContent.isPresent()) {
            return Optional.empty();
        }

        final Content content = maybeContent.get();

        // Content without a body still produces a page, with an empty body string, so callers
        // always get a non-null body.
        if (content.getBody().isEmpty()) {
            return Optional.of(new PageEntity(content.getTitle(), ""));
        }

        return Optional.of(new PageEntity(content.getTitle(), content.getBody().get(ContentRepresentation.STORAGE).getValue()));
    }

    @Override
    public List<String> getIssueKeys(final PageEntity page) {
        final List<String> issueKeys = new ArrayList<>();

        try {
            // Each jira macro with a non-blank key adds that key, once per occurrence, in the
            // order the handler visits them, so a key embedded twice appears twice.
            xhtmlContent.handleMacroDefinitions(page.getBody(), new DefaultConversionContext(new RenderContext()), macroDefinition -> {
                if (JIRA_MACRO_ISSUE.equals(macroDefinition.getName())) {
                    String issueKey = macroDefinition.getParameter(ISSUE_KEY);
                    if (StringUtils.isBlank(issueKey)) {
                        return;
                    }
                    issueKeys.add(issueKey);
                }
            });
        } catch (XhtmlException e) {
            // A parse failure is only logged; any keys collected before it are still returned.
            log.error("Failed to get macro definitions from content", e);
        }

        return issueKeys;
    }

    public String getUserName(EasyTimeAsyncEvent easyTimeAsyncEvent) {
        // The event argument is not used; the name comes from the user bound to the current
        // thread.
        return AuthenticatedUserThreadLocal.get().getName();
    }

    public String getPageTitle(EasyTimeAsyncEvent easyTimeAsyncEvent) {
        final EasyTimeServerAsyncEvent serverEvent = (EasyTimeServerAsyncEvent) easyTimeAsyncEvent;
        ContentEntityObject contentEntityObject = serverEvent.getContentEntity();
        // For a comment the method recurses on its container, so the title returned is that of the
        // content holding the comment.
        if (contentEntityObject instanceof Comment) {
            Comment comment = (Comment) contentEntityObject;

            ContentEntityObject container = comment.getContainer();

            return getPageTitle(serverEvent.updateContentEntity(container));
        }

        return contentEntityObject.getTitle();
    }

    public List<IssueDto> getIssues(EasyTimeAsyncEvent asyncEvent) {
        final EasyTimeServerAsyncEvent serverEvent = (EasyTimeServerAsyncEvent) asyncEvent;
        ContentEntityObject contentEntityObject = serverEvent.getContentEntity();
        // A missing entity yields no issues, which also ends the recursion below.
        if (contentEntityObject == null) {
            return Collections.emptyList();
        }

        final List<IssueDto> issueDtos = new ArrayList<>();

        try {
            // Unlike getIssueKeys, this renders the entity's stored body with the entity's own
            // page context.
            xhtmlContent.handleMacroDefinitions(contentEntityObject.getBodyAsString(), new DefaultConversionContext(contentEntityObject.toPageContext()), macroDefinition -> {
                if (JIRA_MACRO_ISSUE.equals(macroDefinition.getName())) {
                    final String issueKey = macroDefinition.getParameter(ISSUE_KEY);
                    if (StringUtils.isBlank(issueKey)) {
                        return;
                    }
                    issueDtos.add(new IssueDto(issueKey));
                }
            });
        } catch (XhtmlException e) {
            log.error("Failed to get macro definition", e);
        }

        log.debug("issueDtos: {}", issueDtos);
        // The search only moves up when the entity's own body holds no usable jira macros.
        if (!issueDtos.isEmpty()) {
            return issueDtos;
        }

        // A comment falls back to its parent comment if it has one, else to its container. For
        // example, a reply with no macros checks the comment it answers, then that comment's page,
        // stopping at the first level that yields issues.
        if (contentEntityObject instanceof Comment) {
            Comment comment = (Comment) contentEntityObject;

            ContentEntityObject container = comment.getContainer();

            ContentEntityObject parent = comment.getParent();

            if (parent != null) {
                return getIssues(serverEvent.updateContentEntity(parent));
            }

            return getIssues(serverEvent.updateContentEntity(container));
        }

        // A non-comment entity without jira macros ends with an empty list.
        return Collections.emptyList();
    }

    public boolean userIsAdmin(HttpServletRequest request) {
        // Returns false both when the request has no authenticated user and when that user is not
        // an admin.
        final UserProfile user = userManager.getRemoteUser(request);
        if (user == null) {
            log.debug("No authenticated user for request");
            return false;
        }

        if (!userManager.isAdmin(user.getUserKey())) {
            log.debug("Logged in user: {} is not an admin", user.getUserKey());
            return false;
        }

        return true;
    }

    @Nullable
    public String validateIntegrationBaseUrl(RequestPayload payload, String serverBaseUrl) {
        throw new UnsupportedOperationException("not implemented");
    }

    /** Fetches the issue JSON for the given issue key or id through the application link; returns an empty string on failure. */
    public String getIssue(String issueKeyOrId) {
        // Relative REST path resolved against the linked Jira, e.g. id 10023 gives
        // rest/api/2/issue/10023.
        final String url = "rest/api/2/issue/" + issueKeyOrId;

        try {
            final ApplicationLinkRequest applicationLinkRequest = applinkHandler.getApplicationLinkRequest(Request.MethodType.GET, url);

            // Null means no usable application link; like every failure in this method it yields
            // an empty string, never an exception.
            if (applicationLinkRequest == null) {
                log.error("Unable to retrieve app link while attempting to get issueKey");
                return "";
            }

            final Response response = applicationLinkRequest.execute(ApplinkHandler.RESPONSE_HANDLER);

            if (!response.isSuccessful()) {
                log.error("Get issue response failure - Status is {}", response.getStatusCode());
                return "";
            }

            final String responseBody = response.getResponseBodyAsString();
            if (responseBody != null) {
                return responseBody;
            } else {
                log.error("Response body is null. Status Code: {}", response.getStatusCode());
                return "";
            }
        } catch (ResponseException | CredentialsRequiredException e) {
            // Connection failures are logged at warn and other errors at error; both return an
            // empty string.
            if (ConnectionExceptionUtils.isUnableToConnectToServer(e)) {
                log.warn("Unable to connect to server. url: {}", url, e);
                return "";
            }
            log.error("Problems with sending issue key from contentEntityObject", e);
            return "";
        }
    }

    /** Returns the Jira issue key from the issue fetched for issueKeyOrId, or issueKeyOrId itself if no key is found. */
    public String getIssueKey(String issueKeyOrId) {
        String issue = getIssue(issueKeyOrId);
        // An empty string from a failed fetch parses to null, so the input value is returned
        // unchanged.
        JsonObject issueJson = GSON.fromJson(issue, JsonObject.class);
        if (issueJson == null) {
            return issueKeyOrId;
        }
        final JsonElement key = issueJson.get(ISSUE_KEY);
        if (key != null) {
            // For example, id 10023 whose issue JSON has key "PROJ-7" returns "PROJ-7".
            return key.getAsString();
        }

        return issueKeyOrId;
    }

    /** Replaces a numeric issue id in the tracking response with the issue key and adds the issue URL. */
    public String modifyTrackingResponse(String response) {
        // The tracking response's property that holds the issue key or id.
        final String issueKeyProperty = "issueKey";

        // Empty input parses to null and the response is returned untouched.
        JsonObject trackingJson = GSON.fromJson(response, JsonObject.class);

        if (trackingJson == null) {
            return response;
        }

        final JsonElement issueKeyJson = trackingJson.get(issueKeyProperty);

        if (issueKeyJson == null) {
            return response;
        }

        final String issueKeyOrId = issueKeyJson.getAsString();

        final String issueKey;

        // Only an all-digit value triggers the Jira lookup; a key such as PROJ-7 is kept and costs
        // no request.
        if (isIssueId(issueKeyOrId)) {
            issueKey = getIssueKey(issueKeyOrId);
        } else {
            issueKey = issueKeyOrId;
        }

        // Removing before adding places issueKey after the other properties in the serialized
        // output.
        trackingJson.remove(issueKeyProperty);
        trackingJson.addProperty(issueKeyProperty, issueKey);

        final String applicationLinkURL = applinkHandler.getApplicationLinkURL();
        // Without a link URL this throws IllegalStateException instead of returning a response,
        // and the key rewrite above is lost with it.
        if (applicationLinkURL == null) {
            log.error("Unable to get application link URL after tracking response {}", response);
            throw new IllegalStateException("Unable to get application link URL");
        }

        // The URL is the link base plus "/browse/" and the key, e.g. ending in /browse/PROJ-7.
        trackingJson.addProperty("issueUrl", applicationLinkURL + "/browse/" + issueKey);

        return GSON.toJson(trackingJson);
    }

    private boolean isIssueId(String keyOrId) {
        // Null counts as not an id, so the matcher is never handed null.
        if (keyOrId == null) {
            return false;
        }

        return issueIdPattern.matcher(keyOrId).matches();
    }
}
