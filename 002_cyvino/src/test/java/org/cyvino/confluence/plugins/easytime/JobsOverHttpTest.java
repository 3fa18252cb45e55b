package org.cyvino.confluence.plugins.easytime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.cyvino.async.EasyTimeAsyncEvent;
import org.cyvino.confluence.plugins.easytime.listener.EasyTimeServerAsyncEvent;
import org.cyvino.confluence.plugins.easytime.strategy.ServerV2Strategy;
import org.cyvino.model.IssueDto;
import org.cyvino.strategy.EventType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ConfluenceStandIn;
import standin.JiraStandIn;

/**
 * The plug-in started in the Confluence stand-in, with the Jira stand-in offering EasyTime's API 2,
 * called over HTTP as a user would.
 */
class JobsOverHttpTest {

    private static final Gson GSON = new Gson();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final String TRACK = "/rest/easytime/1.0/track?action=track";
    private static final String INTEGRATION = "/rest/easytime/1.0/integration";

    private static JiraStandIn jira;
    private static ConfluenceStandIn confluence;

    @BeforeAll
    static void start() throws Exception {
        jira = new JiraStandIn(0, 2);
        // Started after jira because it is given jira's URL as its linked Jira; the last argument
        // is the user who passes the admin check in integrationCallsAnswerAdminsOnly.
        confluence = new ConfluenceStandIn(0, jiraUrl(), "admin");
    }

    @AfterAll
    static void stop() throws Exception {
        confluence.close();
        jira.close();
    }

    @Test
    void trackingAPageTracksTheIssuesOfItsJiraMacros() throws Exception {
        // The body holds a jqlQuery macro before a key macro, and GSON.toJson turns the markup
        // into a quoted JSON string; the answer names DEMO-1, so the key macro supplies the
        // tracked issue.
        final long page = create("alice", "{\"type\":\"page\",\"title\":\"Sprint notes\",\"body\":{\"storage\":{\"value\":"
                + GSON.toJson(jiraMacro("jqlQuery", "project = DEMO") + jiraMacro("key", "DEMO-1")) + "}}}");

        final HttpResponse<String> first = send("POST", TRACK, "alice", tracking(page, false, "VIEW"));
        assertEquals(200, first.statusCode(), first.body());
        final JsonObject tracked = GSON.fromJson(first.body(), JsonObject.class);
        assertEquals("DEMO-1", tracked.get("issueKey").getAsString());
        assertEquals(jiraUrl() + "/browse/DEMO-1", tracked.get("issueUrl").getAsString());

        // the open worklog makes Jira answer 300, and the plug-in creates a new one
        final HttpResponse<String> again = send("POST", TRACK, "alice", tracking(page, false, "VIEW"));
        assertEquals(200, again.statusCode(), again.body());
        final JsonObject created = GSON.fromJson(again.body(), JsonObject.class);
        assertEquals(tracked.get("worklogId").getAsLong() + 1, created.get("worklogId").getAsLong());
        assertFalse(created.get("wasExtended").getAsBoolean());
    }

