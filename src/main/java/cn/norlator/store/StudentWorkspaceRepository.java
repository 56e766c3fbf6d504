package cn.norlator.store;

import static cn.norlator.store.StoreSql.instant;
import static cn.norlator.store.StoreSql.query;
import static cn.norlator.store.StoreSql.update;

import cn.norlator.core.ProductId;
import cn.norlator.core.student.Assignment;
import cn.norlator.core.student.ConnectorPort;
import cn.norlator.core.student.CourseProcessingPolicy;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * What arrives from the connectors and what the student does with it: connector profiles and
 * cursors, the review inbox, assignments, mail threads, notification settings, background job
 * status, reminders and calendar bindings.
 *
 * <p>A review is PENDING until the student dismisses, archives, processes or accepts it (or an
 * assignment is made from it automatically); a snoozed review stays PENDING but is hidden until its
 * time. Only processing can be undone, within the window it was given.
 */
public final class StudentWorkspaceRepository {
    /**
     * createdAt is when the source item was first observed. Reading the same item again keeps it
     * (see addReviewCandidate).
     */
    public record ReviewItem(String id, String connectorId, String kind, String stableSourceId, String title,
                             String detailsJson, Instant createdAt) {}

    /** permissionState is a ConnectorPort.PermissionState name; safeErrorCode is null while the last sync went well. */
    public record ConnectorProfile(String id, ConnectorPort.Kind kind, String displayName, boolean enabled,
                                   String permissionState, String nonSecretConfigJson, String safeErrorCode,
                                   Instant lastSuccessAt) {}

    /** quietStart and quietEnd are ISO local times such as "23:00". */
    public record NotificationPreferences(boolean mailSentinelEnabled, boolean syncPaused, int intervalMinutes,
                                          String quietStart, String quietEnd, boolean startupPrompted) {}

    /** Identity of a mail as its provider and its headers give it; the id lists hold angle-bracketed ids. */
    public record MailReviewMetadata(String reviewId, String accountKey, String providerId, String providerThread,
                                     String rfcMessageId, String fromAddress, String fromName, String rawHash,
                                     List<String> inReplyTo, List<String> references) {}

    public record LinkedMessageAssignment(String assignmentId, String title, String courseId, Instant dueAt,
                                          boolean graded) {}

    /** lastDueAt is the last deadline the thread named, null while none did. */
    public record AcademicMessageThread(String latestReviewId, String lastTitle, Instant lastDueAt) {}

    public record CalendarBinding(String connectorId, String remoteCalendarId, String name, String scope) {}

    public record WindowsReminder(String assignmentId, String title, Instant dueAt) {}

    /** sourceKind is the task's source kind (CALENDAR_FIXED, CLASS_PREP_PLAN, CLASS_REVIEW_PLAN, ...). */
    public record ScheduledWindowsReminder(String blockId, String title, String sourceKind, Instant startsAt) {}

    public record BackgroundJobStatus(String name, String state, Instant lastStartedAt, Instant lastSucceededAt,
                                      Instant nextRunAt, String lastFailure, int failures, boolean actionRequired,
                                      Instant updatedAt) {}

    public record MailNotification(String reviewId, String title, String detailsJson) {}

