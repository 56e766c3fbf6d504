/*
 * Checks IcsScheduleParser.parse, which turns iCalendar text into events within the FROM to TO
 * window, using Shanghai for floating and all-day times. The tests cover time zones, folded and
 * escaped text, durations, cancelled events and events outside the window, and stable ids. They
 * also cover weekly rules across a daylight-saving change with an excluded date and a moved
 * instance, and broken components reported as warnings while valid ones still parse.
 */
package cn.norlator.core.student;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.time.Instant;
import java.time.ZoneId;
import java.util.List;

import org.junit.jupiter.api.Test;

class IcsScheduleParserTest {
    private static final ZoneId SHANGHAI = ZoneId.of("Asia/Shanghai");
    private static final Instant FROM = Instant.parse("2026-09-01T00:00:00Z");
    private static final Instant TO = Instant.parse("2026-12-31T00:00:00Z");

    private static String calendar(String... events) {
        // Lines end in CRLF, as iCalendar text does.
        return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\n" + String.join("", events) + "END:VCALENDAR\r\n";
    }

    private static String event(String... lines) {
        return "BEGIN:VEVENT\r\n" + String.join("\r\n", lines) + "\r\nEND:VEVENT\r\n";
    }

    private static List<String> described(IcsScheduleParser.CalendarImport result) {
        return result.events().stream().map(e -> e.summary() + "|" + e.start() + "|" + e.end()).toList();
    }

    @Test
    void readsZonesAllDayFoldedTextAndKeepsOnlyTheWindow() {
        // The first event quotes its TZID in one place and not the other; its summary is folded
        // across two lines with escaped characters, and it contains an alarm with its own SUMMARY.
        String text = calendar(
                event("UID:fin-1", "DTSTART;TZID=America/New_York:20260915T093000",
                        "DTEND;TZID=\"America/New_York\":20260915T110000",
                        "SUMMARY:FIN 401 Corporate\\, Fin", " ance\\nLecture",
                        "BEGIN:VALARM", "SUMMARY:alarm", "TRIGGER:-PT15M", "END:VALARM"),
                event("UID:day", "DTSTART;VALUE=DATE:20260916", "SUMMARY:Reading day"),
                event("UID:utc", "DTSTART:20260917T010000Z", "DURATION:PT45M", "SUMMARY:Office hour"),
                event("UID:floating", "DTSTART:20260918T080000", "DTEND:20260918T093000", "SUMMARY:Lab"),
                event("UID:later", "DTSTART:20270105T080000Z", "SUMMARY:Next term"),
                event("UID:past", "DTSTART:20260801T080000Z", "DTEND:20260801T090000Z", "SUMMARY:Old"),
                event("UID:gone", "DTSTART:20260919T080000Z", "STATUS:CANCELLED", "SUMMARY:Cancelled"));
        var parser = new IcsScheduleParser();
        var result = parser.parse("/home/s/timetable.ics", text, SHANGHAI, FROM, TO);

        // 09:30 in New York (UTC-4 in September) is 13:30Z. The folded line is joined without its
        // leading space, so "Fin" and "ance" become "Finance", and the escaped comma and newline
        // are unescaped. The all-day 16 September runs from Shanghai midnight to midnight, 15 Sep
        // 16:00Z to 16 Sep 16:00Z. DURATION PT45M ends the office hour at 01:45Z, and the floating
        // 08:00 is read in Shanghai, giving 00:00Z.
        assertEquals(List.of(
                "FIN 401 Corporate, Finance\nLecture|2026-09-15T13:30:00Z|2026-09-15T15:00:00Z",
                "Reading day|2026-09-15T16:00:00Z|2026-09-16T16:00:00Z",
                "Office hour|2026-09-17T01:00:00Z|2026-09-17T01:45:00Z",
                "Lab|2026-09-18T00:00:00Z|2026-09-18T01:30:00Z"), described(result));
        // All seven events count as parsed, including the one out of window on each side and the
        // cancelled one.
        assertEquals(7, result.parsedComponentCount());
        // Events outside the window and cancelled events are dropped without any warning.
        assertEquals(List.of(), result.warnings());
        // Same source gives the same key and event ids; another source gets its own.
        var again = parser.parse("/home/s/timetable.ics", text, SHANGHAI, FROM, TO);
        assertEquals(result.calendarKey(), again.calendarKey());
        assertEquals(result.events().getFirst().id(), again.events().getFirst().id());
        // The calendar key depends on the source string, so the same text under another source
        // gets a different key.
        assertNotEquals(result.calendarKey(), parser.parse("other", text, SHANGHAI, FROM, TO).calendarKey());
    }

