/*
 * Persists the student's agent conversation, memories and proposals, along with learning
 * artifacts, spaced mistake-review cards and study reports. Changes go through StoreSql.write and
 * queries through StoreSql.read, both over the one LocalDatabase. New threads, messages and
 * memories get random UUID ids with a kind prefix. Review cards pass through saveReview,
 * dueReviews and rate. Only rate advances the mastered streak and sets the next due time from the
 * rating.
 */
package cn.norlator.store;

import static cn.norlator.store.StoreSql.instant;
import static cn.norlator.store.StoreSql.query;
import static cn.norlator.store.StoreSql.update;

import cn.norlator.core.student.AgentProposal;
import cn.norlator.core.student.LearningArtifactType;
import cn.norlator.core.student.LearningArtifactView;
import cn.norlator.core.student.ReviewCardView;
import cn.norlator.core.student.ReviewRating;
import cn.norlator.core.student.StudyReportView;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * The study loop around the student: the personal agent's thread, memories and proposals, learning
 * artifacts, mistake-review cards with their spacing, and study reports. Instants are epoch nanoseconds.
 */
public final class LearningLoopRepository {
    /** role is USER or ASSISTANT. */
    public record AgentMessage(String id, String role, String content) {}

    public record AgentMemory(String content) {}

    private final LocalDatabase database;

    public LearningLoopRepository(LocalDatabase database) {
        this.database = database;
    }

    // ---- Agent ----

    /** The agent keeps one running thread; the first call creates it. */
    public String ensureAgentThread(Instant now) {
        // The lookup runs inside the same write as the insert, so a later call finds the row an
        // earlier one created instead of adding another.
        return StoreSql.write(database, c -> {
            // Ordering by created_at with LIMIT 1 picks the oldest thread if more than one exists.
            List<String> existing = query(c, "SELECT id FROM agent_threads ORDER BY created_at LIMIT 1",
                    rows -> rows.getString(1));
            if (!existing.isEmpty()) return existing.getFirst();
            String id = "thread-" + UUID.randomUUID();
            update(c, "INSERT INTO agent_threads(id,created_at) VALUES (?,?)", id, now);
            return id;
        });
    }

    public AgentMessage saveAgentMessage(String threadId, String role, String content, Instant at) {
        AgentMessage message = new AgentMessage("message-" + UUID.randomUUID(), role, content);
        write(c -> update(c, "INSERT INTO agent_messages(id,thread_id,role,content,created_at) VALUES (?,?,?,?,?)",
                message.id(), threadId, role, content, at));
        // The returned message carries the same generated id as the stored row.
        return message;
    }

    public void saveAgentMemory(String kind, String content, String sourceMessageId, Instant at) {
        write(c -> update(c, "INSERT INTO agent_memories(id,kind,content,source_message_id,created_at)"
                + " VALUES (?,?,?,?,?)", "memory-" + UUID.randomUUID(), kind, content, sourceMessageId, at));
    }

    /** The latest messages, oldest first, so the list ends with the newest turn. */
    public List<AgentMessage> recentAgentMessages(String threadId, int limit) {
        // Sorting newest first lets LIMIT keep the latest turns, and rowid breaks ties between
        // messages stored at the same instant. For example, messages m1 to m5 with limit 3 come
        // back as m5, m4, m3 and are then reversed to m3, m4, m5.
        List<AgentMessage> newestFirst = read("SELECT id,role,content FROM agent_messages WHERE thread_id=?"
                        + " ORDER BY created_at DESC, rowid DESC LIMIT ?",
                rows -> new AgentMessage(rows.getString(1), rows.getString(2), rows.getString(3)), threadId, limit);
        Collections.reverse(newestFirst);
        return newestFirst;
    }

    /** Newest first; cleared memories stay stored but are never used again. */
    public List<AgentMemory> activeAgentMemories(int limit) {
        // Returns only the limit newest uncleared memories; rowid orders memories that share a
        // timestamp.
        return read("SELECT content FROM agent_memories WHERE cleared_at IS NULL"
                + " ORDER BY created_at DESC, rowid DESC LIMIT ?", rows -> new AgentMemory(rows.getString(1)), limit);
    }

    /** Clears memories only; the conversation itself stays. */
    public void clearAgentMemories(Instant at) {
        // Only uncleared rows are stamped, so memories cleared earlier keep their first
        // cleared_at.
        write(c -> update(c, "UPDATE agent_memories SET cleared_at=? WHERE cleared_at IS NULL", at));
    }

    public void saveProposal(AgentProposal proposal) {
        // INSERT OR REPLACE swaps the whole row, so saving a decided proposal overwrites its
        // status and decided_at under the same id.
        write(c -> update(c, "INSERT OR REPLACE INTO agent_proposals(id,action,title,payload,status,created_at,"
                        + "decided_at) VALUES (?,?,?,?,?,?,?)", proposal.id(), proposal.action(), proposal.title(),
                proposal.payload(), proposal.status(), proposal.createdAt(), proposal.decidedAt()));
    }

    public Optional<String> proposalStatus(String id) {
        // Empty when no proposal has this id.
        return read("SELECT status FROM agent_proposals WHERE id=?", rows -> rows.getString(1), id)
                .stream().findFirst();
    }

    // ---- Artifacts, review cards and reports ----

