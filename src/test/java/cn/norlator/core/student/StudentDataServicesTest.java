/*
 * Integration tests against a LocalDatabase created in a fresh temporary directory for each test,
 * with a clock fixed at NOW. They cover risk scenarios built from the latest grade for each
 * assessment, choosing the daily must-do and optional tasks, finding the course rule version in
 * effect on a date, and importing and searching text materials. Every test opens and initializes
 * the database before building the repository on it, and closes it afterwards.
 */
package cn.norlator.core.student;

import static org.junit.jupiter.api.Assertions.*;

import cn.norlator.core.ProductDefinitions;
import cn.norlator.store.LocalDatabase;
import cn.norlator.store.StudentDataRepository;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.HexFormat;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StudentDataServicesTest {
    private static final Instant NOW = Instant.parse("2026-09-01T12:00:00Z");
    private static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    @TempDir Path root;
    private LocalDatabase database;
    private StudentDataRepository data;
    /**
     * The fixed clock makes stored timestamps such as importedAt equal NOW.
     */
    private final Clock clock = Clock.fixed(NOW, ZoneOffset.UTC);

    @BeforeEach
    void open() {
        database = new LocalDatabase(root, ProductDefinitions.STUDENT);
        // join waits for the asynchronous initialization to finish before the repository uses the
        // database.
        database.initialize().join();
        data = new StudentDataRepository(database, root);
    }

    @AfterEach
    void close() { database.close(); }

    /**
     * Builds a rule version for course-1 valid from one date to another, with the given academic
     * year and a fixed source reference.
     */
    private static CourseRuleVersion rule(String id, String year, LocalDate from, LocalDate to) {
        return new CourseRuleVersion(id, "course-1", "inst", "CS-101", year, from, to, id, new BigDecimal("3.0"),
                "Quiz 40%; Exam 60%", new SourceRef("syllabus", SourceTier.COURSE_MATERIAL, "a".repeat(64), id,
                "page:1", NOW, true));
    }

    @Test
    void riskScenarioWeighsLatestScoresAndSpansMissingAssessments() {
        CourseRuleVersion rule = rule("rule-1", "2026-Fall", LocalDate.of(2026, 8, 1), LocalDate.of(2027, 7, 31));
        List<Assessment> assessments = List.of(
                new Assessment("quiz", "rule-1", "Quiz", new BigDecimal("0.40"), true),
                new Assessment("exam", "rule-1", "Exam", new BigDecimal("0.60"), true));
        // Three quiz observations; only g2, the newest at NOW with 36/45, counts, and the two
        // older ones are ignored.
        List<GradeObservation> grades = List.of(
                new GradeObservation("g1", "quiz", new BigDecimal("10"), new BigDecimal("45"), NOW.minusSeconds(60)),
                new GradeObservation("g2", "quiz", new BigDecimal("36"), new BigDecimal("45"), NOW),
                new GradeObservation("g0", "quiz", new BigDecimal("20"), new BigDecimal("45"), NOW.minusSeconds(90)));
        RiskScenario risk = new RiskScenarioService(data, clock).calculate("s1", rule, assessments, grades,
                List.of("缺失项按 0–100%"), new BigDecimal("3.70"));
        // 0.40 × 36/45 = 0.32 → 4.0 × 0.32 = 1.28; with the exam at full marks 4.0 × 0.92 = 3.68.
        assertEquals(List.of("0.40", "1.28", "3.68"), List.of(risk.knownWeight().toPlainString(),
                risk.estimatedMinimum().toPlainString(), risk.estimatedMaximum().toPlainString()));
        assertEquals(List.of("Exam"), risk.missingAssessments());
        // The best case of 3.68 stays under the 3.70 target passed in.
        assertTrue(risk.riskMessage().startsWith("高风险"), risk.riskMessage());
        // calculate also stores the scenario, which can then be read back as the latest for the
        // course.
        assertEquals(risk, data.latestRiskScenario("course-1").orElseThrow());

        RiskScenario safe = new RiskScenarioService(data, clock).calculate("s2", rule, assessments, List.of(
                new GradeObservation("g3", "quiz", new BigDecimal("45"), new BigDecimal("45"), NOW),
                new GradeObservation("g4", "exam", new BigDecimal("95"), new BigDecimal("100"), NOW)),
                List.of(), new BigDecimal("3.70"));
        // With nothing missing, minimum equals maximum: 0.40 × 45/45 + 0.60 × 95/100 = 0.97, and
        // 4.0 × 0.97 = 3.88.
        assertEquals("3.88", safe.estimatedMinimum().toPlainString());
        assertTrue(safe.missingAssessments().isEmpty() && safe.riskMessage().startsWith("稳定"));
    }

    @Test
    void mustDoIsTheCommitmentElseTheMostUrgentConfirmedTask() {
        // NOW is 20:00 on 1 September in Shanghai, so today is 1 September and tonight is 22:00
        // that day.
        LocalDate today = LocalDate.ofInstant(NOW, ZONE);
        Instant tonight = today.atTime(22, 0).atZone(ZONE).toInstant();
        // Only later falls due the next day; the other three fall due today.
        StudentTask later = task("later", TaskState.CONFIRMED, tonight.plusSeconds(86_400), 90);
        StudentTask lowRisk = task("low", TaskState.CONFIRMED, tonight, 10);
        StudentTask pending = task("pending", TaskState.PENDING, tonight, 99);
        StudentTask urgent = task("urgent", TaskState.CONFIRMED, tonight.plusSeconds(3000), 50);
        List<StudentTask> tasks = List.of(later, lowRisk, pending, urgent);
        DailyPlanService plans = new DailyPlanService(data);

        // Due day first, then risk: the pending task outranks but can never be the must-do.
        DailyPlan plan = plans.create(today, ZONE, tasks, List.of(), NOW);
        // Among today's tasks the order is pending (99), urgent (50), low (10), and urgent is the
        // first confirmed one.
        assertEquals(urgent, plan.mustDo());
        // later is not in the list because it falls due tomorrow.
        assertEquals(List.of(pending, lowRisk), plan.optional());
        // A block still ahead today pulls its task into the optional list first.
        plan = plans.create(today, ZONE, tasks, List.of(new DailyPlanService.ScheduledTask("later", NOW.plusSeconds(600)),
                new DailyPlanService.ScheduledTask("low", NOW.minusSeconds(600))), NOW);
        // later has a block ten minutes ahead and moves to the front; the list still has two
        // items, and low, whose block has passed, is no longer in it.
        assertEquals(List.of(later, pending), plan.optional());

        tasks.forEach(data::save);
        // This overload reads the saved tasks from the repository instead of taking them as
        // arguments.
        assertEquals(urgent, plans.create(today, ZONE).mustDo());
        data.saveDailyCommitment(today, lowRisk, NOW);
        // A saved commitment for the day beats the otherwise more urgent task.
        assertEquals(lowRisk, plans.create(today, ZONE).mustDo());
        data.completeTask("low", NOW);  // a commitment no longer active no longer wins
        assertEquals(urgent, plans.create(today, ZONE).mustDo());
    }

    private static StudentTask task(String id, TaskState state, Instant due, int risk) {
        // A 30-minute MANUAL task whose title equals its id, with the given due time, risk and
        // state.
        return new StudentTask(id, "course-1", id, "MANUAL", 30, due, risk, false, state, false);
    }

    @Test
    void effectiveRuleVersionFollowsTheDateAndAcademicYear() {
        CourseRuleService rules = new CourseRuleService(data);
        Course course = new Course("course-1", "inst", "CS-101", "Algorithms");
        rules.register(course, rule("fall", "2026-Fall", LocalDate.of(2026, 8, 1), LocalDate.of(2026, 12, 31)));
        // The two versions overlap from 1 November to 31 December within the same academic year.
        rules.register(course, rule("amended", "2026-Fall", LocalDate.of(2026, 11, 1), LocalDate.of(2027, 1, 31)));
        // Registering two versions for one course stores the course only once.
        assertEquals(List.of(course), data.courses());
        assertEquals("fall", rules.requireEffective("course-1", "2026-Fall", LocalDate.of(2026, 8, 1)).id());
        // On a date covered by both versions, amended is the one returned.
        assertEquals("amended", rules.requireEffective("course-1", "2026-Fall", LocalDate.of(2026, 11, 1)).id());
        // End dates are inclusive: 31 January is still covered.
        assertEquals("amended", rules.requireEffective("course-1", "2026-Fall", LocalDate.of(2027, 1, 31)).id());
        assertTrue(rules.effective("course-1", "2026-Fall", LocalDate.of(2027, 2, 1)).isEmpty());
        // Dates inside a version's range do not match under a different academic year.
        assertTrue(rules.effective("course-1", "2027-Spring", LocalDate.of(2026, 9, 1)).isEmpty());
        // For a course with no rules, requireEffective throws, while effective returns an empty
        // result.
        assertThrows(IllegalStateException.class,
                () -> rules.requireEffective("course-2", "2026-Fall", LocalDate.of(2026, 9, 1)));
    }

    @Test
    void importedTextIsHashedAndSearchRanksTheBetterMatchFirst() throws Exception {
        MaterialIngestionService materials = new MaterialIngestionService(data, clock);
        Path once = Files.writeString(root.resolve("once.txt"), "Notes on limits. The derivative appears once.");
        // This file contains "derivative" three times against once in once.txt.
        Path often = Files.writeString(root.resolve("often.txt"), "Derivative rules: derivative of sums, derivative of products.");
        Path chinese = Files.writeString(root.resolve("zh.txt"), "第三章讲导数与极限的关系");
        Material first = materials.importTextCopy("m1", "course-1", SourceTier.COURSE_MATERIAL, "Limits", "v1", once);
        materials.importTextCopy("m2", "course-1", SourceTier.COURSE_MATERIAL, "Rules", "v1", often);
        materials.importTextCopy("m3", "course-1", SourceTier.COURSE_MATERIAL, "第三章", "v1", chinese);
        // m4 has the same text but belongs to course-2, so course-1 searches must not return it.
        materials.importTextCopy("m4", "course-2", SourceTier.COURSE_MATERIAL, "Other", "v1", often);
        // The hash is the lowercase hex SHA-256 of the file text's UTF-8 bytes.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(Files.readString(once).getBytes(StandardCharsets.UTF_8))), first.contentHash());
        assertEquals(NOW, first.importedAt());

        var hits = data.search("course-1", "derivative", 10);
        assertEquals(List.of("m2", "m1"), hits.stream().map(MaterialSearchHit::materialId).toList());
        // A smaller rank means a better match.
        assertTrue(hits.get(0).rank() < hits.get(1).rank());
        // The term is found inside Chinese text that has no spaces between words.
        assertEquals(List.of("m3"), data.search("course-1", "导数", 10).stream().map(MaterialSearchHit::materialId).toList());
        assertTrue(data.search("course-1", "integral", 10).isEmpty());
    }
}
