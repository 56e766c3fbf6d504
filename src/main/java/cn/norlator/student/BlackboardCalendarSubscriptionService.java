/*
 * Keeps one calendar share link in a secret store and turns the feed behind it into fixed-schedule
 * entries. configure checks the link, writes it and marks the subscription configured, restoring
 * the earlier secret if either step throws. sync reads the stored link, fetches the feed through
 * FeedClient with the validators saved from the last success, parses events for the next 400 days,
 * reconciles them into the student data store and records the outcome in the subscription state
 * repository. Every sync path returns a SyncResult, and each one except the not-configured case
 * also writes a matching success or failure record.
 */
package cn.norlator.student;

import cn.norlator.core.security.SecretStore;
import cn.norlator.core.security.SecretTarget;
import cn.norlator.core.security.SecretValue;
import cn.norlator.core.student.IcsScheduleParser;
import cn.norlator.store.BlackboardCalendarSubscriptionRepository;
import cn.norlator.store.StudentDataRepository;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

final class BlackboardCalendarSubscriptionService {
    @FunctionalInterface
    interface FeedClient {
        /**
         * Receives the link as a char array and the validators from the last success;
         * implementations report the HTTP status, the body and any new ETag and Last-Modified
         * values.
         */
        FeedResponse fetch(char[] shareUrl, Optional<String> etag, Optional<String> lastModified) throws Exception;
    }

    record FeedResponse(
            int statusCode,
            byte[] body,
            Optional<String> etag,
            Optional<String> lastModified
    ) {
        /**
         * The body is cloned, so later changes to the caller's array do not reach the record, and
         * null fields become an empty array or an empty Optional, so sync can call
         * etag().orElse(null) without a null check.
         */
        FeedResponse {
            body = body == null ? new byte[0] : body.clone();
            etag = etag == null ? Optional.empty() : etag;
            lastModified = lastModified == null ? Optional.empty() : lastModified;
        }
    }

    enum SyncStatus {
        NOT_CONFIGURED, UPDATED, NOT_MODIFIED, STALE, ACTION_REQUIRED
    }

    /**
     * safeErrorCode is empty for NOT_CONFIGURED, UPDATED and NOT_MODIFIED; every other result
     * carries the same code that was passed to markFailure.
     */
    record SyncResult(SyncStatus status, int reconciledEvents, String safeErrorCode) {}

    /**
     * Equals 10,485,760 bytes; JdkFeedClient reads one byte more than this to tell whether a 200
     * body went over the limit.
     */
    private static final int MAX_FEED_BYTES = 10 * 1024 * 1024;
    /**
     * Passed to the parser as the source name for every import, so all feeds this service reads
     * share one source identity.
     */
    private static final String SOURCE_IDENTITY = "blackboard-official-calendar";

    private final SecretStore secrets;
    private final SecretTarget target;
    private final BlackboardCalendarSubscriptionRepository states;
    private final IcsScheduleParser parser;
    private final StudentDataRepository data;
    private final Function<String, String> courseResolver;
    private final ZoneId zone;
    private final Clock clock;
    private final FeedClient feed;

    BlackboardCalendarSubscriptionService(
            SecretStore secrets,
            SecretTarget target,
            BlackboardCalendarSubscriptionRepository states,
            IcsScheduleParser parser,
            StudentDataRepository data,
            Function<String, String> courseResolver,
            ZoneId zone,
            Clock clock) {
        // Uses the JDK HTTP client; the second constructor takes a FeedClient so another client
        // can be passed in instead.
        this(secrets, target, states, parser, data, courseResolver, zone, clock, new JdkFeedClient());
    }

    BlackboardCalendarSubscriptionService(
            SecretStore secrets,
            SecretTarget target,
            BlackboardCalendarSubscriptionRepository states,
            IcsScheduleParser parser,
            StudentDataRepository data,
            Function<String, String> courseResolver,
            ZoneId zone,
            Clock clock,
            FeedClient feed) {
        if (secrets == null || target == null || states == null || parser == null || data == null
                || courseResolver == null || zone == null || clock == null || feed == null) {
            throw new IllegalArgumentException("calendar subscription dependencies are required");
        }
        this.secrets = secrets;
        this.target = target;
        this.states = states;
        this.parser = parser;
        this.data = data;
        this.courseResolver = courseResolver;
        this.zone = zone;
        this.clock = clock;
        this.feed = feed;
    }

