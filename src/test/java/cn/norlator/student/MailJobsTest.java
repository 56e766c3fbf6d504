package cn.norlator.student;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.norlator.core.student.ConnectorPort;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mail page's detail, sender trust and reply-draft jobs through a real-mode StudentRuntime, as the page calls it. */
class MailJobsTest {
    @TempDir static Path dir;
    private static Process service;

    @BeforeAll
    static void startStandIn() throws Exception {
        service = AgentJobsTest.learningService(dir);
    }

    @AfterAll
    static void stopStandIn() {
        AgentJobsTest.stopLearningService(service);
    }

    @Test
    void newSenderConfirmedInTheDetailGetsAReplyDraft() throws Exception {
        Path folder = Files.createDirectories(dir.resolve("mail"));
        // The mail uses CRLF line ends. Its deadline of 5:00 PM ET on 12/12/2026 falls when
        // Eastern time is UTC−5, so 17:00 + 5h gives the 22:00Z asserted below.
        Files.writeString(folder.resolve("group.eml"), "From: Alex Chen <alex.chen@gmail.com>\r\nSubject: Study group on Sunday?\r\n"
                + "Date: Fri, 11 Dec 2026 09:00:00 -0500\r\n\r\nDo you want to join our finance study group on Sunday?\r\n"
                + "Sign-up is due 12/12/2026 5:00 PM ET.\r\n");
        try (StudentRuntime runtime = new StudentRuntime(dir.resolve("root"))) {
            runtime.commercialLogin("student@example.edu", "secret1".toCharArray(), "");
            runtime.configureLocalMail(folder, true);
            // The folder holds one .eml file, so one sync must bring in exactly one message.
            assertEquals(1, runtime.syncConnector(ConnectorPort.Kind.LOCAL_MAIL));
            var inbox = runtime.mailInbox();
            // The message may land in any of the three inbox lists, so all three are joined and
            // the first item is taken.
            var item = Stream.of(inbox.mustAct(), inbox.review(), inbox.other()).flatMap(List::stream).findFirst().orElseThrow();
            // The deadline keeps its afternoon hour.
            assertEquals(Instant.parse("2026-12-12T22:00:00Z"), AcademicMessageInsightService.stored(item.detailsJson())
                    .flatMap(AcademicMessageInsightService.StoredInsight::dueAt).orElseThrow());
            // The detail shows the whole body; a new sender cannot shape a draft until confirmed.
            assertTrue(runtime.mailReviewDetail(item).fullBody().contains("finance study group"));
            assertEquals("PENDING_CONFIRMATION", runtime.quickMailContactContext(item).trust().status());
            // The refusal comes from the sender's trust status, not from the request text, which
            // is a valid one here.
            assertThrows(IllegalStateException.class, () -> runtime.generateMailReplyDraft(item, "告诉他我周日可以", "English"));
            // "确认地址": the reopened detail (built from the quick context) trusts the sender; a second confirmation is refused.
            runtime.confirmMailSender(item);
            assertEquals("VERIFIED", runtime.quickMailContactContext(item).trust().status());
            assertThrows(IllegalStateException.class, () -> runtime.confirmMailSender(item));
            // "生成正式回复草稿" needs a request; the draft is kept, and "保存草稿" keeps the student's edit.
            assertThrows(IllegalArgumentException.class, () -> runtime.generateMailReplyDraft(item, " ", "English"));
            var draft = runtime.generateMailReplyDraft(item, "告诉他我周日下午可以参加", "English");
            assertTrue(draft.body().startsWith("body: 目标语言：English"), draft.body());
            // Generating a draft also saves it; no separate save is made before this read.
            assertEquals(draft.body(), runtime.savedMailReplyDraft(item).orElseThrow().body());
            // The instruction and verification text are carried over from the generated draft, so
            // only the body changes.
            runtime.saveMailReplyDraft(item, "English", draft.instruction(), "Dear Alex, see you on Sunday.", draft.verificationChinese());
            assertEquals("Dear Alex, see you on Sunday.", runtime.savedMailReplyDraft(item).orElseThrow().body());
        }
    }
}
