package org.cyvino.strategy;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.cyvino.async.EasyTimeAsyncEvent;
import org.cyvino.model.IssueDto;
import org.cyvino.model.PageEntity;
import org.cyvino.plugins.techtimecore.api.cloud.RequestPayload;

/**
 * Per-environment behaviour behind both the async tracking flow and the integration REST
 * endpoints.
 */
public interface StrategyBase {

    /**
     * When false, EasyTimeComponent drops the event before any other call on this strategy.
     */
    boolean canMakeRequest();

    /**
     * Looks up the page for the given content
     *
     * @param contentId   id of page, or site
     * @param contentType page, etc
     * @param isDraft     whether the content is a draft
     * @return the page, if found
     */
    Optional<PageEntity> getPage(long contentId, String contentType, boolean isDraft);

    /**
     * This needs to get the issue keys out of entity
     * @param pageEntity
     * @return List of JIRA issue keys
     */
    List<String> getIssueKeys(PageEntity pageEntity);

    /**
     * jiraIssueKeys is never empty when called from EasyTimeComponent. The returned Response is
     * ignored there.
     */
    Response makeTrackingRequest(RequestPayload requestPayload, @Nonnull List<String> jiraIssueKeys, String username, EventType type, String sourceTitle, String action);

    boolean isLicenseValid();

    EventType getRequestType(EasyTimeAsyncEvent easyTimeAsyncEvent);

    String getUserName(EasyTimeAsyncEvent easyTimeAsyncEvent);

    String getPageTitle(EasyTimeAsyncEvent easyTimeAsyncEvent);

    /**
     * Must return non-null when canMakeRequest and isLicenseValid are true, because
     * EasyTimeComponent calls isEmpty on it.
     */
    List<IssueDto> getIssues(EasyTimeAsyncEvent easyTimeAsyncEvent);

    /**
     * Gates every IntegrationResource endpoint. A false result yields 401.
     */
    boolean userIsAdmin(HttpServletRequest request);

    /**
     * validates the provided url
     *
     * @param requestPayload
     * @param serverBaseUrl
     * @return null if the baseurl is acceptable, or an error message if it is not
     */
    @Nullable
    String validateIntegrationBaseUrl(RequestPayload requestPayload, String serverBaseUrl);
}
