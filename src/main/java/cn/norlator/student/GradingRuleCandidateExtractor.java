/*
 * Scans the stored text parts of a course document for lines pairing a component name with a
 * percentage, and turns them into a grading-rule candidate. Text is split into lines and then on
 * semicolons. A bare percentage takes the previous segment of the same part as its name.
 * Components are keyed by a normalized name. A repeat with a different weight, fewer than two
 * components, or weights not summing exactly to 100 yields no candidate.
 */
package cn.norlator.student;

import cn.norlator.store.AssetCatalogRepository;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class GradingRuleCandidateExtractor {
    /**
     * Each part's text is cut to this many characters before scanning.
     */
    private static final int MAX_PART_CHARACTERS = 80_000;
    /**
     * Captures a lazy name of 2 to 120 characters, an optional separator, and a weight up to 100
     * with at most two decimals before a percent sign or word; "Midterm: 30%" gives Midterm and
     * 30.
     */
    private static final Pattern WEIGHT = Pattern.compile(
            "(?iu)^\\s*(.{2,120}?)\\s*(?:[:：|\\-–—]\\s*)?"
                    + "(100(?:\\.0+)?|\\d{1,2}(?:\\.\\d{1,2})?)\\s*"
                    + "(?:%|percent(?:age)?|百分比?)\\s*[.。]?\\s*$");
    private static final Pattern PERCENT_ONLY = Pattern.compile(
            "(?iu)^\\s*(100(?:\\.0+)?|\\d{1,2}(?:\\.\\d{1,2})?)\\s*"
                    + "(?:%|percent(?:age)?|百分比?)\\s*[.。]?\\s*$");
    private static final Pattern HEADER_PREFIX = Pattern.compile(
            "(?iu).*(?:grading|grade\\s+components?|evaluation|assessment\\s+weights?|评分(?:构成|权重|方式)?|成绩构成)\\s*[:：]\\s*(.+)$");
    /**
     * Names matching this describe totals, thresholds, penalties or grade readouts rather than
     * components.
     */
    private static final Pattern NON_COMPONENT = Pattern.compile(
            "(?iu).*(?:total|合计|总计|weight|percentage|grading|评分构成|权重|"
                    + "must\\s+(?:score|earn)|at\\s+least|minimum|passing|late|penalt|deduct|"
                    + "current\\s+grade|overall\\s+grade|至少|最低|及格|迟交|扣分|当前成绩|总评成绩|正确率|置信度).*");

    private GradingRuleCandidateExtractor() {}

    static Optional<Candidate> extract(
            AssetCatalogRepository.RuleSourceCandidate source,
            List<AssetCatalogRepository.StoredPart> parts) {
        // Sources whose kind contains GRADE in any letter case are skipped, as are unavailable
        // ones.
        if (source == null || parts == null || parts.isEmpty() || !source.available()
                || source.sourceKind().toUpperCase(Locale.ROOT).contains("GRADE")) {
            return Optional.empty();
        }
        var components = new LinkedHashMap<String, Component>();
        var excerpts = new ArrayList<String>();
        boolean conflict = false;
        for (var part : parts) {
            var text = part.text() == null ? "" : part.text();
            if (text.isBlank()) continue;
            if (text.length() > MAX_PART_CHARACTERS) {
                text = text.substring(0, MAX_PART_CHARACTERS);
            }
            // previous carries across lines within one part but resets per part, and it is updated
            // after every segment, matched or not.
            String previous = "";
            for (var line : text.split("\\R", -1)) {
                for (var segment : line.split("[;；]")) {
                    String value = segment.strip();
                    if (value.isBlank()) continue;
                    Match match;
                    var percent = PERCENT_ONLY.matcher(value);
                    // "Final exam" followed by "40%" on the next line yields Final exam at 40.
                    if (percent.matches() && plausibleName(previous)) {
                        match = new Match(cleanName(previous), new BigDecimal(percent.group(1)));
                    } else {
                        match = match(value).orElse(null);
                    }
                    if (match != null && plausibleName(match.name()) && validWeight(match.weight())) {
                        // Lowercases and drops everything but letters and digits, so "Final Exam"
                        // and "final-exam" share one key.
                        String key = normalize(match.name());
                        var existing = components.get(key);
                        var candidate = new Component(match.name(), match.weight(),
                                part.locatorKind(), part.locatorValue(), value);
                        if (existing != null && existing.weightPercent().compareTo(
                                candidate.weightPercent()) != 0) {
                            // The same component appears with different weights; no rule is produced.
                            conflict = true;
                        } else if (existing == null) {
                            components.put(key, candidate);
                            excerpts.add(value);
                        }
                    }
                    previous = value;
                }
            }
        }
        // 30 + 30 + 40 passes; 30 + 30, or one component at 100, yields nothing. compareTo treats
        // 100.0 as equal to 100.
        if (conflict || components.size() < 2) return Optional.empty();
        var total = components.values().stream()
                .map(Component::weightPercent)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        if (total.compareTo(new BigDecimal("100")) != 0) return Optional.empty();
        // Excerpts keep first-seen order, one per line, truncated to 2,000 characters.
        String policyText = String.join(System.lineSeparator(), excerpts);
        if (policyText.length() > 2_000) {
            policyText = policyText.substring(0, 2_000);
        }
        return Optional.of(new Candidate(
                source.assetId(), source.courseId(), source.plaintextSha256(),
                List.copyOf(components.values()), policyText));
    }

    private static Optional<Match> match(String segment) {
        Matcher matcher = WEIGHT.matcher(segment);
        if (!matcher.matches()) return Optional.empty();
        return Optional.of(new Match(
                cleanName(matcher.group(1)), new BigDecimal(matcher.group(2))));
    }

    private static String cleanName(String raw) {
        // Strips leading bullets, numbering and brackets, then the text up to a grading header,
        // then trailing separators: "1. Grading: Homework -" becomes "Homework".
        String value = raw.strip()
                .replaceFirst("^[•·*\\-–—\\d.)（(、\\s]+", "")
                .strip();
        var header = HEADER_PREFIX.matcher(value);
        if (header.matches()) value = header.group(1).strip();
        return value.replaceFirst("[\\s:：|\\-–—]+$", "").strip();
    }

    private static boolean plausibleName(String value) {
        if (value == null) return false;
        String name = cleanName(value);
        // Needs 2 to 120 characters after cleaning and at least one letter, so a pure number never
        // names a component.
        return name.length() >= 2 && name.length() <= 120
                && !NON_COMPONENT.matcher(name).matches()
                && name.codePoints().anyMatch(Character::isLetter);
    }

    private static boolean validWeight(BigDecimal value) {
        // Weights must be above zero and at most 100.
        return value != null && value.signum() > 0
                && value.compareTo(new BigDecimal("100")) <= 0;
    }

    private static String normalize(String value) {
        return value.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
    }

    record Candidate(String assetId, String courseId, String sourceHash,
                     List<Component> components, String policyText) {
        Candidate { components = List.copyOf(components); }
    }

    record Component(String name, BigDecimal weightPercent, String locatorKind,
                     String locatorValue, String sourceExcerpt) {}

    private record Match(String name, BigDecimal weight) {}
}
