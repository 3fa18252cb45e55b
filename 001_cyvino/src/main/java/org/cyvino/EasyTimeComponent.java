/*
 * Turns one asynchronous event into at most one tracking request, using the strategy that the
 * injected factory returns on each call. Processing stops silently when the strategy refuses
 * requests, reports an invalid license or finds no issues. Otherwise the issue keys, user name,
 * event type and page title are gathered and sent with the action "track".
 */
package org.cyvino;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import org.cyvino.async.EasyTimeAsyncEvent;
import org.cyvino.model.IssueDto;
import org.cyvino.plugins.techtimecore.api.cloud.RequestPayload;
import org.cyvino.strategy.EventType;
import org.cyvino.strategy.StrategyBase;
import org.cyvino.strategy.StrategyFactoryBase;

@Named
public class EasyTimeComponent {

    private final StrategyFactoryBase strategyFactory;

    @Inject
    public EasyTimeComponent(StrategyFactoryBase easyTimeStrategyFactory) {
        this.strategyFactory = easyTimeStrategyFactory;
    }

    public void processEventEntity(EasyTimeAsyncEvent event) {

        StrategyBase easyTimeStrategy = this.strategyFactory.getStrategy();

        if (!easyTimeStrategy.canMakeRequest()) {
            return;
        }

        if (!easyTimeStrategy.isLicenseValid()) {
            return;
        }

        // The two checks above must run first: the no-action strategy returns null here, and
        // calling isEmpty on that would throw.
        List<IssueDto> issues = easyTimeStrategy.getIssues(event);

        if (issues.isEmpty()) {
            return;
        }

        List<String> issueKeys = issues.stream()
                .map(IssueDto::getIssueKey)
                .collect(Collectors.toList());

        String userName = easyTimeStrategy.getUserName(event);

        EventType type = easyTimeStrategy.getRequestType(event);

        String title = easyTimeStrategy.getPageTitle(event);

        RequestPayload payload = event.getRequestPayload();
        easyTimeStrategy.makeTrackingRequest(payload, issueKeys, userName, type, title, "track");
    }
}
