package cn.norlator.student;

import static cn.norlator.student.ConnectorJobsTest.eventually;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.norlator.core.student.ConnectorPort;
import cn.norlator.core.student.StudentTask;
import cn.norlator.store.AcademicChangeRepository;
import cn.norlator.store.StudentWorkspaceRepository;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Today page's jobs through a real-mode StudentRuntime, as the page's handlers call it. */
class TodayJobsTest {
    @TempDir static Path dir;

    @BeforeAll
    static void windowsStandIns() throws Exception {
        assertEquals(0, new ProcessBuilder("bash", "stubs/windows-credentials/build.sh", dir.toString()).inheritIO().start().waitFor());
        System.setProperty("jna.library.path", dir.toString());
        System.setProperty("academic.asset.root", dir.resolve("assets").toString());
    }

    @AfterAll
    static void clear() {
        System.clearProperty("academic.asset.root");
    }

    @Test
    void newAssignmentsArePlannedRemindedCompletedAndUndone() throws Exception {
        try (StudentRuntime runtime = new StudentRuntime(dir.resolve("plan"))) {
            // "新建真实作业" twice: one due tonight, one in three days.
            runtime.createAssignment("Problem Set 3", Instant.now().plus(Duration.ofHours(3)), "", "", "", true);
            eventually(() -> runtime.today().mustDo());
            runtime.createAssignment("Essay draft", Instant.now().plus(Duration.ofDays(3)), "", "", "", true);
            eventually(() -> runtime.today().optional().isEmpty() ? null : true);
            assertEquals("Problem Set 3", runtime.today().mustDo().title());
            assertFalse(runtime.plannedStudyBlocks(Duration.ofDays(7)).isEmpty());
            // The tray announces only the deadline within 24 hours, once.
            var due = runtime.windowsRemindersDue();
            assertEquals(List.of("Problem Set 3"), due.stream().map(StudentWorkspaceRepository.WindowsReminder::title).toList());
            runtime.markWindowsReminderDelivered(due.getFirst().assignmentId());
            assertTrue(runtime.windowsRemindersDue().isEmpty());
            // "标记完成" with a receipt moves the essay up; "撤销" in 最近完成 brings the problem set back.
            StudentTask first = runtime.today().mustDo();
            runtime.completeTaskWithReceipt(first.id(), "Blackboard #A17");
            var done = runtime.recentCompletions().getFirst();
            assertEquals("Problem Set 3 Blackboard #A17", done.taskTitle() + " " + done.receiptNote());
            assertEquals("Essay draft", runtime.today().mustDo().title());
            assertTrue(runtime.undoCompletion(done.eventId()));
            assertEquals(first.id(), runtime.today().mustDo().id());
        }
    }

    @Test
    void changedDeadlinesFromMailAreAcceptedOrDismissedOnTheCard() throws Exception {
        Path folder = Files.createDirectories(dir.resolve("mail"));
        try (StudentRuntime runtime = new StudentRuntime(dir.resolve("changes"))) {
            runtime.configureLocalMail(folder, true);
            // Each thread: a teacher's deadline, then a reply that moves it.
            LocalDate day = LocalDate.now();
            for (String[] thread : List.of(new String[] {"hw2", "Homework 2", day.plusDays(8) + "", day.plusDays(10) + "", "ACCEPTED"},
                    new String[] {"paper", "Term paper", day.plusDays(6) + "", day.plusDays(7) + "", "DISMISSED"})) {
                mail(folder, thread[0], null, thread[1], thread[1] + " is due " + thread[2] + " 23:59.");
                mail(folder, thread[0] + "b", thread[0], "Re: " + thread[1], "Correction: " + thread[1] + " is now due " + thread[3] + " 23:59.");
                runtime.syncConnector(ConnectorPort.Kind.LOCAL_MAIL);
                AcademicChangeRepository.ChangeCard card = runtime.academicChanges().latestCard().orElseThrow();
                assertTrue(card.pending() && "DUE_CHANGED".equals(card.changeKind()), card.toString());
                assertTrue(AcademicChangeCardView.of(card, runtime.today(), runtime.academicProfile().academicZone()).canAccept());
                // Mail proposes no assignment, so accepting records the source and moves nothing.
                var status = runtime.academicChanges().resolveRevision(card.revisionId(), thread[4], Instant.now()).status();
                assertEquals("ACCEPTED".equals(thread[4]) ? AcademicChangeRepository.Status.RECORDED_ONLY
                        : AcademicChangeRepository.Status.DISMISSED, status);
                assertEquals(thread[4], runtime.academicChanges().latestCard().orElseThrow().resolution().orElseThrow());
            }
        }
    }

