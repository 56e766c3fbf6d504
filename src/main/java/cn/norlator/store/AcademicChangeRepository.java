package cn.norlator.store;

import static cn.norlator.store.StoreSql.instant;
import static cn.norlator.store.StoreSql.query;
import static cn.norlator.store.StoreSql.update;

import cn.norlator.core.student.AcademicSourceChangePolicy;
import cn.norlator.core.student.AcademicSourceChangePolicy.DecisionType;
import cn.norlator.core.student.Assignment;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Revisions that school sources (Blackboard pages, course mail) show of an item, and what each did
 * to the student's assignments. A revision that may not change the plan by itself waits, pending,
 * until the student accepts or dismisses it; only the newest revision of an item can be answered.
 */
public final class AcademicChangeRepository {
    /**
     * One reading of a source item; correlationKey groups the readings of one item. A reviewOnly
     * revision is kept as evidence and never acts; sourceManaged means the source keeps the
     * assignment it proposes, so it may move that assignment's deadline.
     */
    public record RevisionInput(String profileId, String correlationKey, String stableSourceId, String sourceHash,
                                String kind, String title, String detailsJson, Optional<Instant> dueAt,
                                Instant observedAt, boolean trustedSource, boolean reviewOnly, boolean sourceManaged,
                                String collectionStatus, boolean partial) {}

    /** oldDueAt is what the source said before (or the assignment's time on first sight), newDueAt what it says now. */
    public record Outcome(DecisionType decision, boolean assignmentChanged, String title, Optional<Instant> oldDueAt,
                          Optional<Instant> newDueAt) {}

    /**
     * A revision as the today page shows it. degraded: the source was read only in part, so the card
     * cannot be acted on. assignmentSourceManaged: accepting moves the assignment to the source's time.
     */
    public record ChangeCard(String revisionId, String connectorId, String title, String changeKind, boolean pending,
                             boolean degraded, boolean planAdjusted, Optional<Instant> oldDueAt,
                             Optional<Instant> newDueAt, Optional<Instant> assignmentDueAt,
                             Optional<String> assignmentId, Optional<String> assignmentTitle,
                             boolean assignmentSourceManaged, Instant observedAt, Optional<String> resolution) {}

    public record ResolutionResult(Status status) {}

    public enum Status { APPLIED, RECORDED_ONLY, DISMISSED, STALE_CARD, NOT_PENDING, NOT_FOUND }

    private record Prior(String stableSourceId, String sourceHash, Instant dueAt) {}

    private record Linked(String id, Instant dueAt) {}

    private record Stored(long rowid, String profileId, String correlationKey, boolean pending, boolean degraded,
                          Instant dueAt, boolean proposal) {}

    private static final String CARD = "SELECT r.id,r.profile_id,r.title,r.change_kind,r.pending,"
            + "r.partial OR r.collection_status<>'COMPLETE',r.plan_adjusted,r.old_due_at,r.due_at,a.due_at,"
            + "r.assignment_id,a.title,p.revision_id IS NOT NULL,r.observed_at,r.resolution FROM academic_revisions r"
            + " LEFT JOIN assignments a ON a.id=r.assignment_id"
            + " LEFT JOIN academic_revision_proposals p ON p.revision_id=r.id";

    private final LocalDatabase database;

    public AcademicChangeRepository(LocalDatabase database) {
        this.database = database;
    }

