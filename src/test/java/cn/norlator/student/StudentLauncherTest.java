/*
 * Launches the program as a separate JVM through Program, with a temp product root, the built
 * credential library, and LOCALAPPDATA and the credential store redirected under the shared temp
 * dir. Window state is read from lines LauncherProbe prints, such as "window=nav-today tray=1",
 * and commands are written to the child's stdin. Tests cover a second launch bringing the first
 * window back, a background start driven through tray commands, a failed startup whose screen
 * quits, and the --verify and --verify-ui modes. A system tray must exist before any test runs, so
 * setup may start trayer and then polls for tray support.
 */
package cn.norlator.student;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.SystemTray;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the program as its own process, as a student would, on a display (Xvfb in CI). Window jobs
 * run through LauncherProbe, which reports and drives the window of that process.
 */
class StudentLauncherTest {
    /**
     * Main classes passed to Program. LAUNCHER runs the program directly, while PROBE adds the
     * text protocol these tests read and write.
     */
    private static final String LAUNCHER = "cn.norlator.student.StudentLauncher", PROBE = "cn.norlator.student.LauncherProbe";
    @TempDir static Path dir;
    /**
     * Started only when no tray was supported already, and destroyed after all tests.
     */
    private static Process trayManager;

    @BeforeAll
    static void standIns() throws Exception {
        // The runtime reads Windows' Credential Manager through its stand-in (README).
        assertEquals(0, new ProcessBuilder("bash", "stubs/windows-credentials/build.sh", dir.toString())
                .inheritIO().start().waitFor());
        // AWT's tray on X11 needs a tray manager; Xvfb has none of its own.
        if (!SystemTray.isSupported())
            trayManager = new ProcessBuilder("trayer").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polled for up to 60 s because a freshly started tray manager takes time to appear. The
        // message names what to install if it never does.
        poll("no system tray (needs a DISPLAY, e.g. xvfb-run, and a tray manager: trayer)", SystemTray::isSupported);
    }

    @AfterAll
    static void stopTrayManager() {
        if (trayManager != null) trayManager.destroy();
    }

    @Test
    void workspaceOpensOnTodayAndASecondStartBringsItForward() throws Exception {
        Path root = dir.resolve("single");
        try (Program first = new Program(root, PROBE)) {
            // The first instance shows Today with one tray icon. Closing the window only hides it.
            first.await("window=nav-today tray=1");
            first.send("close");
            first.await("window=hidden");
            // The second start on the same root exits 0 by itself, and the first window is then
            // expected to show Today again.
            try (Program second = new Program(root, LAUNCHER)) {
                assertEquals(0, second.exit());
            }
            first.await("window=nav-today");
        }
    }

    @Test
    void backgroundStartStaysHiddenAndTheTrayOpensPausesChecksAndQuits() throws Exception {
        Path root = dir.resolve("tray");
        // The runtime's own first sync runs 30 s after it opens, so an earlier paused run is the check's.
        long beforeFirstSync = ChronoUnit.NANOS.between(Instant.EPOCH, Instant.now().plusSeconds(30));
        try (Program app = new Program(root, PROBE, "--background")) {
            // --background starts with the window hidden but the tray icon present, and the click
            // command opens Today.
            app.await("window=hidden tray=1");
            app.send("click");
            app.await("window=nav-today");
            app.send("close");
            app.await("window=hidden tray=1");
            app.send("打开学业助手");
            app.await("window=nav-today");
            // A check while paused records a paused run instead of syncing.
            app.send("暂停同步");
            app.send("立即检查");
            // Reads the runtime's student.db through the test's own SQLite connection, polling
            // because the row appears some time after the command is sent.
            poll("no paused run recorded by the check", () -> {
                try (var db = DriverManager.getConnection("jdbc:sqlite:" + root.resolve("student.db"));
                     var rows = db.createStatement().executeQuery("SELECT updated_at FROM background_jobs"
                             + " WHERE name='mail-sentinel' AND state='PAUSED'")) {
                    return rows.next() && rows.getLong(1) < beforeFirstSync;
                }
            });
            // Quitting from the tray must end the process with exit code 0.
            app.send("彻底退出");
            assertEquals(0, app.exit());
        }
    }