    @Test
    void commentEventsReachTheAsyncListenerAndStopAtTheLicenceCheck() throws Exception {
        // A thread-safe list, since an asynchronous listener may add to it from a thread other
        // than the test's.
        final List<Object> raised = new CopyOnWriteArrayList<>();
        // The publisher calls the @EventListener method for each EasyTimeAsyncEvent; the cast
        // assumes the Server event type, and only its content entity is kept.
        final Object listener = new Object() {
            @EventListener
            public void on(EasyTimeAsyncEvent event) {
                raised.add(((EasyTimeServerAsyncEvent) event).getContentEntity());
            }
        };
        final EventPublisher eventPublisher = confluence.getContext().getBean(EventPublisher.class);
        eventPublisher.register(listener);
        try {
            final long page = create("alice", "{\"type\":\"page\",\"title\":\"Retro\"}");
            final String body = "\"body\":{\"storage\":{\"value\":" + GSON.toJson(jiraMacro("key", "CMT-1")) + "}}";
            final long comment = create("carol", "{\"type\":\"comment\",\"container\":{\"id\":" + page + "}," + body + "}");
            assertEquals(200, send("PUT", "/rest/api/content/" + comment, "carol", "{" + body + "}").statusCode());
            assertEquals(204, send("DELETE", "/rest/api/content/" + comment, "carol", null).statusCode());

            // Create, update and delete each raise one event, and all three carry the same
            // comment.
            assertEquals(3, raised.size());
            assertEquals(List.of(comment), raised.stream().map(c -> ((Comment) c).getId()).distinct().collect(Collectors.toList()));
            // no tracking request reached Jira: it has never seen the issue
            assertEquals(404, HTTP.send(HttpRequest.newBuilder(URI.create(jiraUrl() + "/rest/api/2/issue/CMT-1")).build(),
                    HttpResponse.BodyHandlers.ofString()).statusCode());
        } finally {
            // Unregistering in finally keeps this listener from collecting events raised by later
            // tests on the same Confluence.
            eventPublisher.unregister(listener);
        }
    }

    @Test
    void integrationCallsAnswerAdminsOnly() throws Exception {
        final String integration = "{\"baseUrl\":\"http://127.0.0.1:8090/\"}";
        // Bob is not the configured admin, so each integration method answers him 401, as does an
        // anonymous DELETE.
        assertEquals(401, send("GET", INTEGRATION, "bob", null).statusCode());
        assertEquals(401, send("POST", INTEGRATION, "bob", integration).statusCode());
        assertEquals(401, send("DELETE", INTEGRATION, null, null).statusCode());

        // on Server the integration component and the URL check are not implemented
        assertEquals(500, send("GET", INTEGRATION, "admin", null).statusCode());
        assertEquals(500, send("POST", INTEGRATION, "admin", integration).statusCode());
        final HttpResponse<String> delete = send("DELETE", INTEGRATION, "admin", null);
        assertEquals(400, delete.statusCode());
        assertEquals("Server integration component not implemented", delete.body());
    }

    @Test
    void trackingRequestsThatCanNotBeTrackedAreRefused() throws Exception {
        final long page = create("alice", "{\"type\":\"page\",\"title\":\"Plain\"}");
        final long draft = create("alice", "{\"type\":\"page\",\"title\":\"Draft\",\"status\":\"draft\"}");
        // A call without an Authorization header gets 401; an empty trackingContexts list and an
        // id naming no content (424242) each get 400.
        assertEquals(401, send("POST", TRACK, null, tracking(page, false, "VIEW")).statusCode());
        assertEquals(400, send("POST", TRACK, "alice", "{\"contentId\":" + page + ",\"contentType\":\"page\",\"trackingContexts\":[]}").statusCode());
        assertEquals(400, send("POST", TRACK, "alice", tracking(424242, false, "VIEW")).statusCode());
        // A draft sent with isDraft false is refused, while the next test sends a draft with
        // isDraft true and gets 200.
        assertEquals(400, send("POST", TRACK, "alice", tracking(draft, false, "UPDATE")).statusCode());
    }

    @Test
    void aPageWithoutIssuesAnswersNoIssueAndADraftWhenToTryAgain() throws Exception {
        final long page = create("alice", "{\"type\":\"page\",\"title\":\"Plain\"}");
        final long draft = create("alice", "{\"type\":\"page\",\"title\":\"Draft\",\"status\":\"draft\"}");

        final HttpResponse<String> forPage = send("POST", TRACK, "alice", tracking(page, false, "VIEW"));
        final HttpResponse<String> forDraft = send("POST", TRACK, "alice", tracking(draft, true, "UPDATE"));

        assertEquals(200, forPage.statusCode());
        // A page without a jira macro still answers 200, with errorType NO_ISSUE and no retry
        // hint.
        assertEquals("NO_ISSUE", GSON.fromJson(forPage.body(), JsonObject.class).get("errorType").getAsString());
        assertFalse(GSON.fromJson(forPage.body(), JsonObject.class).has("nextAttemptAfter"));
        // Only the draft sent with isDraft true carries nextAttemptAfter, here 15000.
        assertEquals(15000, GSON.fromJson(forDraft.body(), JsonObject.class).get("nextAttemptAfter").getAsLong());
    }

