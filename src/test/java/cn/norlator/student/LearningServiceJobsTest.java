/*
 * Runs the account, feedback, vote, update, tutor, mail and classroom jobs against a Python stub
 * of the learning service. The stub is seeded with two accounts, one invitation, one reset code, a
 * one-summary free quota and an update package. Setup builds the credential library, writes the
 * seed files, starts the stub and reads its port from its first output line. It then points the
 * runtime at the stub through system properties, which teardown clears. Each test uses its own
 * store folder, while the single stub process and its accounts serve them all.
 */
package cn.norlator.student;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.norlator.core.student.ClassroomInputMode;
import cn.norlator.core.student.ClassroomSessionState;
import cn.norlator.core.student.ConnectorPort;
import cn.norlator.core.student.HomeworkTutorMode;
import cn.norlator.store.AssetCatalogRepository.StoredPart;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The learning-service jobs through a real-mode StudentRuntime against stubs/learning-service, started here. */
class LearningServiceJobsTest {
    /**
     * Static, so every test and the seed files share one temporary directory.
     */
    @TempDir static Path dir;
    private static Process service;
    /**
     * The properties set at start, kept so the same keys can be cleared at the end.
     */
    private static Map<String, String> settings;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Real mode keeps the session in Credential Manager (the advapi32 stand-in).
        assertEquals(0, new ProcessBuilder("bash", "stubs/windows-credentials/build.sh", dir.toString()).inheritIO().start().waitFor());
        // JNA looks in the temporary directory for the credential library just built there.
        System.setProperty("jna.library.path", dir.toString());
        // Serves as the update package; the update test checks its exact bytes after download.
        Files.writeString(dir.resolve("setup.sh"), "#!/bin/sh\n");
        // The first account owns the reset code, and the free quota allows one lesson summary,
        // which the classroom test uses up.
        Files.writeString(dir.resolve("data.json"), """
                {"accounts": [{"email": "lin@example.edu", "password": "secret1"}, {"email": "ann@example.edu", "password": "secret1"}],
                 "invitations": ["INVITE-1"], "reset_codes": {"lin@example.edu": "RESET-1"}, "free_quota": {"summary": 1},
                 "update": {"version": "1.1.0", "package": "setup.sh"}}""");
        // Errors go to the test's console, while standard output stays piped so the port can be
        // read from it.
        service = new ProcessBuilder("/usr/bin/python3", "stubs/learning-service/learning_service_stub.py", "--data",
                dir.resolve("data.json").toString()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // readLine blocks until the stub prints its LISTENING line; stripping that prefix leaves
        // only the port number.
        String port = new BufferedReader(new InputStreamReader(service.getInputStream())).readLine().substring("LISTENING ".length());
        // Enables the commercial service, points it at the stub's loopback address, allows
        // loopback, and moves the asset root into the temporary directory.
        settings = Map.of("academic.commercial.url", "http://127.0.0.1:" + port + "/academic-api/v1",
                "academic.commercial.enabled", "true", "academic.commercial.allowLoopback", "true",
                "academic.asset.root", dir.resolve("assets").toString());
        // Each entry becomes a system property before any runtime is created.
        settings.forEach(System::setProperty);
    }

    @AfterAll
    static void stopStandIn() {
        // Ends the stub process started in setup.
        service.destroy();
        settings.keySet().forEach(System::clearProperty);
    }

    /**
     * Signs in the second seeded account with an empty invitation code; each caller passes its own
     * folder name, so each test gets a fresh store.
     */
    private static StudentRuntime signedIn(String root) throws Exception {
        StudentRuntime runtime = new StudentRuntime(dir.resolve(root));
        runtime.commercialLogin("ann@example.edu", "secret1".toCharArray(), "");
        return runtime;
    }

