/*
 * Rewrites misheard course terms in transcript text into their canonical spellings, using built-in
 * pairs merged with caller-supplied ones. The constructor compiles each pair once into a
 * case-insensitive whole-word pattern. correct() then applies the patterns in sorted key order and
 * reports which canonical terms it wrote.
 */
package cn.norlator.student;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CourseTerminologyCorrector {
    // Built-in misheard-to-canonical term pairs; configured aliases may override them.
    private static final Map<String, String> VERIFIED_ALIASES = Map.of(
        "ben sm scores", "Beneish M-scores",
        "ben shem scores", "Beneish M-scores",
        "benshm score", "Beneish M-score",
        "banasham score", "Beneish M-score",
        "beneish m scores", "Beneish M-scores",
        "benish m score", "Beneish M-score",
        "guru focuscom", "GuruFocus.com",
        "guru focus.com", "GuruFocus.com");
    /**
     * Iteration order is the sorted order of the heard keys, and correct() applies the patterns in
     * that order.
     */
    private final Map<Pattern, String> aliases;

    CourseTerminologyCorrector() {
        this(Map.of());
    }

    CourseTerminologyCorrector(Map<String, String> configuredAliases) {
        Map<String, String> merged = new LinkedHashMap<>(VERIFIED_ALIASES);
        if (configuredAliases != null) {
            // A configured key equal to a built-in key replaces the built-in canonical value.
            merged.putAll(configuredAliases);
        }
        Map<Pattern, String> compiled = new LinkedHashMap<>();
        merged.entrySet().stream()
            .sorted(java.util.Map.Entry.comparingByKey())
            .forEach(entry -> {
                String heard = entry.getKey() == null ? "" : entry.getKey().strip();
                String canonical = entry.getValue() == null ? "" : entry.getValue().strip();
                // Heard forms shorter than three characters are dropped, as are pairs whose
                // canonical value is blank, so a key such as "ab" never rewrites anything.
                if (heard.length() < 3 || canonical.isBlank()) {
                    return;
                }
                // The lookarounds stop a match inside a longer word: "benish m score" does not
                // match within "benish m scores", because the trailing "s" is a letter.
                compiled.put(Pattern.compile("(?i)(?<![\\p{L}\\p{N}])"
                    + Pattern.quote(heard) + "(?![\\p{L}\\p{N}])"), canonical);
            });
        this.aliases = Collections.unmodifiableMap(new LinkedHashMap<>(compiled));
    }

    Result correct(String raw) {
        // Blank input yields empty text rather than the original whitespace.
        if (raw == null || raw.isBlank()) {
            return new Result("", List.of());
        }
        String corrected = raw;
        ArrayList<String> applied = new ArrayList<>();
        // Each pattern runs on the output of the previous ones, so later patterns see text that
        // earlier replacements produced.
        for (Map.Entry<Pattern, String> alias : aliases.entrySet()) {
            Matcher matcher = alias.getKey().matcher(corrected);
            if (!matcher.find()) {
                continue;
            }
            // quoteReplacement keeps any '$' or '\' in the canonical text literal instead of
            // reading it as a group reference.
            corrected = matcher.replaceAll(Matcher.quoteReplacement(alias.getValue()));
            // One entry is added per matching pattern, however many times it matched, so two heard
            // forms with the same canonical value can add it twice.
            applied.add(alias.getValue());
        }
        return new Result(corrected, List.copyOf(applied));
    }

    record Result(String text, List<String> appliedTerms) {
        /**
         * Reports whether any pattern matched; it does not compare the corrected text with the
         * input.
         */
        boolean changed() {
            return !appliedTerms.isEmpty();
        }
    }
}
