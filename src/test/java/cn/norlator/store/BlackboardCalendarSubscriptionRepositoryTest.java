/*
 * Walks the calendar subscription through its states in one sequence. It goes from not configured
 * to configured and active, to stale after a retryable failure, back to active after a
 * not-modified check, to action required after a failure flagged true, and back to configured
 * after a new link. At each step it checks which validator and time fields survive.
 */
package cn.norlator.store;

import static org.junit.jupiter.api.Assertions.*;

import cn.norlator.core.ProductDefinitions;
import cn.norlator.store.BlackboardCalendarSubscriptionRepository.Status;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Optional;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlackboardCalendarSubscriptionRepositoryTest {
    @Test
    void statusFollowsSyncOutcomesAndOnlyANewLinkOrGoodFetchLiftsActionRequired(@TempDir Path root) {
        try (LocalDatabase database = new LocalDatabase(root, ProductDefinitions.STUDENT)) {
            database.initialize().join();
            var subscription = new BlackboardCalendarSubscriptionRepository(database);
            Instant t = Instant.parse("2026-09-01T08:00:00Z");
            assertFalse(subscription.state().configured());
            assertEquals(Status.NOT_CONFIGURED, subscription.state().status());

            subscription.markConfigured(t);
            assertEquals(Status.CONFIGURED, subscription.state().status());
            // The etag is stored exactly as given, quotes included, and a null last-modified reads
            // back as empty.
            subscription.markActive("\"v1\"", null, t.plusSeconds(1));
            var active = subscription.state();
            assertEquals(Status.ACTIVE, active.status());
            assertEquals(Optional.of("\"v1\""), active.etag());
            assertEquals(Optional.empty(), active.lastModified());

            // A retryable failure keeps the validators and the last verification.
            subscription.markFailure("CALENDAR_HTTP_503", false, t.plusSeconds(2));
            var stale = subscription.state();
            assertEquals(Status.STALE, stale.status());
            assertEquals(active.etag(), stale.etag());
            assertEquals(Optional.of(t.plusSeconds(1)), stale.lastVerifiedAt());
            assertEquals(Optional.of(t.plusSeconds(2)), stale.lastCheckedAt());
            // A not-modified answer counts as a good fetch: it renews lastVerifiedAt and returns
            // the status to ACTIVE.
            subscription.markNotModified(t.plusSeconds(3));
            assertEquals(Optional.of(t.plusSeconds(3)), subscription.state().lastVerifiedAt());
            assertEquals(Status.ACTIVE, subscription.state().status());

            subscription.markFailure("CALENDAR_ACCESS_REVOKED", true, t.plusSeconds(4));
            // A later failure flagged false does not lower ACTION_REQUIRED back to STALE.
            subscription.markFailure("CALENDAR_SYNC_FAILED", false, t.plusSeconds(5));
            assertEquals(Status.ACTION_REQUIRED, subscription.state().status());
            // Configuring again clears the old etag but keeps the last verification time from the
            // not-modified check.
            subscription.markConfigured(t.plusSeconds(6));
            var renewed = subscription.state();
            assertEquals(Status.CONFIGURED, renewed.status());
            assertEquals(Optional.empty(), renewed.etag());
            assertEquals(Optional.of(t.plusSeconds(3)), renewed.lastVerifiedAt());
        }
    }
}
