/*
 * Writes crash details to a local log. A default uncaught-exception handler records each unhandled
 * failure and then passes it to any handler installed before it, and record can also be called
 * directly for caught failures. The folder comes from a test override property, or from the local
 * application data folder plus a build-channel subfolder. Each entry holds a timestamp, the
 * exception class names along the cause chain and only cn.norlator stack frames, with no messages.
 * Entries are appended to a file that is rotated once it passes 1 MiB.
 */
package cn.norlator.student;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/** Records local-only failure diagnostics: exception class names and application stack frames. */
final class StartupDiagnostics {
    /**
     * System property that, when set, replaces the whole diagnostics path; a blank value is
     * rejected.
     */
    static final String TEST_DIAGNOSTICS_DIRECTORY = "academic.test.diagnostics.dir";

    private StartupDiagnostics() {}

    static void install() {
        // Read before replacing it, so the new handler can chain to it.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, failure) -> {
            record(failure);
            if (previous != null) {
                previous.uncaughtException(thread, failure);
            } else {
                // With no earlier handler, only the exception class name is printed, not its
                // message.
                System.err.println("NorlaTor error: " + failure.getClass().getName()
                        + "; see the local NorlaTor diagnostics folder.");
            }
        });
    }

    static void record(Throwable failure) {
        try {
            write(diagnosticsDirectory(System.getenv("LOCALAPPDATA"),
                    System.getProperty(TEST_DIAGNOSTICS_DIRECTORY)), failure);
        } catch (RuntimeException | IOException unavailable) {
            System.err.println("NorlaTor could not write local failure diagnostics.");
        }
    }

    static Path diagnosticsDirectory(String localAppData, String override) {
        if (override != null) {
            String requested = override.strip();
            if (requested.isEmpty()) {
                throw new IllegalArgumentException(TEST_DIAGNOSTICS_DIRECTORY + " must not be blank");
            }
            return Path.of(requested);
        }
        // Falls back to user.home/AppData/Local when LOCALAPPDATA is unset or blank.
        Path local = localAppData == null || localAppData.isBlank()
                ? Path.of(System.getProperty("user.home"), "AppData", "Local")
                : Path.of(localAppData);
        // Each build channel keeps its own diagnostics folder.
        String channel = System.getProperty("academic.build.channel", "");
        // Any channel other than commercial-beta or candidate, including none, uses the student
        // folder.
        String folder = "commercial-beta".equalsIgnoreCase(channel) ? "commercial-beta"
                : "candidate".equalsIgnoreCase(channel) ? "candidate" : "student";
        return local.resolve("NorlaTor/diagnostics").resolve(folder);
    }

    /**
     * Synchronized so concurrent failures in this JVM do not interleave their entries.
     */
    static synchronized void write(Path directory, Throwable failure) throws IOException {
        Files.createDirectories(directory);
        Path log = directory.resolve("startup-errors.log");
        // Past 1 MiB the log becomes the previous file, replacing any older one, so at most two
        // log files exist.
        if (Files.exists(log) && Files.size(log) > 1_048_576L) {
            Path previous = directory.resolve("startup-errors.previous.log");
            Files.move(log, previous, StandardCopyOption.REPLACE_EXISTING);
        }
        StringBuilder entry = new StringBuilder(Instant.now().toString()).append('\n');
        // An identity set stops at a throwable already seen, so a cause cycle cannot loop forever.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Throwable current = failure;
        // At most eight throwables are written per entry.
        while (current != null && seen.size() < 8 && seen.add(current)) {
            entry.append(current.getClass().getName()).append('\n');
            int frames = 0;
            for (StackTraceElement frame : current.getStackTrace()) {
                if (frame.getClassName().startsWith("cn.norlator.")) {
                    // At most 40 application frames per throwable; frames from other packages are
                    // skipped without being counted.
                    if (++frames > 40) {
                        break;
                    }
                    entry.append("  ").append(frame.getClassName()).append('.')
                            .append(frame.getMethodName()).append(':')
                            .append(frame.getLineNumber()).append('\n');
                }
            }
            current = current.getCause();
        }
        Files.writeString(log, entry.append('\n'), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
