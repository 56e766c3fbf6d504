/*
 * Builds a review candidate from a stored workspace item: a cleaned title, a due date with an
 * optional time, a course code hint, a graded flag and a short evidence string. A due instant
 * saved in the item's insight details is preferred and shown in the academic zone. Only when that
 * is missing are the title and raw details text scanned, first with the year-month-day pattern and
 * then with the month/day/year pattern. Course and graded hints come from fixed patterns. The
 * result is a hint for the student to confirm, not a verified deadline.
 */
package cn.norlator.student;

import cn.norlator.store.StudentWorkspaceRepository;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Local best-effort extraction for items waiting for student confirmation; it never claims to be authoritative. */
final class ReviewTaskCandidateService {
    /**
     * Dates are read as year-month-day with an optional time, 12-hour when am or pm follows; only
     * years 2000 to 2099 match, and the time needs two minute digits.
     */
    private static final Pattern ISO = Pattern.compile(
            "\\b(20\\d{2})-(\\d{1,2})-(\\d{1,2})(?:[ T](\\d{1,2}):(\\d{2})(?:\\s*((?i:am|pm)))?)?\\b");
    /**
     * Same shape as ISO but read as month/day/year, so 3/5/2025 means March 5. Groups 4 to 6 keep
     * the same time positions, so parseDue can handle the time the same way for both patterns.
     */
    private static final Pattern US = Pattern.compile(
            "\\b(\\d{1,2})/(\\d{1,2})/(20\\d{2})(?:[ T](\\d{1,2}):(\\d{2})(?:\\s*((?i:am|pm)))?)?\\b");
    /**
     * Two to five capitals, an optional space or hyphen, three digits and an optional capital;
     * analyze upper-cases the title first, so cs-101a yields the hint CS101A.
     */
    private static final Pattern COURSE = Pattern.compile("\\b([A-Z]{2,5})[ -]?(\\d{3}[A-Z]?)\\b");
    /**
     * The English terms match only as whole words in any case, while the Chinese terms match
     * anywhere in the text.
     */
    private static final Pattern GRADED = Pattern.compile(
            "\\b(?:assignment|homework|quiz|exam|midterm|final|project|case)\\b|作业|测验|考试|项目",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    Candidate analyze(StudentWorkspaceRepository.ReviewItem item, ZoneId academicZone, Instant now) {
        if (item == null || academicZone == null || now == null) {
            throw new IllegalArgumentException("candidate input is required");
        }
        String title = cleanTitle(item.title());
        // The details JSON is searched as raw text, so keywords or dates inside any of its field
        // values count as well.
        String searchable = title + "\n" + (item.detailsJson() == null ? "" : item.detailsJson());
        // Prefer the due date stored with this item's insight; fall back to local parsing.
        Optional<DueHint> due = AcademicMessageInsightService.stored(item.detailsJson())
                .flatMap(AcademicMessageInsightService.StoredInsight::dueAt)
                .map(instant -> instant.atZone(academicZone))
                .map(value -> new DueHint(
                        value.toLocalDate(),
                        Optional.of(value.toLocalTime()),
                        AcademicMessageInsightService.stored(item.detailsJson())
                                .map(AcademicMessageInsightService.StoredInsight::dueEvidence)
                                .orElse(value.toString())))
                .or(() -> parseDue(searchable));
        Matcher course = COURSE.matcher(title.toUpperCase(Locale.ROOT));
        String courseHint = course.find() ? course.group(1) + course.group(2) : "";
        boolean graded = GRADED.matcher(searchable).find();
        // Without a due date, the evidence is a fixed Chinese note asking for a manual check.
        String reason = due.isPresent()
                ? due.get().evidence()
                : "未发现明确截止日期，需要人工核对";
        return new Candidate(
                title,
                due.map(DueHint::date),
                due.flatMap(DueHint::time),
                courseHint,
                graded,
                reason);
    }

    /**
     * Only the first match of each pattern is used. If the first year-month-day match is not a
     * real date, the result is empty and the month/day/year pattern is not tried.
     */
    private static Optional<DueHint> parseDue(String text) {
        Matcher iso = ISO.matcher(text);
        if (iso.find()) {
            return due(Integer.parseInt(iso.group(1)), Integer.parseInt(iso.group(2)),
                    Integer.parseInt(iso.group(3)),
                    AcademicMessageInsightService.hour24(iso.group(4), iso.group(6)), iso.group(5), iso.group());
        }
        Matcher us = US.matcher(text);
        if (us.find()) {
            return due(Integer.parseInt(us.group(3)), Integer.parseInt(us.group(1)),
                    Integer.parseInt(us.group(2)),
                    AcademicMessageInsightService.hour24(us.group(4), us.group(6)), us.group(5), us.group());
        }
        return Optional.empty();
    }

    /**
     * Any runtime failure gives an empty hint instead of an exception, for example LocalDate.of
     * rejecting 2025-02-30 or an out-of-range hour or minute.
     */
    private static Optional<DueHint> due(
            int year, int month, int day, String hour, String minute, String evidence) {
        try {
            LocalDate date = LocalDate.of(year, month, day);
            Optional<LocalTime> time = hour == null
                    ? Optional.empty()
                    : Optional.of(LocalTime.of(Integer.parseInt(hour), Integer.parseInt(minute)));
            return Optional.of(new DueHint(date, time, evidence));
        } catch (RuntimeException invalid) {
            return Optional.empty();
        }
    }

    private static String cleanTitle(String title) {
        // A null or blank title becomes a placeholder, and a trailing .msg or .eml in any case is
        // removed, so " Essay.EML " becomes Essay.
        String value = title == null || title.isBlank() ? "未命名事项" : title.strip();
        return value.replaceFirst("(?i)\\.(?:msg|eml)$", "").strip();
    }

    record Candidate(
            String title,
            Optional<LocalDate> dueDate,
            Optional<LocalTime> dueTime,
            String courseHint,
            boolean graded,
            String evidence) {
        /**
         * Null optionals become empty, so callers can map over dueDate and dueTime without null
         * checks.
         */
        Candidate {
            dueDate = dueDate == null ? Optional.empty() : dueDate;
            dueTime = dueTime == null ? Optional.empty() : dueTime;
        }
    }

    private record DueHint(LocalDate date, Optional<LocalTime> time, String evidence) {}
}
