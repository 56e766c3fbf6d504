/*
 * Decides whether a course page item describes a graded task with an explicit deadline, and if so
 * yields its title, due instant, graded flag and optional course reference. It searches the title
 * plus the metadata's bodyPreview for a task keyword. It then collects every ISO, slash-style and
 * month-name date in that text and converts each to an instant in the academic zone. Only dates
 * from seven days before to 270 days after observation are kept. Dates preceded by deadline words
 * outrank others, ties go to the date appearing last, and date or time errors yield empty.
 */
package cn.norlator.student;

import cn.norlator.core.student.ConnectorPort;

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

final class BlackboardAssignmentCandidateExtractor {
    private final ObjectMapper json = new ObjectMapper();
    record Candidate(String title, Instant dueAt, boolean graded, Optional<BlackboardCourseMetadata.Reference> course) {}

    /**
     * English keywords must be whole words, so "projection" does not match "project"; the Chinese
     * terms match anywhere.
     */
    private static final Pattern TASK = Pattern.compile(
            "(?i)(?:\\b(?:assignment|homework|problem\\s*set|project|quiz|exam|midterm|final)\\b|作业|测验|考试|项目)");
    private static final Pattern ISO = Pattern.compile(
            "(?i)\\b(20\\d{2})-(\\d{1,2})-(\\d{1,2})(?:[T\\s]+(?:at\\s*)?(\\d{1,2}):(\\d{2})(?:\\s*(am|pm))?)?");
    /**
     * Month/day/year order, so the groups are passed to instant as 3, 1, 2.
     */
    private static final Pattern US = Pattern.compile(
            "(?i)\\b(\\d{1,2})/(\\d{1,2})/(20\\d{2})(?:\\s+(?:at\\s*)?(\\d{1,2}):(\\d{2})(?:\\s*(am|pm))?)?");
    /**
     * Unlike the other two patterns, a time here requires am or pm while the minutes are optional,
     * so "at 5 pm" counts.
     */
    private static final Pattern MONTH = Pattern.compile(
            "(?i)\\b(jan(?:uary)?|feb(?:ruary)?|mar(?:ch)?|apr(?:il)?|may|jun(?:e)?|jul(?:y)?|aug(?:ust)?|"
                    + "sep(?:t(?:ember)?)?|oct(?:ober)?|nov(?:ember)?|dec(?:ember)?)\\s+(\\d{1,2})(?:st|nd|rd|th)?"
                    + "(?:,?\\s+(20\\d{2}))?(?:\\s+(?:at\\s*)?(\\d{1,2})(?::(\\d{2}))?\\s*(am|pm))?");
    /**
     * Keyed by three letters, matching how each MONTH alternative is truncated before lookup.
     */
    private static final Map<String, Integer> MONTHS = Map.ofEntries(
            Map.entry("jan", 1), Map.entry("feb", 2), Map.entry("mar", 3), Map.entry("apr", 4),
            Map.entry("may", 5), Map.entry("jun", 6), Map.entry("jul", 7), Map.entry("aug", 8),
            Map.entry("sep", 9), Map.entry("oct", 10), Map.entry("nov", 11), Map.entry("dec", 12));

    Optional<Candidate> extract(ConnectorPort.SourceItem item, ZoneId academicZone) {
        if (item == null || academicZone == null || !item.stableSourceId().startsWith("blackboard-page:")) {
            return Optional.empty();
        }
        String searchable = item.title() + "\n" + bodyPreview(item.safeMetadataJson());
        if (!TASK.matcher(searchable).find()) return Optional.empty();
        Optional<Instant> due;
        try { due = parseExplicitDeadline(searchable, item.observedAt(), academicZone); }
        catch (RuntimeException invalid) { return Optional.empty(); }
        if (due.isEmpty()) return Optional.empty();
        // The window includes both ends: seven days before to 270 days after observation.
        Instant minimum = item.observedAt().minus(7, ChronoUnit.DAYS);
        Instant maximum = item.observedAt().plus(270, ChronoUnit.DAYS);
        if (due.get().isBefore(minimum) || due.get().isAfter(maximum)) return Optional.empty();
        // Any occurrence of "practice", even inside a longer word, marks the task ungraded.
        boolean graded = !searchable.toLowerCase(Locale.ROOT).contains("practice");
        String title = item.title().strip();
        if (title.length() > 300) title = title.substring(0, 300);
        return Optional.of(new Candidate(
                title, due.get(), graded, BlackboardCourseMetadata.parse(item.safeMetadataJson())));
    }

    private String bodyPreview(String safeMetadataJson) {
        try {
            // A missing field or malformed JSON gives an empty string, so only the title is
            // searched.
            return json.readTree(safeMetadataJson).path("bodyPreview").asText("");
        } catch (Exception invalid) { return ""; }
    }

