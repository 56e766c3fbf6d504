/*
 * Turns a Slack source item into an assignment candidate only when its title plus message body
 * mention a task word and a date that reads as a due date. Every date in the text is found with
 * three patterns and scored by the due or not-due words around it. A date is kept only when its
 * score is at least 80 and it falls between seven days before and 270 days after the item was
 * observed. Dates without a time become 23:59 in the academic zone. Parse failures end in an empty
 * result rather than an exception.
 */
package cn.norlator.student;

import cn.norlator.core.student.ConnectorPort;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Conservative, deterministic extraction of Slack items that explicitly state an assignment due date. */
final class SlackAssignmentCandidateExtractor {
    private static final Pattern TASK = Pattern.compile(
            "(?i)(?:\\b(?:assignment|homework|problem\\s*set|project|case|quiz|exam|midterm|final|submit)\\b|作业|测验|考试|项目|提交)");
    /**
     * Words that mark a nearby date as a deadline; extended counts as one.
     */
    private static final Pattern DUE = Pattern.compile(
            "(?i)(?:\\bdue\\b|\\bdeadline\\b|extended|截止|到期)");
    /**
     * Words that mark a date as a release or opening date; score lets whichever of these and DUE
     * ends last before a date decide its score.
     */
    private static final Pattern NOT_DUE = Pattern.compile(
            "(?i)(?:available|opens?|posted|created|发布|开放)");
    /**
     * The time after the date is optional and may follow T or spaces and an optional at. Minutes
     * and am or pm are optional too, so both 2025-03-08 at 5pm and 2025-03-08T17:30 carry a time.
     */
    private static final Pattern ISO = Pattern.compile(
            "(?i)\\b(20\\d{2})-(\\d{1,2})-(\\d{1,2})(?:[T\\s]+(?:at\\s*)?(\\d{1,2})(?::(\\d{2}))?\\s*(am|pm)?)?");
    private static final Pattern US = Pattern.compile(
            "(?i)\\b(\\d{1,2})/(\\d{1,2})/(20\\d{2})(?:\\s+(?:at\\s*)?(\\d{1,2})(?::(\\d{2}))?\\s*(am|pm)?)?");
    /**
     * A month name or abbreviation, a day with an optional ordinal suffix and an optional year. A
     * time is taken only when am or pm follows, so in "Mar 8 5 students" only the date is read.
     */
    private static final Pattern MONTH = Pattern.compile(
            "(?i)\\b(jan(?:uary)?|feb(?:ruary)?|mar(?:ch)?|apr(?:il)?|may|jun(?:e)?|jul(?:y)?|aug(?:ust)?|sep(?:t(?:ember)?)?|oct(?:ober)?|nov(?:ember)?|dec(?:ember)?)\\s+(\\d{1,2})(?:st|nd|rd|th)?(?:,?\\s+(20\\d{2}))?(?:\\s+(?:at\\s*)?(\\d{1,2})(?::(\\d{2}))?\\s*(am|pm))?");
    /**
     * Keyed by the first three letters, which is how explicitDue looks up every matched name,
     * including sept.
     */
    private static final Map<String, Integer> MONTHS = Map.ofEntries(
            Map.entry("jan", 1), Map.entry("feb", 2), Map.entry("mar", 3),
            Map.entry("apr", 4), Map.entry("may", 5), Map.entry("jun", 6),
            Map.entry("jul", 7), Map.entry("aug", 8), Map.entry("sep", 9),
            Map.entry("oct", 10), Map.entry("nov", 11), Map.entry("dec", 12));
    private final ObjectMapper json = new ObjectMapper();

    Optional<Candidate> extract(ConnectorPort.SourceItem item, ZoneId academicZone) {
        // Items whose stable id lacks the slack: prefix are skipped.
        if (item == null || academicZone == null || !item.stableSourceId().startsWith("slack:")) {
            return Optional.empty();
        }
        try {
            JsonNode metadata = json.readTree(item.safeMetadataJson());
            // A missing body falls back to bodyPreview, and a missing preview falls back to an
            // empty string.
            String body = metadata.path("body").asText(metadata.path("bodyPreview").asText(""));
            String searchable = item.title() + "\n" + body;
            if (!TASK.matcher(searchable).find()) {
                return Optional.empty();
            }
            Optional<Instant> due = explicitDue(searchable, item.observedAt(), academicZone);
            if (due.isEmpty()) {
                return Optional.empty();
            }
            String title = item.title().strip();
            // Titles are cut to their first 300 characters.
            if (title.length() > 300) {
                title = title.substring(0, 300);
            }
            return Optional.of(new Candidate(title, due.get(),
                    metadata.path("channelName").asText("").strip(),
                    !searchable.toLowerCase(Locale.ROOT).contains("practice")));
        } catch (Exception invalid) {
            return Optional.empty();
        }
    }

