/*
 * Turns ICS text into events that overlap a time window, sorted by start, together with warning
 * codes and a count of the VEVENTs that were read. Lines are unfolded first and then grouped into
 * one property list per VEVENT, leaving out the properties of nested components. Each list is read
 * for its start, end, summary, status and recurrence, and DAILY or WEEKLY rules are expanded up to
 * the window end and filtered by EXDATE. Every occurrence gets an id hashed from the calendar key,
 * the UID and its original start. Components that carry RECURRENCE-ID are applied after all
 * others, so they replace or remove the generated occurrence with the same id.
 */
package cn.norlator.core.student;

import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Reads the VEVENTs of an RFC 5545 calendar into fixed schedule events. Components that cannot be
 * read become warnings, so callers can refuse a partial calendar instead of failing.
 */
public final class IcsScheduleParser {
    /**
     * Caps how many events one import returns; because the events are sorted first, the
     * earliest-starting ones are kept.
     */
    private static final int EVENT_LIMIT = 5000;
    /**
     * Basic ICS forms without separators: eight digits for a date, or eight digits, a T and six
     * digits for a local time.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss");
    /**
     * Maps the two-letter RRULE weekday codes to DayOfWeek for BYDAY and WKST.
     */
    private static final Map<String, DayOfWeek> DAYS = Map.of("MO", DayOfWeek.MONDAY, "TU", DayOfWeek.TUESDAY,
            "WE", DayOfWeek.WEDNESDAY, "TH", DayOfWeek.THURSDAY, "FR", DayOfWeek.FRIDAY,
            "SA", DayOfWeek.SATURDAY, "SU", DayOfWeek.SUNDAY);

    /**
     * The id is a name-based UUID, so the same occurrence of the same calendar keeps its id across
     * imports.
     */
    public record Event(String id, String summary, Instant start, Instant end) {}

    /**
     * parsedComponentCount also counts VEVENTs that passed the recurrence checks but are cancelled
     * or whose occurrences all fall outside the window.
     */
    public record CalendarImport(String calendarKey, List<Event> events, int parsedComponentCount,
                                 List<String> warnings) {}

    /**
     * One content line, holding the upper-cased name, the parameters with their quotes removed,
     * and the raw text after the first unquoted colon.
     */
    private record Property(String name, Map<String, String> params, String value) {}