    /**
     * Records a revision and lets AcademicSourceChangePolicy decide what it may do. A revision counts
     * as changed when its deadline differs from the item's last one, or the same source item now has
     * other content; the first sight of an item changes something only when it proposes an
     * assignment that is absent or has another deadline. Reading the same content again is UNCHANGED
     * and stores nothing.
     */
    public Outcome ingestRevision(RevisionInput input, Assignment proposal) {
        // The item's newest revision is read and the new one inserted on the same connection,
        // inside one StoreSql.write call.
        return StoreSql.write(database, c -> {
            Instant due = input.dueAt().orElse(null);
            // Prior is the item's newest stored row, whichever source it came from. It can be a
            // row the policy judged UNCHANGED, because only an exact repeat returns before the
            // insert.
            Prior prior = query(c, "SELECT stable_source_id,source_hash,due_at FROM academic_revisions"
                            + " WHERE profile_id=? AND correlation_key=? ORDER BY rowid DESC LIMIT 1",
                    rows -> new Prior(rows.getString(1), rows.getString(2), instant(rows, 3)),
                    input.profileId(), input.correlationKey()).stream().findFirst().orElse(null);
            // Different source items under one correlation key carry different hashes anyway, so a
            // hash difference only counts when the source item is the same.
            boolean sameSource = prior != null && prior.stableSourceId().equals(input.stableSourceId());
            // An exact repeat returns before any lookup or write, and reports the same deadline as
            // both old and new.
            if (sameSource && Objects.equals(prior.sourceHash(), input.sourceHash())
                    && Objects.equals(prior.dueAt(), due)) {
                return new Outcome(DecisionType.UNCHANGED, false, input.title(), input.dueAt(), input.dueAt());
            }
            // Null when no assignment is linked yet, which is normal for the first sight of a new
            // item.
            Linked assignment = linkedAssignment(c, input, proposal);
            // First sight without a proposal never counts as changed. With a prior from another
            // source item, only a moved deadline counts.
            boolean changed = prior != null
                    ? !Objects.equals(prior.dueAt(), due)
                            || sameSource && !Objects.equals(prior.sourceHash(), input.sourceHash())
                    : proposal != null && (assignment == null || !Objects.equals(assignment.dueAt(), due));
            // Example: no prior, and the assignment is due 12 May. The new revision's old deadline
            // is then 12 May, so the card shows the move from the student's current time.
            Instant oldDue = prior != null ? prior.dueAt() : assignment == null ? null : assignment.dueAt();
            // An assignment the student has moved away from what the source last said is asked about first.
            boolean managed = input.sourceManaged() && proposal != null
                    && (assignment == null || Objects.equals(assignment.dueAt(), oldDue));
            // The same rule the card and resolution queries apply in SQL as "partial OR
            // collection_status<>'COMPLETE'".
            boolean complete = !input.partial() && "COMPLETE".equals(input.collectionStatus());
            // A reviewOnly revision is passed as untrusted, so the policy cannot let it act.
            DecisionType decision = AcademicSourceChangePolicy.decide(changed,
                    input.trustedSource() && !input.reviewOnly(), complete, managed, due != null);
            // Null when nothing changed, NEW on first sight, and REQUIREMENT_CHANGED when only the
            // content moved. Example: prior 10 May, assignment 12 May, new 15 May gives CONFLICT,
            // since the student had moved away from 10 May.
            String changeKind = !changed ? null : prior == null ? "NEW"
                    : Objects.equals(prior.dueAt(), due) ? "REQUIREMENT_CHANGED"
                    : assignment != null && !Objects.equals(assignment.dueAt(), prior.dueAt()) ? "CONFLICT"
                    : "DUE_CHANGED";
            String id = "revision-" + UUID.randomUUID();
            boolean apply = decision == DecisionType.AUTO_APPLY;
            // pending is set only for NEEDS_CONFIRMATION, and plan_adjusted only when applied
            // here. assignment_id takes the proposal's id even before that assignment exists.
            update(c, "INSERT INTO academic_revisions(id,profile_id,correlation_key,stable_source_id,source_hash,kind,"
                            + "title,details_json,due_at,observed_at,collection_status,partial,decision,change_kind,"
                            + "old_due_at,assignment_id,pending,plan_adjusted)"
                            + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    id, input.profileId(), input.correlationKey(), input.stableSourceId(), input.sourceHash(),
                    input.kind(), input.title(), input.detailsJson(), due, input.observedAt(),
                    input.collectionStatus(), input.partial(), decision, changeKind, oldDue,
                    proposal != null ? proposal.id() : assignment == null ? null : assignment.id(),
                    decision == DecisionType.NEEDS_CONFIRMATION, apply);
            // The proposal is stored per revision, so accepting later applies exactly what this
            // revision proposed.
            if (proposal != null) {
                update(c, "INSERT INTO academic_revision_proposals(revision_id,id,course_id,source_id,title,"
                                + "instructions,rubric,due_at,submission_requirements,state,graded)"
                                + " VALUES (?,?,?,?,?,?,?,?,?,?,?)", id, proposal.id(), proposal.courseId(),
                        proposal.sourceId(), proposal.title(), proposal.instructions(), proposal.rubric(),
                        proposal.dueAt(), proposal.submissionRequirements(), proposal.state(), proposal.graded());
            }
            // Must follow the proposal insert: applyProposal copies the proposal row by revision
            // id and would find none before it.
            if (apply) applyProposal(c, id);
            // assignmentChanged is true only for AUTO_APPLY.
            return new Outcome(decision, apply, input.title(), Optional.ofNullable(oldDue), input.dueAt());
        });
    }

