/*
 * Scans a legacy course folder (by default a fixed folder under the user's Desktop) using only
 * reads, groups its files into sessions, and imports one generated text manifest per selected
 * session. preview() walks the tree, SHA-256 fingerprints every regular file, and sorts each file
 * into either a session candidate (keyed by parent folder plus name prefix) or the anomaly list.
 * importReadOnly() takes candidates from a preview and fingerprints their files before and after
 * the run. For each session it writes a manifest into the product cache, hands it to the runtime
 * and deletes it. The normalized absolute root is shared state that every path check and relative
 * path depends on.
 */
package cn.norlator.student;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Plans and records legacy classroom imports without ever changing the legacy folder. */
public final class LegacyClassroomSessionImporter {
    /**
     * Names must start with three two-digit groups joined by hyphens and then an underscore; group
     * 1 (e.g. "01-02-03" from "01-02-03_notes.txt") becomes part of the session key, and names
     * without this shape become anomalies.
     */
    private static final Pattern PREFIX = Pattern.compile("^(\\d{2}-\\d{2}-\\d{2})_(.+)$");
    private final StudentRuntime runtime;
    private final Path root;

    public LegacyClassroomSessionImporter(StudentRuntime runtime) {
        this(runtime, Path.of(System.getProperty("user.home"), "Desktop", "课程概括"));
    }

    LegacyClassroomSessionImporter(StudentRuntime runtime, Path root) {
        this.runtime = runtime;
        // Normalizing to an absolute path matters because the later startsWith(root) checks and
        // relativize calls compare against this exact form.
        this.root = root.toAbsolutePath().normalize();
    }

    public Preview preview() throws Exception {
        // A missing or non-directory root yields an empty preview with zero files instead of an
        // exception.
        if (!Files.isDirectory(root)) {
            return new Preview(root, List.of(), List.of(), 0);
        }
        Map<String, List<FileFingerprint>> grouped = new LinkedHashMap<>();
        List<FileFingerprint> anomalies = new ArrayList<>();
        try (var paths = Files.walk(root)) {
            // Sorting makes session order inside a key and anomaly order deterministic; every file
            // is fully hashed here, so preview cost grows with total folder size.
            for (Path file : paths.filter(Files::isRegularFile).sorted().toList()) {
                FileFingerprint fingerprint = fingerprint(file);
                String name = file.getFileName().toString();
                Matcher prefix = PREFIX.matcher(name);
                boolean technicalLog = name.toLowerCase(Locale.ROOT).endsWith(".log");
                // .log files, and .wav files of at most 44 bytes, become anomalies even when their
                // name has the prefix; both extension checks ignore case.
                boolean emptyAudio = name.toLowerCase(Locale.ROOT).endsWith(".wav") && fingerprint.size() <= 44;
                if (!prefix.matches() || technicalLog || emptyAudio) {
                    anomalies.add(fingerprint);
                    continue;
                }
                // "term1/01-02-03_a.wav" and "term1/01-02-03_b.txt" share the key
                // "term1/01-02-03", while a file directly in the root gets an empty folder part,
                // "/01-02-03".
                String key = root.relativize(file.getParent()).toString() + "/" + prefix.group(1);
                grouped.computeIfAbsent(key, ignored -> new ArrayList<>()).add(fingerprint);
            }
        }
        List<SessionCandidate> sessions = new ArrayList<>();
        for (var entry : grouped.entrySet()) {
            List<FileFingerprint> files = entry.getValue();
            // Any .wav path sets hasAudio, and any path containing the marker text sets
            // hasTranscript.
            boolean audio = files.stream().anyMatch(a -> a.path().toLowerCase().endsWith(".wav"));
            boolean transcript = files.stream().anyMatch(a -> a.path().contains("逐字稿"));
            sessions.add(new SessionCandidate(entry.getKey(), List.copyOf(files), audio, transcript));
        }
        sessions.sort(Comparator.comparing(SessionCandidate::key));
        // fileCount equals every regular file seen, since each one lands in exactly one session or
        // in anomalies.
        return new Preview(root, List.copyOf(sessions), List.copyOf(anomalies),
                sessions.stream().mapToInt(v -> v.files().size()).sum() + anomalies.size());
    }