    /**
     * Mail sentinel on, sync not paused, a 15-minute interval, quiet hours 23:00 to 08:00 and the
     * startup prompt not yet shown.
     */
    private static final NotificationPreferences DEFAULT_NOTIFICATIONS =
            new NotificationPreferences(true, false, 15, "23:00", "08:00", false);
    /**
     * The column order is what review() reads by position. Callers append "WHERE" directly, so the
     * trailing space is needed.
     */
    private static final String REVIEW = "SELECT id,connector_id,kind,stable_source_id,title,details_json,created_at"
            + " FROM review_items ";
    /**
     * The one parameter is the current time. A snooze ending exactly now already shows the review.
     * Callers splice this between WHERE or AND and ORDER BY, so the spaces on both sides are
     * needed.
     */
    private static final String VISIBLE = " state='PENDING' AND (snoozed_until IS NULL OR snoozed_until<=?) ";
    /**
     * The column order is what connector() reads by position; config_json feeds
     * nonSecretConfigJson.
     */
    private static final String CONNECTOR = "SELECT id,kind,display_name,enabled,permission_state,config_json,"
            + "safe_error_code,last_success_at FROM connector_profiles ";
    /**
     * The column order is what assignment() reads by position.
     */
    private static final String ASSIGNMENT = "SELECT id,course_id,source_id,title,instructions,rubric,due_at,"
            + "submission_requirements,state,graded FROM assignments ";
    // The review's own assignment first, else one that another message of its thread was accepted as.
    private static final String LINKED = "SELECT a.id,a.title,a.course_id,a.due_at,a.graded FROM review_items r"
            + " JOIN review_items l ON l.id=r.id OR l.correlation_key=r.correlation_key"
            + " JOIN assignments a ON a.id=l.assignment_id WHERE r.id=? ORDER BY l.id=r.id DESC, l.acted_at DESC LIMIT 1";
    // A task stays open until one of its completions stands (see StudentDataRepository).
    private static final String OPEN_TASK = " NOT EXISTS (SELECT 1 FROM task_completions c WHERE c.task_id=%s"
            + " AND c.undone_at IS NULL) ";

    private final LocalDatabase database;
    private final PreferenceStore preferences;

    public StudentWorkspaceRepository(LocalDatabase database) {
        this.database = database;
        this.preferences = new PreferenceStore(database, ProductId.STUDENT);
    }

    // ---- Connectors ----

    /** In the order they were first created. */
    public List<ConnectorProfile> connectors() {
        // rowid follows insertion. ensureConnector never rewrites an existing row, so a profile
        // keeps its place.
        return StoreSql.read(database, CONNECTOR + "ORDER BY rowid", StudentWorkspaceRepository::connector);
    }

    /** A new profile starts off, unconfigured, with an empty config; an existing one is left as it is. */
    public void ensureConnector(String id, ConnectorPort.Kind kind, String displayName) {
        // Only the id decides a conflict. Calling again with another kind or display name changes
        // nothing.
        write(c -> update(c, "INSERT INTO connector_profiles(id,kind,display_name,enabled,permission_state,config_json)"
                        + " VALUES (?,?,?,0,?,'{}') ON CONFLICT(id) DO NOTHING", id, kind, displayName,
                ConnectorPort.PermissionState.NOT_CONFIGURED));
    }

    /** An error code belongs to the permission it arose under, so a new permission state clears it. */
    public void configureConnector(String id, boolean enabled, String permissionState, String nonSecretConfigJson) {
        // The CASE reads the stored permission_state from before this UPDATE. The same state keeps
        // the error code; a different one sets it to NULL. permissionState is bound twice, once
        // for the CASE and once for the SET.
        write(c -> update(c, "UPDATE connector_profiles SET enabled=?, safe_error_code=CASE WHEN permission_state=?"
                        + " THEN safe_error_code END, permission_state=?, config_json=? WHERE id=?", enabled,
                permissionState, permissionState, nonSecretConfigJson, id));
    }

    /** The next sync of the connector reads its source from the beginning. */
    public void clearConnectorCursor(String id) {
        write(c -> update(c, "UPDATE connector_profiles SET cursor=NULL WHERE id=?", id));
    }

    public Optional<String> connectorCursor(String id) {
        // A cleared cursor and an unknown id both come back empty.
        return StoreSql.read(database, "SELECT cursor FROM connector_profiles WHERE id=? AND cursor IS NOT NULL",
                rows -> rows.getString(1), id).stream().findFirst();
    }

    /** The cursor stays, so the next sync retries from the same place; a null permission state keeps the stored one. */
    public void recordConnectorFailure(String id, String safeCode, String permissionState) {
        // Neither the cursor nor last_success_at changes.
        write(c -> update(c, "UPDATE connector_profiles SET safe_error_code=?,"
                + " permission_state=coalesce(?, permission_state) WHERE id=?", safeCode, permissionState, id));
    }

