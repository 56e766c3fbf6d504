/*
 * Starts a Python stub server as a child process for the mail connector tests and keeps test
 * secrets in memory. start writes the JSON data into the given directory and runs the script with
 * --data plus any extra options. It then reads the first line the child prints and stores the port
 * it reports in a static map keyed by the Process. base reads that map, so it only works for a
 * process returned by start. Secrets stores each value as a String keyed by the target's name.
 */
package cn.norlator.connectors;

import cn.norlator.core.ProductId;
import cn.norlator.core.security.SecretStore;
import cn.norlator.core.security.SecretStoreHealth;
import cn.norlator.core.security.SecretTarget;
import cn.norlator.core.security.SecretValue;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Starts a stand-in from stubs/ on a free port and keeps secrets in memory, for the mail connector tests. */
final class MailStandIns {
    static final SecretTarget TARGET = new SecretTarget("NorlaTor-Test", ProductId.STUDENT, "mail", "token");

    /**
     * Shared by every call to start and read by base; nothing shown removes entries.
     */
    private static final Map<Process, Integer> ports = new HashMap<>();

    private MailStandIns() {}

    /** Starts stubs/<script> on a free port with dataJson as its --data file; {@link #base} gives its address. */
    static Process start(String script, Path dir, String dataJson, String... options) throws Exception {
        Path data = Files.writeString(dir.resolve("data.json"), dataJson);
        // The script path resolves against the current working directory, so tests must run from
        // the project root, where stubs/ sits.
        List<String> command = new ArrayList<>(List.of("/usr/bin/python3",
                Path.of("stubs", script).toAbsolutePath().toString(), "--data", data.toString()));
        command.addAll(List.of(options));
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the child prints one line or closes its output; only that first line is
        // read.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
        // A null line means the child closed stdout before announcing a port, for example because
        // it exited at startup.
        if (line == null || !line.startsWith("LISTENING ")) throw new IllegalStateException("stand-in did not start: " + line);
        // For a line "LISTENING 54321", the text after the prefix is parsed to the port 54321; a
        // non-numeric rest throws NumberFormatException.
        ports.put(process, Integer.parseInt(line.substring("LISTENING ".length())));
        return process;
    }

    static String base(Process process) {
        return "http://127.0.0.1:" + ports.get(process);
    }

    static final class Secrets implements SecretStore {
        final Map<String, String> values = new HashMap<>();

        /**
         * Only targetName is the key, so two targets with the same name overwrite each other.
         */
        @Override public void write(SecretTarget target, SecretValue value) { values.put(target.targetName(), new String(value.copy())); }

        @Override
        public Optional<SecretValue> read(SecretTarget target) {
            // Each read wraps a new SecretValue around the stored string, so closing what a caller
            // gets back leaves the stored copy intact.
            return Optional.ofNullable(values.get(target.targetName())).map(value -> new SecretValue(value.toCharArray()));
        }

        /**
         * Returns true only when a value was present to remove.
         */
        @Override public boolean delete(SecretTarget target) { return values.remove(target.targetName()) != null; }

        @Override public SecretStoreHealth health() { return SecretStoreHealth.healthy(); }
    }
}
