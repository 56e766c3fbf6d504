/*
 * Finds score pairs such as 8/10 or 45 out of 50 in a grade page's visible text and names each
 * pair from the text before it on the same line or from up to three lines above. The text is used
 * only if the item has the grade-page id prefix and text/plain type, and its SHA-256 matches both
 * the item hash and the hash declared in the metadata. Results are de-duplicated, capped at 50 and
 * tagged with the course reference from the metadata; uniquelyMatchedAssessment then links a name
 * to exactly one assessment.
 */
package cn.norlator.student;

import cn.norlator.core.student.ConnectorPort;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts a visible Blackboard grade-center page into grade candidates.
 */
final class BlackboardGradeCandidateExtractor {
    record Candidate(
            String name,
            BigDecimal score,
            BigDecimal maximum,
            String locator,
            String evidence,
            Optional<BlackboardCourseMetadata.Reference> course) {
        Candidate {
            course = course == null ? Optional.empty() : course;
        }
    }

    /**
     * Earned and maximum each take up to five integer digits and three decimals, separated by a
     * slash or by "out of", optionally preceded by point or points, in any letter case.
     */
    private static final Pattern SCORE = Pattern.compile(
            "(?i)(?<score>\\d{1,5}(?:\\.\\d{1,3})?)\\s*(?:/|(?:points?\\s+)?out\\s+of)\\s*"
                    + "(?<maximum>\\d{1,5}(?:\\.\\d{1,3})?)");
    /**
     * Exact matches for these labels, after lowercasing and collapsing spaces, are never taken as
     * names.
     */
    private static final Set<String> NON_NAMES = Set.of(
            "graded", "submitted", "score", "points", "my grades", "grades",
            "成绩", "评分", "已评分");

    private final ObjectMapper json = new ObjectMapper();

    List<Candidate> extract(ConnectorPort.SourceItem item) {
        try {
            String text = visibleText(item).orElse("");
            if (text.isBlank()) return List.of();
            String[] lines = text.lines().map(String::strip).filter(v -> !v.isBlank()).toArray(String[]::new);
            LinkedHashMap<String, Candidate> found = new LinkedHashMap<>();
            Optional<BlackboardCourseMetadata.Reference> course =
                    BlackboardCourseMetadata.parse(item.safeMetadataJson());
            // Stops scanning once 50 distinct candidates are found; any exception returns an empty
            // list rather than a partial one.
            for (int lineIndex = 0; lineIndex < lines.length && found.size() < 50; lineIndex++) {
                Matcher score = SCORE.matcher(lines[lineIndex]);
                int previousEnd = 0;
                while (score.find() && found.size() < 50) {
                    // The name is the text between the previous match and this one, so "Quiz 1
                    // 8/10 Quiz 2 9/10" yields "Quiz 1" and then "Quiz 2".
                    int nameStart = previousEnd;
                    previousEnd = score.end();
                    BigDecimal earned = new BigDecimal(score.group("score"));
                    BigDecimal maximum = new BigDecimal(score.group("maximum"));
                    // A maximum of zero or below, a negative score or a score above the maximum is
                    // skipped, so 11/10 is dropped.
                    if (maximum.signum() <= 0 || earned.signum() < 0 || earned.compareTo(maximum) > 0) continue;
                    String name = cleanName(lines[lineIndex].substring(nameStart, score.start()));
                    if (!plausibleName(name)) name = precedingName(lines, lineIndex);
                    if (!plausibleName(name)) continue;
                    String locator = "Blackboard visible grades > " + name;
                    String evidence = (name + " · " + score.group()).strip();
                    Candidate candidate =
                            new Candidate(name, earned, maximum, locator, evidence, course);
                    // The key uses the normalized name and BigDecimal text, so "Quiz 1" 8/10 seen
                    // twice keeps the first copy, while 8.0/10 gets its own key.
                    found.putIfAbsent(normalizeName(name) + ":" + earned + ":" + maximum, candidate);
                }
            }
            return List.copyOf(found.values());
        } catch (Exception invalid) {
            return List.of();
        }
    }