    public void recordConnectorSuccess(String id, String nextCursor) {
        // The error is cleared and the cursor advanced in one statement. A null nextCursor stores
        // NULL, which connectorCursor reports as empty.
        write(c -> update(c, "UPDATE connector_profiles SET cursor=?, safe_error_code=NULL, last_success_at=?"
                + " WHERE id=?", nextCursor, Instant.now(), id));
    }

    /** True only for the first claim of the marker in this database, so a one-off step runs once. */
    public boolean claimMaintenanceMarker(String marker) {
        // A count of 1 means this call inserted the marker. An existing name is skipped by DO
        // NOTHING and counts 0.
        return write(c -> update(c, "INSERT INTO maintenance_markers(name,claimed_at) VALUES (?,?)"
                + " ON CONFLICT(name) DO NOTHING", marker, Instant.now())) == 1;
    }

    // ---- Course processing policy ----

    /** Without a saved policy a course stays local and has no recording permission. */
    public CourseProcessingPolicy policy(String courseId) {
        // Rules are stored one per line. valueOf throws if the stored cloud policy is not a
        // CloudPolicy name.
        return StoreSql.read(database, "SELECT cloud_policy,trusted_task_rules,recording_authorized,recording_basis"
                        + " FROM course_processing_policies WHERE course_id=?",
                rows -> new CourseProcessingPolicy(courseId,
                        CourseProcessingPolicy.CloudPolicy.valueOf(rows.getString(1)), lines(rows.getString(2)),
                        rows.getBoolean(3), rows.getString(4)), courseId)
                .stream().findFirst().orElseGet(() -> new CourseProcessingPolicy(courseId,
                        CourseProcessingPolicy.CloudPolicy.LOCAL_ONLY, List.of(), false, null));
    }

    public void savePolicy(CourseProcessingPolicy policy) {
        // INSERT OR REPLACE rewrites the whole row, so every field is supplied. A rule must not
        // hold a newline: rules are joined on "\n" here and split on it in lines().
        write(c -> update(c, "INSERT OR REPLACE INTO course_processing_policies(course_id,cloud_policy,"
                        + "trusted_task_rules,recording_authorized,recording_basis) VALUES (?,?,?,?,?)",
                policy.courseId(), policy.cloudPolicy(), String.join("\n", policy.trustedTaskRules()),
                policy.recordingAuthorized(), policy.recordingAuthorizationBasis()));
    }

    // ---- Reviews ----

    /** Reviews waiting for the student and not snoozed past now, newest first. */
    public List<ReviewItem> pendingReview() {
        // rowid breaks ties on created_at so the order is stable. The bound parameter is now, for
        // VISIBLE.
        return StoreSql.read(database, REVIEW + "WHERE" + VISIBLE + "ORDER BY created_at DESC, rowid DESC",
                StudentWorkspaceRepository::review, Instant.now());
    }

    /** Mail reviews in every state, newest first: the history that sender trust and contacts rest on. */
    public List<ReviewItem> recentMailReviews(int limit) {
        return StoreSql.read(database, REVIEW + "WHERE kind='MAIL_CANDIDATE' ORDER BY created_at DESC, rowid DESC"
                + " LIMIT ?", StudentWorkspaceRepository::review, limit);
    }

    /**
     * Review ids are derived from the source item, so reading an item again updates its text but
     * keeps what the student already did with it.
     */
    public void addReviewCandidate(String reviewId, String profileId, String kind, String stableSourceId,
                                   String title, String detailsJson, Instant observedAt) {
        // On conflict only title and details change. State, connector, created_at, snooze and
        // links stay as the first read left them.
        write(c -> update(c, "INSERT INTO review_items(id,connector_id,kind,stable_source_id,title,details_json,"
                        + "created_at,state) VALUES (?,?,?,?,?,?,?,'PENDING') ON CONFLICT(id) DO UPDATE SET"
                        + " title=excluded.title, details_json=excluded.details_json", reviewId, profileId, kind,
                stableSourceId, title, detailsJson, observedAt));
    }