    @Test
    void reviewInboxItemsAreDoneUndoneIgnoredSnoozedAndMadeTasks() throws Exception {
        long now = Instant.now().getEpochSecond();
        Files.writeString(dir.resolve("slack.json"), """
                {"token": "xoxb-stand-in-token", "channels": [{"id": "C1", "name": "fin-402", "is_member": true, "messages": [
                  {"ts": "%d.000100", "user": "U2", "text": "Reminder: the quiz is due after Friday's class"},
                  {"ts": "%d.000200", "user": "U2", "text": "Homework 5 deadline moved, check the course page"},
                  {"ts": "%d.000300", "user": "U3", "text": "Action required: sign up for a presentation slot"}]}]}"""
                .formatted(now - 7200, now - 3600, now - 1800));
        Process slack = new ProcessBuilder("/usr/bin/python3", "stubs/slack/slack_stub.py", "--data", dir.resolve("slack.json").toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String port = new BufferedReader(new InputStreamReader(slack.getInputStream())).readLine().substring("LISTENING ".length());
        System.setProperty("academic.slack.api.url", "http://127.0.0.1:" + port);
        try (StudentRuntime runtime = new StudentRuntime(dir.resolve("review"))) {
            runtime.configureSlack("xoxb-stand-in-token".toCharArray());
            assertEquals(3, runtime.syncConnector(ConnectorPort.Kind.SLACK));
            List<StudentWorkspaceRepository.ReviewItem> items = runtime.reviewInbox().items();
            var signUp = items.get(0);
            // "完成", then the undo row's "撤销".
            runtime.processReview(signUp.id());
            assertEquals(2, runtime.reviewInbox().items().size());
            assertTrue(runtime.undoReviewAction(signUp.id()));
            // "更多 → 忽略" and "更多 → 今晚".
            runtime.dismissReview(items.get(1).id());
            runtime.snoozeReview(items.get(2).id(), Instant.now().plus(Duration.ofHours(2)));
            assertEquals(List.of(signUp.id()), runtime.reviewInbox().items().stream().map(StudentWorkspaceRepository.ReviewItem::id).toList());
            // "建立任务": the confirmed item becomes today's must-do and leaves the inbox.
            runtime.acceptReviewAsAssignment(signUp, "course-inbox", signUp.title(), Instant.now().plus(Duration.ofDays(2)), false);
            assertTrue(runtime.reviewInbox().items().isEmpty());
            assertEquals(signUp.title(), eventually(() -> runtime.today().mustDo()).title());
        } finally {
            System.clearProperty("academic.slack.api.url");
            slack.destroy();
        }
    }

    /** A message saved into the mail folder, each later than the one before. */
    private static void mail(Path folder, String id, String replyTo, String subject, String body) throws Exception {
        String thread = replyTo == null ? "" : "In-Reply-To: <" + replyTo + "@rochester.edu>\r\nReferences: <" + replyTo + "@rochester.edu>\r\n";
        Path file = Files.writeString(folder.resolve(id + ".eml"), "From: Prof. Lee <lee@rochester.edu>\r\nSubject: " + subject
                + "\r\nMessage-ID: <" + id + "@rochester.edu>\r\n" + thread + "\r\n" + body + "\r\n");
        Files.setLastModifiedTime(file, FileTime.from(Instant.now().minusSeconds(3600 - 60L * Files.list(folder).count())));
    }
}
