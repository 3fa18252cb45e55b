// Stand-in for a linked Jira with EasyTime: the parts of its API that the plug-in calls,
// tracking time in memory. Start: JiraStandIn PORT API, where API is EasyTime's API version
// that it offers: 2, 1, or 0 for no EasyTime.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JiraStandIn implements AutoCloseable {

    private static final Gson GSON = new Gson();
    private static final Pattern ISSUE_PATH = Pattern.compile("/rest/api/2/issue/([^/]+)");

    private final HttpServer server;
    private final int api;
    /** issue ids by key, given from 10000 as issues are first seen */
    private final Map<String, Long> issueIds = new HashMap<>();
    /** the open worklog's id by issue key */
    private final Map<String, Long> openWorklogs = new HashMap<>();
    private long lastWorklogId;

    public JiraStandIn(int port, int api) throws IOException {
        this.api = api;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        final JiraStandIn jira = new JiraStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8090, args.length > 1 ? Integer.parseInt(args[1]) : 2);
        System.out.println("Jira stand-in offering EasyTime API " + jira.api + " at http://127.0.0.1:" + jira.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String method = exchange.getRequestMethod();
        final String path = exchange.getRequestURI().getPath();
        final Matcher issuePath = ISSUE_PATH.matcher(path);
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if ("GET".equals(method) && "/status".equals(path)) {
            answer(exchange, 200, "{\"state\":\"RUNNING\"}");
        } else if ("GET".equals(method) && "/rest/easytime/2.0/info".equals(path) && api >= 2) {
            answer(exchange, 200, "{\"restApiVersion\":\"2.0\"}");
        } else if ("POST".equals(method) && "/rest/easytime/1.0/".equals(path) && api >= 1) {
            answer(exchange, 405, "");
        } else if ("POST".equals(method) && "/rest/easytime/1.0/track".equals(path) && api >= 1) {
            track(exchange, formValue(body, "issueKey"), "extend");
        } else if ("POST".equals(method) && "/rest/easytime/2.0/track".equals(path) && api >= 2) {
            final JsonObject request = GSON.fromJson(body, JsonObject.class);
            final String issueKey = request == null || !request.has("issueKeys") || request.getAsJsonArray("issueKeys").isEmpty()
                    ? null : request.getAsJsonArray("issueKeys").get(0).getAsString();
            track(exchange, issueKey, formValue(exchange.getRequestURI().getRawQuery(), "action"));
        } else if ("GET".equals(method) && issuePath.matches()) {
            final String keyOrId = issuePath.group(1);
            // Unlike Jira, whose issue resource also gives the issue's self link and its fields,
            // this stub answers with only the id and key, and it knows only issues that were first
            // tracked here, with ids given from 10000 in the order they were first seen, so any
            // other key or id gets 404.
            issueIds.entrySet().stream()
                    .filter(issue -> issue.getKey().equals(keyOrId) || issue.getValue().toString().equals(keyOrId))
                    .findFirst()
                    .ifPresentOrElse(issue -> answer(exchange, 200, "{\"id\":\"" + issue.getValue() + "\",\"key\":" + GSON.toJson(issue.getKey()) + "}"),
                            () -> answer(exchange, 404, "{\"errorMessages\":[\"Issue Does Not Exist\"]}"));
        } else {
            answer(exchange, 404, "");
        }
    }

    /**
     * Tracks time on the issue. "track" asks with 300 whether to extend or create when the issue
     * has an open worklog, "extend" extends it, and "create" (or a first track) opens a new one.
     */
    private void track(HttpExchange exchange, String issueKey, String action) {
        if (issueKey == null || issueKey.isBlank() || !("track".equals(action) || "extend".equals(action) || "create".equals(action))) {
            answer(exchange, 400, "{\"success\":false,\"message\":\"An issue key and an action of track, extend or create are needed\"}");
            return;
        }
        final long issueId = issueIds.computeIfAbsent(issueKey, key -> 10000L + issueIds.size());
        final Long openWorklog = openWorklogs.get(issueKey);
        final JsonObject answer = new JsonObject();
        answer.addProperty("issueKey", String.valueOf(issueId));
        if (openWorklog != null && "track".equals(action)) {
            answer.addProperty("success", false);
            answer.addProperty("message", "The issue has an open worklog: extend it or create a new one");
            answer.addProperty("actions", "extend,create");
            answer(exchange, 300, answer.toString());
            return;
        }
        final boolean extend = openWorklog != null && "extend".equals(action);
        final long worklogId = extend ? openWorklog : ++lastWorklogId;
        openWorklogs.put(issueKey, worklogId);
        answer.addProperty("success", true);
        answer.addProperty("worklogId", worklogId);
        answer.addProperty("wasExtended", extend);
        answer(exchange, 200, answer.toString());
    }

    private static String formValue(String form, String name) {
        if (form == null) {
            return null;
        }
        for (String pair : form.split("&")) {
            final String[] nameAndValue = pair.split("=", 2);
            if (nameAndValue.length == 2 && name.equals(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8))) {
                return URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int status, String body) {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        try {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (IOException e) {
            throw new IllegalStateException("Answer not sent", e);
        } finally {
            exchange.close();
        }
    }
}
