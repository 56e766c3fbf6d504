package cn.norlator.connectors;

import cn.norlator.core.student.ConnectorPort;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.math.RoundingMode;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Reads the student's courses, content pages, announcements and own grades from Blackboard Learn's
 * REST API (/learn/api/public/...) with a signed-in session. The user signs in in Chrome or Edge on
 * the dedicated profile folder; background checks take that browser's session (and keep a copy in
 * the folder, so it outlasts a restart until the school ends it).
 */
public final class BlackboardConnector implements ConnectorPort {
    public enum LoginState { SESSION_EXPIRED, AUTHENTICATED, SESSION_REUSED, CREDENTIAL_REJECTED }

    /** What the settings page reports after asking the system browser to open the school page. */
    public record LoginLaunchReceipt(String browserName, String visibleHost, boolean navigationComplete) {}

    private static final String API = "learn/api/public/";
    private static final String UNAVAILABLE = "BLACKBOARD_BACKGROUND_PAGE_UNAVAILABLE";

    private final String id;
    private final URI base;
    private final Path profileDir;
    private final Path cookieFile;
    private final CookieManager cookies = new CookieManager();
    private final HttpClient http;
    private volatile LoginState loginState = LoginState.SESSION_EXPIRED;
    private volatile Instant lastAuthenticatedAt;
    private volatile boolean browserOpen;
    private volatile boolean cancelled;

    public BlackboardConnector(String id, URI base, Path browserProfileDir) {
        this.id = id;
        this.base = withSlash(base);
        this.profileDir = browserProfileDir;
        this.cookieFile = browserProfileDir.resolve("session-cookies");
        // Redirects are not followed: a login answer is judged by whether the API then accepts the session.
        this.http = HttpClient.newBuilder().cookieHandler(cookies).connectTimeout(Duration.ofSeconds(15)).build();
        loadCookies();
    }