    /**
     * The student's answer to a pending revision. Accepting moves the assignment only when the
     * revision proposes one with a deadline and was read completely; otherwise it is only recorded.
     */
    public ResolutionResult resolveRevision(String revisionId, String resolution, Instant at) {
        return new ResolutionResult(StoreSql.write(database, c -> {
            Stored stored = query(c, "SELECT r.rowid,r.profile_id,r.correlation_key,r.pending,"
                            + "r.partial OR r.collection_status<>'COMPLETE',r.due_at,p.revision_id IS NOT NULL"
                            + " FROM academic_revisions r LEFT JOIN academic_revision_proposals p ON p.revision_id=r.id"
                            + " WHERE r.id=?", rows -> new Stored(rows.getLong(1), rows.getString(2), rows.getString(3),
                            rows.getBoolean(4), rows.getBoolean(5), instant(rows, 6), rows.getBoolean(7)), revisionId)
                    .stream().findFirst().orElse(null);
            if (stored == null) return Status.NOT_FOUND;
            // Staleness is checked before pending, so an answered revision with a newer one
            // reports STALE_CARD. Later UNCHANGED rows do not make a card stale.
            if (!query(c, "SELECT 1 FROM academic_revisions WHERE profile_id=? AND correlation_key=? AND rowid>?"
                    + " AND decision<>'UNCHANGED'", rows -> 1, stored.profileId(), stored.correlationKey(),
                    stored.rowid()).isEmpty()) return Status.STALE_CARD;
            if (!stored.pending()) return Status.NOT_PENDING;
            // Any resolution but these two is rejected before anything is written.
            boolean apply = switch (resolution) {
                // An accepted revision with no proposal, no deadline or a partial reading is
                // stored as RECORDED_ONLY, leaving the assignment untouched.
                case "ACCEPTED" -> stored.proposal() && stored.dueAt() != null && !stored.degraded();
                case "DISMISSED" -> false;
                default -> throw new IllegalArgumentException("未知的处理方式：" + resolution);
            };
            // Applied before the row is marked, so plan_adjusted below records what this answer
            // did.
            if (apply) applyProposal(c, revisionId);
            update(c, "UPDATE academic_revisions SET pending=0,resolution=?,resolved_at=?,plan_adjusted=?"
                    + " WHERE id=?", resolution, at, apply, revisionId);
            return apply ? Status.APPLIED : "DISMISSED".equals(resolution) ? Status.DISMISSED : Status.RECORDED_ONLY;
        }));
    }

    /** The student settled the assignment themselves, so its pending revisions are answered without applying. */
    public void resolvePendingForAssignment(String assignmentId, String resolution, Instant at) {
        // plan_adjusted and the proposal are left as they are; the resolution text is stored
        // unchecked.
        StoreSql.write(database, c -> update(c, "UPDATE academic_revisions SET pending=0,resolution=?,resolved_at=?"
                + " WHERE assignment_id=? AND pending=1", resolution, at, assignmentId));
    }

