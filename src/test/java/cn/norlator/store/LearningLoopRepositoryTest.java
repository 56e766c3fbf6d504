/*
 * Covers the learning loop repository: scheduling of review cards by rating, the single agent
 * thread with its messages and memories, and storage of proposals, artifacts and reports. Each
 * test gets a fresh database. Times are offsets from the fixed NOW, and days turns fractional days
 * into whole minutes so the tests can check just before and exactly at a due time.
 */
package cn.norlator.store;

import static org.junit.jupiter.api.Assertions.*;

import cn.norlator.core.ProductDefinitions;
import cn.norlator.core.student.AgentProposal;
import cn.norlator.core.student.AgentProposalAction;
import cn.norlator.core.student.LearningArtifactType;
import cn.norlator.core.student.LearningArtifactView;
import cn.norlator.core.student.ReviewCardView;
import cn.norlator.core.student.ReviewRating;
import cn.norlator.core.student.StudyReportView;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LearningLoopRepositoryTest {
    private static final Instant NOW = Instant.parse("2026-09-01T12:00:00Z");
    @TempDir Path root;
    private LocalDatabase database;
    private LearningLoopRepository loop;

    @BeforeEach
    void open() {
        database = new LocalDatabase(root, ProductDefinitions.STUDENT);
        database.initialize().join();
        loop = new LearningLoopRepository(database);
    }

    @AfterEach
    void close() { database.close(); }

    private static Instant days(double days) {
        // For example, days(0.99) is 1425 minutes, just under one day, and days(8) is exactly
        // 11520 minutes.
        return NOW.plus(Duration.ofMinutes((long) (days * 24 * 60)));
    }

    private List<String> due(String course, Instant at) {
        return loop.dueReviews(course, at).stream().map(ReviewCardView::id).toList();
    }

    @Test
    void ratingMovesTheDueTimeAndMasteredStreaksStretchIt() {
        // Both cards are due at NOW, but only c1's is returned for course c1.
        loop.saveReview(new ReviewCardView("r1", "c1", "题", "错", "误区", "方法", "homework", true, 0, NOW, NOW), NOW);
        loop.saveReview(new ReviewCardView("r2", "c2", "题", "错", "误区", "方法", "homework", true, 0, NOW, NOW), NOW);
        assertEquals(List.of("r1"), due("c1", NOW));

        // AGAIN moves the card one day ahead, and the count after this first rating is 1.
        loop.rate("r1", ReviewRating.AGAIN, NOW);
        assertEquals(List.of(), due("c1", days(0.99)));
        assertEquals(1, loop.dueReviews("c1", days(1)).getFirst().count());

        // MASTERED in a row: 7, then 14 days; UNCERTAIN (3 days) breaks the streak, so 7 again.
        loop.rate("r1", ReviewRating.MASTERED, days(1));
        // Rated at day 1, the card falls due at day 8.
        assertEquals(List.of(), due("c1", days(7.9)));
        assertEquals(List.of("r1"), due("c1", days(8)));
        // A second MASTERED in a row gives 14 days, so the card falls due at day 22.
        loop.rate("r1", ReviewRating.MASTERED, days(8));
        assertEquals(List.of(), due("c1", days(21.9)));
        assertEquals(List.of("r1"), due("c1", days(22)));
        loop.rate("r1", ReviewRating.UNCERTAIN, days(22));
        // UNCERTAIN at day 22 makes the card due at day 25.
        assertEquals(List.of("r1"), due("c1", days(25)));
        loop.rate("r1", ReviewRating.MASTERED, days(25));
        assertEquals(List.of(), due("c1", days(31.9)));
        // The last MASTERED, at day 25, starts a new streak, so the card is due at day 32, and the
        // count of 5 equals the five ratings made.
        assertEquals(5, loop.dueReviews("c1", days(32)).getFirst().count());
        loop.rate("missing", ReviewRating.AGAIN, NOW);  // unknown card: nothing happens
    }

    @Test
    void agentKeepsOneThreadAndClearingMemoriesKeepsTheConversation() {
        // The first call creates the thread; later calls return the same id.
        String thread = loop.ensureAgentThread(NOW);
        assertEquals(thread, loop.ensureAgentThread(NOW.plusSeconds(60)));
        loop.saveAgentMessage(thread, "USER", "一", NOW);
        var question = loop.saveAgentMessage(thread, "USER", "记住：周三有课", NOW.plusSeconds(1));
        loop.saveAgentMessage(thread, "ASSISTANT", "好的", NOW.plusSeconds(1));
        loop.saveAgentMemory("EXPLICIT", "周三有课", question.id(), NOW.plusSeconds(1));
        // With a limit of 2, the last two messages saved come back oldest first.
        assertEquals(List.of("记住：周三有课", "好的"),
                loop.recentAgentMessages(thread, 2).stream().map(LearningLoopRepository.AgentMessage::content).toList());
        // The memory is stored with a link to the message it came from.
        assertEquals(List.of(new LearningLoopRepository.AgentMemory("周三有课")), loop.activeAgentMemories(24));

        // Clearing removes the memories only; all three messages stay in the thread.
        loop.clearAgentMemories(NOW.plusSeconds(2));
        assertTrue(loop.activeAgentMemories(24).isEmpty());
        assertEquals(3, loop.recentAgentMessages(thread, 16).size());
    }

    @Test
    void proposalsArtifactsAndReportsAreStored() {
        assertTrue(loop.proposalStatus("p1").isEmpty());
        var proposal = new AgentProposal("p1", AgentProposalAction.CREATE_TASK, "复习", "{}", "PENDING", NOW, null);
        loop.saveProposal(proposal);
        // Saving the same proposal id again replaces the stored status.
        loop.saveProposal(new AgentProposal("p1", AgentProposalAction.CREATE_TASK, "复习", "{}", "CONFIRMED", NOW,
                NOW.plusSeconds(5)));
        assertEquals("CONFIRMED", loop.proposalStatus("p1").orElseThrow());

        var older = new LearningArtifactView("a1", "c1", LearningArtifactType.QUIZ, "测验", "内容", "DRAFT",
                List.of("asset-1", "asset-2"), NOW, NOW);
        var newer = new LearningArtifactView("a2", "c1", LearningArtifactType.REVIEW_NOTE, "笔记", "内容", "DRAFT",
                List.of(), NOW.plusSeconds(1), NOW.plusSeconds(1));
        loop.saveArtifact(older);
        loop.saveArtifact(newer);
        // Artifacts of a course come back newest first, and a course with none gives an empty
        // list.
        assertEquals(List.of(newer, older), loop.artifacts("c1"));
        assertTrue(loop.artifacts("c2").isEmpty());
        // The report is only saved here; nothing reads it back.
        loop.saveReport(new StudyReportView("w1", "WEEKLY", LocalDate.of(2026, 8, 26), LocalDate.of(2026, 9, 1),
                "{}", "完成 1 项", false, NOW));
    }
}
