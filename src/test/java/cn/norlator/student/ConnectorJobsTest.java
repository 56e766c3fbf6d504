package cn.norlator.student;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import cn.norlator.connectors.BlackboardConnector;
import cn.norlator.core.student.ConnectorPort;
import cn.norlator.store.StudentWorkspaceRepository;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The connector jobs of the settings and Today pages, through a real-mode StudentRuntime (as
 * StudentApplication's runtime factory builds it) against GreenMail and the stand-ins in stubs/.
 */
class ConnectorJobsTest {
    @TempDir static Path dir;

    @BeforeAll
    static void windowsStandIns() throws Exception {
        // Real mode keeps secrets in Credential Manager (the advapi32 stand-in) and assets under academic.asset.root.
        assertEquals(0, new ProcessBuilder("bash", "stubs/windows-credentials/build.sh", dir.toString()).inheritIO().start().waitFor());
        System.setProperty("jna.library.path", dir.toString());
        System.setProperty("academic.asset.root", dir.resolve("assets").toString());
    }

    @Test
    void imapAccountFromSettingsSyncsAndRefreshesIntoTheMailInbox() throws Exception {
        assumeTrue(root(), "the settings page always uses IMAPS port 993");
        // A certificate for 127.0.0.1, which the default TLS context (what Angus Mail uses) trusts.
        Path keys = dir.resolve("imap.p12");
        assertEquals(0, new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "imap", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-keystore", keys.toString(), "-storepass", "changeit", "-storetype", "PKCS12").inheritIO().start().waitFor());
        System.setProperty("greenmail.tls.keystore.file", keys.toString());
        System.setProperty("greenmail.tls.keystore.password", "changeit");
        SSLContext previous = SSLContext.getDefault();
        SSLContext.setDefault(trusting(keys));
        GreenMail greenMail = new GreenMail(new ServerSetup(993, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS));
        greenMail.start();
        try (StudentRuntime runtime = new StudentRuntime(dir.resolve("imap-root"))) {
            var user = greenMail.setUser("student@rochester.edu", "student", "app-password");
            user.deliver(GreenMailUtil.newMimeMessage("From: Prof Li <li@rochester.edu>\r\nSubject: Problem Set 2 due Friday\r\n\r\nSubmit on Blackboard.\r\n"));
            // What StudentApplication.saveImapAccount runs off the FX thread.
            runtime.verifyAndConfigureImap("127.0.0.1", 993, "student", "app-password".toCharArray(), false);
            assertEquals(1, runtime.syncConnector(ConnectorPort.Kind.IMAP));
            user.deliver(GreenMailUtil.newMimeMessage("From: Prof Li <li@rochester.edu>\r\nSubject: Quiz 3 moved to Monday\r\n\r\nRoom 101.\r\n"));
            assertTrue(runtime.requestMailRefresh());
            var inbox = runtime.mailInbox();
            List<String> titles = Stream.of(inbox.mustAct(), inbox.review(), inbox.other()).flatMap(List::stream)
                    .map(StudentWorkspaceRepository.ReviewItem::title).toList();
            assertTrue(titles.containsAll(List.of("Problem Set 2 due Friday", "Quiz 3 moved to Monday")), titles.toString());
        } finally {
            greenMail.stop();
            SSLContext.setDefault(previous);
        }
    }

    @Test
    void slackAssignmentFromSettingsIsPlannedIntoTheAppCreatedGoogleCalendar() throws Exception {
        String due = LocalDate.now(ZoneId.of("America/New_York")).plusDays(6)
                .format(DateTimeFormatter.ofPattern("MMMM d", Locale.ENGLISH));
        StandIn slack = standIn("slack/slack_stub.py", """
                {"token": "xoxb-stand-in-token", "channels": [{"id": "C1", "name": "fin-402", "is_member": true, "messages": [
                  {"ts": "%d.000100", "user": "U2", "text": "FIN 402 update\\nHomework 4 is due %s at 11:59 pm"}]}]}"""
                .formatted(Instant.now().getEpochSecond() - 3600, due));
        StandIn google = standIn("google/google_stub.py", """
                {"accessTokens": {"at-phone": "https://www.googleapis.com/auth/calendar.app.created"}}""",
                "--client-config", dir.resolve("google-client.json").toString());
        System.setProperty("academic.slack.api.url", slack.base());
        System.setProperty("academic.google.api.url", google.base());
        try (StudentRuntime runtime = new StudentRuntime(dir.resolve("planning-root"))) {
            // Settings: connect the Google calendar.
            signIn(() -> runtime.authorizeGoogle(dir.resolve("google-client.json"), ConnectorPort.Kind.GOOGLE_CALENDAR));
            // Settings: connect Slack with its token, then "check for new content".
            runtime.configureSlack("xoxb-stand-in-token".toCharArray());
            runtime.syncConnector(ConnectorPort.Kind.SLACK);
            // The due line is the message's second; the assignment takes the first as its title.
            assertTrue(runtime.workspace().assignments().stream().anyMatch(a -> a.title().equals("FIN 402 update")));
            // Today: the assignment is planned into study blocks; completing its task and undoing that
            // write the calendar each time, which ends with the reminder and the blocks.
            var block = eventually(() -> runtime.plannedStudyBlocks(Duration.ofDays(30)).getFirst());
            runtime.completeTask(block.taskId());
            runtime.undoCompletion(runtime.recentCompletions().getFirst().eventId());
            List<String> summaries = eventually(() -> {
                // The app creates its own calendar on the first write and binds it to the connector.
                String calendar = runtime.workspace().calendarBinding("connector-calendar").orElseThrow().remoteCalendarId();
                List<String> written = new ObjectMapper().readTree(HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create(google.base() + "/calendar/v3/calendars/" + calendar + "/events"))
                        .header("Authorization", "Bearer at-phone").build(), HttpResponse.BodyHandlers.ofString()).body())
                        .path("items").findValuesAsText("summary");
                return written.size() == 3 ? written : null;
            });
            String title = "FIN 402 update";
            assertEquals(List.of(title, "学习 · " + title, "学习 · " + title), summaries);
        } finally {
            System.clearProperty("academic.slack.api.url");
            System.clearProperty("academic.google.api.url");
            slack.process().destroy();
            google.process().destroy();
        }
    }

    @Test
    void gmailAndGraphAccountsFromSettingsSyncIntoTheMailInbox() throws Exception {
        // Local mail (chooseLocalMailFolder) is covered by LearningServiceJobsTest.
        StandIn google = standIn("google/google_stub.py", Files.readString(Path.of("stubs/google/sample.json")),
                "--client-config", dir.resolve("gmail-client.json").toString());
        StandIn graph = standIn("microsoft-graph/graph_stub.py", Files.readString(Path.of("stubs/microsoft-graph/sample.json")));
        System.setProperty("academic.google.api.url", google.base());
        System.setProperty("academic.graph.url", graph.base());
        System.setProperty("academic.microsoft.login.url", graph.base());
        try (StudentRuntime runtime = new StudentRuntime(dir.resolve("mail-root"))) {
            // Settings: 授权 Gmail with the imported client JSON, 连接 Microsoft 邮箱 with an app id and the
            // default "common", then each connector's sync button.
            signIn(() -> runtime.authorizeGoogle(dir.resolve("gmail-client.json"), ConnectorPort.Kind.GMAIL));
            signIn(() -> runtime.authorizeGraph("stand-in-app", "common"));
            assertEquals(2, runtime.syncConnector(ConnectorPort.Kind.GMAIL));
            assertEquals(2, runtime.syncConnector(ConnectorPort.Kind.GRAPH));
            var inbox = runtime.mailInbox();
            List<String> mail = Stream.of(inbox.mustAct(), inbox.review(), inbox.other()).flatMap(List::stream)
                    .map(item -> item.connectorId() + " " + item.title()).sorted().toList();
            // Each account's reply thread shows as its newest message.
            assertEquals(List.of("connector-gmail Re: Homework 3 due Friday", "connector-graph Re: Homework 3 due Friday"), mail);
        } finally {
            System.clearProperty("academic.google.api.url");
            System.clearProperty("academic.graph.url");
            System.clearProperty("academic.microsoft.login.url");
            google.process().destroy();
            graph.process().destroy();
        }
    }

    @Test
    void blackboardSignInFromSettingsFeedsTheTodayReview() throws Exception {
        Path chromium = Stream.of(System.getenv("PATH").split(File.pathSeparator)).map(bin -> Path.of(bin, "chromium"))
                .filter(Files::isExecutable).findFirst().orElse(null);
        assumeTrue(root() && chromium != null, "the stand-in takes port 443; the dedicated browser is Chromium here");
        Path work = Files.createDirectories(dir.resolve("blackboard"));
        StandIn blackboard = standIn("blackboard/blackboard_stub.py", """
                {"user": {"id": "_7_1", "userName": "student", "password": "secret"},
                 "courses": [{"id": "_101_1", "courseId": "FIN-402", "name": "Corporate Finance",
                   "contents": [{"id": "_203_1", "title": "Assignment 1", "body": "<p>Due %s 11:59 pm</p>"}],
                   "columns": [{"id": "_401_1", "name": "Quiz 1", "possible": 20, "score": 18}]}]}"""
                .formatted(LocalDate.now().plusDays(6)), "--tls-dir", work.resolve("tls").toString(), "--port", "443");
        // The JVM reaches the stand-in as learn.rochester.edu through its own settings (README); the browser, through its flags.
        Files.writeString(work.resolve("hosts"), "127.0.0.1 learn.rochester.edu\n");
        Path browser = Files.createDirectories(work.resolve("bin")).resolve("google-chrome");
        Files.writeString(browser, "#!/bin/sh\nexec " + chromium + " --headless=new --no-sandbox --ignore-certificate-errors"
                + " --host-resolver-rules='MAP learn.rochester.edu 127.0.0.1' \"$@\"\n");
        assertTrue(browser.toFile().setExecutable(true));
        ProcessBuilder job = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djdk.net.hosts.file=" + work.resolve("hosts"), "-Djavax.net.ssl.trustStore=" + work.resolve("tls/truststore.p12"),
                "-Djavax.net.ssl.trustStorePassword=changeit", "-Djna.library.path=" + dir,
                "-Dacademic.asset.root=" + dir.resolve("assets"), "-cp", System.getProperty("java.class.path"),
                BlackboardJob.class.getName(), work.resolve("root").toString()).inheritIO();
        job.environment().put("PATH", browser.getParent() + File.pathSeparator + System.getenv("PATH"));
        Process run = job.start();
        try {
            assertTrue(run.waitFor(3, TimeUnit.MINUTES));
            assertEquals(0, run.exitValue());
        } finally {
            run.destroy();
            blackboard.process().destroy();
        }
    }

    /** The Blackboard job in a JVM started with the stand-in's hosts file and trust store. */
    static final class BlackboardJob {
        public static void main(String[] args) {
            Path profile = Path.of(args[0], "browser", "blackboard-profile");
            int status = 0;
            try (StudentRuntime runtime = new StudentRuntime(Path.of(args[0]))) {
                // Settings: "save Blackboard settings" (its address check and calls), then "open Blackboard".
                URI base = URI.create("https://learn.rochester.edu/");
                assertTrue(BlackboardConnector.supportsStoredCredentialLogin(base));
                runtime.configureBlackboard(base, true);
                runtime.configureBlackboardAutoLogin("", new char[0], false);
                var receipt = runtime.openBlackboardLogin();
                assertEquals("learn.rochester.edu true", receipt.visibleHost() + " " + receipt.navigationComplete());
                // The student signs in in that window, then presses "I have signed in, check my courses".
                String page = eventually(() -> pageSocket(profile, "https://learn.rochester.edu/"));
                devTools(page, "Runtime.evaluate", "{\"expression\": \"document.querySelector('[name=user_id]').value='student';"
                        + "document.querySelector('[name=password]').value='secret';document.forms[0].submit()\"}");
                eventually(() -> pageSocket(profile, "https://learn.rochester.edu/ultra"));
                assertTrue(runtime.syncConnector(ConnectorPort.Kind.BLACKBOARD) > 0);
                // Today: the assignment is planned and the grade page waits in the review inbox.
                assertTrue(runtime.workspace().assignments().stream().anyMatch(a -> a.title().equals("Assignment 1")));
                assertEquals(Set.of("COURSE_MATERIAL Assignment 1", "BLACKBOARD_GRADE_PAGE Corporate Finance 成绩"),
                        runtime.reviewInbox().items().stream().map(item -> item.kind() + " " + item.title()).collect(Collectors.toSet()));
            } catch (Throwable failure) {
                failure.printStackTrace();
                status = 1;
            } finally {
                try {
                    devTools("ws://127.0.0.1:" + String.join("", Files.readAllLines(profile.resolve("DevToolsActivePort"))),
                            "Browser.close", "{}");
                } catch (Exception closed) {
                    // The browser ends as it closes, before answering.
                }
            }
            System.exit(status);
        }

        /** The DevTools socket of the dedicated browser's tab that shows a page under prefix, or null. */
        static String pageSocket(Path profile, String prefix) throws Exception {
            String port = Files.readAllLines(profile.resolve("DevToolsActivePort")).getFirst();
            JsonNode tabs = new ObjectMapper().readTree(HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create("http://127.0.0.1:" + port + "/json/list")).build(), HttpResponse.BodyHandlers.ofString()).body());
            for (JsonNode tab : tabs) if (tab.path("url").asText().startsWith(prefix)) return tab.path("webSocketDebuggerUrl").asText();
            return null;
        }

        static String devTools(String socket, String method, String params) throws Exception {
            CompletableFuture<String> answer = new CompletableFuture<>();
            WebSocket open = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(socket), new WebSocket.Listener() {
                final StringBuilder text = new StringBuilder();

                @Override
                public CompletionStage<?> onText(WebSocket webSocket, CharSequence part, boolean last) {
                    text.append(part);
                    if (last) answer.complete(text.toString());
                    webSocket.request(1);
                    return null;
                }
            }).get(10, TimeUnit.SECONDS);
            open.sendText("{\"id\": 1, \"method\": \"" + method + "\", \"params\": " + params + "}", true);
            try {
                return answer.get(10, TimeUnit.SECONDS);
            } finally {
                open.abort();
            }
        }
    }

    interface Step {
        void run() throws Exception;
    }

    /** A settings-page sign-in: without a desktop browser the address is printed and the student opens it; the
     *  stand-in grants at once and redirects back to the loopback port. */
    static void signIn(Step authorize) throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        CompletableFuture<Void> connected = CompletableFuture.runAsync(() -> {
            try {
                authorize.run();
            } catch (Exception failure) {
                throw new CompletionException(failure);
            }
        });
        try {
            String address = eventually(() -> {
                String text = printed.toString(StandardCharsets.UTF_8);
                return text.contains("http") && text.endsWith("\n") ? text.substring(text.indexOf("http")).strip() : null;
            });
            HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
                    .send(HttpRequest.newBuilder(URI.create(address)).build(), HttpResponse.BodyHandlers.discarding());
        } finally {
            System.setOut(console);
        }
        connected.get(30, TimeUnit.SECONDS);
    }

    record StandIn(Process process, String base) {}

    static StandIn standIn(String script, String data, String... options) throws Exception {
        Path file = Files.writeString(dir.resolve(script.replace('/', '-') + ".json"), data);
        List<String> command = new ArrayList<>(List.of("/usr/bin/python3", "stubs/" + script, "--data", file.toString()));
        command.addAll(List.of(options));
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
        assertTrue(line != null && line.startsWith("LISTENING "), script + " did not start");
        return new StandIn(process, "http://127.0.0.1:" + line.substring("LISTENING ".length()));
    }

    /** Waits up to 30 seconds for a background step to give a value. */
    static <T> T eventually(Callable<T> value) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (true) {
            try {
                T result = value.call();
                if (result != null) return result;
            } catch (Exception notYet) {
                if (System.nanoTime() > deadline) throw notYet;
            }
            if (System.nanoTime() > deadline) throw new AssertionError("timed out");
            Thread.sleep(200);
        }
    }

    static SSLContext trusting(Path store) throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(KeyStore.getInstance(store.toFile(), "changeit".toCharArray()));
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        return tls;
    }

    static boolean root() throws Exception {
        return "0".equals(new String(new ProcessBuilder("id", "-u").start().getInputStream().readAllBytes()).strip());
    }
}