    @Test
    void accountCardRegistersSignsInRecoversAndSignsOut() throws Exception {
        // Starts signed out, so the first sign-in also registers the new account.
        try (StudentRuntime runtime = new StudentRuntime(dir.resolve("account"))) {
            // The service's own text is shown for a refused registration.
            assertEquals("密码需要 6 至 128 个字符。", assertThrows(IllegalStateException.class,
                    () -> runtime.commercialLogin("new@example.edu", "abc".toCharArray(), "INVITE-1")).getMessage());
            // With a valid password and the invitation code, the same call registers the new
            // account and signs it in.
            runtime.commercialLogin("new@example.edu", "newpass1".toCharArray(), "INVITE-1");
            String card = runtime.commercialAccountSummary();
            // The card opens with the account and its free plan, and shows 120 minutes of
            // classroom time left.
            assertTrue(card.startsWith("new@example.edu\n免费版 · 服务有效") && card.contains("课堂剩余：120分钟"), card);
            runtime.commercialLogout();
            // Signing out leaves the service unusable until the next sign-in.
            assertFalse(runtime.learningServiceReady());
            assertThrows(IllegalStateException.class, () -> runtime.commercialAccountSummary());
            // A second new account with the same invitation code is refused.
            assertThrows(IllegalStateException.class, () -> runtime.commercialLogin("x@example.edu", "newpass1".toCharArray(), "INVITE-1"));
            // An empty password is refused even for a seeded account.
            assertThrows(IllegalStateException.class, () -> runtime.commercialLogin("lin@example.edu", new char[0], ""));

            runtime.commercialLogin("lin@example.edu", "secret1".toCharArray(), "");
            // A wrong reset code is refused.
            assertThrows(IllegalStateException.class,
                    () -> runtime.commercialResetPassword("lin@example.edu", "WRONG".toCharArray(), "secret22".toCharArray()));
            runtime.commercialResetPassword("lin@example.edu", "RESET-1".toCharArray(), "secret22".toCharArray());
            // The reset ends this device's session too; only the new password signs in.
            assertFalse(runtime.learningServiceReady());
            assertThrows(IllegalStateException.class, () -> runtime.commercialLogin("lin@example.edu", "secret1".toCharArray(), ""));
            // The new password works and the service is usable again.
            runtime.commercialLogin("lin@example.edu", "secret22".toCharArray(), "");
            assertTrue(runtime.learningServiceReady());
        }
    }

    @Test
    void feedbackAndFeatureVotesReachTheService() throws Exception {
        try (StudentRuntime runtime = signedIn("votes")) {
            FeedbackDraft draft = FeedbackDraft.create("使用问题", "导入录音后没有看到进度提示。");
            // The reply ends with the first eight characters of the draft's id.
            assertEquals("反馈已收到，编号：" + draft.id().substring(0, 8), runtime.sendFeedback(draft));
            // Sending clears the stored draft.
            assertTrue(runtime.feedbackDraft().isEmpty());
            // The reply names the option now selected; the second argument is a comment, left
            // empty on the next vote.
            assertEquals("homework-coach", runtime.voteFeature("homework-coach", "希望能批改草稿").path("selected").asText());
            // A second vote moves the account's one vote.
            runtime.voteFeature("personal-agent", "");
            Map<String, Integer> votes = new HashMap<>();
            // path gives a missing node rather than null for absent fields, so each option's id
            // and vote count are read without null checks.
            runtime.featureVotes().path("options").forEach(o -> votes.put(o.path("id").asText(), o.path("votes").asInt()));
            // The first option drops back to 0 while the second holds 1.
            assertEquals(0, votes.get("homework-coach"));
            assertEquals(1, votes.get("personal-agent"));
        }
    }

    @Test
    void updateCheckFindsAndVerifiesTheNewerPackage() throws Exception {
        // A packaged version of 1.0.0, below the stub's 1.1.0, lets the check find the newer
        // package; the finally block removes it so no other test sees a packaged app.
        System.setProperty("jpackage.app-version", "1.0.0");
        try {
            // With the version property set, the service reports that it can check on its own.
            assertTrue(CommercialUpdateService.canCheckAutomatically());
            // Downloads go under this folder.
            var updater = CommercialUpdateService.packaged(dir.resolve("update"));
            var manifest = updater.check().orElseThrow();
            assertEquals("1.1.0", manifest.version());
            // The progress callback ignores its phase and counts, and the cancel check always
            // answers false, so the download runs to the end.
            var prepared = updater.prepare(manifest, (phase, completed, total) -> { }, () -> false);
            // The prepared file holds exactly the bytes of setup.sh written in setup.
            assertEquals("#!/bin/sh\n", Files.readString(prepared.packageFile()));
        } finally {
            System.clearProperty("jpackage.app-version");
        }
    }

