/*
 * Keeps one Google Calendar that this app created matched to a list of reminders, and reads back
 * which task-linked events the user has ticked. Each public operation goes through withCalendar.
 * It loads the bound calendar id and runs the call against it. If the call fails with
 * SOURCE_NOT_FOUND, it creates a new calendar, saves the binding and runs the call again. events()
 * lists the app's events page by page and keys them by the reminder id stored in their private
 * extended properties. reconcileReminders and readCompletedTaskIds both work from that listing.
 */
package cn.norlator.connectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The one calendar this app creates in the user's Google Calendar (scope calendar.app.created, which reaches no
 * other calendar). Planned study blocks and assignment reminders are written there as events; a study block
 * whose title the user starts with a tick (✓) on the phone comes back as a completed task.
 * Server: -Dacademic.google.api.url, default https://www.googleapis.com.
 */
public final class GoogleCalendarConnector extends RemoteConnector {
    /**
     * The scope string is also saved with the binding whenever a new calendar is created.
     */
    static final String SCOPE = "https://www.googleapis.com/auth/calendar.app.created";
    private static final String CALENDAR_NAME = "学业助手 · 学习计划";
    /**
     * These are private extended-property keys. The reminder id matches an event to its reminder,
     * and the task id is what readCompletedTaskIds reports once the title is ticked.
     */
    private static final String REMINDER_KEY = "norlatorReminderId";
    private static final String TASK_KEY = "norlatorTaskId";
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    private final String api = ConnectorHttp.base("academic.google.api.url", "https://www.googleapis.com") + "/calendar/v3";
    private final BindingStore bindings;
    /**
     * The new calendar's time zone, and the zone used to write event start and end as offset
     * date-times.
     */
    private final ZoneId zone;

    public GoogleCalendarConnector(String id, OAuthTokenProvider tokens, BindingStore bindings, ZoneId zone) {
        super(id, tokens);
        this.bindings = bindings;
        this.zone = zone;
    }

    /** Remembers which remote calendar this connector created, so it is reused instead of created again. */
    public interface BindingStore {
        Optional<String> load(String connectorId) throws Exception;

        void save(String connectorId, String remoteCalendarId, String name, String scope);
    }

    /** taskId is empty for reminders that cannot be ticked off (assignment deadlines, fixed blocks). */
    public record Reminder(String id, String title, Instant start, Instant end, String taskId, String guidance) {
        /**
         * For reminders with no task and no guidance: event() then writes no task key and no tick
         * instruction.
         */
        public Reminder(String id, String title, Instant start, Instant end) {
            this(id, title, start, end, "", "");
        }
    }

    private interface CalendarCall<T> {
        T run(String calendarId) throws ConnectorException;
    }

    @Override public Kind kind() { return Kind.GOOGLE_CALENDAR; }

    /** The calendar only receives what this app writes, so a sync just checks that it is still reachable. */
    @Override
    SyncResult read(SyncRequest request) throws ConnectorException {
        // The fetched calendar JSON is discarded; only a failure matters, and a missing calendar
        // is recreated by withCalendar.
        withCalendar(calendarId -> get("/calendars/" + ConnectorHttp.encode(calendarId)));
        // No items are returned and the incoming cursor is passed back unchanged.
        return new SyncResult(List.of(), true, request.cursor(), null);
    }

    public Set<String> readCompletedTaskIds() throws ConnectorException {
        return track(() -> withCalendar(calendarId -> {
            Set<String> completed = new HashSet<>();
            for (JsonNode event : events(calendarId).values()) {
                // Events without a task id are ignored even when ticked, as with deadline
                // reminders.
                String task = event.path("extendedProperties").path("private").path(TASK_KEY).asText("");
                String title = event.path("summary").asText("").strip();
                // The title is stripped first, so spaces before the mark still count, and any of
                // three check-mark characters is accepted.
                if (!task.isBlank() && (title.startsWith("✓") || title.startsWith("✔") || title.startsWith("☑"))) completed.add(task);
            }
            return completed;
        }));
    }

    /** Makes the calendar hold exactly these reminders: new ones are added, changed ones rewritten, the rest removed. */
    public void reconcileReminders(List<Reminder> reminders) throws ConnectorException {
        track(() -> withCalendar(calendarId -> {
            String events = "/calendars/" + ConnectorHttp.encode(calendarId) + "/events";
            // Each reminder removes its entry from this map, so whatever is left afterwards has no
            // matching reminder.
            Map<String, JsonNode> existing = events(calendarId);
            for (Reminder reminder : reminders) {
                ObjectNode wanted = event(reminder);
                // Example: listed ids {a, b} and reminders [a, c] give this: a is compared and PUT
                // only if changed, c is POSTed, and b is left in the map and deleted below.
                JsonNode current = existing.remove(reminder.id());
                if (current == null) {
                    send(events, "POST", wanted);
                } else if (!same(current, wanted)) {
                    // The PUT targets the provider's event id, not the reminder id, which is held
                    // only in the extended properties.
                    send(events + "/" + ConnectorHttp.encode(current.path("id").asText()), "PUT", wanted);
                }
            }
            for (JsonNode stale : existing.values()) {
                // This goes through ConnectorHttp.send rather than json(), so the answer body is
                // not parsed.
                ConnectorHttp.send(ConnectorHttp.request(api + events + "/" + ConnectorHttp.encode(stale.path("id").asText()),
                        tokens.accessToken()).DELETE(), TIMEOUT);
            }
            return null;
        }));
    }

