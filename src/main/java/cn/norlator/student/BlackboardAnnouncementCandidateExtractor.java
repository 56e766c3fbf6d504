/*
 * Turns a stored or freshly observed course announcement into a Candidate only when every
 * consistency check passes; any failed check or exception yields Optional.empty. Two entry points,
 * one for connector items and one for stored review items, feed the same private extract. The
 * source id must be a prefix, then an https URL, then '#' and a 24-character suffix. The metadata
 * JSON must mark visible DOM announcement content at that same URL. The normalized text must hash
 * with SHA-256 to both the recorded content hash and that id suffix.
 */
package cn.norlator.student;

import cn.norlator.core.student.ConnectorPort;
import cn.norlator.store.StudentWorkspaceRepository;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Optional;
import java.util.stream.Collectors;

final class BlackboardAnnouncementCandidateExtractor {
    record Candidate(String title, String text, String preview, String contentHash, URI url,
                     Optional<BlackboardCourseMetadata.Reference> course, Instant observedAt) { }

    private static final String PREFIX = "blackboard-announcement:";
    private static final int MAX_TEXT = 4_000;
    private final ObjectMapper json = new ObjectMapper();

    /**
     * Connector items pass their own sourceHash, which must match the recomputed hash whenever it
     * is non-blank.
     */
    Optional<Candidate> extract(ConnectorPort.SourceItem item) {
        if (item == null) return Optional.empty();
        return extract(item.stableSourceId(), item.title(), item.safeMetadataJson(), item.observedAt(), item.sourceHash());
    }

    /**
     * Only review items of kind BLACKBOARD_ANNOUNCEMENT qualify; they pass an empty expected hash,
     * so the source-hash check is skipped, and createdAt is used as the observation time.
     */
    Optional<Candidate> extract(StudentWorkspaceRepository.ReviewItem item) {
        if (item == null || !"BLACKBOARD_ANNOUNCEMENT".equals(item.kind())) return Optional.empty();
        return extract(item.stableSourceId(), item.title(), item.detailsJson(), item.createdAt(), "");
    }

    private Optional<Candidate> extract(
            String stableSourceId, String title, String metadataJson, Instant observedAt, String expectedSourceHash) {
        try {
            if (stableSourceId == null || !stableSourceId.startsWith(PREFIX) || observedAt == null) return Optional.empty();
            String identity = stableSourceId.substring(PREFIX.length());
            int separator = identity.lastIndexOf('#');
            // lastIndexOf lets the URL itself contain '#'; separator < 1 rejects an empty URL
            // part, and the suffix must be exactly 24 characters long.
            if (separator < 1 || identity.length() - separator - 1 != 24) return Optional.empty();
            URI stableUrl = URI.create(identity.substring(0, separator));
            if (!"https".equalsIgnoreCase(stableUrl.getScheme())) return Optional.empty();
            // Null metadata parses as an empty object, which then fails the visibleDom check.
            JsonNode document = json.readTree(metadataJson == null ? "{}" : metadataJson);
            if (!document.path("visibleDom").asBoolean(false)) return Optional.empty();
            if (!"announcement".equals(document.path("candidateType").asText(""))) return Optional.empty();
            URI metadataUrl = URI.create(document.path("url").asText(""));
            // URI.equals compares the whole URI, so even a differing trailing slash or fragment
            // rejects the item.
            if (!stableUrl.equals(metadataUrl)) return Optional.empty();
            String text = normalize(document.path("inlineVisibleText").asText(""));
            // Length is checked after normalization: fewer than 8 or more than 4,000 characters
            // rejects the item rather than truncating it.
            if (text.length() < 8 || text.length() > MAX_TEXT) return Optional.empty();
            String hash = sha256(text);
            if (!hash.equalsIgnoreCase(document.path("visibleContentHash").asText(""))) return Optional.empty();
            // Ties the stable id to the exact text: the suffix must equal the first 24 hex digits
            // of the hash, and unlike the equalsIgnoreCase checks this endsWith test is
            // case-sensitive against lowercase hex.
            if (!identity.endsWith("#" + hash.substring(0, 24))) return Optional.empty();
            if (expectedSourceHash != null && !expectedSourceHash.isBlank() && !hash.equalsIgnoreCase(expectedSourceHash)) return Optional.empty();
            // The preview is at most 600 characters and is stripped after cutting, so a cut at
            // whitespace leaves no trailing space; the full text stays in text.
            String preview = text.length() <= 600 ? text : text.substring(0, 600).strip();
            Optional<BlackboardCourseMetadata.Reference> course = BlackboardCourseMetadata.parse(metadataJson);
            return Optional.of(new Candidate(
                    title == null ? "课程公告" : title.strip(), text, preview, hash, stableUrl, course, observedAt));
        } catch (Exception invalid) { return Optional.empty(); }
    }

    private static String normalize(String value) {
        if (value == null || value.isBlank()) return "";
        // Turns CR into LF, collapses whitespace runs within each line, strips lines and drops
        // blank ones; for example " a \t b\r\n\r\nc " becomes "a b\nc".
        return value.replace('\r', '\n').lines()
                .map(line -> line.replaceAll("\\s+", " ").strip())
                .filter(line -> !line.isBlank())
                .collect(Collectors.joining("\n"));
    }

    private static String sha256(String value) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
    }
}
