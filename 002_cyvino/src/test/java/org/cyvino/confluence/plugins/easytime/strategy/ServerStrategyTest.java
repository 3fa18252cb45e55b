package org.cyvino.confluence.plugins.easytime.strategy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.Response;

import org.cyvino.strategy.EventType;
import org.cyvino.strategy.NoActionStrategy;
import org.cyvino.strategy.StrategyBase;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import standin.ConfluenceStandIn;
import standin.JiraStandIn;

/**
 * The plug-in's classes wired as the Confluence stand-in wires them, against the Jira stand-in.
 */
class ServerStrategyTest {

    /**
     * JUnit makes a new instance per test, so this list only ever holds what the current test
     * opened.
     */
    private final List<AutoCloseable> opened = new ArrayList<>();

    @AfterEach
    void close() throws Exception {
        for (AutoCloseable closeable : opened) {
            closeable.close();
        }
    }

    @Test
    void theStrategyFollowsWhatTheLinkedJiraAnswers() throws Exception {
        // No link, nothing listening, API 2, API 1 and API 0 give NoAction, NoAction, V2, V1 and
        // NoAction in turn.
        assertInstanceOf(NoActionStrategy.class, strategy(null));
        assertInstanceOf(NoActionStrategy.class, strategy(url(freePort())));
        assertInstanceOf(ServerV2Strategy.class, strategy(url(jira(0, 2).getPort())));
        assertInstanceOf(ServerV1Strategy.class, strategy(url(jira(0, 1).getPort())));
        assertInstanceOf(NoActionStrategy.class, strategy(url(jira(0, 0).getPort())));
    }

    @Test
    void aCachedNoActionStrategyIsResetSoTheNextCallChoosesAgain() throws Exception {
        final int port = freePort();
        final ServerStrategyFactory factory = wired(url(port)).getBean(ServerStrategyFactory.class);
        assertInstanceOf(NoActionStrategy.class, factory.getStrategy());

        // A Jira started later on that same port makes the same factory answer V2, so the earlier
        // NoAction result was not kept.
        jira(port, 2);
        assertInstanceOf(ServerV2Strategy.class, factory.getStrategy());
    }

    @Test
    void aV2TrackAnsweredWith300IsSentAgainAsCreate() throws Exception {
        final String jiraUrl = url(jira(0, 2).getPort());
        final ServerV2Strategy v2 = wired(jiraUrl).getBean(ServerV2Strategy.class);
        final JsonObject first = answer(v2.makeTrackingRequest(null, List.of("DEMO-1"), "alice", EventType.VIEW, "Notes", "track"));

        final Response again = v2.makeTrackingRequest(null, List.of("DEMO-1"), "alice", EventType.VIEW, "Notes", "track");

        assertEquals(200, again.getStatus());
        final JsonObject created = answer(again);
        assertEquals(first.get("worklogId").getAsLong() + 1, created.get("worklogId").getAsLong());
        assertFalse(created.get("wasExtended").getAsBoolean());
        assertEquals("DEMO-1", created.get("issueKey").getAsString());
        assertEquals(jiraUrl + "/browse/DEMO-1", created.get("issueUrl").getAsString());
    }

    @Test
    void v1SendsTheFirstIssueKeyOnly() throws Exception {
        final String jiraUrl = url(jira(0, 1).getPort());
        final ServerV1Strategy v1 = wired(jiraUrl).getBean(ServerV1Strategy.class);

        final Response response = v1.makeTrackingRequest(null, List.of("DEMO-1", "DEMO-2"), "alice", EventType.VIEW, "Notes", null);

        assertEquals(200, response.getStatus());
        assertEquals("DEMO-1", answer(response).get("issueKey").getAsString());
        assertEquals(jiraUrl + "/browse/DEMO-1", answer(response).get("issueUrl").getAsString());
        assertEquals("", v1.getIssue("DEMO-2"));
    }