    /**
     * All three patterns are scanned over the whole text and every valid match is collected before
     * one is chosen. A time error in any match throws and makes extract discard the item entirely.
     */
    private static Optional<Instant> parseExplicitDeadline(String value, Instant observedAt, ZoneId zone) {
        ArrayList<DateMatch> dates = new ArrayList<>();
        Matcher iso = ISO.matcher(value);
        while (iso.find()) {
            add(dates, value, iso.start(), instant(
                    integer(iso, 1), integer(iso, 2), integer(iso, 3), time(iso, 4, 5, 6), zone));
        }
        Matcher us = US.matcher(value);
        while (us.find()) {
            add(dates, value, us.start(), instant(
                    integer(us, 3), integer(us, 1), integer(us, 2), time(us, 4, 5, 6), zone));
        }
        Matcher month = MONTH.matcher(value);
        while (month.find()) {
            String key = month.group(1).substring(0, 3).toLowerCase(Locale.ROOT);
            // With no year given, the observation's year in the academic zone is tried first.
            int year = month.group(3) == null ? observedAt.atZone(zone).getYear() : Integer.parseInt(month.group(3));
            int monthNumber = MONTHS.get(key);
            int day = Integer.parseInt(month.group(2));
            LocalTime time = time(month, 4, 5, 6);
            Optional<Instant> candidate = instant(year, monthNumber, day, time, zone);
            if (month.group(3) == null && candidate.isPresent()
                    && candidate.get().isBefore(observedAt.minus(7, ChronoUnit.DAYS))) {
                // Without an explicit year, a date already well past is taken to fall in the next year.
                candidate = instant(year + 1, monthNumber, day, time, zone);
            }
            add(dates, value, month.start(), candidate);
        }
        Instant minimum = observedAt.minus(7, ChronoUnit.DAYS);
        Instant maximum = observedAt.plus(270, ChronoUnit.DAYS);
        // max picks the highest score and then the largest position, so among equally scored dates
        // the one appearing last wins.
        return dates.stream()
                .filter(date -> !date.instant().isBefore(minimum) && !date.instant().isAfter(maximum))
                .max(Comparator.comparingInt(DateMatch::score)
                        .thenComparingInt(DateMatch::position))
                .map(DateMatch::instant);
    }

    private static void add(ArrayList<DateMatch> dates, String source, int position, Optional<Instant> instant) {
        instant.ifPresent(value -> dates.add(new DateMatch(value, position, dateScore(source, position))));
    }

    private static int dateScore(String source, int position) {
        // Looks at most 64 characters back from the match; a date preceded by both "posted" and
        // "due" scores 100 − 80 = 20.
        String before = source.substring(Math.max(0, position - 64), position).toLowerCase(Locale.ROOT);
        int score = 0;
        // Only "due" and "deadline" need word boundaries; the other terms also match inside longer
        // words.
        if (before.matches("(?s).*(?:\\bdue\\b|\\bdeadline\\b|extended|截止|提交).*")) score += 100;
        if (before.matches("(?s).*(?:available|opens?|posted|created|发布|开放).*")) score -= 80;
        return score;
    }

    private record DateMatch(Instant instant, int position, int score) { }

    private static Optional<Instant> instant(int year, int month, int day, LocalTime time, ZoneId zone) {
        // Impossible dates such as day 31 in a 30-day month become empty instead of throwing.
        try { return Optional.of(LocalDateTime.of(LocalDate.of(year, month, day), time).atZone(zone).toInstant()); }
        catch (DateTimeException invalid) { return Optional.empty(); }
    }

    private static int integer(Matcher matcher, int group) { return Integer.parseInt(matcher.group(group)); }

    private static LocalTime time(Matcher matcher, int hourGroup, int minuteGroup, int meridiemGroup) {
        // A date with no time is taken as 23:59 that day.
        if (matcher.group(hourGroup) == null) return LocalTime.of(23, 59);
        int hour = Integer.parseInt(matcher.group(hourGroup));
        int minute = matcher.group(minuteGroup) == null ? 0 : Integer.parseInt(matcher.group(minuteGroup));
        String meridiem = matcher.group(meridiemGroup);
        // Converts 12-hour time: 12 am becomes 0, 12 pm stays 12 and 5 pm becomes 17; hour 0 or 13
        // and above with am or pm throws.
        if (meridiem != null) {
            if (hour < 1 || hour > 12) throw new DateTimeException("invalid 12-hour time");
            hour %= 12;
            if ("pm".equalsIgnoreCase(meridiem)) hour += 12;
        }
        // Without am or pm the hour is read as 24-hour; an hour above 23 or a minute above 59
        // makes LocalTime.of throw DateTimeException.
        return LocalTime.of(hour, minute);
    }
}