    /** archive keeps the source as handled material; otherwise the review is dismissed as not relevant. */
    public void review(String id, boolean archive) {
        // Unlike processReview this has no state guard. Clearing undo_until means the review can
        // no longer be undone.
        write(c -> update(c, "UPDATE review_items SET state=?, acted_at=?, undo_until=NULL WHERE id=?",
                archive ? "ARCHIVED" : "DISMISSED", Instant.now(), id));
    }

    public void dismissPendingReviews(List<String> ids) {
        // Only reviews still PENDING change, so accepted, processed or already handled ones keep
        // their state. An empty list writes nothing.
        write(c -> {
            for (String id : ids) {
                update(c, "UPDATE review_items SET state='DISMISSED', acted_at=? WHERE id=? AND state='PENDING'",
                        Instant.now(), id);
            }
            return ids.size();
        });
    }

    public void snoozeReview(String id, Instant until) {
        // Only the snooze time changes. The review stays PENDING and VISIBLE hides it until then;
        // a null until shows it again at once.
        write(c -> update(c, "UPDATE review_items SET snoozed_until=? WHERE id=?", until, id));
    }

    /** The review leaves the inbox; undoReviewAction can bring it back until now + undoWindow. */
    public void processReview(String id, Instant now, Duration undoWindow) {
        // Only a PENDING review is processed, so a second call does not extend the window.
        // Example: now 10:00 with a 5-minute window gives undo_until 10:05.
        write(c -> update(c, "UPDATE review_items SET state='PROCESSED', acted_at=?, undo_until=?"
                + " WHERE id=? AND state='PENDING'", now, now.plus(undoWindow), id));
    }

    /** False when the review was not processed or its undo window has closed. */
    public boolean undoReviewAction(String id, Instant now) {
        // The >= comparison lets the undo still work at exactly the window's end (10:05 in the
        // example above).
        return write(c -> update(c, "UPDATE review_items SET state='PENDING', acted_at=NULL, undo_until=NULL"
                + " WHERE id=? AND state='PROCESSED' AND undo_until>=?", id, now)) == 1;
    }

    // ---- Assignments ----

    /** Soonest due first. */
    public List<Assignment> assignments() {
        // id orders assignments that share a deadline.
        return StoreSql.read(database, ASSIGNMENT + "ORDER BY due_at, id", StudentWorkspaceRepository::assignment);
    }

    public void saveAssignment(Assignment assignment) {
        write(c -> upsertAssignment(c, assignment));
    }

    /**
     * Saves the assignment and links the review to it; the review leaves the inbox. With a
     * correlation key, later messages of the same thread find this assignment as theirs.
     */
    public void acceptReviewAsAssignment(String reviewId, Assignment assignment, String correlationKey) {
        // Both writes run in the same write callback. A null correlationKey keeps whatever key the
        // review already had.
        write(c -> {
            upsertAssignment(c, assignment);
            return update(c, "UPDATE review_items SET assignment_id=?, correlation_key=coalesce(?, correlation_key),"
                            + " state='ACCEPTED', acted_at=?, undo_until=NULL WHERE id=?", assignment.id(),
                    correlationKey, Instant.now(), reviewId);
        });
    }

    /**
     * An assignment a connector found in a source item, kept up to date with the item. The
     * student's own decision wins: when they already dismissed or accepted the item's review,
     * nothing is written and false is returned.
     */
    public boolean upsertAutoAssignmentFromReview(String kind, String stableSourceId, Assignment assignment) {
        return write(c -> {
            // Any review of the same source item that was dismissed or accepted blocks the write.
            // Archived, processed or pending ones do not.
            if (!query(c, "SELECT 1 FROM review_items WHERE kind=? AND stable_source_id=?"
                    + " AND state IN ('DISMISSED','ACCEPTED')", rows -> 1, kind, stableSourceId).isEmpty()) return false;
            upsertAssignment(c, assignment);
            // Only a PENDING review becomes AUTO; every review of the item gets the link. With no
            // review for the item, the assignment is still saved and true is returned.
            update(c, "UPDATE review_items SET assignment_id=?, state=CASE state WHEN 'PENDING' THEN 'AUTO'"
                    + " ELSE state END, acted_at=? WHERE kind=? AND stable_source_id=?", assignment.id(), Instant.now(),
                    kind, stableSourceId);
            return true;
        });
    }