    /** Stored-credential sign-in is offered only for Rochester's official Blackboard over https. */
    public static boolean supportsStoredCredentialLogin(URI uri) {
        return uri != null && "https".equalsIgnoreCase(uri.getScheme())
                && "learn.rochester.edu".equalsIgnoreCase(uri.getHost())
                && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    public boolean configuredFor(URI uri) {
        return uri != null && base.equals(withSlash(uri));
    }

    /** True once the login page was opened in this run; the runtime syncs only after that. */
    public boolean hasOpenBrowser() {
        return browserOpen;
    }

    public LoginState loginState() {
        return loginState;
    }

    /** Null until a sign-in or a kept session was accepted by the server in this run. */
    public Instant lastAuthenticatedAt() {
        return lastAuthenticatedAt;
    }

    /**
     * Opens the school page in Chrome or Edge on the dedicated profile, where the user signs in (and
     * confirms Duo) in person. The browser notes its loopback DevTools port in the profile, which is
     * how background checks share its session without ever seeing a password.
     */
    public LoginLaunchReceipt openForUserLogin() {
        Path browser = dedicatedBrowser().orElseThrow(() -> new IllegalStateException("BLACKBOARD_VISIBLE_BROWSER_NOT_FOUND"));
        try {
            Files.createDirectories(profileDir);
            new ProcessBuilder(browser.toString(), "--user-data-dir=" + profileDir, "--remote-debugging-port=0",
                    "--no-first-run", "--no-default-browser-check", base.toString())
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException | RuntimeException failed) {
            throw new IllegalStateException("BLACKBOARD_VISIBLE_BROWSER_START_FAILED", failed);
        }
        browserOpen = true;
        String name = browser.getFileName().toString();
        return new LoginLaunchReceipt(name.startsWith("msedge") || name.startsWith("microsoft-edge") ? "Microsoft Edge"
                : name.startsWith("chromium") ? "Chromium" : "Google Chrome", base.getHost(), answers());
    }

    /**
     * With a user name and password, posts them to the sign-in form and keeps the session cookie;
     * with empty ones, takes the dedicated browser's session (or reuses the kept one). Either way the
     * API must then accept the session.
     */
    public void openForBackgroundLogin(char[] username, char[] password) throws ConnectorException {
        cancelled = false;
        boolean submitted = username.length > 0 && password.length > 0;
        if (submitted) {
            String form = ConnectorHttp.form(Map.of("user_id", new String(username), "password", new String(password),
                    "action", "login"));
            send(HttpRequest.newBuilder(base.resolve("webapps/login/")).timeout(Duration.ofSeconds(30))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form)).build());
        } else {
            adoptBrowserSession();
        }
        HttpResponse<String> me = send(apiRequest(API + "v1/users/me", Duration.ofSeconds(30)));
        if (me.statusCode() == 401) {
            loginState = submitted ? LoginState.CREDENTIAL_REJECTED : LoginState.SESSION_EXPIRED;
            throw new ConnectorException(submitted ? "BLACKBOARD_CREDENTIAL_DENIED" : "BLACKBOARD_LOGIN_REQUIRED", false);
        }
        if (me.statusCode() != 200) throw new ConnectorException(UNAVAILABLE, true);
        loginState = submitted ? LoginState.AUTHENTICATED : LoginState.SESSION_REUSED;
        lastAuthenticatedAt = Instant.now();
        try {
            saveCookies();
        } catch (IOException unsaved) {
            // The session still works for this run; only the next start has to sign in again.
        }
    }

    @Override public String id() { return id; }

    @Override public Kind kind() { return Kind.BLACKBOARD; }

    @Override
    public PermissionState permissionState() {
        return switch (loginState) {
            case AUTHENTICATED, SESSION_REUSED -> PermissionState.GRANTED;
            case CREDENTIAL_REJECTED -> PermissionState.DENIED;
            case SESSION_EXPIRED -> browserOpen ? PermissionState.AUTHORIZING : PermissionState.EXPIRED;
        };
    }

    /**
     * Reads everything each time (item ids are stable, so re-read items land on the same reviews);
     * a course whose parts the server refuses makes the result partial rather than failing the rest.
     */
    @Override
    public SyncResult sync(SyncRequest request) throws ConnectorException {
        cancelled = false;
        Reader reader = new Reader(Math.max(1, request.limit()), request.timeout());
        JsonNode me = reader.get(API + "v1/users/me");
        List<JsonNode> memberships = me == null ? null
                : reader.list(API + "v1/users/" + ConnectorHttp.encode(me.path("id").asText()) + "/courses?expand=course");
        if (memberships == null) throw new ConnectorException(UNAVAILABLE, true);
        List<SourceItem> items = new ArrayList<>();
        boolean complete = true;
        for (JsonNode membership : memberships) {
            JsonNode course = membership.path("course");
            String courseId = course.path("id").asText(membership.path("courseId").asText());
            String courseTitle = course.path("name").asText("");
            String path = "courses/" + ConnectorHttp.encode(courseId);
            ObjectNode courseMeta = courseRef(courseId, courseTitle);
            String courseJson = courseMeta.toString();
            items.add(new SourceItem("blackboard-course:" + courseId, courseTitle, courseJson, request.now(),
                    sha256(courseJson), "application/json", false));
            List<JsonNode> contents = reader.list(API + "v1/" + path + "/contents");
            List<JsonNode> announcements = reader.list(API + "v1/" + path + "/announcements");
            List<JsonNode> columns = reader.list(API + "v2/" + path + "/gradebook/columns");
            List<JsonNode> grades = reader.list(API + "v2/" + path + "/gradebook/users/" + ConnectorHttp.encode(me.path("id").asText()));
            complete &= contents != null && announcements != null && columns != null && grades != null;
            if (contents != null) complete &= addPages(reader, path, contents, courseId, courseTitle, request.now(), items);
            if (announcements != null) {
                for (JsonNode announcement : announcements) items.add(announcement(announcement, courseId, courseTitle, request.now()));
            }
            if (columns != null && grades != null) gradePage(columns, grades, courseId, courseTitle, request.now(), items);
        }
        return new SyncResult(items, complete, complete ? request.now().toString() : null,
                complete ? null : "BLACKBOARD_COURSE_PARTIAL");
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    /** Pages and the contents of folders; returns false when a folder could not be read. */
    private boolean addPages(Reader reader, String coursePath, List<JsonNode> contents, String courseId,
                             String courseTitle, Instant now, List<SourceItem> items) throws ConnectorException {
        boolean complete = true;
        for (JsonNode content : contents) {
            String title = content.path("title").asText("");
            String text = visibleText(content.path("body").asText(""));
            ObjectNode meta = courseRef(courseId, courseTitle);
            meta.put("bodyPreview", text.length() > 2_000 ? text.substring(0, 2_000) : text);
            meta.put("contentHandler", content.path("contentHandler").path("id").asText(""));
            String json = meta.toString();
            items.add(new SourceItem("blackboard-page:" + courseId + ":" + content.path("id").asText(), title, json, now,
                    sha256(json), "text/html", false));
            if (content.path("hasChildren").asBoolean(false)) {
                List<JsonNode> children = reader.list(API + "v1/" + coursePath + "/contents/"
                        + ConnectorHttp.encode(content.path("id").asText()) + "/children");
                complete &= children != null
                        && addPages(reader, coursePath, children, courseId, courseTitle, now, items);
            }
        }
        return complete;
    }

    /** The id ties the announcement's page to its text hash, as BlackboardAnnouncementCandidateExtractor checks. */
    private SourceItem announcement(JsonNode announcement, String courseId, String courseTitle, Instant now) {
        String text = visibleText(announcement.path("body").asText(""));
        if (text.length() > 4_000) text = text.substring(0, 4_000).strip();
        String hash = sha256(text);
        String url = base.resolve("webapps/blackboard/execute/announcement?method=search&context=course_entry&course_id="
                + ConnectorHttp.encode(courseId)).toString();
        ObjectNode meta = courseRef(courseId, courseTitle);
        meta.put("visibleDom", true);
        meta.put("candidateType", "announcement");
        meta.put("url", url);
        meta.put("inlineVisibleText", text);
        meta.put("visibleContentHash", hash);
        return new SourceItem("blackboard-announcement:" + url + "#" + hash.substring(0, 24),
                announcement.path("title").asText(""), meta.toString(), postedAt(announcement, now), hash, "text/plain", false);
    }

    /** One "name: score/possible" line per graded column: the text the student's own grade page shows. */
    private static void gradePage(List<JsonNode> columns, List<JsonNode> grades, String courseId, String courseTitle,
                                  Instant now, List<SourceItem> items) {
        Map<String, JsonNode> byColumn = new HashMap<>();
        for (JsonNode grade : grades) byColumn.put(grade.path("columnId").asText(), grade);
        StringBuilder lines = new StringBuilder();
        for (JsonNode column : columns) {
            JsonNode grade = byColumn.get(column.path("id").asText());
            JsonNode possible = column.path("score").path("possible");
            if (grade == null || !grade.path("score").isNumber() || !possible.isNumber()) continue;
            lines.append(column.path("name").asText("").strip()).append(": ").append(number(grade.path("score")))
                    .append('/').append(number(possible)).append('\n');
        }
        if (lines.isEmpty()) return;
        String text = lines.toString().strip();
        String hash = sha256(text);
        ObjectNode meta = courseRef(courseId, courseTitle);
        meta.put("visibleDom", true);
        meta.put("inlineVisibleText", text);
        meta.put("visibleContentHash", hash);
        items.add(new SourceItem("blackboard-grade-page:" + courseId, courseTitle + " 成绩", meta.toString(), now,
                hash, "text/plain", false));
    }

    /** Reads one sync's API calls; get and list return null for a refused part, a 401 ends the sync. */
    private final class Reader {
        private final int limit;
        private final Duration timeout;

        Reader(int limit, Duration timeout) {
            this.limit = limit;
            this.timeout = timeout;
        }

        JsonNode get(String path) throws ConnectorException {
            HttpResponse<String> response = send(apiRequest(path, timeout));
            if (response.statusCode() == 401) {
                loginState = LoginState.SESSION_EXPIRED;
                throw new ConnectorException("BLACKBOARD_SESSION_EXPIRED", false);
            }
            if (response.statusCode() != 200) return null;
            try {
                return ConnectorHttp.JSON.readTree(response.body());
            } catch (IOException invalid) {
                throw new ConnectorException(UNAVAILABLE, true);
            }
        }

        /** Follows paging.nextPage, which the server gives as a host-absolute path. */
        List<JsonNode> list(String path) throws ConnectorException {
            List<JsonNode> results = new ArrayList<>();
            String next = path + (path.contains("?") ? "&" : "?") + "limit=" + limit;
            while (!next.isEmpty()) {
                JsonNode page = get(next);
                if (page == null) return null;
                page.path("results").forEach(results::add);
                next = page.path("paging").path("nextPage").asText("");
            }
            return results;
        }
    }

    private HttpRequest apiRequest(String path, Duration timeout) {
        return HttpRequest.newBuilder(base.resolve(path)).timeout(timeout).header("Accept", "application/json").GET().build();
    }

    /** Cancelling is checked between requests; a request already sent ends by its own timeout. */
    private HttpResponse<String> send(HttpRequest request) throws ConnectorException {
        if (cancelled) throw new ConnectorException("CANCELLED", false);
        try {
            return http.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException unreachable) {
            throw new ConnectorException(UNAVAILABLE, true);
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
            throw new ConnectorException("CANCELLED", false);
        }
    }

    /** Whether the school page answers at all, as a hint that the browser can load it. */
    private boolean answers() {
        try {
            http.send(HttpRequest.newBuilder(base).timeout(Duration.ofSeconds(5)).GET().build(),
                    HttpResponse.BodyHandlers.discarding());
            return true;
        } catch (IOException unreachable) {
            return false;
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Chrome or Edge where Windows installs them, else google-chrome, microsoft-edge or chromium on PATH. */
    private static Optional<Path> dedicatedBrowser() {
        List<Path> candidates = new ArrayList<>();
        for (String root : new String[]{"ProgramFiles", "ProgramFiles(x86)", "LOCALAPPDATA"}) {
            String dir = System.getenv(root);
            if (dir != null) candidates.addAll(List.of(Path.of(dir, "Google", "Chrome", "Application", "chrome.exe"),
                    Path.of(dir, "Microsoft", "Edge", "Application", "msedge.exe")));
        }
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            for (String name : List.of("google-chrome", "microsoft-edge", "chromium")) candidates.add(Path.of(dir, name));
        }
        return candidates.stream().filter(Files::isExecutable).findFirst();
    }

    /** Copies the dedicated browser's cookies for the school host, asked over the port it noted in the profile. */
    private void adoptBrowserSession() {
        try {
            List<String> port = Files.readAllLines(profileDir.resolve("DevToolsActivePort"));
            CompletableFuture<String> answer = new CompletableFuture<>();
            StringBuilder text = new StringBuilder();
            WebSocket devTools = http.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + port.get(0) + port.get(1)),
                    new WebSocket.Listener() {
                        @Override
                        public CompletionStage<?> onText(WebSocket socket, CharSequence part, boolean last) {
                            text.append(part);
                            if (last) answer.complete(text.toString());
                            socket.request(1);
                            return null;
                        }
                    }).get(10, TimeUnit.SECONDS);
            devTools.sendText("{\"id\":1,\"method\":\"Storage.getCookies\"}", true);
            for (JsonNode cookie : ConnectorHttp.JSON.readTree(answer.get(10, TimeUnit.SECONDS)).path("result").path("cookies")) {
                String domain = cookie.path("domain").asText().replaceFirst("^\\.", "");
                if (base.getHost().equalsIgnoreCase(domain) || base.getHost().endsWith("." + domain)) {
                    keep(cookie.path("name").asText(), cookie.path("value").asText());
                }
            }
            devTools.abort();
        } catch (Exception noBrowser) {
            // No dedicated browser answers: the kept session, if any, is tried as it is.
            if (noBrowser instanceof InterruptedException) Thread.currentThread().interrupt();
        }
    }

    private void keep(String name, String value) {
        HttpCookie cookie = new HttpCookie(name, value);
        cookie.setPath("/");
        cookie.setVersion(0);
        cookies.getCookieStore().add(base, cookie);
    }

    private void loadCookies() {
        try {
            for (String line : Files.readAllLines(cookieFile)) {
                int separator = line.indexOf('=');
                if (separator >= 1) keep(line.substring(0, separator), line.substring(separator + 1));
            }
        } catch (IOException | RuntimeException none) {
            // No kept session: the user signs in again.
        }
    }

    private void saveCookies() throws IOException {
        Files.createDirectories(cookieFile.getParent());
        Files.writeString(cookieFile, cookies.getCookieStore().get(base).stream()
                .map(cookie -> cookie.getName() + "=" + cookie.getValue() + "\n").collect(Collectors.joining()));
    }

    /** Block tags become line breaks and whitespace collapses per line, as the extractors normalise text. */
    private static String visibleText(String html) {
        String text = html.replaceAll("(?i)<br\\s*/?>|</(?:p|div|li|tr|h[1-6])>", "\n").replaceAll("<[^>]*>", "")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
        return text.lines().map(line -> line.replaceAll("\\s+", " ").strip()).filter(line -> !line.isEmpty())
                .collect(Collectors.joining("\n"));
    }

    /** When the announcement was last changed; the read time if the server gives no usable time. */
    private static Instant postedAt(JsonNode announcement, Instant now) {
        try {
            return Instant.parse(announcement.path("modified").asText(announcement.path("created").asText("")));
        } catch (RuntimeException missing) {
            return now;
        }
    }

    private static ObjectNode courseRef(String courseId, String courseTitle) {
        ObjectNode meta = ConnectorHttp.JSON.createObjectNode();
        meta.put("courseRemoteId", courseId);
        meta.put("courseTitle", courseTitle);
        return meta;
    }

    /** At most three decimals, which the grade extractor's score pattern reads. */
    private static String number(JsonNode value) {
        return value.decimalValue().setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    private static URI withSlash(URI uri) {
        String path = uri.getPath();
        return path == null || path.endsWith("/") ? uri : URI.create(uri + "/");
    }

    private static String sha256(String value) {
        return ConnectorHttp.sha256Hex(value.getBytes(StandardCharsets.UTF_8));
    }
}
