/*
 * Turns transcript events into a bulleted summary built from whole source sentences. Each event's
 * text is whitespace-collapsed, checked for length and repeats, and split into lowercase tokens
 * with stop words removed. Token counts across all kept events form one shared frequency table.
 * Each candidate is scored against that table, the best scorers are kept up to the requested
 * count, and they are then put back in transcript order. The summary's time span runs from the
 * earliest start to the latest end among the chosen events.
 */
package cn.norlator.student;

import cn.norlator.worker.v1.TranscriptEvent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Local extractive summary: selects source sentences from the transcript. */
final class ExtractiveClassroomSummarizer {
    /**
     * A token is a letter followed by at least two letters, apostrophes or hyphens, so "don't"
     * matches but "it" and any digits never count as tokens.
     */
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z][A-Za-z'-]{2,}");
    private static final Set<String> STOP = Set.of("the", "and", "that", "this", "with", "from", "have", "will",
            "your", "you", "for", "are", "was", "were", "but", "not", "can", "could", "would", "there",
            "they", "their", "what", "when", "where", "which", "about", "into", "than", "then");

    private ExtractiveClassroomSummarizer() {
    }

    /**
     * Returns Summary.empty() for null or empty input, for a non-positive maximum, or when no
     * event survives the filters below.
     */
    static Summary summarize(List<TranscriptEvent> events, int maximumSentences) {
        if (events == null || events.isEmpty() || maximumSentences <= 0) {
            return Summary.empty();
        }
        List<Candidate> candidates = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Map<String, Integer> frequency = new HashMap<>();
        // order advances for every event, skipped ones included, so a Candidate's index is its
        // position in the events list; that index breaks score ties and fixes the output order.
        int order = 0;
        for (TranscriptEvent event : events) {
            // Short segments and repeats (ignoring case and punctuation) are skipped.
            String text = event.getText() == null ? "" : event.getText().replaceAll("\\s+", " ").strip();
            // Runs of anything outside a-z and 0-9, non-ASCII letters included, collapse to one
            // space, so "Hello, world!" and "hello   world" share the key "hello world".
            String key = text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").strip();
            // Because of short-circuiting, seen.add runs only for texts of at least 12 characters,
            // so a short segment never reserves a key.
            if (text.length() < 12 || !seen.add(key)) {
                order++;
                continue;
            }
            List<String> tokens = tokens(text);
            // A text made only of stop words, numbers or short words yields no tokens and is
            // dropped, which also keeps the square-root divisor below above zero.
            if (tokens.isEmpty()) {
                order++;
                continue;
            }
            // Every occurrence is counted, so a word repeated within one sentence raises its
            // frequency more than once.
            tokens.forEach(token -> frequency.merge(token, 1, Integer::sum));
            candidates.add(new Candidate(order++, event, text, tokens));
        }
        if (candidates.isEmpty()) {
            return Summary.empty();
        }
        List<Scored> scored = new ArrayList<>();
        // Example: tokens [lecture, lecture, notes] with frequencies lecture=3 and notes=1 score
        // (2·ln4 + ln2)/√3 ≈ (2.773 + 0.693)/1.732 ≈ 2.00.
        for (Candidate candidate : candidates) {
            // Sum of log token frequencies, normalised by sentence length.
            double score = candidate.tokens().stream().mapToDouble(token -> Math.log1p(frequency.get(token)))
                    .sum() / Math.sqrt(candidate.tokens().size());
            scored.add(new Scored(candidate, score));
        }
        // Sorts by score descending, with ties going to the earlier event, keeps the top entries,
        // then re-sorts by index so the bullets follow transcript order.
        List<Candidate> selected = scored.stream()
                .sorted(Comparator.comparingDouble(Scored::score).reversed()
                        .thenComparingInt(item -> item.candidate().index()))
                .limit(Math.min(maximumSentences, scored.size()))
                .map(Scored::candidate)
                .sorted(Comparator.comparingInt(Candidate::index))
                .toList();
        // Start and end may come from different selected events.
        long start = selected.stream().mapToLong(item -> item.event().getStartedUnixMs()).min().orElse(0);
        long end = selected.stream().mapToLong(item -> item.event().getEndedUnixMs()).max().orElse(start);
        // Each line gets a "• " prefix, and lines are joined with "\n" with no trailing newline.
        String text = selected.stream().map(item -> "• " + item.text()).collect(Collectors.joining("\n"));
        return new Summary(text, start, end, selected.size());
    }

    private static List<String> tokens(String text) {
        List<String> result = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(text);
        while (matcher.find()) {
            String token = matcher.group().toLowerCase(Locale.ROOT);
            if (!STOP.contains(token)) {
                result.add(token);
            }
        }
        return List.copyOf(result);
    }

    record Summary(String text, long startedUnixMs, long endedUnixMs, int sentenceCount) {
        static Summary empty() {
            return new Summary("", 0, 0, 0);
        }

        /**
         * True for Summary.empty(), whose text is "".
         */
        boolean emptyValue() {
            return text.isBlank();
        }
    }

    /**
     * index is the event's position in the input list, not its position among candidates.
     */
    private record Candidate(int index, TranscriptEvent event, String text, List<String> tokens) {
    }

    private record Scored(Candidate candidate, double score) {
    }
}