    public Optional<LinkedMessageAssignment> linkedMessageAssignment(String reviewId) {
        // Empty when the review id is unknown or neither it nor its thread has an assignment.
        return StoreSql.read(database, LINKED, rows -> new LinkedMessageAssignment(rows.getString(1),
                rows.getString(2), rows.getString(3), instant(rows, 4), rows.getBoolean(5)), reviewId)
                .stream().findFirst();
    }

    /**
     * The newest review behind a planned task ("task-" + assignment id): one linked to the
     * assignment or read from its source item, or a later message of the same thread.
     */
    public Optional<ReviewItem> reviewSourceForTask(String taskId) {
        // Example: "task-a1" looks up assignment "a1". An id without the prefix is taken as the
        // assignment id itself.
        String assignmentId = taskId.startsWith("task-") ? taskId.substring("task-".length()) : taskId;
        // l holds reviews tied to the assignment by link or by source item. The search widens to
        // reviews sharing their correlation key, and the newest wins. A NULL key matches nothing
        // in IN, so reviews without a thread count only through l.
        return StoreSql.read(database, "WITH l AS (SELECT r.id,r.correlation_key FROM review_items r"
                        + " JOIN assignments a ON a.id=? WHERE r.assignment_id=a.id OR r.stable_source_id=a.source_id) "
                        + REVIEW + "WHERE id IN (SELECT id FROM l) OR correlation_key IN (SELECT correlation_key FROM l)"
                        + " ORDER BY created_at DESC, rowid DESC LIMIT 1", StudentWorkspaceRepository::review, assignmentId)
                .stream().findFirst();
    }

    /** The student confirmed what a later message changed: the linked assignment takes it, and this review is handled. */
    public void updateLinkedMessageAssignment(String reviewId, String title, Instant dueAt) {
        write(c -> {
            // Reusing LINKED changes the same assignment that linkedMessageAssignment shows.
            List<String> linked = query(c, LINKED, rows -> rows.getString(1), reviewId);
            // With nothing linked, neither the assignment nor the review is touched, and the
            // review stays in the inbox.
            if (linked.isEmpty()) return 0;
            update(c, "UPDATE assignments SET title=?, due_at=? WHERE id=?", title, dueAt, linked.getFirst());
            // The direct link makes this assignment rank first in LINKED for this review
            // afterwards.
            return update(c, "UPDATE review_items SET assignment_id=?, state='ACCEPTED', acted_at=?, undo_until=NULL"
                    + " WHERE id=?", linked.getFirst(), Instant.now(), reviewId);
        });
    }

    // ---- Academic message threads ----

    public Optional<AcademicMessageThread> academicMessageThread(String correlationKey) {
        return StoreSql.read(database, "SELECT latest_review_id,last_title,last_due_at FROM academic_message_threads"
                        + " WHERE correlation_key=?", rows -> new AcademicMessageThread(rows.getString(1),
                        rows.getString(2), instant(rows, 3)), correlationKey).stream().findFirst();
    }

    /**
     * Mail may be read out of order, so an older message never replaces the latest one; a message
     * without a deadline keeps the thread's last known deadline for comparing the next one.
     */
    public void recordAcademicMessageThread(String correlationKey, String reviewId, String title, Instant dueAt,
                                            Instant observedAt) {
        write(c -> {
            // The key is set even when the thread row below is not updated, so an older message
            // still joins its thread.
            update(c, "UPDATE review_items SET correlation_key=? WHERE id=?", correlationKey, reviewId);
            // The WHERE on DO UPDATE skips a message seen before the stored one; equal times let
            // this call win. Example: stored 10:00, a 09:00 message changes nothing, a 10:00 one
            // replaces the title and review id.
            return update(c, "INSERT INTO academic_message_threads(correlation_key,latest_review_id,last_title,"
                            + "last_due_at,last_seen_at) VALUES (?,?,?,?,?) ON CONFLICT(correlation_key) DO UPDATE SET"
                            + " latest_review_id=excluded.latest_review_id, last_title=excluded.last_title,"
                            + " last_due_at=coalesce(excluded.last_due_at, last_due_at), last_seen_at=excluded.last_seen_at"
                            + " WHERE excluded.last_seen_at>=last_seen_at", correlationKey, reviewId, title, dueAt,
                    observedAt);
        });
    }