    @Test
    void behindTheLicenceCheckAReplyTakesItsThreadsIssuesItsPagesTitleAndItsUser() {
        final ServerV2Strategy strategy = confluence.getContext().getBean(ServerV2Strategy.class);
        final Page page = new Page();
        page.setTitle("Sprint notes");
        page.setBodyAsString(jiraMacro("key", "PAGE-1"));
        // A top-level comment with an ASK-1 macro, then a reply to it with no macro at all.
        final Comment question = comment(page, null, jiraMacro("key", "ASK-1"));
        final EasyTimeServerAsyncEvent reply = new EasyTimeServerAsyncEvent(null, comment(page, question, "<p>+1</p>"));
        // The expected user name comes from the thread's authenticated user, so carol is set here
        // and cleared in finally so it does not leak into other tests on this thread.
        AuthenticatedUserThreadLocal.set(new ConfluenceUser("carol"));
        try {
            // The reply has no issue of its own, so its issues come from the question it answers
            // (ASK-1), not the page (PAGE-1).
            assertEquals(List.of("ASK-1"), keys(strategy.getIssues(reply)));
            // A top-level comment with an empty body falls back to the page's macros, giving
            // PAGE-1.
            assertEquals(List.of("PAGE-1"), keys(strategy.getIssues(new EasyTimeServerAsyncEvent(null, comment(page, null, "")))));
            assertEquals("Sprint notes", strategy.getPageTitle(reply));
            assertEquals("carol", strategy.getUserName(reply));
            assertEquals(EventType.COMMENT, strategy.getRequestType(reply));
        } finally {
            AuthenticatedUserThreadLocal.set(null);
        }
    }

    private static Comment comment(Page page, Comment parent, String body) {
        final Comment comment = new Comment();
        comment.setContainer(page);
        comment.setParent(parent);
        comment.setBodyAsString(body);
        return comment;
    }

    private static List<String> keys(List<IssueDto> issues) {
        return issues.stream().map(IssueDto::getIssueKey).collect(Collectors.toList());
    }

    /**
     * For example jiraMacro("key", "DEMO-1") gives one jira structured-macro whose key parameter
     * is DEMO-1; the value is inserted unescaped.
     */
    private static String jiraMacro(String parameter, String value) {
        return "<ac:structured-macro ac:name=\"jira\"><ac:parameter ac:name=\"" + parameter + "\">" + value
                + "</ac:parameter></ac:structured-macro>";
    }

    /**
     * tracking(5, false, "VIEW") gives
     * {"contentId":5,"contentType":"page","isDraft":false,"trackingContexts":[{"type":"VIEW"}]}.
     */
    private static String tracking(long contentId, boolean isDraft, String type) {
        return "{\"contentId\":" + contentId + ",\"contentType\":\"page\",\"isDraft\":" + isDraft
                + ",\"trackingContexts\":[{\"type\":\"" + type + "\"}]}";
    }

    /**
     * Fails the test unless Confluence's content resource answers 200, then returns the new
     * content's id.
     */
    private static long create(String user, String content) throws Exception {
        final HttpResponse<String> response = send("POST", "/rest/api/content", user, content);
        assertEquals(200, response.statusCode(), response.body());
        return GSON.fromJson(response.body(), JsonObject.class).get("id").getAsLong();
    }

    private static HttpResponse<String> send(String method, String path, String user, String json) throws Exception {
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + confluence.getPort() + path))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
                .header("Content-Type", "application/json");
        // The password is always secret; a null user sends no Authorization header and so calls
        // anonymously.
        if (user != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":secret").getBytes(StandardCharsets.UTF_8)));
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String jiraUrl() {
        // No trailing slash, so jiraUrl() + "/browse/DEMO-1" is exactly the issueUrl the plug-in
        // returns.
        return "http://127.0.0.1:" + jira.getPort();
    }
}