    void configure(char[] shareUrl) {
        // The clone is the array that gets zeroed in the finally block, so the caller's array is
        // left unchanged; a null link or one of 0 or more than 4096 characters is rejected before
        // any secret is read.
        char[] candidate = shareUrl == null ? null : shareUrl.clone();
        if (candidate == null || candidate.length == 0 || candidate.length > 4096) {
            throw new IllegalArgumentException("请粘贴 Blackboard Calendar Share 链接");
        }
        Optional<SecretValue> previous = Optional.empty();
        try {
            // Validation runs before the secret store is touched, so a rejected link leaves the
            // stored secret and the state as they were.
            validateShareUrl(candidate);
            // Keep the previous credential so a failed write can be rolled back.
            previous = secrets.read(target);
            try (SecretValue replacement = new SecretValue(candidate)) {
                try {
                    secrets.write(target, replacement);
                    // The state is marked configured only after the write succeeds; if either the
                    // write or this call throws, the catch below puts the earlier secret back
                    // before rethrowing.
                    states.markConfigured(Instant.now(clock));
                } catch (RuntimeException configurationFailure) {
                    restorePrevious(previous);
                    throw configurationFailure;
                }
            }
        } finally {
            Arrays.fill(candidate, '\0');
            // The earlier secret is closed on every path, once it is no longer needed for a
            // rollback.
            previous.ifPresent(SecretValue::close);
        }
    }

    BlackboardCalendarSubscriptionRepository.State state() {
        return states.state();
    }

    boolean configured() {
        // Reflects only the repository flag, not whether a secret is actually stored; sync checks
        // for the secret separately.
        return states.state().configured();
    }