    public ImportResult importReadOnly(List<SessionCandidate> selected) throws Exception {
        if (selected == null || selected.isEmpty()) {
            return new ImportResult(0, 0);
        }
        // The baseline is read from disk now, not taken from the candidates' stored fingerprints;
        // a path resolving outside root throws SecurityException before any manifest is written.
        Map<String, FileFingerprint> before = fingerprints(selected);
        Path manifestRoot = runtime.productRoot().resolve("cache").resolve("legacy-classroom-manifests");
        Files.createDirectories(manifestRoot);
        int imported = 0;
        int failed = 0;
        for (SessionCandidate session : selected) {
            // Distinct keys can sanitize to the same file name, which is tolerated because each
            // manifest is deleted before the next session starts.
            Path manifest = manifestRoot.resolve(safeName(session.key()) + "_旧课堂索引.txt");
            try {
                StringBuilder text = new StringBuilder()
                        .append("旧课堂只读索引\n")
                        .append("会话：").append(session.key()).append('\n')
                        .append("原件保持在：").append(root).append("\n\n");
                for (FileFingerprint item : session.files()) {
                    text.append("文件：").append(item.path()).append('\n')
                            .append("大小：").append(item.size()).append('\n')
                            .append("修改时间：").append(item.modifiedAt()).append('\n')
                            .append("SHA-256：").append(item.sha256()).append('\n');
                    // Only .txt files of at most 4 MiB that still resolve inside root have their
                    // content embedded as UTF-8; other files contribute just their metadata lines.
                    Path source = root.resolve(item.path()).normalize();
                    if (source.startsWith(root)
                            && source.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".txt")
                            && Files.size(source) <= 4_194_304L) {
                        text.append("内容：\n").append(Files.readString(source, StandardCharsets.UTF_8)).append('\n');
                    }
                    text.append('\n');
                }
                Files.writeString(manifest, text, StandardCharsets.UTF_8);
                runtime.importLearningAsset(manifest, "LEGACY_CLASSROOM_READONLY");
                imported++;
            } catch (Exception ignored) {
                failed++;
            } finally {
                Files.deleteIfExists(manifest);
            }
        }
        // If any selected file's size, modification time or hash changed, this throws after the
        // imports were already handed to the runtime, and no counts are returned.
        if (!before.equals(fingerprints(selected))) {
            throw new IllegalStateException("旧课堂目录在迁移期间发生变化，已停止确认");
        }
        return new ImportResult(imported, failed);
    }

    /**
     * Keyed by relative path, so a file listed in several sessions is stored once; a file that no
     * longer exists makes reading fail and the exception propagates.
     */
    private Map<String, FileFingerprint> fingerprints(List<SessionCandidate> sessions) throws Exception {
        Map<String, FileFingerprint> result = new LinkedHashMap<>();
        for (SessionCandidate session : sessions) {
            for (FileFingerprint item : session.files()) {
                Path file = root.resolve(item.path()).normalize();
                if (!file.startsWith(root)) {
                    throw new SecurityException("legacy path escaped source root");
                }
                result.put(item.path(), fingerprint(file));
            }
        }
        return result;
    }

    private FileFingerprint fingerprint(Path file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (var input = Files.newInputStream(file)) {
            byte[] buffer = new byte[128 * 1024];
            int read;
            // Hashes in 128 KiB chunks so large audio files are never loaded whole; only end of
            // stream (-1) stops the loop.
            while ((read = input.read(buffer)) >= 0) {
                if (read > 0) {
                    digest.update(buffer, 0, read);
                }
            }
        }
        // The path is relative to root and uses the platform separator; size and modification time
        // are read separately after hashing.
        return new FileFingerprint(root.relativize(file).toString(), Files.size(file),
                Files.getLastModifiedTime(file).toInstant(), HexFormat.of().formatHex(digest.digest()));
    }

    private static String safeName(String value) {
        // Each run of characters other than ASCII letters, digits, dot, underscore or hyphen
        // becomes one underscore: "a b/01-02-03" becomes "a_b_01-02-03".
        return value.replaceAll("[^0-9A-Za-z._-]+", "_");
    }

    public record Preview(Path root, List<SessionCandidate> sessions,
                          List<FileFingerprint> anomalies, int fileCount) {}

    public record SessionCandidate(String key, List<FileFingerprint> files,
                                   boolean hasAudio, boolean hasTranscript) {}

    public record FileFingerprint(String path, long size, Instant modifiedAt, String sha256) {}

    public record ImportResult(int imported, int failed) {}
}
