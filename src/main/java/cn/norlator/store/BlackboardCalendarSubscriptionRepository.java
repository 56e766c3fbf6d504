package cn.norlator.store;

import static cn.norlator.store.StoreSql.instant;
import static cn.norlator.store.StoreSql.update;

import java.time.Instant;
import java.util.Optional;

/**
 * Progress of the Blackboard calendar (ICS) subscription; the share link itself lives in the secret
 * store. Kept as one row: NOT_CONFIGURED until a link is saved, then CONFIGURED until the first
 * check, ACTIVE after a verified fetch, STALE after a failure worth retrying (the last schedule
 * stays), ACTION_REQUIRED when only the student can fix it, until a new link or a good fetch.
 */
public final class BlackboardCalendarSubscriptionRepository {
    public enum Status { NOT_CONFIGURED, CONFIGURED, ACTIVE, STALE, ACTION_REQUIRED }

    /** etag and lastModified are the validators of the last verified feed, for a conditional fetch. */
    public record State(boolean configured, Status status, Optional<String> etag, Optional<String> lastModified,
                        Optional<Instant> lastVerifiedAt, Optional<Instant> lastCheckedAt) {}

    private final LocalDatabase database;

    public BlackboardCalendarSubscriptionRepository(LocalDatabase database) {
        this.database = database;
    }

    public State state() {
        // With no row the state is unconfigured, NOT_CONFIGURED, with every optional empty.
        return StoreSql.read(database, "SELECT status,etag,last_modified,last_verified_at,last_checked_at"
                        + " FROM blackboard_calendar_subscription WHERE id=1",
                rows -> new State(true, Status.valueOf(rows.getString(1)), Optional.ofNullable(rows.getString(2)),
                        Optional.ofNullable(rows.getString(3)), Optional.ofNullable(instant(rows, 4)),
                        Optional.ofNullable(instant(rows, 5))))
                .stream().findFirst().orElse(new State(false, Status.NOT_CONFIGURED, Optional.empty(),
                        Optional.empty(), Optional.empty(), Optional.empty()));
    }

    /**
     * A new link starts unchecked: the old link's validators would not fit it. The last verification
     * time stays, since the schedule it verified is still kept.
     */
    public void markConfigured(Instant at) {
        // A saved link always resets to CONFIGURED, even after ACTION_REQUIRED. last_checked_at
        // and last_verified_at keep their values.
        write("INSERT INTO blackboard_calendar_subscription(id,status,updated_at) VALUES (1,'CONFIGURED',?)"
                + " ON CONFLICT(id) DO UPDATE SET status='CONFIGURED', etag=NULL, last_modified=NULL,"
                + " last_error=NULL, updated_at=excluded.updated_at", at);
    }

    /**
     * Validators stay, so a later fetch can still be conditional. A retryable failure does not lift
     * ACTION_REQUIRED: it proves nothing about the link, which only a new link or a good fetch does.
     */
    public void markFailure(String safeCode, boolean actionRequired, Instant at) {
        // The first placeholder is actionRequired. This and the updates below change nothing
        // before markConfigured has created row 1.
        write("UPDATE blackboard_calendar_subscription SET status=CASE WHEN ? OR status='ACTION_REQUIRED'"
                + " THEN 'ACTION_REQUIRED' ELSE 'STALE' END, last_error=?, last_checked_at=?, updated_at=? WHERE id=1",
                actionRequired, safeCode, at, at);
    }

    /** The server confirmed the verified feed is unchanged, which verifies it again. */
    public void markNotModified(Instant at) {
        // The stored validators are kept, as the feed they describe is unchanged.
        write("UPDATE blackboard_calendar_subscription SET status='ACTIVE', last_error=NULL, last_verified_at=?,"
                + " last_checked_at=?, updated_at=? WHERE id=1", at, at, at);
    }

    public void markActive(String etag, String lastModified, Instant at) {
        // The new validators replace the old ones; a missing one is stored as null, so the next
        // fetch cannot use it.
        write("UPDATE blackboard_calendar_subscription SET status='ACTIVE', etag=?, last_modified=?, last_error=NULL,"
                + " last_verified_at=?, last_checked_at=?, updated_at=? WHERE id=1", etag, lastModified, at, at, at);
    }

    private void write(String sql, Object... args) {
        StoreSql.write(database, c -> update(c, sql, args));
    }
}