    @Test
    void startupFailureShowsTheFailureScreenWhoseButtonQuits() throws Exception {
        // A plain file as product root makes runtime construction fail. The probe then reports the
        // startup screen with no tray icon and an exit action.
        Path notAFolder = Files.writeString(dir.resolve("not-a-folder"), "");
        try (Program app = new Program(notAFolder, PROBE)) {
            app.await("window=startup-loading tray=0 exit=true");
            app.send("退出");
            assertEquals(0, app.exit());
        }
        // The startup error is logged under LOCALAPPDATA, which Program points at dir/local, and
        // must name the StudentRuntime constructor.
        assertTrue(Files.readString(dir.resolve("local/NorlaTor/diagnostics/student/startup-errors.log"))
                .contains("cn.norlator.student.StudentRuntime.<init>"));
    }

    @Test
    void verifyChecksTheSchemaAndVerifyUiWritesTheSnapshot() throws Exception {
        try (Program verify = new Program(dir.resolve("verify"), LAUNCHER, "--verify")) {
            // The trailing space stops schema=20 from also matching a longer number such as
            // schema=200.
            verify.await("ACADEMIC_HUB_APP_IMAGE_OK schema=20 ");
            assertEquals(0, verify.exit());
        }
        Path snapshot = dir.resolve("ui/workspace.png");
        // Words are appended after the standard JVM options, so an extra -D option can come before
        // the main class, here setting the build channel.
        try (Program ui = new Program(dir.resolve("ui"), "-Dacademic.build.channel=commercial-beta", LAUNCHER,
                "--verify-ui", "--verify-ui-snapshot=" + snapshot)) {
            assertEquals(0, ui.exit());
        }
        // ImageIO.read returns null for a file it cannot decode, so non-null means a readable
        // image was written.
        assertNotNull(ImageIO.read(snapshot.toFile()));
    }

    /**
     * Checks the condition every 100 ms until it returns true and fails after 60 s. An exception
     * thrown by the condition ends the wait at once.
     */
    private static void poll(String what, Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (!condition.call()) {
            if (System.nanoTime() > end) fail(what + " within 60 s");
            Thread.sleep(100);
        }
    }

    /** A program process with a temporary product root; its output lines arrive in a queue. */
    private static final class Program implements AutoCloseable {
        private final Process process;
        /**
         * Filled by a virtual thread that reads the child's merged stdout and stderr; await drains
         * it.
         */
        private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        /**
         * Lines await has already consumed, printed in failure messages together with whatever is
         * still queued.
         */
        private final StringBuilder seen = new StringBuilder();

        Program(Path root, String... words) throws IOException {
            // Uses the test JVM's own java binary and classpath, so the child runs the classes of
            // this build.
            List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), "-Djna.library.path=" + dir,
                    "-Djava.io.tmpdir=" + dir, "-Dacademic.student.root=" + root));
            command.addAll(List.of(words));
            ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
            // Everything the program keeps outside the product root goes under dir.
            builder.environment().put("LOCALAPPDATA", dir.resolve("local").toString());
            builder.environment().put("ACADEMIC_CREDENTIAL_STORE", dir.resolve("credentials").toString());
            process = builder.start();
            // Reading on a separate thread keeps the child from blocking when its output pipe
            // fills.
            Thread.ofVirtual().start(() -> {
                try (BufferedReader out = process.inputReader(StandardCharsets.UTF_8)) {
                    out.lines().forEach(lines::add);
                } catch (IOException | UncheckedIOException closedByDestroy) {
                    // Nothing more to read.
                }
            });
        }

        void await(String text) throws InterruptedException {
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
            // Every line polled, including the one that matches, is appended to seen before the
            // condition is tested. Lines after the match stay queued for the next await.
            for (String line = ""; !line.contains(text); seen.append(line).append('\n')) {
                // The remaining time shrinks with each line, so 60 s bounds the whole call. Once
                // it has passed, poll gets a negative wait and returns null at once.
                line = lines.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS);
                if (line == null) fail("no \"" + text + "\" within 60 s in:\n" + seen + String.join("\n", lines));
            }
        }

        void send(String command) throws IOException {
            // Each command is one UTF-8 line, which the Chinese tray labels need, and flushing
            // delivers it to the child at once.
            process.getOutputStream().write((command + "\n").getBytes(StandardCharsets.UTF_8));
            process.getOutputStream().flush();
        }

        int exit() throws InterruptedException {
            // exitValue throws while the process still runs, so it is read only after waitFor
            // returns true; otherwise fail ends the test first.
            if (!process.waitFor(60, TimeUnit.SECONDS)) fail("still running after 60 s:\n" + seen + String.join("\n", lines));
            return process.exitValue();
        }

        @Override
        public void close() {
            // Destroying forcibly also covers tests whose process has already exited.
            process.destroyForcibly();
        }
    }
}