    @Test
    void failuresGiveTheirOwn500Messages() throws Exception {
        // Nothing listening gives the connect message, and a V2 request to a Jira offering only
        // API 1 gives the tracking failure.
        assertFailure("Unable to connect to server.", wired(url(freePort())).getBean(ServerV2Strategy.class));
        assertFailure("Failed to track issue.", wired(url(jira(0, 1).getPort())).getBean(ServerV2Strategy.class));

        // The handler answers every path with 200 and an HTML page, so a reply arrives but is not
        // JSON and both strategies report JsonSyntaxException.
        final HttpServer loginPage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        loginPage.createContext("/", exchange -> {
            final byte[] page = "<html><body>Log in</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        loginPage.start();
        // Wrapped as an AutoCloseable so the shared close step stops this server with no delay.
        opened.add(() -> loginPage.stop(0));
        final AnnotationConfigApplicationContext notJira = wired(url(loginPage.getAddress().getPort()));
        assertFailure("JsonSyntaxException.", notJira.getBean(ServerV2Strategy.class));
        assertFailure("JsonSyntaxException.", notJira.getBean(ServerV1Strategy.class));
    }

    @Test
    void aNumericIssueIdInATrackingResponseBecomesItsKey() throws Exception {
        final String jiraUrl = url(jira(0, 2).getPort());
        final ServerV2Strategy v2 = wired(jiraUrl).getBean(ServerV2Strategy.class);
        // the Jira stand-in gives the first issue it sees the id 10000
        v2.makeTrackingRequest(null, List.of("DEMO-9"), "alice", EventType.VIEW, "Notes", "track");

        // The numeric issueKey 10000 is looked up in Jira and replaced by DEMO-9, an issueUrl is
        // added and success is kept.
        final JsonObject fromId = json(v2.modifyTrackingResponse("{\"success\":true,\"issueKey\":\"10000\"}"));
        assertEquals("DEMO-9", fromId.get("issueKey").getAsString());
        assertEquals(jiraUrl + "/browse/DEMO-9", fromId.get("issueUrl").getAsString());
        assertTrue(fromId.get("success").getAsBoolean());
        // A non-numeric key stays and only gains its browse URL; an unknown number stays as given,
        // and JSON without issueKey comes back as the same text.
        assertEquals(jiraUrl + "/browse/ABC-1", json(v2.modifyTrackingResponse("{\"issueKey\":\"ABC-1\"}")).get("issueUrl").getAsString());
        assertEquals("424242", json(v2.modifyTrackingResponse("{\"issueKey\":\"424242\"}")).get("issueKey").getAsString());
        assertEquals("{\"success\":true}", v2.modifyTrackingResponse("{\"success\":true}"));
    }

    /**
     * Expects a 500 whose body starts with message; the full body is shown if the check fails.
     */
    private void assertFailure(String message, StrategyBase strategy) {
        final Response response = strategy.makeTrackingRequest(null, List.of("DEMO-1"), "alice", EventType.VIEW, "Notes", "track");
        assertEquals(500, response.getStatus());
        assertTrue(response.getEntity().toString().startsWith(message), response.getEntity().toString());
    }

    /**
     * Each call wires a fresh context, so no factory's earlier choice can answer.
     */
    private StrategyBase strategy(String jiraUrl) {
        return wired(jiraUrl).getBean(ServerStrategyFactory.class).getStrategy();
    }

    private AnnotationConfigApplicationContext wired(String jiraUrl) {
        final AnnotationConfigApplicationContext context = ConfluenceStandIn.context(jiraUrl, "");
        opened.add(context);
        return context;
    }

    private JiraStandIn jira(int port, int api) throws IOException {
        final JiraStandIn jira = new JiraStandIn(port, api);
        opened.add(jira);
        return jira;
    }

    private static JsonObject answer(Response response) {
        return json(response.getEntity().toString());
    }

    private static JsonObject json(String json) {
        return new Gson().fromJson(json, JsonObject.class);
    }

    /**
     * Binds an ephemeral loopback port and releases it when the try block ends, giving a port
     * nothing listens on.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static String url(int port) {
        return "http://127.0.0.1:" + port;
    }
}
