/*
 * Strategy that declines all work. It refuses requests, reports an invalid license and non-admin
 * users, and returns empty, null or error values from its lookups. Callers stop on these answers
 * before reaching the null-returning methods, and makeTrackingRequest throws if called anyway.
 */
package org.cyvino.strategy;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;
import org.cyvino.async.EasyTimeAsyncEvent;
import org.cyvino.model.IssueDto;
import org.cyvino.model.PageEntity;
import org.cyvino.plugins.techtimecore.api.cloud.RequestPayload;

@Component
public class NoActionStrategy implements StrategyBase {

    @Inject
    public NoActionStrategy() {
    }

    @Override
    public boolean canMakeRequest() {
        // False here makes EasyTimeComponent return before any other strategy method is called.
        return false;
    }

    @Override
    public Optional<PageEntity> getPage(long contentId, String contentType, boolean isDraft) {
        return Optional.empty();
    }

    @Override
    public List<String> getIssueKeys(PageEntity pageEntity) {
        return Collections.emptyList();
    }

    @Override
    public Response makeTrackingRequest(RequestPayload requestPayload, @Nonnull List<String> jiraIssueKeys, String username, EventType type, String sourceTitle, String action) {
        // Throws instead of returning a Response, and names the user in the message.
        throw new UnsupportedOperationException("Attempted to make tracking request for: " + username + " while in noaction strategy");
    }

    @Override
    public boolean isLicenseValid() {
        return false;
    }

    @Override
    public EventType getRequestType(EasyTimeAsyncEvent easyTimeAsyncEvent) {
        return null;
    }

    @Override
    public String getUserName(EasyTimeAsyncEvent easyTimeAsyncEvent) {
        return null;
    }

    @Override
    public String getPageTitle(EasyTimeAsyncEvent easyTimeAsyncEvent) {
        return null;
    }

    @Override
    public List<IssueDto> getIssues(EasyTimeAsyncEvent easyTimeAsyncEvent) {
        // Returns null, not an empty list; EasyTimeComponent would fail on isEmpty if it ever
        // reached this call.
        return null;
    }

    @Override
    public boolean userIsAdmin(HttpServletRequest request) {
        return false;
    }

    @Override
    public String validateIntegrationBaseUrl(RequestPayload requestPayload, String serverBaseUrl) {
        // A non-null result means rejection, so every base URL fails validation.
        return "Error";
    }
}