    // ---- Mail normalization ----

    public void beginMailNormalizationBackfill(int version) {
        // Beginning a version twice keeps the first started_at.
        write(c -> update(c, "INSERT INTO mail_normalization_backfills(version,started_at) VALUES (?,?)"
                + " ON CONFLICT(version) DO NOTHING", version, Instant.now()));
    }

    /**
     * Mail reviews not yet normalized to the version, oldest first. Once a backfill to that version
     * has completed there is nothing left to find: newer mail is normalized as it arrives.
     */
    public List<ReviewItem> mailReviewsNeedingNormalization(int version, int limit) {
        // The first NOT EXISTS empties the result once any backfill at this version or higher has
        // completed. The second skips reviews already normalized at this version or higher.
        // Example: a review stored at version 2 is returned for 3, not for 2.
        return StoreSql.read(database, REVIEW + "WHERE kind='MAIL_CANDIDATE' AND NOT EXISTS (SELECT 1 FROM"
                        + " mail_normalization_backfills b WHERE b.version>=? AND b.completed_at IS NOT NULL)"
                        + " AND NOT EXISTS (SELECT 1 FROM mail_review_identities m WHERE m.review_id=review_items.id"
                        + " AND m.version>=?) ORDER BY created_at, rowid LIMIT ?",
                StudentWorkspaceRepository::review, version, version, limit);
    }

    public void completeMailNormalizationBackfill(int version) {
        // completed_at is set only on a row that beginMailNormalizationBackfill created. Without
        // it nothing is marked.
        write(c -> update(c, "UPDATE mail_normalization_backfills SET completed_at=? WHERE version=?",
                Instant.now(), version));
    }

    public void normalizeMailReview(MailReviewMetadata metadata, int version) {
        // The id lists are joined with single spaces, and an empty list stores an empty string.
        // The stored version is what mailReviewsNeedingNormalization compares against.
        write(c -> update(c, "INSERT OR REPLACE INTO mail_review_identities(review_id,account_key,provider_id,"
                        + "provider_thread,rfc_message_id,from_address,from_name,raw_hash,in_reply_to,reference_ids,"
                        + "version) VALUES (?,?,?,?,?,?,?,?,?,?,?)", metadata.reviewId(), metadata.accountKey(),
                metadata.providerId(), metadata.providerThread(), metadata.rfcMessageId(), metadata.fromAddress(),
                metadata.fromName(), metadata.rawHash(), String.join(" ", metadata.inReplyTo()),
                String.join(" ", metadata.references()), version));
    }

    // ---- Notifications and background jobs ----

    /** Until saved: the mail sentinel on every 15 minutes, quiet from 23:00 to 08:00. */
    public NotificationPreferences notificationPreferences() {
        return preferences.load("notifications", NotificationPreferences.class).orElse(DEFAULT_NOTIFICATIONS);
    }

    /** The preference table stamps its own update time. */
    public void saveNotificationPreferences(NotificationPreferences value, Instant at) {
        preferences.save("notifications", value);
    }

    /** A null start or success time keeps the one recorded before, so a failed or paused run does not erase history. */
    public void backgroundJob(String name, String state, Instant startedAt, Instant succeededAt, Instant nextRunAt,
                              String lastFailure, int failures, boolean actionRequired, Instant updatedAt) {
        // Apart from the two start and success times, every column takes the new value. failures
        // is stored as given, not added to, and a null lastFailure or nextRunAt clears the old
        // one.
        write(c -> update(c, "INSERT INTO background_jobs(name,state,last_started_at,last_succeeded_at,next_run_at,"
                        + "last_failure,failures,action_required,updated_at) VALUES (?,?,?,?,?,?,?,?,?)"
                        + " ON CONFLICT(name) DO UPDATE SET state=excluded.state,"
                        + " last_started_at=coalesce(excluded.last_started_at, last_started_at),"
                        + " last_succeeded_at=coalesce(excluded.last_succeeded_at, last_succeeded_at),"
                        + " next_run_at=excluded.next_run_at, last_failure=excluded.last_failure,"
                        + " failures=excluded.failures, action_required=excluded.action_required,"
                        + " updated_at=excluded.updated_at", name, state, startedAt, succeededAt, nextRunAt,
                lastFailure, failures, actionRequired, updatedAt));
    }

