/*
 * Persists mail work under `<productRoot>/mail` in four folders: per-review message directories
 * holding the original upload and its extracted `body.txt`, plus JSON files for drafts, analyses
 * and contact memories. Every file or folder name is derived from `key`, so the same id always
 * maps to the same path. JSON writes go to a `.part` sibling that is then moved over the target.
 * Analysis and contact reads are memoized in concurrent maps, and the matching save method updates
 * or drops the cached entry so later reads see the new file.
 */
package cn.norlator.student;

import cn.norlator.processing.ExtractedContent;
import cn.norlator.processing.SafeDocumentProcessor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class PlainMailStore {

    /**
     * Applied twice: to the caller's declared size, and to the bytes actually copied by
     * `copyBounded`.
     */
    private static final long MAX_MESSAGE_BYTES = 512L * 1024L * 1024L;

    private static final int MAX_DRAFT_CHARS = 60_000;

    private final Path root;

    private final SafeDocumentProcessor processor = new SafeDocumentProcessor();

    private final ObjectMapper json = new ObjectMapper();

    /**
     * Empty results are cached too, so a missing or unreadable file keeps reading as empty until
     * `saveAnalysis` removes the entry.
     */
    private final ConcurrentHashMap<String, Optional<Analysis>> analysisCache = new ConcurrentHashMap<>();

    private final ConcurrentHashMap<String, Optional<JsonNode>> contactCache = new ConcurrentHashMap<>();

    /**
     * The four folders are created up front because `writeJson` and `saveDraft` write into them
     * without creating parents.
     */
    PlainMailStore(Path productRoot) throws Exception {
        this.root = productRoot.toAbsolutePath().normalize().resolve("mail");
        Files.createDirectories(root.resolve("messages"));
        Files.createDirectories(root.resolve("drafts"));
        Files.createDirectories(root.resolve("analysis"));
        Files.createDirectories(root.resolve("contacts"));
    }

    /**
     * The declared size is only range-checked; the real length is enforced while copying. If an
     * original with the same suffix already exists, the stream is not read, but the body is still
     * re-extracted and `body.txt` rewritten.
     */
    StoredMessage storeMessage(String reviewId, String originalName, InputStream input, long declaredSize)
            throws Exception {
        if (input == null || declaredSize < 0 || declaredSize > MAX_MESSAGE_BYTES) {
            throw new IllegalArgumentException("邮件原件为空或超过 512 MB");
        }
        Path directory = messageDirectory(reviewId);
        Files.createDirectories(directory);
        String suffix = safeMailSuffix(originalName);
        Path original = directory.resolve("original" + suffix);
        if (!Files.isRegularFile(original)) {
            // A `.part` left by an earlier interrupted copy is removed first, because `CREATE_NEW`
            // fails if the file exists.
            Path temporary = directory.resolve("original" + suffix + ".part");
            Files.deleteIfExists(temporary);
            try (OutputStream output = Files.newOutputStream(
                    temporary, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                copyBounded(input, output, MAX_MESSAGE_BYTES);
            } catch (Exception failure) {
                // Deleting the partial file keeps a truncated copy from being mistaken for a
                // complete upload.
                Files.deleteIfExists(temporary);
                throw failure;
            }
            // The atomic move is tried first; filesystems without atomic moves fall back to a
            // plain move.
            try {
                Files.move(temporary, original, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, original);
            }
        }
        String body = extractBody(original, originalName);
        Files.writeString(directory.resolve("body.txt"), body, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        return new StoredMessage(original, body);
    }

    /**
     * Any I/O failure yields empty. If no file whose name begins with `original.` is listed, the
     * body path itself is returned as the original.
     */
    Optional<StoredMessage> message(String reviewId) {
        try {
            Path directory = messageDirectory(reviewId);
            Path body = directory.resolve("body.txt");
            if (!Files.isRegularFile(body)) {
                return Optional.empty();
            }
            Path original;
            try (Stream<Path> files = Files.list(directory)) {
                original = files.filter(Files::isRegularFile)
                        .filter(path -> path.getFileName().toString().startsWith("original."))
                        .findFirst()
                        .orElse(body);
            }
            return Optional.of(new StoredMessage(original, Files.readString(body, StandardCharsets.UTF_8)));
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }

    void saveDraft(String reviewId, String targetLanguage, String instruction, String body) throws Exception {
        saveDraft(reviewId, targetLanguage, instruction, body, "");
    }

    /**
     * Fields are stripped before their length checks, and null becomes an empty string. Only the
     * body must be non-blank.
     */
    void saveDraft(String reviewId, String targetLanguage, String instruction, String body,
            String verificationChinese) throws Exception {
        String cleanBody = bounded(body, MAX_DRAFT_CHARS, "回复草稿过长");
        if (cleanBody.isBlank()) {
            throw new IllegalArgumentException("回复草稿不能为空");
        }
        ObjectNode value = json.createObjectNode();
        value.put("targetLanguage", bounded(targetLanguage, 48, "目标语言过长"));
        value.put("instruction", bounded(instruction, 8_000, "回复要求过长"));
        value.put("body", cleanBody);
        value.put("verificationChinese", bounded(verificationChinese, MAX_DRAFT_CHARS, "中文核对稿过长"));
        value.put("updatedAt", Instant.now().toString());
        Path target = draftPath(reviewId);
        // Writing to a sibling first means a failed write leaves any existing draft file
        // unmodified.
        Path temporary = target.resolveSibling(target.getFileName() + ".part");
        Files.writeString(temporary, json.writerWithDefaultPrettyPrinter().writeValueAsString(value),
                StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Missing fields fall back to defaults ("English" for the language). A missing `updatedAt`
     * gives an empty text that `Instant.parse` rejects, so the whole draft reads as empty.
     */
    Optional<Draft> draft(String reviewId) {
        try {
            JsonNode value = json.readTree(Files.readString(draftPath(reviewId), StandardCharsets.UTF_8));
            return Optional.of(new Draft(
                    value.path("targetLanguage").asText("English"),
                    value.path("instruction").asText(""),
                    value.path("body").asText(""),
                    value.path("verificationChinese").asText(""),
                    Instant.parse(value.path("updatedAt").asText())));
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }

    void saveAnalysis(
            String reviewId,
            String summaryZh,
            List<String> actionItemsZh,
            boolean replyNeeded,
            String dueEvidence) throws Exception {
        // Fills the extra fields with neutral values: disposition "UNCERTAIN", confidence 0 and
        // the current time.
        saveAnalysis(reviewId, summaryZh, actionItemsZh, replyNeeded, dueEvidence,
                "", "UNCERTAIN", 0.0, "", "", "", "", Instant.now());
    }

    void saveAnalysis(
            String reviewId,
            String summaryZh,
            List<String> actionItemsZh,
            boolean replyNeeded,
            String dueEvidence,
            String sourceFingerprint,
            String disposition,
            double confidence,
            String waitingOn,
            String commitmentZh,
            String latestResponseZh,
            String uncertaintyReason,
            Instant updatedAt) throws Exception {
        ObjectNode value = json.createObjectNode();
        value.put("summaryZh", bounded(summaryZh, 2_000, "中文重点过长"));
        ArrayNode actions = value.putArray("actionItemsZh");
        if (actionItemsZh != null) {
            // The limit applies before blanks are dropped. Six items with two blanks store four,
            // and a seventh item is never length-checked.
            actionItemsZh.stream()
                    .limit(6)
                    .map(item -> bounded(item, 500, "行动项过长"))
                    .filter(item -> !item.isBlank())
                    .forEach(actions::add);
        }
        value.put("replyNeeded", replyNeeded);
        value.put("dueEvidence", bounded(dueEvidence, 500, "截止信息过长"));
        value.put("sourceFingerprint", bounded(sourceFingerprint, 128, "分析指纹过长"));
        value.put("disposition", bounded(disposition, 40, "邮件状态过长"));
        // Clamped into 0..1, so 1.4 is stored as 1.0.
        value.put("confidence", Math.max(0.0, Math.min(1.0, confidence)));
        value.put("waitingOn", bounded(waitingOn, 120, "等待状态过长"));
        value.put("commitmentZh", bounded(commitmentZh, 1_000, "承诺摘要过长"));
        value.put("latestResponseZh", bounded(latestResponseZh, 1_000, "最新回应过长"));
        value.put("uncertaintyReason", bounded(uncertaintyReason, 500, "不确定原因过长"));
        value.put("updatedAt", (updatedAt == null ? Instant.now() : updatedAt).toString());
        writeJson(analysisPath(reviewId), value);
        // The cache entry is dropped only after the write succeeds, so the next `analysis` call
        // rereads the new file.
        analysisCache.remove(reviewId);
    }

    Optional<Analysis> analysis(String reviewId) {
        return analysisCache.computeIfAbsent(reviewId, this::readAnalysis);
    }

    private Optional<Analysis> readAnalysis(String reviewId) {
        try {
            JsonNode value = json.readTree(Files.readString(analysisPath(reviewId), StandardCharsets.UTF_8));
            ArrayList<String> actions = new ArrayList<>();
            // Non-text array elements are skipped rather than failing the read.
            value.path("actionItemsZh").forEach(item -> {
                if (item.isTextual()) {
                    actions.add(item.asText());
                }
            });
            // The defaults match the short `saveAnalysis` overload. A missing or malformed
            // `updatedAt` makes the whole result empty.
            return Optional.of(new Analysis(
                    value.path("summaryZh").asText(""),
                    List.copyOf(actions),
                    value.path("replyNeeded").asBoolean(false),
                    value.path("dueEvidence").asText(""),
                    value.path("sourceFingerprint").asText(""),
                    value.path("disposition").asText("UNCERTAIN"),
                    value.path("confidence").asDouble(0.0),
                    value.path("waitingOn").asText(""),
                    value.path("commitmentZh").asText(""),
                    value.path("latestResponseZh").asText(""),
                    value.path("uncertaintyReason").asText(""),
                    Instant.parse(value.path("updatedAt").asText())));
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }

    void saveContactMemory(String contactKey, ObjectNode value) throws Exception {
        if (value == null) {
            throw new IllegalArgumentException("联系人记忆不能为空");
        }
        // `contactPath` runs `key` first, so a null or blank key throws before anything is written
        // or cached.
        writeJson(contactPath(contactKey), value);
        // A deep copy is cached so that later changes to the caller's node do not alter what
        // `contactMemory` returns.
        contactCache.put(contactKey, Optional.of(value.deepCopy()));
    }

    /**
     * Repeated calls return the same cached node instance.
     */
    Optional<JsonNode> contactMemory(String contactKey) {
        return contactCache.computeIfAbsent(contactKey, this::readContactMemory);
    }

    private Optional<JsonNode> readContactMemory(String contactKey) {
        try {
            JsonNode value = json.readTree(Files.readString(
                    contactPath(contactKey), StandardCharsets.UTF_8));
            // A file that parses to anything other than a JSON object counts as absent.
            return value != null && value.isObject() ? Optional.of(value) : Optional.empty();
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }

    /**
     * Leftover `.json.part` files are not counted because they do not end in `.json`. A listing
     * failure reports 0.
     */
    long contactMemoryCount() {
        try (Stream<Path> files = Files.list(root.resolve("contacts"))) {
            return files.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().endsWith(".json"))
                    .count();
        } catch (Exception ignored) {
            return 0;
        }
    }

    Path root() {
        return root;
    }

    /**
     * Non-blank part texts are joined with a blank line and stripped. A 250,000-character result
     * keeps its first 200,000 characters, stripped again, followed by a truncation notice.
     */
    private String extractBody(Path original, String originalName) throws Exception {
        ExtractedContent extracted = processor.process(original, originalName);
        String body = extracted.parts().stream()
                .map(ExtractedContent.Part::text)
                .filter(value -> value != null && !value.isBlank())
                .collect(Collectors.joining("\n\n"))
                .strip();
        return body.length() <= 200_000
                ? body
                : body.substring(0, 200_000).strip() + "\n\n[正文过长，已截断]";
    }

    private Path messageDirectory(String reviewId) {
        return root.resolve("messages").resolve(key(reviewId));
    }

    private Path draftPath(String reviewId) {
        return root.resolve("drafts").resolve(key(reviewId) + ".json");
    }

    private Path analysisPath(String reviewId) {
        return root.resolve("analysis").resolve(key(reviewId) + ".json");
    }

    private Path contactPath(String contactKey) {
        return root.resolve("contacts").resolve(key(contactKey) + ".json");
    }

    /**
     * Same temporary-file-then-replace pattern as `saveDraft`. The target folder must already
     * exist.
     */
    private void writeJson(Path target, ObjectNode value) throws Exception {
        Path temporary = target.resolveSibling(target.getFileName() + ".part");
        Files.writeString(temporary, json.writerWithDefaultPrettyPrinter()
                        .writeValueAsString(value), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
    }

    // Identifiers are hashed so they are always safe to use as file names.
    private static String key(String value) {
        // Ids are hashed exactly as given, so "A" and "a" map to different 64-hex-character names.
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("邮件标识不能为空");
        }
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception failure) {
            throw new IllegalStateException("邮件标识生成失败", failure);
        }
    }

    /**
     * Matching ignores case: "Report.EML" gives ".eml", and null or any other name gives ".mail".
     */
    private static String safeMailSuffix(String value) {
        String lower = value == null ? "" : value.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".eml")) {
            return ".eml";
        }
        if (lower.endsWith(".msg")) {
            return ".msg";
        }
        return ".mail";
    }

    /**
     * The running total is checked before each chunk is written. Output therefore never exceeds
     * `limit`, and the chunk that would cross it is discarded with an exception.
     */
    private static void copyBounded(InputStream input, OutputStream output, long limit)
            throws Exception {
        byte[] buffer = new byte[65536];
        long total = 0;
        int read;
        while ((read = input.read(buffer)) >= 0) {
            total += read;
            if (total > limit) {
                throw new IllegalArgumentException("邮件原件超过 512 MB");
            }
            output.write(buffer, 0, read);
        }
    }

    /**
     * Null counts as empty, and the length is measured after stripping, so surrounding whitespace
     * never causes a rejection.
     */
    private static String bounded(String value, int limit, String message) {
        String clean = value == null ? "" : value.strip();
        if (clean.length() > limit) {
            throw new IllegalArgumentException(message);
        }
        return clean;
    }

    record StoredMessage(Path original, String body) {
    }

    record Draft(
            String targetLanguage,
            String instruction,
            String body,
            String verificationChinese,
            Instant updatedAt) {
    }

    /**
     * Field order and defaults follow the JSON written by `saveAnalysis` and read back by
     * `readAnalysis`.
     */
    record Analysis(
            String summaryZh,
            List<String> actionItemsZh,
            boolean replyNeeded,
            String dueEvidence,
            String sourceFingerprint,
            String disposition,
            double confidence,
            String waitingOn,
            String commitmentZh,
            String latestResponseZh,
            String uncertaintyReason,
            Instant updatedAt) {
    }
}