    /**
     * Warnings give the 1-based position of the VEVENT they refer to, and zone is used for DATE
     * values and for times that have neither Z nor TZID.
     */
    public CalendarImport parse(String sourceIdentity, String icsText, ZoneId zone, Instant from, Instant to) {
        // The key comes from the source alone, so re-importing the same calendar replaces its events.
        String key = "ics-" + UUID.nameUUIDFromBytes(sourceIdentity.getBytes(StandardCharsets.UTF_8));
        List<String> warnings = new ArrayList<>();
        Map<String, Event> events = new LinkedHashMap<>();
        // Moved or cancelled instances of a recurring event replace the generated one (null drops it).
        Map<String, Event> overrides = new HashMap<>();
        int parsed = 0;
        List<List<Property>> components = vevents(unfold(icsText), warnings);
        for (int index = 0; index < components.size(); index++) {
            List<Property> component = components.get(index);
            String uid = value(component, "UID");
            // Without a UID, the summary and the raw start are used as the identity, and a missing
            // one appears as the text null.
            if (uid == null) uid = value(component, "SUMMARY") + "|" + value(component, "DTSTART");
            try {
                // A missing DTSTART makes first return null and time throw, so the component ends
                // up as ICS_INVALID_EVENT.
                ZonedDateTime start = time(first(component, "DTSTART"), zone);
                boolean allDay = isDate(first(component, "DTSTART"));
                Property endProperty = first(component, "DTEND");
                String duration = value(component, "DURATION");
                // DTEND takes precedence over DURATION; with neither, an all-day event lasts one
                // day and a timed event has zero length.
                ZonedDateTime end = endProperty != null ? time(endProperty, zone)
                        : duration != null ? start.plus(duration(duration))
                        : allDay ? start.plusDays(1) : start;
                // An equal start and end is accepted; only a strictly earlier end is rejected.
                if (end.isBefore(start)) throw new IllegalArgumentException("event ends before it starts");
                String summary = unescape(value(component, "SUMMARY")).strip();
                if (summary.isEmpty()) summary = "未命名日程";
                boolean cancelled = "CANCELLED".equalsIgnoreCase(value(component, "STATUS"));
                Property recurrenceId = first(component, "RECURRENCE-ID");
                String rule = value(component, "RRULE");
                // RDATE, and RRULE together with RECURRENCE-ID, are skipped with a warning and are
                // not counted as parsed.
                if (first(component, "RDATE") != null || (rule != null && recurrenceId != null)) {
                    warnings.add("ICS_UNSUPPORTED_RECURRENCE:" + (index + 1));
                    continue;
                }
                List<ZonedDateTime> starts;
                if (rule == null) {
                    starts = List.of(start);
                } else {
                    // expand returns null for rule parts it does not handle, and this also becomes
                    // an unsupported-recurrence warning.
                    starts = expand(start, rule, to);
                    if (starts == null) {
                        warnings.add("ICS_UNSUPPORTED_RECURRENCE:" + (index + 1));
                        continue;
                    }
                    // EXDATE may appear several times and list comma-separated values; each value
                    // is read with its own line's parameters and matched against the occurrences
                    // by instant.
                    Set<Instant> excluded = new TreeSet<>();
                    for (Property exdate : component) {
                        if (!exdate.name().equals("EXDATE")) continue;
                        for (String part : exdate.value().split(",")) {
                            excluded.add(time(new Property("EXDATE", exdate.params(), part.strip()), zone).toInstant());
                        }
                    }
                    starts = starts.stream().filter(value -> !excluded.contains(value.toInstant())).toList();
                }
                parsed++;
                // Duration.between works on instants, so a DTEND in another zone still gives the
                // real length, and every occurrence reuses that length.
                Duration length = Duration.between(start, end);
                for (ZonedDateTime occurrence : starts) {
                    // For an override the id comes from its RECURRENCE-ID, so it matches the id
                    // generated for the occurrence it replaces.
                    Instant original = recurrenceId == null ? occurrence.toInstant()
                            : time(recurrenceId, zone).toInstant();
                    String id = "ics-" + UUID.nameUUIDFromBytes((key + "|" + uid + "|" + original)
                            .getBytes(StandardCharsets.UTF_8));
                    Instant eventStart = occurrence.toInstant();
                    Instant eventEnd = occurrence.plus(length).toInstant();
                    // Events overlapping [from, to) are kept, so a class in progress stays scheduled.
                    boolean inWindow = eventStart.isBefore(to) && eventEnd.isAfter(from);
                    Event event = cancelled || !inWindow ? null : new Event(id, summary, eventStart, eventEnd);
                    // A null override is recorded as a removal, and a later component with the
                    // same id overwrites the earlier one in either map.
                    if (recurrenceId != null) overrides.put(id, event);
                    else if (event != null) events.put(id, event);
                }
            } catch (RuntimeException invalid) {
                // A runtime failure while reading one component, such as a malformed date or an
                // unknown TZID, skips only that component.
                warnings.add("ICS_INVALID_EVENT:" + (index + 1));
            }
        }
        // Overrides run after every component has been read, so their position in the file does
        // not matter.
        overrides.forEach((id, event) -> {
            if (event == null) events.remove(id); else events.put(id, event);
        });
        List<Event> kept = events.values().stream().sorted(Comparator.comparing(Event::start)).toList();
        // Because sorting comes before the cap, the events that are dropped are the
        // latest-starting ones.
        if (kept.size() > EVENT_LIMIT) {
            warnings.add("ICS_EVENT_LIMIT_REACHED");
            kept = kept.subList(0, EVENT_LIMIT);
        }
        return new CalendarImport(key, List.copyOf(kept), parsed, List.copyOf(warnings));
    }

    /** Joins folded lines: a line break followed by one space or tab continues the line. */
    private static List<String> unfold(String text) {
        List<String> lines = new ArrayList<>();
        // CRLF, a lone CR and LF all count as line ends, and blank lines are dropped.
        for (String line : text.replace("\r\n", "\n").replace('\r', '\n').split("\n")) {
            if (!lines.isEmpty() && (line.startsWith(" ") || line.startsWith("\t"))) {
                // Only the first space or tab of a continuation is removed; a continuation with no
                // earlier line is kept as its own line.
                lines.set(lines.size() - 1, lines.getLast() + line.substring(1));
            } else if (!line.isBlank()) {
                lines.add(line);
            }
        }
        return lines;
    }

