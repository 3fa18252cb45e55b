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

	/**
	 * Sends one tracking request for the event. Returns without sending anything if the strategy
	 * cannot make requests, the license is invalid or the content references no issues. The license
	 * is only checked once requests are allowed.
	 */
	public void processEventEntity(EasyTimeAsyncEvent easyTimeAsyncEvent) {
		StrategyBase easyTimeStrategy = strategyFactory.getStrategy();

		/*
		 * Pre-requisite checks before processing the easyTimeAsyncEvent
		 */
		if (!easyTimeStrategy.canMakeRequest()) return;
		if (!easyTimeStrategy.isLicenseValid()) return;

		/*
		 * Parse the easyTimeAsyncEvent's content entity for tasks sent in this request
		 */
		List<String> taskIds = easyTimeStrategy.getIssues(easyTimeAsyncEvent).stream().map(IssueDto::getIssueKey).collect(Collectors.toList());
		if (taskIds.isEmpty()) return;

		String userName = easyTimeStrategy.getUserName(easyTimeAsyncEvent);
		EventType eventType = easyTimeStrategy.getRequestType(easyTimeAsyncEvent);
		String contentTitle = easyTimeStrategy.getPageTitle(easyTimeAsyncEvent);
		RequestPayload requestPayload = easyTimeAsyncEvent.getRequestPayload();

		// Every event is sent with the action "track".
		easyTimeStrategy.makeTrackingRequest(requestPayload, taskIds, userName, eventType, contentTitle, "track");
	}
}