    Optional<String> visibleText(ConnectorPort.SourceItem item) {
        if (item == null || !item.stableSourceId().startsWith("blackboard-grade-page:")
                || !"text/plain".equalsIgnoreCase(item.mediaType())) {
            return Optional.empty();
        }
        try {
            JsonNode metadata = json.readTree(item.safeMetadataJson());
            if (!metadata.path("visibleDom").asBoolean(false)) return Optional.empty();
            String text = metadata.path("inlineVisibleText").asText("");
            if (text.isBlank() || text.length() > 20_000) return Optional.empty();
            // The hash is lowercase hex of the UTF-8 bytes and is compared without regard to case
            // with both the item hash and the declared hash; a mismatch with either rejects the
            // text.
            String actualHash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
            String declaredHash = metadata.path("visibleContentHash").asText("");
            if (!actualHash.equalsIgnoreCase(item.sourceHash())
                    || !actualHash.equalsIgnoreCase(declaredHash)) {
                return Optional.empty();
            }
            return Optional.of(text);
        } catch (Exception invalid) {
            return Optional.empty();
        }
    }

    static Optional<String> uniquelyMatchedAssessment(
            String candidateName, List<String> assessmentNames) {
        String candidate = normalizeName(candidateName);
        if (candidate.length() < 2 || assessmentNames == null) return Optional.empty();
        ArrayList<String> matches = new ArrayList<>();
        for (String assessmentName : assessmentNames) {
            String assessment = normalizeName(assessmentName);
            if (assessment.length() < 2) continue;
            // Names match when equal, or when one contains the other and is at most 12 normalized
            // characters longer: "Quiz 1" (quiz1) matches "Quiz 1 (Online)" (quiz1online, 6 more).
            boolean similar = candidate.equals(assessment)
                    || candidate.contains(assessment) && candidate.length() - assessment.length() <= 12
                    || assessment.contains(candidate) && assessment.length() - candidate.length() <= 12;
            if (similar) matches.add(assessmentName);
        }
        // Zero matches or several give empty, so a name that fits two assessments is never linked
        // to either; otherwise the original assessment name is returned.
        return matches.size() == 1 ? Optional.of(matches.getFirst()) : Optional.empty();
    }

    private static String precedingName(String[] lines, int lineIndex) {
        for (int index = lineIndex - 1; index >= 0 && index >= lineIndex - 3; index--) {
            String value = cleanName(lines[index]);
            // Lines that contain a score pair are skipped, so a name is never taken from another
            // row's score.
            if (!SCORE.matcher(value).find() && plausibleName(value)) return value;
        }
        return "";
    }

    private static String cleanName(String value) {
        if (value == null) return "";
        // "Midterm — graded" loses the trailing label and then the dash and spaces, leaving
        // "Midterm".
        return value.replaceAll("(?i)\\b(?:graded|submitted|score|points?)\\b\\s*$", "")
                .replaceAll("^[\\s:：·|—–-]+|[\\s:：·|—–-]+$", "")
                .strip();
    }

    private static boolean plausibleName(String value) {
        // Needs 2 to 160 characters and at least one letter or digit, so "--" and a single
        // character are rejected.
        if (value == null || value.length() < 2 || value.length() > 160) return false;
        String normalized = value.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").strip();
        return !NON_NAMES.contains(normalized)
                && normalized.codePoints().anyMatch(Character::isLetterOrDigit);
    }

    static String normalizeName(String value) {
        // Lowercases and removes everything except letters and digits, so "Quiz #1" becomes
        // "quiz1".
        return (value == null ? "" : value).toLowerCase(Locale.ROOT)
                .replaceAll("[^\\p{L}\\p{N}]", "");
    }
}