    /** Properties of each VEVENT, leaving out those of nested components such as VALARM. */
    private static List<List<Property>> vevents(List<String> lines, List<String> warnings) {
        List<List<Property>> components = new ArrayList<>();
        List<Property> current = null;
        int depth = 0;
        for (String line : lines) {
            Property property = property(line);
            // Outside a VEVENT every line is ignored until BEGIN:VEVENT, and inside it depth
            // counts the nested BEGINs.
            if (current == null) {
                if (property.name().equals("BEGIN") && property.value().equalsIgnoreCase("VEVENT")) {
                    current = new ArrayList<>();
                    depth = 0;
                }
            } else if (property.name().equals("BEGIN")) {
                depth++;
            } else if (property.name().equals("END")) {
                // depth is tested before it is decremented, so the END at depth 0 closes the
                // VEVENT whatever its value, while inner ENDs only leave a level of nesting.
                if (depth-- == 0) {
                    components.add(current);
                    current = null;
                }
            } else if (depth == 0) {
                // Only depth-0 lines are kept, so properties of an alarm or any other nested block
                // never reach the event.
                current.add(property);
            }
        }
        // A VEVENT that is still open at the end of the text is dropped with a warning.
        if (current != null) warnings.add("ICS_INVALID_TRUNCATED_EVENT");
        return components;
    }