    SyncResult sync() {
        // One timestamp is taken up front and used for every state record and as the start of the
        // parse window, so all records from one run share the same time.
        Instant checkedAt = Instant.now(clock);
        if (!states.state().configured()) {
            return new SyncResult(SyncStatus.NOT_CONFIGURED, 0, "");
        }
        Optional<SecretValue> stored;
        try {
            stored = secrets.read(target);
        } catch (RuntimeException unavailable) {
            // A failure flag of true is passed only with ACTION_REQUIRED results, where the user
            // has to act; every STALE result passes false.
            states.markFailure("CALENDAR_SECRET_STORE_UNAVAILABLE", true, checkedAt);
            return new SyncResult(SyncStatus.ACTION_REQUIRED, 0, "CALENDAR_SECRET_STORE_UNAVAILABLE");
        }
        if (stored.isEmpty()) {
            states.markFailure("CALENDAR_SHARE_LINK_MISSING", true, checkedAt);
            return new SyncResult(SyncStatus.ACTION_REQUIRED, 0, "CALENDAR_SHARE_LINK_MISSING");
        }
        // The state is read again after the secret, and its saved validators and lastVerifiedAt
        // drive the conditional request and the 304 and empty-feed checks below.
        BlackboardCalendarSubscriptionRepository.State before = states.state();
        try (SecretValue secret = stored.orElseThrow()) {
            // The link is copied out of the secret, and the copy is zeroed in the inner finally
            // whether the fetch succeeds, fails or returns early.
            char[] url = secret.copy();
            try {
                validateShareUrl(url);
                FeedResponse response = feed.fetch(url, before.etag(), before.lastModified());
                if (response.statusCode() == 304) {
                    // A 304 with no lastVerifiedAt means no import has ever succeeded, so there is
                    // nothing to keep as current and the result is STALE rather than NOT_MODIFIED.
                    if (before.lastVerifiedAt().isEmpty()) {
                        states.markFailure("CALENDAR_BASELINE_MISSING", false, checkedAt);
                        return new SyncResult(SyncStatus.STALE, 0, "CALENDAR_BASELINE_MISSING");
                    }
                    states.markNotModified(checkedAt);
                    return new SyncResult(SyncStatus.NOT_MODIFIED, 0, "");
                }
                // These four statuses mean the link itself no longer works, so they ask for a new
                // link instead of waiting for a retry.
                if (response.statusCode() == 401 || response.statusCode() == 403
                        || response.statusCode() == 404 || response.statusCode() == 410) {
                    states.markFailure("CALENDAR_ACCESS_REVOKED", true, checkedAt);
                    return new SyncResult(SyncStatus.ACTION_REQUIRED, 0, "CALENDAR_ACCESS_REVOKED");
                }
                // Any other status, for example 500 or a 302 from the client's refused redirect,
                // gives STALE with the code CALENDAR_HTTP_500 or CALENDAR_HTTP_302.
                if (response.statusCode() != 200) {
                    // Do not store an upstream range, header, or validator from a failed response.
                    states.markFailure("CALENDAR_HTTP_" + response.statusCode(), false, checkedAt);
                    return new SyncResult(SyncStatus.STALE, 0, "CALENDAR_HTTP_" + response.statusCode());
                }

                // Bytes that are not valid UTF-8 are replaced with U+FFFD instead of causing an
                // exception.
                String text = new String(response.body(), StandardCharsets.UTF_8);
                // Only events between checkedAt and 400 days later are requested, for example from
                // a noon run to noon 400 days ahead in the configured zone.
                IcsScheduleParser.CalendarImport calendar = parser.parse(
                        SOURCE_IDENTITY, text, zone, checkedAt, checkedAt.plus(Duration.ofDays(400)));
                // If any warning counts as unsafe the whole import is rejected, so the stored
                // schedule keeps its last good version.
                if (unsafe(calendar.warnings())) {
                    states.markFailure("CALENDAR_PARTIAL_RESPONSE", false, checkedAt);
                    return new SyncResult(SyncStatus.STALE, 0, "CALENDAR_PARTIAL_RESPONSE");
                }
                // An empty feed is still accepted on the first import, when there is no baseline
                // yet, and reconciles to an empty schedule.
                if (calendar.parsedComponentCount() == 0 && before.lastVerifiedAt().isPresent()) {
                    // Refuse to reconcile an empty feed once a verified baseline exists.
                    states.markFailure("CALENDAR_EMPTY_RESPONSE", false, checkedAt);
                    return new SyncResult(SyncStatus.STALE, 0, "CALENDAR_EMPTY_RESPONSE");
                }
                // The summary is used twice: passed through courseResolver to get the course value
                // and also stored unchanged as the entry title.
                List<StudentDataRepository.FixedScheduleEntry> entries = calendar.events().stream()
                        .map(event -> new StudentDataRepository.FixedScheduleEntry(
                                event.id(),
                                courseResolver.apply(event.summary()),
                                event.summary(),
                                event.start(),
                                event.end()))
                        .toList();
                int reconciled = data.reconcileFixedSchedule(calendar.calendarKey(), entries);
                // Validators from this response replace the saved ones, and a missing header is
                // stored as null, so the next request sends only the validators this server
                // returned.
                states.markActive(response.etag().orElse(null), response.lastModified().orElse(null), checkedAt);
                return new SyncResult(SyncStatus.UPDATED, reconciled, "");
            } finally {
                Arrays.fill(url, '\0');
            }
        } catch (InterruptedException interrupted) {
            // Sets the interrupt flag again after catching the exception, so code further up can
            // still see the interrupt.
            Thread.currentThread().interrupt();
            states.markFailure("CALENDAR_SYNC_INTERRUPTED", false, checkedAt);
            return new SyncResult(SyncStatus.STALE, 0, "CALENDAR_SYNC_INTERRUPTED");
        } catch (Exception failure) {
            // An IllegalArgumentException from any step, including validation and JdkFeedClient's
            // size check, is reported as CALENDAR_SHARE_LINK_INVALID; every other exception
            // becomes CALENDAR_SYNC_FAILED.
            states.markFailure(
                    failure instanceof IllegalArgumentException
                            ? "CALENDAR_SHARE_LINK_INVALID" : "CALENDAR_SYNC_FAILED",
                    false,
                    checkedAt);
            return new SyncResult(
                    SyncStatus.STALE,
                    0,
                    failure instanceof IllegalArgumentException
                            ? "CALENDAR_SHARE_LINK_INVALID" : "CALENDAR_SYNC_FAILED");
        }
    }