    public List<BackgroundJobStatus> backgroundJobs() {
        return StoreSql.read(database, "SELECT name,state,last_started_at,last_succeeded_at,next_run_at,last_failure,"
                        + "failures,action_required,updated_at FROM background_jobs ORDER BY name",
                rows -> new BackgroundJobStatus(rows.getString(1), rows.getString(2), instant(rows, 3),
                        instant(rows, 4), instant(rows, 5), rows.getString(6), rows.getInt(7), rows.getBoolean(8),
                        instant(rows, 9)));
    }

    /** Mail in the inbox that no notification has announced yet, newest first. */
    public List<MailNotification> mailNotificationsDue() {
        // Uses the same visibility as pendingReview, so snoozed or handled mail is not announced.
        // notified_at limits each mail to one announcement.
        return StoreSql.read(database, "SELECT id,title,details_json FROM review_items WHERE kind='MAIL_CANDIDATE'"
                        + " AND notified_at IS NULL AND" + VISIBLE + "ORDER BY created_at DESC, rowid DESC",
                rows -> new MailNotification(rows.getString(1), rows.getString(2), rows.getString(3)), Instant.now());
    }

    public void markMailNotificationDelivered(String reviewId, Instant at) {
        write(c -> update(c, "UPDATE review_items SET notified_at=? WHERE id=?", at, reviewId));
    }

    // ---- Reminders ----

    /**
     * Assignments due within [from, to] whose task is not done and whose current deadline has not
     * been announced; a moved deadline is announced again.
     */
    public List<WindowsReminder> windowsRemindersDue(Instant from, Instant to) {
        // Both bounds are inclusive. A delivery counts only if it was recorded at the current
        // due_at, so a moved deadline no longer matches its old delivery row.
        return StoreSql.read(database, "SELECT a.id,a.title,a.due_at FROM assignments a WHERE a.due_at>=?"
                        + " AND a.due_at<=? AND" + OPEN_TASK.formatted("'task-' || a.id")
                        + "AND NOT EXISTS (SELECT 1 FROM reminder_deliveries d WHERE d.kind='ASSIGNMENT'"
                        + " AND d.item_id=a.id AND d.at=a.due_at) ORDER BY a.due_at",
                rows -> new WindowsReminder(rows.getString(1), rows.getString(2), instant(rows, 3)), from, to);
    }

    public void markWindowsReminderDelivered(String assignmentId, Instant at) {
        // The assignment's own due_at is recorded, matching what windowsRemindersDue compares. OR
        // IGNORE keeps the first delivery of that deadline, and an unknown id inserts nothing.
        write(c -> update(c, "INSERT OR IGNORE INTO reminder_deliveries(kind,item_id,at,delivered_at)"
                + " SELECT 'ASSIGNMENT',id,due_at,? FROM assignments WHERE id=?", at, assignmentId));
    }

    /**
     * Study blocks and classes of open tasks starting up to {@code to}, or started no more than
     * {@code grace} before {@code from}, that were not announced at their current start time.
     */
    public List<ScheduledWindowsReminder> scheduledWindowsRemindersDue(Instant from, Instant to, Duration grace) {
        // The lower bound is from minus grace. Example: from 09:00 with a 10-minute grace includes
        // blocks starting from 08:50.
        return StoreSql.read(database, "SELECT b.id,t.title,t.source_kind,b.planned_start FROM planned_blocks b"
                        + " JOIN student_tasks t ON t.id=b.task_id WHERE b.planned_start>=? AND b.planned_start<=?"
                        + " AND" + OPEN_TASK.formatted("t.id") + "AND NOT EXISTS (SELECT 1 FROM reminder_deliveries d"
                        + " WHERE d.kind='BLOCK' AND d.item_id=b.id AND d.at=b.planned_start) ORDER BY b.planned_start",
                rows -> new ScheduledWindowsReminder(rows.getString(1), rows.getString(2), rows.getString(3),
                        instant(rows, 4)), from.minus(grace), to);
    }