    private static Optional<Instant> explicitDue(String value, Instant observedAt, ZoneId zone) {
        ArrayList<DateMatch> dates = new ArrayList<>();
        Matcher iso = ISO.matcher(value);
        while (iso.find()) {
            add(dates, value, iso.start(), iso.end(),
                    instant(integer(iso, 1), integer(iso, 2), integer(iso, 3), timeOrEndOfDay(iso, 4, 5, 6), zone));
        }
        Matcher us = US.matcher(value);
        while (us.find()) {
            add(dates, value, us.start(), us.end(),
                    instant(integer(us, 3), integer(us, 1), integer(us, 2), timeOrEndOfDay(us, 4, 5, 6), zone));
        }
        Matcher month = MONTH.matcher(value);
        while (month.find()) {
            String key = month.group(1).substring(0, 3).toLowerCase(Locale.ROOT);
            // Without a year, the year of the observation time in the academic zone is assumed.
            int year = month.group(3) == null
                    ? observedAt.atZone(zone).getYear() : Integer.parseInt(month.group(3));
            Optional<Instant> candidate = instant(year, MONTHS.get(key), Integer.parseInt(month.group(2)),
                    timeOrEndOfDay(month, 4, 5, 6), zone);
            // A yearless date more than seven days before the observation moves to the next year.
            // Observed 2025-12-20, "Jan 5" first gives 2025-01-05, which is too early, so
            // 2026-01-05 is used.
            if (month.group(3) == null && candidate.isPresent()
                    && candidate.get().isBefore(observedAt.minus(7, ChronoUnit.DAYS))) {
                candidate = instant(year + 1, MONTHS.get(key), Integer.parseInt(month.group(2)),
                        timeOrEndOfDay(month, 4, 5, 6), zone);
            }
            add(dates, value, month.start(), month.end(), candidate);
        }
        // Both ends of the window are inclusive.
        Instant minimum = observedAt.minus(7, ChronoUnit.DAYS);
        Instant maximum = observedAt.plus(270, ChronoUnit.DAYS);
        // The highest score wins. Between equal scores, the date that appears later in the text
        // wins, because max keeps the larger position.
        return dates.stream()
                .filter(date -> date.score() >= 80
                        && !date.instant().isBefore(minimum) && !date.instant().isAfter(maximum))
                .max(Comparator.comparingInt(DateMatch::score)
                        .thenComparingInt(DateMatch::position))
                .map(DateMatch::instant);
    }

    private static void add(ArrayList<DateMatch> dates, String source, int start, int end,
            Optional<Instant> instant) {
        instant.ifPresent(value -> dates.add(new DateMatch(value, start, score(source, start, end))));
    }

    /**
     * Looks up to 72 characters back and 40 forward. Whichever of a due word or a not-due word
     * ends last before the date decides 100 or -100. With neither before the date, a due word
     * after it gives 80 and nothing gives 0. In "Opens 3/1/2025, due 3/8/2025" the first date
     * scores -100 and the second 100.
     */
    private static int score(String source, int start, int end) {
        String before = source.substring(Math.max(0, start - 72), start);
        String after = source.substring(end, Math.min(source.length(), end + 40));
        int dueBefore = lastMatchEnd(DUE, before);
        int notDueBefore = lastMatchEnd(NOT_DUE, before);
        if (dueBefore >= 0 && dueBefore > notDueBefore) {
            return 100;
        }
        if (notDueBefore >= 0 && notDueBefore > dueBefore) {
            return -100;
        }
        return DUE.matcher(after).find() ? 80 : 0;
    }

    /**
     * Returns -1 when nothing matches, which score treats as no keyword.
     */
    private static int lastMatchEnd(Pattern pattern, String value) {
        Matcher matcher = pattern.matcher(value);
        int end = -1;
        while (matcher.find()) {
            end = matcher.end();
        }
        return end;
    }

    /**
     * Impossible dates such as February 30 give an empty result; a local time inside a
     * daylight-saving gap is shifted by atZone rather than rejected.
     */
    private static Optional<Instant> instant(int year, int month, int day, LocalTime time, ZoneId zone) {
        try {
            return Optional.of(LocalDateTime.of(LocalDate.of(year, month, day), time)
                    .atZone(zone).toInstant());
        } catch (DateTimeException invalid) {
            return Optional.empty();
        }
    }

    private static int integer(Matcher matcher, int group) {
        return Integer.parseInt(matcher.group(group));
    }

    /**
     * With no hour, the day ends at 23:59, and missing minutes mean :00. With am or pm the hour
     * must be 1 to 12; 12 am becomes 0 and 12 pm stays 12, so 11:30 pm becomes 23:30. Without a
     * meridiem the hour is read as 24-hour.
     */
    private static LocalTime time(Matcher matcher, int hourGroup, int minuteGroup, int meridiemGroup) {
        if (matcher.group(hourGroup) == null) {
            return LocalTime.of(23, 59);
        }
        int hour = Integer.parseInt(matcher.group(hourGroup));
        int minute = matcher.group(minuteGroup) == null ? 0
                : Integer.parseInt(matcher.group(minuteGroup));
        String meridiem = matcher.group(meridiemGroup);
        if (meridiem != null && !meridiem.isBlank()) {
            if (hour < 1 || hour > 12) {
                throw new DateTimeException("invalid 12-hour time");
            }
            hour %= 12;
            if ("pm".equalsIgnoreCase(meridiem)) {
                hour += 12;
            }
        }
        return LocalTime.of(hour, minute);
    }

    /** A number after the date that is not a valid time leaves the date at the end of that day. */
    private static LocalTime timeOrEndOfDay(Matcher matcher, int hourGroup, int minuteGroup, int meridiemGroup) {
        // Also covers LocalTime.of rejecting values such as hour 25 or minute 75.
        try {
            return time(matcher, hourGroup, minuteGroup, meridiemGroup);
        } catch (DateTimeException invalid) {
            return LocalTime.of(23, 59);
        }
    }

    record Candidate(String title, Instant dueAt, String channelName, boolean graded) {}

    /**
     * position is the match start in the text and only breaks score ties.
     */
    private record DateMatch(Instant instant, int position, int score) {}
}
