package cn.norlator.store;

import static cn.norlator.store.StoreSql.instant;
import static cn.norlator.store.StoreSql.update;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

/**
 * Retention of imported originals. An asset past its expiry is first put up for a seven-day review;
 * unless the student pins it in that time its original is then released for deletion and the asset
 * becomes unavailable. Completion evidence is held and never expires.
 */
public final class RetentionRepository {
    public record Review(String assetId, String title, boolean pinned, Instant reviewUntil) {}

    public record PurgeCandidate(String assetId, String encryptedRelativePath) {}

    private static final Duration REVIEW_PERIOD = Duration.ofDays(7);
    /**
     * Pinned or held assets never come due, and a finalised review is never finalised again.
     */
    private static final String DUE = " review_until<=? AND pinned=0 AND held=0 AND finalized_at IS NULL";

    private final LocalDatabase database;

    public RetentionRepository(LocalDatabase database) {
        this.database = database;
    }

    /** Reviews still open, the earliest deadline first; pinned ones stay listed so they can be unpinned. */
    public List<Review> pendingReviews() {
        // The inner join skips retention rows whose asset no longer exists.
        return StoreSql.read(database, "SELECT r.asset_id,a.title,r.pinned,r.review_until FROM asset_retention r"
                        + " JOIN learning_assets a ON a.id=r.asset_id WHERE r.review_until IS NOT NULL"
                        + " AND r.finalized_at IS NULL ORDER BY r.review_until",
                rows -> new Review(rows.getString(1), rows.getString(2), rows.getBoolean(3), instant(rows, 4)));
    }

    public void pin(String assetId, boolean pinned) {
        // A pin can exist before any review; it has no deadline, so it is not listed until a
        // review opens.
        StoreSql.write(database, c -> update(c, "INSERT INTO asset_retention(asset_id,pinned) VALUES (?,?)"
                + " ON CONFLICT(asset_id) DO UPDATE SET pinned=excluded.pinned", assetId, pinned));
    }

    /** The file handed in as proof of a completed task must outlive any expiry. */
    public void holdCompletionEvidence(String assetId) {
        // A held asset is never given a review and never matches DUE.
        StoreSql.write(database, c -> update(c, "INSERT INTO asset_retention(asset_id,held) VALUES (?,1)"
                + " ON CONFLICT(asset_id) DO UPDATE SET held=1", assetId));
    }

    /** Opens a review for each available asset that has expired by now and has none yet. */
    public void prepareExpiredReviews(Instant now) {
        // The WHERE keeps an open review's deadline and never reopens a closed one. Expiry at now
        // gives a deadline of now plus 7 days.
        StoreSql.write(database, c -> update(c, "INSERT INTO asset_retention(asset_id,review_until)"
                + " SELECT a.id,? FROM learning_assets a WHERE a.available=1 AND a.expires_at<=?"
                + " ON CONFLICT(asset_id) DO UPDATE SET review_until=excluded.review_until"
                + " WHERE review_until IS NULL AND held=0", now.plus(REVIEW_PERIOD), now));
    }

    /** Closes the reviews whose time is up without a pin: their assets become unavailable. */
    public void finalizeDue(Instant now) {
        StoreSql.write(database, c -> {
            // Assets are marked unavailable first, because the next statement changes the rows DUE
            // selects; in the other order this would match nothing.
            update(c, "UPDATE learning_assets SET available=0 WHERE id IN (SELECT asset_id FROM asset_retention"
                    + " WHERE" + DUE + ")", now);
            // now is bound twice: once as finalized_at and once for review_until<=now.
            return update(c, "UPDATE asset_retention SET finalized_at=? WHERE" + DUE, now, now);
        });
    }

    /** Originals whose review closed; deleting a file already gone is harmless, so they stay listed. */
    public List<PurgeCandidate> purgeCandidates() {
        return StoreSql.read(database, "SELECT r.asset_id,a.encrypted_relative_path FROM asset_retention r"
                        + " JOIN learning_assets a ON a.id=r.asset_id WHERE r.finalized_at IS NOT NULL"
                        + " AND a.encrypted_relative_path IS NOT NULL",
                rows -> new PurgeCandidate(rows.getString(1), rows.getString(2)));
    }
}
