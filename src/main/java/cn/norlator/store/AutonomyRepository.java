package cn.norlator.store;

import static cn.norlator.store.StoreSql.instant;
import static cn.norlator.store.StoreSql.query;
import static cn.norlator.store.StoreSql.update;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Optional;
import java.util.UUID;

/**
 * The unattended-run acceptance record: one run, with at most one checkpoint a day that the
 * background sync writes. A day without a checkpoint between two that have one is a gap that nothing
 * in the record explains; the run passes only without such gaps.
 */
public final class AutonomyRepository {
    /** lastCheckpointAt is null before the first checkpoint. */
    public record Run(String id, Instant startedAt, Instant lastCheckpointAt, int unexplainedGaps) {}

    // Each gap counts once, however many days it spans: a checkpoint day after the run's first one
    // whose previous day has no checkpoint.
    private static final String RUN = "SELECT r.id, r.started_at, (SELECT max(at) FROM autonomy_checkpoints k"
            + " WHERE k.run_id=r.id), (SELECT count(*) FROM autonomy_checkpoints k WHERE k.run_id=r.id"
            + " AND k.day>(SELECT min(day) FROM autonomy_checkpoints f WHERE f.run_id=r.id) AND NOT EXISTS"
            + " (SELECT 1 FROM autonomy_checkpoints p WHERE p.run_id=r.id AND p.day=date(k.day,'-1 day')))"
            + " FROM autonomy_runs r ORDER BY r.started_at DESC LIMIT 1";

    private final LocalDatabase database;

    public AutonomyRepository(LocalDatabase database) {
        this.database = database;
    }

    /** The run in progress; a run never ends, so this is the latest one. */
    public Optional<Run> active() {
        // Reads only; unlike beginOrResume it never creates a run.
        return database.read(AutonomyRepository::latest);
    }

    /** Keeps the existing run across restarts and starts one at {@code now} only when there is none. */
    public Run beginOrResume(Instant now) {
        // The lookup and the insert share one write, so an existing run is found before a new one
        // is made.
        return StoreSql.write(database, c -> {
            Optional<Run> run = latest(c);
            if (run.isPresent()) return run.get();
            String id = "autonomy-" + UUID.randomUUID();
            update(c, "INSERT INTO autonomy_runs(id,started_at) VALUES (?,?)", id, now);
            // A new run has no checkpoint yet, hence a null last time and no gaps.
            return new Run(id, now, null, 0);
        });
    }

    public long checkpointCount(String runId) {
        // At most one row per day, so this is the number of days with a checkpoint.
        return StoreSql.read(database, "SELECT count(*) FROM autonomy_checkpoints WHERE run_id=?",
                rows -> rows.getLong(1), runId).getFirst();
    }

    /** A later checkpoint on the same day replaces that day's earlier one. */
    public void checkpoint(String runId, LocalDate day, Instant at, String databaseMode, String blackboardState,
                           int pendingReviews, int failures, int manualInterventions, String detailsJson) {
        // A second call for the same run and day overwrites that day's time, counts and details.
        StoreSql.write(database, c -> update(c, "INSERT OR REPLACE INTO autonomy_checkpoints(run_id,day,at,"
                        + "database_mode,blackboard_state,pending_reviews,failures,manual_interventions,details_json)"
                        + " VALUES (?,?,?,?,?,?,?,?,?)", runId, day, at, databaseMode, blackboardState, pendingReviews,
                failures, manualInterventions, detailsJson));
    }

    private static Optional<Run> latest(Connection c) throws SQLException {
        // Example: checkpoints on days 1, 2, 5, 6 and 9 give 2 gaps, at days 5 and 9; days 3 to 4
        // count once.
        return query(c, RUN, rows -> new Run(rows.getString(1), instant(rows, 2), instant(rows, 3), rows.getInt(4)))
                .stream().findFirst();
    }
}