    /** A calendar the user deleted is created afresh, once, and bound in its place. */
    private <T> T withCalendar(CalendarCall<T> call) throws ConnectorException {
        Optional<String> bound;
        try {
            // A failure of the store becomes CALENDAR_BINDING_UNAVAILABLE before any request is
            // sent.
            bound = bindings.load(id());
        } catch (Exception unavailable) {
            throw new ConnectorException("CALENDAR_BINDING_UNAVAILABLE", true);
        }
        if (bound.isPresent()) {
            try {
                return call.run(bound.get());
            } catch (ConnectorException failure) {
                // Only a missing calendar falls through to creation; any other failure code is
                // rethrown unchanged.
                if (!failure.safeCode().equals("SOURCE_NOT_FOUND")) throw failure;
            }
        }
        ObjectNode calendar = ConnectorHttp.JSON.createObjectNode().put("summary", CALENDAR_NAME).put("timeZone", zone.getId());
        // A failure here or in the second run below propagates, so one call recreates a deleted
        // calendar at most once.
        String created = send("/calendars", "POST", calendar).path("id").asText("");
        if (created.isBlank()) throw new ConnectorException("PROVIDER_RESPONSE_INVALID", true);
        // The binding is saved before the call runs, so even if that call fails, later operations
        // reuse this calendar rather than creating another.
        bindings.save(id(), created, CALENDAR_NAME, SCOPE);
        return call.run(created);
    }

    /** This app's events by reminder id; events the user added by hand carry no id and are left alone. */
    private Map<String, JsonNode> events(String calendarId) throws ConnectorException {
        Map<String, JsonNode> events = new HashMap<>();
        String page = null;
        do {
            // Pages of up to 2500 events are followed through nextPageToken until none is
            // returned.
            JsonNode answer = get("/calendars/" + ConnectorHttp.encode(calendarId) + "/events?maxResults=2500"
                    + (page == null ? "" : "&pageToken=" + ConnectorHttp.encode(page)));
            for (JsonNode event : answer.path("items")) {
                String reminder = event.path("extendedProperties").path("private").path(REMINDER_KEY).asText("");
                // If two events carry the same reminder id, the later one listed replaces the
                // earlier one in the map.
                if (!reminder.isBlank()) events.put(reminder, event);
            }
            // asText(null) gives null when the token is absent, which ends the loop.
            page = answer.path("nextPageToken").asText(null);
        } while (page != null);
        return events;
    }

    private ObjectNode event(Reminder reminder) {
        ObjectNode event = ConnectorHttp.JSON.createObjectNode();
        event.put("summary", reminder.title());
        String guidance = reminder.guidance() == null ? "" : reminder.guidance();
        // The tick instruction is added only when a task id is present; strip() drops the leading
        // blank lines when there is no guidance.
        event.put("description", reminder.taskId() == null || reminder.taskId().isBlank() ? guidance
                : (guidance + "\n\n完成后在手机上把标题开头改成 ✓，下次同步时学业助手会记为完成。").strip());
        // same() later reads these times back and compares them as instants.
        event.putObject("start").put("dateTime", reminder.start().atZone(zone).toOffsetDateTime().toString()).put("timeZone", zone.getId());
        event.putObject("end").put("dateTime", reminder.end().atZone(zone).toOffsetDateTime().toString()).put("timeZone", zone.getId());
        // Default reminders are turned off in favour of a single popup at the start time.
        event.putObject("reminders").put("useDefault", false).putArray("overrides")
                .addObject().put("method", "popup").put("minutes", 0);
        ObjectNode own = event.putObject("extendedProperties").putObject("private").put(REMINDER_KEY, reminder.id());
        // The task key is set only for tickable reminders, which is what readCompletedTaskIds
        // filters on.
        if (reminder.taskId() != null && !reminder.taskId().isBlank()) own.put(TASK_KEY, reminder.taskId());
        return event;
    }

    /**
     * Compares summary, description, start, end and task id. Start and end are compared as
     * instants, so the same moment returned with a different offset does not trigger a PUT.
     */
    private static boolean same(JsonNode current, ObjectNode wanted) {
        return current.path("summary").asText("").equals(wanted.path("summary").asText())
                && current.path("description").asText("").equals(wanted.path("description").asText())
                && instant(current.path("start")).equals(instant(wanted.path("start")))
                && instant(current.path("end")).equals(instant(wanted.path("end")))
                && current.path("extendedProperties").path("private").path(TASK_KEY).asText("")
                .equals(wanted.path("extendedProperties").path("private").path(TASK_KEY).asText(""));
    }

    private static Instant instant(JsonNode time) {
        String value = time.path("dateTime").asText("");
        // An event with no dateTime maps to EPOCH, so it differs from any timed wanted event and
        // is rewritten.
        return value.isBlank() ? Instant.EPOCH : OffsetDateTime.parse(value).toInstant();
    }

    private JsonNode get(String path) throws ConnectorException {
        return ConnectorHttp.json(ConnectorHttp.request(api + path, tokens.accessToken()).GET(), TIMEOUT);
    }

    /**
     * Used for calendar creation and for event inserts and updates; the parsed JSON answer is
     * returned.
     */
    private JsonNode send(String path, String method, JsonNode body) throws ConnectorException {
        return ConnectorHttp.json(ConnectorHttp.request(api + path, tokens.accessToken())
                .header("Content-Type", "application/json").method(method, ConnectorHttp.body(body)), TIMEOUT);
    }
}
