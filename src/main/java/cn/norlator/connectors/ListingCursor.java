package cn.norlator.connectors;

import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;

/**
 * Cursor of a newest-first mail listing ("since|newest|page"): the lower bound of the current pass, the newest
 * receipt time seen in it, and the provider's next-page token. When a pass ends, the next one lists only newer mail.
 */
record ListingCursor(Instant since, Instant newest, String page) {
    /** A first sync reaches back as far as the review inbox keeps mail. */
    private static final Duration FIRST_SYNC_WINDOW = Duration.ofDays(180);

    static ListingCursor parse(String cursor, Instant now) {
        try {
            // A limit of 3 keeps any "|" inside the page link in the third part.
            String[] parts = cursor.split("\\|", 3);
            return new ListingCursor(Instant.parse(parts[0]), Instant.parse(parts[1]),
                    parts.length > 2 && !parts[2].isEmpty() ? parts[2] : null);
        } catch (NullPointerException | ArrayIndexOutOfBoundsException | DateTimeParseException unusable) {
            // A null or unparsable cursor starts a first sync, which reaches back 180 days.
            Instant start = now.minus(FIRST_SYNC_WINDOW);
            return new ListingCursor(start, start, null);
        }
    }

    String next(Instant newestSeen, String nextPage) {
        Instant latest = newestSeen.isAfter(newest) ? newestSeen : newest;
        // Mid-pass, since is kept so that later pages use the same filter. At the end, both bounds
        // move to the newest seen, e.g. "T9|T9|".
        return nextPage == null || nextPage.isBlank() ? latest + "|" + latest + "|" : since + "|" + latest + "|" + nextPage;
    }
}