    @Test
    void weeklyRuleKeepsWallClockAcrossDstWithExdateAndMovedInstance() {
        // Tuesday and Thursday from 20 October until 5 November, with 22 October excluded and the
        // 29 October instance moved to the 30th.
        String text = calendar(
                event("UID:class", "DTSTART;TZID=America/New_York:20261020T093000",
                        "DTEND;TZID=America/New_York:20261020T104500", "SUMMARY:Econ",
                        "RRULE:FREQ=WEEKLY;BYDAY=TU,TH;UNTIL=20261105T235959Z",
                        "EXDATE;TZID=America/New_York:20261022T093000"),
                event("UID:class", "RECURRENCE-ID;TZID=America/New_York:20261029T093000",
                        "DTSTART;TZID=America/New_York:20261030T130000",
                        "DTEND;TZID=America/New_York:20261030T141500", "SUMMARY:Econ (moved)"));
        var result = new IcsScheduleParser().parse("feed", text, SHANGHAI, FROM, TO);
        // 09:30 stays 09:30 local: it is 13:30Z while New York is on UTC-4 and 14:30Z after the
        // clocks change in early November. The moved instance at 13:00 local is 17:00Z, and 5
        // November still falls before UNTIL.
        assertEquals(List.of(
                "Econ|2026-10-20T13:30:00Z|2026-10-20T14:45:00Z",
                "Econ|2026-10-27T13:30:00Z|2026-10-27T14:45:00Z",
                "Econ (moved)|2026-10-30T17:00:00Z|2026-10-30T18:15:00Z",
                "Econ|2026-11-03T14:30:00Z|2026-11-03T15:45:00Z",
                "Econ|2026-11-05T14:30:00Z|2026-11-05T15:45:00Z"), described(result));
        assertEquals(List.of(), result.warnings());
    }

    @Test
    void brokenComponentsBecomeWarningsAndValidOnesStillParse() {
        // The broken events are in positions 2 to 5, and the trailing text opens an event without
        // ever closing it.
        String text = calendar(
                event("UID:ok", "DTSTART:20260920T080000Z", "SUMMARY:Valid"),
                event("UID:no-start", "SUMMARY:Missing start"),
                event("UID:zone", "DTSTART;TZID=Mars/Olympus:20260920T080000", "SUMMARY:Bad zone"),
                event("UID:reverse", "DTSTART:20260920T080000Z", "DTEND:20260920T070000Z"),
                event("UID:monthly", "DTSTART:20260920T080000Z", "RRULE:FREQ=MONTHLY;BYMONTHDAY=20"))
                + "BEGIN:VEVENT\r\nDTSTART:20260921T080000Z\r\n";
        var result = new IcsScheduleParser().parse("feed", text, SHANGHAI, FROM, TO);
        // An event with no DTEND or DURATION ends at its start.
        assertEquals(List.of("Valid|2026-09-20T08:00:00Z|2026-09-20T08:00:00Z"), described(result));
        // Unlike the first test, invalid events are not counted here; only the one valid event is.
        assertEquals(1, result.parsedComponentCount());
        // Each number is the event's position counted from 1 in document order, with the valid
        // event as 1. A missing start, an unknown zone and an end before the start all give
        // ICS_INVALID_EVENT; the monthly rule gives ICS_UNSUPPORTED_RECURRENCE. The truncated
        // event is listed first.
        assertEquals(List.of("ICS_INVALID_TRUNCATED_EVENT", "ICS_INVALID_EVENT:2", "ICS_INVALID_EVENT:3",
                "ICS_INVALID_EVENT:4", "ICS_UNSUPPORTED_RECURRENCE:5"), result.warnings());
    }
}
