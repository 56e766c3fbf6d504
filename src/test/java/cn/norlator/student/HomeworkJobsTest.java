/*
 * Exercises the homework tutor against the learning-service stub. Attached files are split into
 * located sections, and the text of one section is sent with a question. An empty attempt is
 * refused for answer checking, and a real attempt in the same session unlocks the full solution. A
 * second test asks for a practice question from one chosen section; a third saves mistakes to the
 * review deck and rates them off today's list. The service process is started once and shared by
 * all three tests, each of which uses its own store folder under the temporary directory.
 */
package cn.norlator.student;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.norlator.core.student.HomeworkTutorMode;
import cn.norlator.core.student.ReviewCardView;
import cn.norlator.core.student.ReviewRating;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The 作业辅导 page's jobs through the runtime and tutor calls its handlers make, against stubs/learning-service. */
class HomeworkJobsTest {
    @TempDir static Path dir;
    /**
     * Held so the after-all hook stops the same process the before-all hook started.
     */
    private static Process service;

    @BeforeAll
    static void start() throws Exception { service = MaterialsJobsTest.startLearningService(dir); }

    @AfterAll
    static void stop() { MaterialsJobsTest.stopLearningService(service); }

    /**
     * Builds the sections from the asset id and the parts the runtime stored for that asset.
     */
    private static List<TutorSourceSectioner.Section> sections(StudentRuntime runtime, StudentRuntime.TutorAttachment file) {
        return TutorSourceSectioner.sections(file.assetId(), runtime.learningAssetParts(file.assetId()));
    }

    /** The text the page sends for one section: its place, then its text. */
    private static String sent(TutorSourceSectioner.Section section) {
        // For the PDF's second page this gives 【当前资料位置：第 2 页】, a line break, then that page's
        // text; the answer asserted below repeats that marker.
        return "【当前资料位置：" + section.locatorLabel() + "】\n" + section.text();
    }

    @Test
    void attachedFilesAreAskedAboutSectionBySectionThenTheAttemptIsChecked() throws Exception {
        // Signed in, since the tutor's answers come from the service.
        try (StudentRuntime runtime = MaterialsJobsTest.signedIn(dir.resolve("ask"))) {
            var pdf = runtime.importTutorAttachment(MaterialsJobsTest.lecture(dir), "", "course-inbox");
            var docx = runtime.importTutorAttachment(MaterialsJobsTest.notes(dir), "", "course-inbox");
            // The two-page PDF gives one section per page, while the document becomes a single
            // section spanning its three paragraphs.
            assertEquals(List.of("第 1 页", "第 2 页"), sections(runtime, pdf).stream().map(TutorSourceSectioner.Section::locatorLabel).toList());
            assertEquals(List.of("第 1 段 至 第 3 段"), sections(runtime, docx).stream().map(TutorSourceSectioner.Section::locatorLabel).toList());
            var tutor = new HomeworkTutorService(runtime);
            // An empty session id is passed here; the id of the answered session is passed in the
            // same position later. Only the second page's text goes with the question.
            var asked = tutor.generate(tutor.prepare("course-inbox", HomeworkTutorMode.LEARN, "IRR 怎么求？", "",
                    sent(sections(runtime, pdf).get(1)), true, ""), true);
            assertTrue(asked.answer().contains("【当前资料位置：第 2 页】 IRR makes NPV equal to zero."), asked.answer());
            // With no attempt given, only first-stage help comes back and the full solution stays
            // locked.
            assertFalse(asked.fullSolutionUnlocked());
            String session = asked.session().id();
            // An attempt of only a space counts as missing, so prepare throws with this message
            // and generate is never reached.
            assertEquals("检查答案前，请先粘贴你的尝试", assertThrows(IllegalArgumentException.class, () -> tutor.prepare(
                    "course-inbox", HomeworkTutorMode.VERIFY, "IRR 怎么求？", " ", "", true, session)).getMessage());
            // Same question and session, now with the student's attempt filled in.
            var checked = tutor.generate(tutor.prepare("course-inbox", HomeworkTutorMode.LEARN, "IRR 怎么求？",
                    "令 NPV 等于零，解出折现率。", "", true, session), true);
            assertTrue(checked.fullSolutionUnlocked() && checked.answer().contains("令 NPV 等于零"), checked.answer());
            // History holds a single entry, labelled 参考答案; the earlier first-stage answer is not
            // in it.
            assertEquals(List.of("参考答案"), tutor.history().stream().map(item -> item.phase().label()).toList());
        }
    }

    @Test
    void practiceIsSetFromTheChosenSection() throws Exception {
        try (StudentRuntime runtime = MaterialsJobsTest.signedIn(dir.resolve("practice"))) {
            var docx = runtime.importTutorAttachment(MaterialsJobsTest.notes(dir), "", "course-inbox");
            var tutor = new HomeworkTutorService(runtime);
            // The longer prepare form marks the request as practice generation, with the
            // document's first section as the source.
            var practice = tutor.generate(tutor.prepare("course-inbox", HomeworkTutorMode.LEARN,
                    "请只根据我选择的资料生成一道明确练习题，给出作答要求，暂不展示答案。", "", sent(sections(runtime, docx).getFirst()),
                    false, "", false, HomeworkTutorService.RequestKind.PRACTICE_GENERATION), true);
            // The answer reuses the document's CAPM wording, showing the practice item was set
            // from the chosen section.
            assertTrue(practice.answer().contains("β 衡量系统性风险"), practice.answer());
            // A generated practice question leaves its solution locked.
            assertFalse(practice.fullSolutionUnlocked());
        }
    }

    @Test
    void savedMistakesAreDueTodayUntilRated() throws Exception {
        // No sign-in is made before using the review deck.
        try (StudentRuntime runtime = new StudentRuntime(dir.resolve("review"))) {
            var review = runtime.mistakeReview();
            // As the page saves one: the question, the first-stage help, and the checked answer.
            review.create("course-inbox", "IRR 怎么求？", "先写出 NPV 式子", "根据本次辅导待复习", "令 NPV 等于零", true);
            // This card has no first-stage help and a false final flag, yet it is still due.
            review.create("course-inbox", "CAPM 的 β 是什么？", "", "根据本次辅导待复习", "系统性风险的度量", false);
            List<ReviewCardView> due = review.due("course-inbox");
            // Cards come back in the order they were saved.
            assertEquals(List.of("IRR 怎么求？", "CAPM 的 β 是什么？"), due.stream().map(ReviewCardView::question).toList());
            // Due cards are kept per course, so another course sees none.
            assertTrue(review.due("course-other").isEmpty());
            review.rate(due.get(0).id(), ReviewRating.AGAIN);
            review.rate(due.get(1).id(), ReviewRating.MASTERED);
            // Even the card rated AGAIN leaves today's list, so both ratings tried here take a
            // card off today.
            assertTrue(review.due("course-inbox").isEmpty());
        }
    }
}
