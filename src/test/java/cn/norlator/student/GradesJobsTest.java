/*
 * Drives the grading workflow end to end in a temporary store. Two courses are created, and a
 * syllabus and a notes file are imported into different courses. A grading rule is built from the
 * syllabus's prefilled components, and two grades with sources then narrow the risk range. The
 * refused calls check that weights must total 100 and that a grade's source must belong to the
 * rule's own course. A credential library is built once and found through JNA's search path before
 * any runtime is made.
 */
package cn.norlator.student;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.norlator.core.student.Assessment;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The GPA and risk page's jobs through a real-mode StudentRuntime, as the page's dialogs call it. */
class GradesJobsTest {
    /**
     * Static, so one temporary directory serves the whole class: the built library, the asset root
     * and the runtime store all live under it.
     */
    @TempDir static Path dir;

    @BeforeAll
    static void windowsStandIns() throws Exception {
        // Setup fails unless the build script exits with 0; the script writes into the temporary
        // directory that the next line puts on JNA's search path.
        assertEquals(0, new ProcessBuilder("bash", "stubs/windows-credentials/build.sh", dir.toString()).inheritIO().start().waitFor());
        System.setProperty("jna.library.path", dir.toString());
        // Imported originals are kept under this root; the after-all hook clears the property
        // again.
        System.setProperty("academic.asset.root", dir.resolve("assets").toString());
    }

    @AfterAll
    static void clear() {
        System.clearProperty("academic.asset.root");
    }

    @Test
    void courseRuleFromTheSyllabusAndSourcedGradesGiveTheRiskScenario() throws Exception {
        // The four weights add to 20 + 30 + 40 + 10 = 100, which is what lets the full component
        // list become a rule below.
        Path syllabus = Files.writeString(dir.resolve("FIN402-syllabus.txt"), "FIN 402 Corporate Finance\n\nGrading policy\n"
                + "Problem sets: 20%\nMidterm exam: 30%\nFinal exam: 40%\nParticipation: 10%\nTotal: 100%\n");
        Path notes = Files.writeString(dir.resolve("ACC401-notes.txt"), "Accrual accounting, week 1.\n");
        // The runtime is closed when the block ends, even when an assertion inside it fails.
        try (StudentRuntime runtime = new StudentRuntime(dir.resolve("grades"))) {
            // "新建真实课程" twice, then each course's original from the materials page.
            var finance = runtime.createCourse("FIN 402", "Corporate Finance");
            var accounting = runtime.createCourse("ACC 401", "Financial Accounting");
            // Each original is tied to one course; the notes go to the accounting course so they
            // can serve as a wrong source later.
            var source = runtime.importManualLearningAsset(syllabus, finance.id()).asset();
            var other = runtime.importManualLearningAsset(notes, accounting.id()).asset();
            // "从已导入官方资料建立评分规则": the syllabus prefills the table; weights must add up to 100.
            var candidate = runtime.gradingRuleCandidates().getFirst();
            assertEquals(List.of("Problem sets", "Midterm exam", "Final exam", "Participation"),
                    candidate.components().stream().map(StudentRuntime.GradingComponentInput::name).toList());
            var partial = candidate.components().subList(0, 3);
            // The first three components weigh 20 + 30 + 40 = 90, short of 100, so the rule is
            // refused.
            assertThrows(IllegalArgumentException.class, () -> createRule(runtime, finance.id(), source.id(), partial, candidate.policyText()));
            var rule = createRule(runtime, finance.id(), source.id(), candidate.components(), candidate.policyText());
            // With no grade recorded yet, the range spans the whole 0.00 to 4.00 scale.
            assertEquals("0.00–4.00", rule.risk().estimatedMinimum() + "–" + rule.risk().estimatedMaximum());
            // "录入有来源成绩": the source must be this course's; two sourced grades narrow the scenario.
            List<Assessment> items = rule.assessments();
            // The notes asset belongs to the accounting course, so using it as the source of a
            // finance grade is refused.
            assertThrows(IllegalArgumentException.class, () -> runtime.recordGrade(items.get(0).id(),
                    new BigDecimal("18"), new BigDecimal("20"), other.id(), "Grades > Problem sets"));
            runtime.recordGrade(items.get(0).id(), new BigDecimal("18"), new BigDecimal("20"), source.id(), "Grades > Problem sets");
            runtime.recordGrade(items.get(1).id(), new BigDecimal("27"), new BigDecimal("30"), source.id(), "Grades > Midterm");
            // Only one rule exists in this fresh store, so the first snapshot is the finance
            // rule's.
            var snapshot = runtime.gradingSnapshots().getFirst();
            // 18/20 and 27/30 earn 18 + 27 = 45 of the 50 weighted points graded so far; with the
            // other 50 at zero or in full that is 45% or 95%, which are 1.80 and 3.80 on the 4.00
            // scale.
            assertEquals("1.80–3.80 [Final exam, Participation]", snapshot.risk().estimatedMinimum() + "–"
                    + snapshot.risk().estimatedMaximum() + " " + snapshot.risk().missingAssessments());
            // The page names each grade's source by the original's title.
            assertEquals("FIN402-syllabus.txt", snapshot.latestGrades().get(items.get(1).id()).sourceTitle());
        }
    }

    /**
     * Fixes the year, term dates, label and the numeric 3 argument, so the refused and accepted
     * calls above differ only in their component list.
     */
    private static StudentRuntime.GradingSnapshot createRule(StudentRuntime runtime, String course, String source,
                                                           List<StudentRuntime.GradingComponentInput> components, String policy) {
        return runtime.createGradingRule(course, source, "2026-2027", LocalDate.of(2026, 8, 1), LocalDate.of(2027, 7, 31),
                "Syllabus Fall 2026", new BigDecimal("3"), policy, components);
    }
}