    @Test
    void tutorAnswerAndMailTranslationAndAnalysisComeFromTheGateway() throws Exception {
        Path mail = Files.createDirectories(dir.resolve("mail"));
        // Headers end with CRLF, and a blank line separates them from the body, as in an .eml
        // file.
        Files.writeString(mail.resolve("ps3.eml"), "From: Prof Li <li@rochester.edu>\r\nSubject: Problem Set 3 due Friday\r\n"
                + "Date: Fri, 11 Dec 2026 09:00:00 -0500\r\n\r\nPlease submit Problem Set 3 on Blackboard.\r\n");
        try (StudentRuntime runtime = signedIn("tutor")) {
            var tutor = new HomeworkTutorService(runtime);
            // LEARN mode with no attempt, no section text and an empty session id.
            var request = tutor.prepare("course-inbox", HomeworkTutorMode.LEARN, "一个数的三倍加上五等于二十，求这个数。", "", "", false, "");
            String answer = tutor.generate(request, true).answer();
            assertTrue(answer.startsWith("[reasoning]") && answer.contains("三倍加上五等于二十"), answer);

            // Translation returns an optional text; orElseThrow fails the test if none came back.
            String translated = runtime.translateMailWithCloud("Please read chapters 1 to 4.").text().orElseThrow();
            assertEquals("[Chinese] Please read chapters 1 to 4.", translated);
            runtime.configureLocalMail(mail, true);
            // The folder holds one .eml file, so one message is synced.
            assertEquals(1, runtime.syncConnector(ConnectorPort.Kind.LOCAL_MAIL));
            var inbox = runtime.mailInbox();
            // The message may land in any of the three groups, so all three are searched in order
            // for the first item.
            var item = Stream.of(inbox.mustAct(), inbox.review(), inbox.other()).flatMap(List::stream).findFirst().orElseThrow();
            String summary = runtime.generateMailAssistantAnalysis(item).summaryZh();
            assertTrue(summary.startsWith("summaryZh: 邮件主题：Problem Set 3 due Friday"), summary);
            // Both answers came out of the free questions.
            assertTrue(runtime.commercialAccountSummary().contains("本课提问：18次"));
        }
    }

    @Test
    void importedAudioIsTranscribedTranslatedAndSummarizedByTheService() throws Exception {
        Path audio = dir.resolve("lecture.m4a");
        // Makes a 440 Hz sine of two seconds followed by one second of padding; the test fails
        // unless ffmpeg exits with 0.
        assertEquals(0, new ProcessBuilder("/usr/bin/ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i",
                "sine=frequency=440:duration=2,apad=pad_dur=1", audio.toString()).inheritIO().start().waitFor());
        // Resources close in reverse order: the classroom workspace first, then the runtime it was
        // built on.
        try (StudentRuntime runtime = signedIn("classroom"); var classroom = new ClassroomWorkspaceService(runtime)) {
            // Consent is recorded and cloud processing allowed before the file is queued.
            runtime.recordClassroomConsent();
            classroom.setCloudProcessingAllowed(true);
            classroom.queueFile(ClassroomInputMode.AUDIO_FILE, audio);
            // Polls every 100 ms, at most 600 times (about 60 seconds), while the current session
            // is still active.
            for (int i = 0; i < 600 && classroom.snapshot().current().active(); i++) Thread.sleep(100);
            // If the wait ran out, the session is still active and this check fails.
            assertEquals(ClassroomSessionState.READY, classroom.snapshot().current().state());
            // Parts of the same kind are joined with a line break; toMap without the merge
            // function would throw on a repeated kind.
            Map<String, String> parts = classroom.snapshot().contentParts().stream()
                    .collect(Collectors.toMap(StoredPart::kind, StoredPart::text, (a, b) -> a + "\n" + b));
            // 2000 ms matches the two-second sine made above; the padded second is not part of the
            // figure.
            assertEquals("Sound 1 lasts 2000 ms at -21 dBFS.", parts.get("TRANSCRIPT"));
            // The translation is the transcript with a [Chinese] prefix.
            assertEquals("[Chinese] Sound 1 lasts 2000 ms at -21 dBFS.", parts.get("OFFLINE_TRANSLATION"));
            // The summary carries the [reasoning] tag, as the tutor answer did.
            assertTrue(parts.get("FINAL_EXTRACTIVE_SUMMARY").contains("[reasoning]"), parts.toString());
            // The one free lesson summary is used up now.
            assertEquals("免费额度已用完；已有内容仍可查看和导出。",
                    assertThrows(IllegalStateException.class, () -> runtime.summarizeWithDashscope("Sound 1")).getMessage());
        }
    }
}