    /**
     * Writes back the earlier secret, or deletes the entry if there was none, and turns a failure
     * here into IllegalStateException with the rollback error as its cause.
     */
    private void restorePrevious(Optional<SecretValue> previous) {
        try {
            if (previous.isPresent()) {
                secrets.write(target, previous.get());
            } else {
                secrets.delete(target);
            }
        } catch (RuntimeException rollbackFailure) {
            throw new IllegalStateException(
                    "calendar subscription could not preserve the previous credential", rollbackFailure);
        }
    }

    private static void validateShareUrl(char[] characters) {
        URI uri;
        try {
            // The link is stripped of surrounding whitespace first, and a syntax error from
            // URI.create is turned into IllegalArgumentException.
            uri = URI.create(new String(characters).strip());
        } catch (RuntimeException invalid) {
            throw new IllegalArgumentException("Calendar Share 链接无法识别");
        }
        String host = uri.getHost();
        boolean officialHost = host != null && host.equalsIgnoreCase("learn.rochester.edu");
        // Needs https, the one allowed host in any letter case, no user info and no fragment; a
        // port is allowed only when absent or 443, so host:443 passes and host:8443 fails, while a
        // query string is allowed.
        if (!"https".equalsIgnoreCase(uri.getScheme())
                || !officialHost
                || uri.getUserInfo() != null
                || uri.getFragment() != null
                || (uri.getPort() > 0 && uri.getPort() != 443)) {
            throw new IllegalArgumentException("请使用 Rochester Blackboard 提供的官方 HTTPS Calendar Share 链接");
        }
    }

    private static boolean unsafe(List<String> warnings) {
        // Rejects when any warning contains INVALID or LIMIT_REACHED, or starts with
        // ICS_UNSUPPORTED_RECURRENCE.
        return warnings.stream().anyMatch(value -> value.contains("INVALID")
                || value.contains("LIMIT_REACHED")
                || value.startsWith("ICS_UNSUPPORTED_RECURRENCE"));
    }

    private static final class JdkFeedClient implements FeedClient {
        /**
         * Redirects are never followed, so a 3xx reaches sync as a non-200 status; connecting may
         * take up to 20 seconds and the whole request up to 30.
         */
        private final HttpClient http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(20))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();

        @Override
        public FeedResponse fetch(char[] shareUrl, Optional<String> etag, Optional<String> lastModified)
                throws Exception {
            URI uri = URI.create(new String(shareUrl).strip());
            HttpRequest.Builder request = HttpRequest.newBuilder(uri)
                    .GET()
                    .timeout(Duration.ofSeconds(30))
                    .header("Accept", "text/calendar, text/plain;q=0.8");
            // Blank validators are skipped, so a cleared value never sends an empty conditional
            // header.
            etag.filter(value -> !value.isBlank()).ifPresent(value -> request.header("If-None-Match", value));
            lastModified.filter(value -> !value.isBlank())
                    .ifPresent(value -> request.header("If-Modified-Since", value));
            HttpResponse<InputStream> response = http.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream body = response.body()) {
                // Only a 200 body is read; reading MAX_FEED_BYTES + 1 bytes lets an over-limit
                // body be detected without reading all of it.
                byte[] bytes = response.statusCode() == 200
                        ? body.readNBytes(MAX_FEED_BYTES + 1)
                        : new byte[0];
                if (bytes.length > MAX_FEED_BYTES) {
                    throw new IllegalArgumentException("calendar feed is too large");
                }
                return new FeedResponse(
                        response.statusCode(),
                        bytes,
                        response.headers().firstValue("ETag"),
                        response.headers().firstValue("Last-Modified"));
            }
        }
    }
}