    public void markScheduledWindowsReminderDelivered(ScheduledWindowsReminder reminder, Instant at) {
        // The start the reminder was read with is recorded, so a block moved since comes up again
        // at its new start.
        write(c -> update(c, "INSERT OR IGNORE INTO reminder_deliveries(kind,item_id,at,delivered_at)"
                + " VALUES ('BLOCK',?,?,?)", reminder.blockId(), reminder.startsAt(), at));
    }

    // ---- Calendar bindings ----

    public Optional<CalendarBinding> calendarBinding(String connectorId) {
        return StoreSql.read(database, "SELECT connector_id,remote_calendar_id,name,scope FROM calendar_bindings"
                        + " WHERE connector_id=?", rows -> new CalendarBinding(rows.getString(1), rows.getString(2),
                        rows.getString(3), rows.getString(4)), connectorId).stream().findFirst();
    }

    public void saveCalendarBinding(String connectorId, String remoteCalendarId, String name, String scope) {
        write(c -> update(c, "INSERT OR REPLACE INTO calendar_bindings(connector_id,remote_calendar_id,name,scope)"
                + " VALUES (?,?,?,?)", connectorId, remoteCalendarId, name, scope));
    }

    // ---- Helpers ----

    private <T> T write(LocalDatabase.SqlFunction<T> function) {
        return StoreSql.write(database, function);
    }

    /**
     * Every column is overwritten on conflict, so a field left null in the Assignment clears the
     * stored value.
     */
    private static int upsertAssignment(Connection c, Assignment a) throws SQLException {
        return update(c, "INSERT INTO assignments(id,course_id,source_id,title,instructions,rubric,due_at,"
                        + "submission_requirements,state,graded) VALUES (?,?,?,?,?,?,?,?,?,?) ON CONFLICT(id) DO UPDATE"
                        + " SET course_id=excluded.course_id, source_id=excluded.source_id, title=excluded.title,"
                        + " instructions=excluded.instructions, rubric=excluded.rubric, due_at=excluded.due_at,"
                        + " submission_requirements=excluded.submission_requirements, state=excluded.state,"
                        + " graded=excluded.graded", a.id(), a.courseId(),
                a.sourceId(), a.title(), a.instructions(), a.rubric(), a.dueAt(), a.submissionRequirements(),
                a.state(), a.graded());
    }

    private static ReviewItem review(java.sql.ResultSet rows) throws SQLException {
        return new ReviewItem(rows.getString(1), rows.getString(2), rows.getString(3), rows.getString(4),
                rows.getString(5), rows.getString(6), instant(rows, 7));
    }

    private static ConnectorProfile connector(java.sql.ResultSet rows) throws SQLException {
        return new ConnectorProfile(rows.getString(1), ConnectorPort.Kind.valueOf(rows.getString(2)),
                rows.getString(3), rows.getBoolean(4), rows.getString(5), rows.getString(6), rows.getString(7),
                instant(rows, 8));
    }

    private static Assignment assignment(java.sql.ResultSet rows) throws SQLException {
        return new Assignment(rows.getString(1), rows.getString(2), rows.getString(3), rows.getString(4),
                rows.getString(5), rows.getString(6), instant(rows, 7), rows.getString(8), rows.getString(9),
                rows.getBoolean(10));
    }

    private static List<String> lines(String joined) {
        // The -1 limit keeps trailing empty entries, so "a\n" reads back as ["a", ""]. Null or
        // empty gives no rules.
        return joined == null || joined.isEmpty() ? List.of() : Arrays.asList(joined.split("\n", -1));
    }
}