    /**
     * The source could not be read (EXPIRED, BLOCKED) or only in part (PARTIAL): its pending
     * revisions seen until now can no longer be trusted to act on, and show as degraded.
     */
    public void markConnectorUnavailable(String profileId, String status, Instant at) {
        // Only pending revisions observed at or before the given time are marked. Any status other
        // than 'COMPLETE' makes them degraded in the card and blocks applying on accept.
        StoreSql.write(database, c -> update(c, "UPDATE academic_revisions SET collection_status=?"
                + " WHERE profile_id=? AND pending=1 AND observed_at<=?", status, profileId, at));
    }

    /** The newest revision that changed something. */
    public Optional<Outcome> latestOutcome() {
        // Reads across all profiles; UNCHANGED rows are skipped because they did nothing.
        return StoreSql.read(database, "SELECT decision,plan_adjusted,title,old_due_at,due_at FROM academic_revisions"
                        + " WHERE decision<>'UNCHANGED' ORDER BY rowid DESC LIMIT 1",
                rows -> new Outcome(DecisionType.valueOf(rows.getString(1)), rows.getBoolean(2), rows.getString(3),
                        Optional.ofNullable(instant(rows, 4)), Optional.ofNullable(instant(rows, 5))))
                .stream().findFirst();
    }

    /** The card of the newest revision that changed something, answered or not. */
    public Optional<ChangeCard> latestCard() {
        // connectorId is filled from profile_id. assignmentSourceManaged is whether a proposal row
        // was stored with the revision.
        return StoreSql.read(database, CARD + " WHERE r.decision<>'UNCHANGED' ORDER BY r.rowid DESC LIMIT 1",
                rows -> new ChangeCard(rows.getString(1), rows.getString(2), rows.getString(3), rows.getString(4),
                        rows.getBoolean(5), rows.getBoolean(6), rows.getBoolean(7),
                        Optional.ofNullable(instant(rows, 8)),
                        Optional.ofNullable(instant(rows, 9)), Optional.ofNullable(instant(rows, 10)),
                        Optional.ofNullable(rows.getString(11)), Optional.ofNullable(rows.getString(12)),
                        rows.getBoolean(13), instant(rows, 14), Optional.ofNullable(rows.getString(15))))
                .stream().findFirst();
    }

    /** The proposed assignment, else one the student made from an earlier reading of the same item. */
    private static Linked linkedAssignment(Connection c, RevisionInput input, Assignment proposal)
            throws SQLException {
        // With a proposal only its id is looked up. Otherwise any assignment whose source_id is
        // this or an earlier source item of the same correlation key matches, newest row first.
        List<Linked> found = proposal != null
                ? query(c, "SELECT id,due_at FROM assignments WHERE id=?",
                        rows -> new Linked(rows.getString(1), instant(rows, 2)), proposal.id())
                : query(c, "SELECT id,due_at FROM assignments WHERE source_id=? OR source_id IN"
                                + " (SELECT stable_source_id FROM academic_revisions WHERE profile_id=?"
                                + " AND correlation_key=?) ORDER BY rowid DESC",
                        rows -> new Linked(rows.getString(1), instant(rows, 2)), input.stableSourceId(),
                        input.profileId(), input.correlationKey());
        // Null when nothing matches. Of several, the newest assignment row wins.
        return found.isEmpty() ? null : found.getFirst();
    }

    /** Creates the proposed assignment, or moves an existing one to the source's title and deadline. */
    private static void applyProposal(Connection c, String revisionId) throws SQLException {
        // For an existing assignment only title and due_at change; its instructions, rubric, state
        // and graded flag stay. Without a proposal row nothing is inserted.
        update(c, "INSERT INTO assignments(id,course_id,source_id,title,instructions,rubric,due_at,"
                + "submission_requirements,state,graded) SELECT id,course_id,source_id,title,instructions,rubric,"
                + "due_at,submission_requirements,state,graded FROM academic_revision_proposals WHERE revision_id=?"
                + " ON CONFLICT(id) DO UPDATE SET title=excluded.title, due_at=excluded.due_at", revisionId);
    }
}
