/*
 * Runs the personal agent, exam sprint and study report features through a StudentRuntime backed
 * by a local learning service process. Class-level setup runs a build script into a shared
 * temporary directory, sets it as the JNA library path, starts the service and points system
 * properties at its loopback address. Teardown stops the process and clears those properties. Both
 * tests depend on that setup having run first, and each uses its own subdirectory for runtime
 * data.
 */
package cn.norlator.student;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.norlator.core.student.AgentProposalAction;
import cn.norlator.core.student.StudentTask;
import cn.norlator.store.LearningLoopRepository;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The personal agent drawer, exam sprint and study reports through a real-mode StudentRuntime, as the Today page calls it. */
class AgentJobsTest {
    /**
     * Static, so the directory lasts for the whole class and is shared with the class-level setup.
     */
    @TempDir static Path dir;
    private static Process service;

    @BeforeAll
    static void startStandIn() throws Exception {
        service = learningService(dir);
    }

    @AfterAll
    static void stopStandIn() {
        stopLearningService(service);
    }

    /** The Windows stand-ins of a real-mode runtime, and stubs/learning-service with student@example.edu / secret1. */
    static Process learningService(Path dir) throws Exception {
        // The build script must exit with 0 and writes into dir, which then becomes the JNA
        // library path.
        assertEquals(0, new ProcessBuilder("bash", "stubs/windows-credentials/build.sh", dir.toString()).inheritIO().start().waitFor());
        System.setProperty("jna.library.path", dir.toString());
        System.setProperty("academic.asset.root", dir.resolve("assets").toString());
        // The account file the service reads, holding the single account the login test uses.
        Files.writeString(dir.resolve("service.json"), "{\"accounts\": [{\"email\": \"student@example.edu\", \"password\": \"secret1\"}]}");
        Process started = new ProcessBuilder("/usr/bin/python3", "stubs/learning-service/learning_service_stub.py", "--data",
                dir.resolve("service.json").toString()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // readLine blocks until the service prints its first line, which starts with LISTENING
        // followed by the port. Cutting off the prefix length leaves the port, so that line must
        // be the first thing it prints.
        String port = new BufferedReader(new InputStreamReader(started.getInputStream())).readLine().substring("LISTENING ".length());
        System.setProperty("academic.commercial.url", "http://127.0.0.1:" + port + "/academic-api/v1");
        System.setProperty("academic.commercial.enabled", "true");
        // Loopback must be allowed explicitly, since the URL points at 127.0.0.1.
        System.setProperty("academic.commercial.allowLoopback", "true");
        return started;
    }

    static void stopLearningService(Process started) {
        started.destroy();
        // Clears the service properties so they do not leak into other test classes.
        Stream.of("academic.asset.root", "academic.commercial.url", "academic.commercial.enabled",
                "academic.commercial.allowLoopback").forEach(System::clearProperty);
    }

    @Test
    void drawerAnswersRemembersAndTurnsProposalsIntoATaskAndAReminder() throws Exception {
        try (StudentRuntime runtime = new StudentRuntime(dir.resolve("agent"))) {
            // The password goes in as a char array, and the third argument is left empty.
            runtime.commercialLogin("student@example.edu", "secret1".toCharArray(), "");
            var agent = runtime.academicAgent();
            // "发送": the answer and the explicit memory are kept.
            assertEquals("请输入问题", assertThrows(IllegalArgumentException.class, () -> runtime.askPersonalAgent(" ")).getMessage());
            // A question starting with the memory prefix is answered, and the text after the
            // prefix is stored as one memory. History then holds one user message and one
            // assistant message.
            assertTrue(runtime.askPersonalAgent("记住：我更喜欢早上复习。这周先复习哪门课？").contains("这周先复习哪门课"));
            assertEquals(List.of("我更喜欢早上复习。这周先复习哪门课？"),
                    agent.memories().stream().map(LearningLoopRepository.AgentMemory::content).toList());
            assertEquals(List.of("USER", "ASSISTANT"), agent.history().stream().map(LearningLoopRepository.AgentMessage::role).toList());
            // "生成行动提案", then the confirmation dialog's date and time.
            var reminder = agent.propose(agent.inferProposalAction("明天提醒我提交 Problem Set 2"), "明天提醒我提交 Problem Set 2", "{}");
            var task = agent.propose(agent.inferProposalAction("整理金融第三章笔记"), "整理金融第三章笔记", "{}");
            assertEquals(List.of(AgentProposalAction.CREATE_REMINDER, AgentProposalAction.CREATE_TASK), List.of(reminder.action(), task.action()));
            // A confirmation time in the past is rejected.
            assertThrows(IllegalArgumentException.class, () -> runtime.confirmAgentProposal(reminder, Instant.now().minusSeconds(60)));
            assertEquals("提醒已创建，可在“今天”查看。", runtime.confirmAgentProposal(reminder, Instant.now().plus(Duration.ofDays(1))).message());
            assertEquals("任务已创建，可在“今天”查看。", runtime.confirmAgentProposal(task, Instant.now().plus(Duration.ofHours(3))).message());
            var today = runtime.today();
            // The task confirmed for three hours ahead is the must-do item, and the reminder for a
            // day ahead is listed as optional.
            assertEquals(List.of("整理金融第三章笔记", "明天提醒我提交 Problem Set 2"), Stream.concat(Stream.of(today.mustDo()),
                    today.optional().stream()).map(StudentTask::title).toList());
        }
    }

    @Test
    void examSprintAndReportsCountWhatTheTodayPageShows() throws Exception {
        try (StudentRuntime runtime = new StudentRuntime(dir.resolve("reports"))) {
            var agent = runtime.academicAgent();
            // A task due in two hours becomes the must-do item and is completed at once, giving
            // one recent completion.
            runtime.confirmAgentProposal(agent.propose(AgentProposalAction.CREATE_TASK, "复习债券久期", "{}"), Instant.now().plusSeconds(7200));
            runtime.completeTask(runtime.today().mustDo().id());
            // "生成日报" and "生成周报" take the counts the Today page's report pane reads.
            for (String period : List.of("DAILY", "WEEKLY")) {
                // Both periods get one completion, zero due mistakes and zero inbox items. The
                // weekly report starts six days before today, a seven-day span.
                var report = runtime.studyReports().local(period, runtime.recentCompletions().size(),
                        runtime.mistakeReview().due("course-inbox").size(), runtime.reviewInbox().items().size());
                assertEquals("完成 1 项 · 待复习 0 项 · 遗漏 0 项", report.narrative());
                assertEquals(LocalDate.now().minusDays("WEEKLY".equals(period) ? 6 : 0), report.start());
            }
            // "生成冲刺建议" with no due mistakes, then for an exam that is already over.
            var sprint = runtime.examSprint().create("course-inbox", "金融期中考试", LocalDate.now().plusWeeks(2),
                    runtime.mistakeReview().due("course-inbox"));
            assertEquals("ACTIVE 先核对考试范围和评分权重", sprint.status() + " " + sprint.focusSummary());
            assertEquals("ARCHIVED", runtime.examSprint().create("course-inbox", "考试冲刺", LocalDate.now().minusDays(1),
                    List.of()).status());
        }
    }
}