    public void saveArtifact(LearningArtifactView artifact) {
        // Source ids are stored as one string joined by line breaks, e.g. a1 and a2 become "a1", a
        // line break, "a2"; artifacts splits them back.
        write(c -> update(c, "INSERT OR REPLACE INTO learning_artifacts(id,course_id,type,title,content,status,"
                        + "source_asset_ids,created_at,updated_at) VALUES (?,?,?,?,?,?,?,?,?)", artifact.id(),
                artifact.courseId(), artifact.type(), artifact.title(), artifact.content(), artifact.status(),
                String.join("\n", artifact.sourceAssetIds()), artifact.createdAt(), artifact.updatedAt()));
    }

    /** Newest first. */
    public List<LearningArtifactView> artifacts(String courseId) {
        return read("SELECT id,course_id,type,title,content,status,source_asset_ids,created_at,updated_at"
                + " FROM learning_artifacts WHERE course_id=? ORDER BY created_at DESC, rowid DESC", rows -> {
            // An empty string means there are no sources. The check is needed because splitting ""
            // would yield one empty id.
            String sources = rows.getString(7);
            return new LearningArtifactView(rows.getString(1), rows.getString(2),
                    LearningArtifactType.valueOf(rows.getString(3)), rows.getString(4), rows.getString(5),
                    rows.getString(6), sources.isEmpty() ? List.of() : List.of(sources.split("\n")),
                    instant(rows, 8), instant(rows, 9));
        }, courseId);
    }

    /** Saving a card again keeps its mastered streak, which only rate changes. */
    public void saveReview(ReviewCardView card, Instant at) {
        // A new card starts with mastered_streak 0. For an existing id, the update also leaves
        // created_at as first stored, while review_count is taken from the card.
        write(c -> update(c, "INSERT INTO mistake_review_cards(id,course,question,wrong_answer,misconception,"
                        + "correct_method,source,solution_unlocked,review_count,mastered_streak,created_at,due_at,"
                        + "updated_at) VALUES (?,?,?,?,?,?,?,?,?,0,?,?,?) ON CONFLICT(id) DO UPDATE SET"
                        + " course=excluded.course, question=excluded.question, wrong_answer=excluded.wrong_answer,"
                        + " misconception=excluded.misconception, correct_method=excluded.correct_method,"
                        + " source=excluded.source, solution_unlocked=excluded.solution_unlocked,"
                        + " review_count=excluded.review_count, due_at=excluded.due_at, updated_at=excluded.updated_at",
                card.id(), card.course(), card.question(), card.wrongAnswer(), card.misconception(),
                card.correctMethod(), card.source(), card.solutionUnlocked(), card.count(), card.createdAt(),
                card.dueAt(), at));
    }

    /** Cards of the course whose due time has come, the longest overdue first. */
    public List<ReviewCardView> dueReviews(String course, Instant now) {
        // The due test includes now itself, and rowid orders cards due at the same instant by
        // insertion.
        return read("SELECT id,course,question,wrong_answer,misconception,correct_method,source,solution_unlocked,"
                        + "review_count,created_at,due_at FROM mistake_review_cards WHERE course=? AND due_at<=?"
                        + " ORDER BY due_at, rowid",
                rows -> new ReviewCardView(rows.getString(1), rows.getString(2), rows.getString(3),
                        rows.getString(4), rows.getString(5), rows.getString(6), rows.getString(7),
                        rows.getBoolean(8), rows.getInt(9), instant(rows, 10), instant(rows, 11)),
                course, now);
    }

    /**
     * 不会 / 模糊 / 掌握 put the card back in 1 / 3 / 7 days; each further 掌握 in a row stretches the
     * wait to 14, 30, then 60 days, and any other rating starts the streak again.
     */
    public void rate(String id, ReviewRating rating, Instant at) {
        write(c -> {
            // Reading the streak in the same write as the update bases the new streak on the
            // stored one.
            List<Integer> streak = query(c, "SELECT mastered_streak FROM mistake_review_cards WHERE id=?",
                    rows -> rows.getInt(1), id);
            // An unknown id changes nothing and returns 0 instead of failing.
            if (streak.isEmpty()) return 0;
            int mastered = rating == ReviewRating.MASTERED ? streak.getFirst() + 1 : 0;
            int days = switch (rating) {
                case AGAIN -> 1;
                case UNCERTAIN -> 3;
                // The new streak selects the wait and is capped at the last entry. New streak 1
                // gives 7 days, 3 gives 30, and 4 or more gives 60.
                case MASTERED -> new int[] {7, 14, 30, 60}[Math.min(mastered, 4) - 1];
            };
            // The next due time counts from the rating instant at, not from the old due_at.
            return update(c, "UPDATE mistake_review_cards SET review_count=review_count+1, mastered_streak=?,"
                    + " due_at=?, updated_at=? WHERE id=?", mastered, at.plus(Duration.ofDays(days)), at, id);
        });
    }

    public void saveReport(StudyReportView report) {
        // Replaces any report stored under the same id in full.
        write(c -> update(c, "INSERT OR REPLACE INTO study_reports(id,period,start_day,end_day,metrics_json,"
                        + "narrative,ai_generated,created_at) VALUES (?,?,?,?,?,?,?,?)", report.id(), report.period(),
                report.start(), report.end(), report.metricsJson(), report.narrative(), report.aiGenerated(),
                report.createdAt()));
    }

    /** Waits for the write so a failed save reaches the caller. */
    private void write(LocalDatabase.SqlFunction<Integer> function) {
        StoreSql.write(database, function);
    }

    private <T> List<T> read(String sql, StoreSql.Row<T> row, Object... args) {
        return StoreSql.read(database, sql, row, args);
    }
}