    private static Property property(String line) {
        int colon = -1;
        boolean quoted = false;
        // The first colon outside double quotes ends the name and parameters, so a quoted
        // parameter value that contains a colon stays intact.
        for (int index = 0; index < line.length() && colon < 0; index++) {
            char character = line.charAt(index);
            if (character == '"') quoted = !quoted;
            else if (character == ':' && !quoted) colon = index;
        }
        String head = colon < 0 ? line : line.substring(0, colon);
        // Splits only on semicolons that are followed by an even number of quotes, that is, on
        // semicolons outside quoted values.
        String[] parts = head.split(";(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
        Map<String, String> params = new HashMap<>();
        for (int index = 1; index < parts.length; index++) {
            int equals = parts[index].indexOf('=');
            // Parameter names are upper-cased but their values are not, and a part with no '=' or
            // beginning with '=' is ignored.
            if (equals > 0) params.put(parts[index].substring(0, equals).toUpperCase(),
                    parts[index].substring(equals + 1).replace("\"", ""));
        }
        // A line without an unquoted colon gets an empty value.
        return new Property(parts[0].strip().toUpperCase(), params, colon < 0 ? "" : line.substring(colon + 1));
    }

    private static Property first(List<Property> component, String name) {
        return component.stream().filter(property -> property.name().equals(name)).findFirst().orElse(null);
    }

    private static String value(List<Property> component, String name) {
        Property property = first(component, name);
        return property == null ? null : property.value().strip();
    }

    private static boolean isDate(Property property) {
        // Either VALUE=DATE or a value of exactly eight characters marks a date.
        return "DATE".equalsIgnoreCase(property.params().get("VALUE")) || property.value().strip().length() == 8;
    }

    /** DATE values start at midnight in the given zone; floating times are read in it too. */
    private static ZonedDateTime time(Property property, ZoneId zone) {
        String text = property.value().strip();
        // A date starts at midnight in the given zone, and any TZID is ignored for it.
        if (isDate(property)) return LocalDate.parse(text, DATE).atStartOfDay(zone);
        // A trailing Z means UTC, and TZID is consulted only for times without it.
        if (text.endsWith("Z")) {
            return LocalDateTime.parse(text.substring(0, text.length() - 1), DATE_TIME).atZone(ZoneOffset.UTC);
        }
        String tzid = property.params().get("TZID");
        return LocalDateTime.parse(text, DATE_TIME).atZone(tzid == null ? zone : ZoneId.of(tzid));
    }

    private static Duration duration(String text) {
        // Week durations are handled here, so P2W becomes 14 days; all other forms go to
        // Duration.parse, which has no weeks.
        if (text.matches("P\\d+W")) return Duration.ofDays(7L * Integer.parseInt(text.substring(1, text.length() - 1)));
        Duration duration = Duration.parse(text);
        if (duration.isNegative()) throw new IllegalArgumentException("negative duration");
        return duration;
    }

    /**
     * Starts of a DAILY or WEEKLY rule (INTERVAL, COUNT, UNTIL, plain BYDAY, WKST) before {@code to},
     * stepping in the event's own zone so classes keep their wall-clock time across DST; null for
     * any other rule.
     */
    private static List<ZonedDateTime> expand(ZonedDateTime start, String rule, Instant to) {
        Map<String, String> parts = new HashMap<>();
        for (String part : rule.split(";")) {
            int equals = part.indexOf('=');
            if (equals > 0) parts.put(part.substring(0, equals).toUpperCase(), part.substring(equals + 1).toUpperCase());
        }
        String frequency = parts.get("FREQ");
        // Any part other than these six, a frequency other than DAILY or WEEKLY, or BYDAY together
        // with DAILY makes the rule unsupported.
        if (!Set.of("FREQ", "INTERVAL", "COUNT", "UNTIL", "BYDAY", "WKST").containsAll(parts.keySet())
                || !("DAILY".equals(frequency) || "WEEKLY".equals(frequency))
                || ("DAILY".equals(frequency) && parts.containsKey("BYDAY"))) return null;
        int interval = Integer.parseInt(parts.getOrDefault("INTERVAL", "1"));
        if (interval < 1) throw new IllegalArgumentException("INTERVAL must be positive");
        // Without COUNT the limit is Integer.MAX_VALUE, so only UNTIL or the window end stops the
        // expansion.
        int count = Integer.parseInt(parts.getOrDefault("COUNT", String.valueOf(Integer.MAX_VALUE)));
        String untilText = parts.get("UNTIL");
        // A date-only UNTIL covers that whole day, ending one second before the next midnight in
        // the event's zone.
        Instant until = untilText == null ? Instant.MAX : untilText.length() == 8
                ? LocalDate.parse(untilText, DATE).plusDays(1).atStartOfDay(start.getZone()).toInstant().minusSeconds(1)
                : time(new Property("UNTIL", Map.of(), untilText), start.getZone()).toInstant();
        // An unknown WKST falls back to Monday instead of failing.
        DayOfWeek weekStart = DAYS.getOrDefault(parts.getOrDefault("WKST", "MO"), DayOfWeek.MONDAY);
        List<Integer> offsets = new ArrayList<>();
        for (String day : parts.getOrDefault("BYDAY", "").split(",")) {
            if (day.isEmpty()) continue;
            if (!DAYS.containsKey(day)) return null;
            // The offset is the number of days after the week start; with WKST=MO, WE is 2 and SU
            // is 6.
            offsets.add((DAYS.get(day).getValue() - weekStart.getValue() + 7) % 7);
        }
        // Without BYDAY, a weekly rule repeats on the weekday of its start.
        if (offsets.isEmpty()) offsets.add((start.getDayOfWeek().getValue() - weekStart.getValue() + 7) % 7);
        offsets.sort(null);
        // Weekly stepping starts from the week that holds DTSTART and moves by whole intervals of
        // weeks.
        LocalDate firstWeek = start.toLocalDate().with(TemporalAdjusters.previousOrSame(weekStart));
        List<ZonedDateTime> starts = new ArrayList<>();
        for (long step = 0; ; step++) {
            List<LocalDate> dates = new ArrayList<>();
            if ("DAILY".equals(frequency)) dates.add(start.toLocalDate().plusDays(step * interval));
            else for (int offset : offsets) dates.add(firstWeek.plusWeeks(step * interval).plusDays(offset));
            for (LocalDate date : dates) {
                // Building each occurrence from its local date and time keeps the wall-clock hour
                // across DST changes.
                ZonedDateTime occurrence = ZonedDateTime.of(date, start.toLocalTime(), start.getZone());
                // Days in the first week that fall before DTSTART are skipped and do not count
                // toward COUNT.
                if (occurrence.isBefore(start)) continue;
                // Dates arrive in increasing order, so the first one past COUNT, UNTIL or the
                // window end stops the whole expansion; occurrences before the window start are
                // still generated here, so COUNT is counted from DTSTART.
                if (starts.size() >= count || occurrence.toInstant().isAfter(until)
                        || !occurrence.toInstant().isBefore(to)) return starts;
                starts.add(occurrence);
            }
        }
    }

    private static String unescape(String text) {
        // A missing value reads as empty, so an event without a summary gets the default title.
        if (text == null) return "";
        StringBuilder out = new StringBuilder();
        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            if (character == '\\' && index + 1 < text.length()) {
                char next = text.charAt(++index);
                // A backslash followed by n or N becomes a newline, and any other escaped
                // character is kept as itself.
                out.append(next == 'n' || next == 'N' ? '\n' : next);
            } else {
                out.append(character);
            }
        }
        return out.toString();
    }
}
