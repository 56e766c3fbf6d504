/*
 * Drives the change repository with repeated readings of one assignment page in which only the
 * deadline changes. Each step checks the decision, the stored due time, the latest card and the
 * status of resolving a card. read derives the content hash from the deadline, so an equal
 * deadline reads as unchanged. studentMovesTo edits the assignments row directly, which makes it
 * look like the student changed the deadline. The test is one sequence, and each step depends on
 * the state the previous step left.
 */
package cn.norlator.store;

import static cn.norlator.store.AcademicChangeRepository.Status.*;
import static org.junit.jupiter.api.Assertions.*;

import cn.norlator.core.ProductDefinitions;
import cn.norlator.core.student.AcademicSourceChangePolicy.DecisionType;
import cn.norlator.core.student.Assignment;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AcademicChangeRepositoryTest {
    /**
     * A fixed clock; every deadline in the test is a whole number of days after it.
     */
    private static final Instant NOW = Instant.parse("2026-09-01T12:00:00Z");
    @TempDir Path root;
    private LocalDatabase database;
    private AcademicChangeRepository changes;

    @BeforeEach
    void open() {
        database = new LocalDatabase(root, ProductDefinitions.STUDENT);
        database.initialize().join();
        // The assignments table belongs to StudentWorkspaceRepository; this is the shape the changes write to.
        database.write(c -> c.createStatement().executeUpdate("CREATE TABLE IF NOT EXISTS assignments (id TEXT"
                + " PRIMARY KEY, course_id TEXT, source_id TEXT, title TEXT, instructions TEXT, rubric TEXT,"
                + " due_at INTEGER, submission_requirements TEXT, state TEXT, graded INTEGER)")).join();
        changes = new AcademicChangeRepository(database);
    }

    @AfterEach
    void close() { database.close(); }

    /**
     * For example, day(5) is five days after NOW.
     */
    private static Instant day(int n) { return NOW.plus(Duration.ofDays(n)); }

    /** A Blackboard reading of one assignment page whose content and deadline are given by due. */
    private AcademicChangeRepository.Outcome read(int due) {
        // The hash is "hash-" plus the offset, so two readings with the same offset count as the
        // same content.
        return changes.ingestRevision(new AcademicChangeRepository.RevisionInput("connector-blackboard", "bb:hw1",
                "bb:hw1", "hash-" + due, "COURSE_MATERIAL", "Homework 1", "{}", Optional.of(day(due)), NOW,
                true, false, true, "COMPLETE", false), new Assignment("assignment-hw1", "course-1", "bb:hw1",
                "Homework 1", "", "", day(due), "", "CONFIRMED", true));
    }

    private Instant assignmentDue() {
        return database.read(c -> {
            var rows = c.createStatement().executeQuery("SELECT due_at FROM assignments WHERE id='assignment-hw1'");
            rows.next();
            // due_at holds nanoseconds since the epoch, so it is rebuilt as a nanosecond
            // adjustment on second 0, which Instant normalizes.
            return Instant.ofEpochSecond(0, rows.getLong(1));
        });
    }

    private void studentMovesTo(int due) {
        // Uses the same nanosecond encoding as the repository but writes no revision, so the next
        // reading finds the assignment changed outside the source.
        database.write(c -> c.createStatement().executeUpdate("UPDATE assignments SET due_at="
                + StoreSql.nanos(day(due)))).join();
    }

    private AcademicChangeRepository.Status resolve(String revisionId, String resolution) {
        return changes.resolveRevision(revisionId, resolution, NOW).status();
    }

    @Test
    void revisionNeedingConfirmationWaitsForTheStudent() {
        // The first reading of the page is applied to the assignment directly.
        var created = read(5);
        assertEquals(DecisionType.AUTO_APPLY, created.decision());
        assertTrue(created.assignmentChanged());
        assertEquals(day(5), assignmentDue());
        assertEquals(DecisionType.UNCHANGED, read(5).decision());  // a re-read stores nothing

        // The student moved the deadline, so the source's new time has to be confirmed.
        studentMovesTo(6);
        // The assignment now says day 6 while the last applied reading said day 5, so the day 7
        // reading is held for the student.
        var asked = read(7);
        assertEquals(DecisionType.NEEDS_CONFIRMATION, asked.decision());
        // oldDueAt is the source's previous time, day 5, not the student's day 6.
        assertEquals(Optional.of(day(5)), asked.oldDueAt());
        var card = changes.latestCard().orElseThrow();
        // The card is pending and not degraded, is marked as a conflict, and shows the student's
        // current day 6.
        assertEquals(List.of(true, false, "CONFLICT", Optional.of(day(6))),
                List.of(card.pending(), card.degraded(), card.changeKind(), card.assignmentDueAt()));
        assertEquals(DISMISSED, resolve(card.revisionId(), "DISMISSED"));
        // A dismissed card is no longer pending, so accepting it afterwards changes nothing and
        // the due time stays at day 6.
        assertEquals(NOT_PENDING, resolve(card.revisionId(), "ACCEPTED"));
        assertEquals(day(6), assignmentDue());
        assertEquals(Optional.of("DISMISSED"), changes.latestCard().orElseThrow().resolution());

        // Of two pending readings only the newer can be answered; accepting it applies the source's time.
        read(8);
        String older = changes.latestCard().orElseThrow().revisionId();
        read(9);
        // The day 9 reading has superseded the day 8 card, so answering the older card reports
        // STALE_CARD.
        assertEquals(STALE_CARD, resolve(older, "ACCEPTED"));
        assertEquals(APPLIED, resolve(changes.latestCard().orElseThrow().revisionId(), "ACCEPTED"));
        assertEquals(day(9), assignmentDue());
        assertTrue(changes.latestCard().orElseThrow().planAdjusted());
        // An unknown revision id reports NOT_FOUND.
        assertEquals(NOT_FOUND, resolve("revision-missing", "ACCEPTED"));

        // A pending reading whose source then failed is only recorded, never applied.
        studentMovesTo(6);
        read(10);
        // Marking the connector unavailable after the reading turns the pending card degraded.
        changes.markConnectorUnavailable("connector-blackboard", "EXPIRED", NOW.plusSeconds(1));
        assertTrue(changes.latestCard().orElseThrow().degraded());
        assertEquals(RECORDED_ONLY, resolve(changes.latestCard().orElseThrow().revisionId(), "ACCEPTED"));
        // Because the reading was only recorded, the student's day 6 stays in place.
        assertEquals(day(6), assignmentDue());
    }
}
