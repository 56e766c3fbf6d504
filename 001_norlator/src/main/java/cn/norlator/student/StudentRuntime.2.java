package cn.norlator.student;

import cn.norlator.core.student.AcademicProfile;
import cn.norlator.core.student.AcademicSourceChangePolicy;
import cn.norlator.core.student.AgentProposal;
import cn.norlator.core.student.AgentProposalAction;
import cn.norlator.core.student.Assessment;
import cn.norlator.core.student.Course;
import cn.norlator.core.student.CourseRuleService;
import cn.norlator.core.student.CourseRuleVersion;
import cn.norlator.core.student.DailyPlan;
import cn.norlator.core.student.DailyPlanService;
import cn.norlator.core.student.GradeObservation;
import cn.norlator.core.student.LearningAsset;
import cn.norlator.core.student.PlanningPreferences;
import cn.norlator.core.student.RiskScenario;
import cn.norlator.core.student.RiskScenarioService;
import cn.norlator.core.student.SourceRef;
import cn.norlator.core.student.SourceTier;
import cn.norlator.core.student.StudentTask;
import cn.norlator.core.student.TaskState;
import cn.norlator.store.AcademicChangeRepository;
import cn.norlator.store.AssetCatalogRepository;
import cn.norlator.store.BlackboardCalendarSubscriptionRepository;
import cn.norlator.store.StudentDataRepository;
import java.math.BigDecimal;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Student workspace runtime. Fixture data can be loaded only in fixture mode;
 * a personal workspace refuses it.
 */
public final class StudentRuntime implements AutoCloseable {
    private final StudentDataRepository data;
    private final DailyPlanService dailyPlan;
    private final CourseRuleService courseRules;
    private final RiskScenarioService riskScenarios;
    private final CourseStudyService courseStudy;
    private final MistakeReviewService mistakeReview;
    private final ExamSprintService examSprint;
    private final StudyReportService studyReports;
    private final AcademicAgentService academicAgent;
    private final AutonomyAcceptanceService autonomyAcceptance;
    private final AcademicChangeRepository academicChanges;
    private final BlackboardCalendarSubscriptionService blackboardCalendar;
    private volatile AcademicProfile academicProfile;
    private volatile PlanningPreferences planningPreferences;
    private final Clock clock;
    private final boolean fixtureMode;
    private final ScheduledExecutorService backgroundSync =
            Executors.newSingleThreadScheduledExecutor(
                    Thread.ofPlatform().daemon(true).name("academic-background-sync").factory());

    /** A bounded selected-resource snippet handed to the tutor as attachment context. */
    public record TutorAttachment(String assetId, String title, String extractedText, String status) {
    }

    /**
     * Loads non-personal fake course data for developer fixtures only.
     */
    public void loadBetaFixture() {
        // A personal workspace refuses fixture data.
        if (!fixtureMode) throw new IllegalStateException("正式个人工作区禁止载入模拟课程或 FAKE_IMPORT 数据");
        Instant now = Instant.now(clock);
        List<Course> courses = List.of(
                new Course("course-demo-1", "institution-demo", "CS-101", "Algorithms"),
                new Course("course-demo-2", "institution-demo", "MATH-201", "Statistics"),
                new Course("course-demo-3", "institution-demo", "WRIT-110", "Academic Writing"));
        courses.forEach(data::save);
        data.save(new StudentTask("task-demo-1", courses.get(0).id(), "复习图算法讲义", "FAKE_IMPORT",
                45, now.plusSeconds(3600), 92, false, TaskState.CONFIRMED, false));
        data.save(new StudentTask("task-demo-2", courses.get(1).id(), "核对统计练习假设", "FAKE_IMPORT",
                30, now.plusSeconds(7200), 70, true, TaskState.PENDING, false));
        data.save(new StudentTask("task-demo-3", courses.get(2).id(), "整理论文引用", "FAKE_IMPORT",
                25, now.plusSeconds(10800), 55, false, TaskState.PENDING, false));
        // The rule is registered only if none is in effect on the sample date, so repeated loads
        // add no second version.
        if (courseRules.effective(courses.getFirst().id(), "2026-Fall",
                LocalDate.of(2026, 9, 1)).isEmpty()) {
            SourceRef source = new SourceRef("fixture-syllabus", SourceTier.COURSE_MATERIAL,
                    "a".repeat(64), "fixture-v1", "page:2", now, true);
            courseRules.register(courses.getFirst(), new CourseRuleVersion("rule-demo-2026",
                    courses.getFirst().id(), courses.getFirst().institutionId(),
                    courses.getFirst().courseCode(), "2026-Fall", LocalDate.of(2026, 8, 1),
                    LocalDate.of(2027, 7, 31), "fixture-source-v1", new BigDecimal("3.0"),
                    "Quiz 40%; Exam 60%", source));
        }
    }

    /** Produces today's plan and allows only one must-do for the current student day. */
    public DailyPlan today() {
        Instant now = Instant.now(clock);
        ZoneId livingZone = planningPreferences.livingZone();
        // The student day is taken in the living zone, not UTC. The same instant can fall on
        // different dates depending on that zone.
        LocalDate today = LocalDate.ofInstant(now, livingZone);
        requestPlanningRefreshIfStale(today);
        if (fixtureMode) {
            DailyPlan plan = dailyPlan.create(today, livingZone);
            if (plan.mustDo() != null) data.saveDailyCommitment(today, plan.mustDo(), now);
            return plan;
        }
        // Outside fixture mode, fixture tasks and tasks still awaiting confirmation are never
        // planned.
        List<StudentTask> realTasks = data.activeTasks().stream()
                .filter(task -> !"FAKE_IMPORT".equals(task.sourceKind()))
                .filter(task -> !task.requiresConfirmation())
                .toList();
        List<DailyPlanService.ScheduledTask> scheduled;
        try {
            Instant dayStart = today.atStartOfDay(livingZone).toInstant();
            Instant dayEnd = today.plusDays(1).atStartOfDay(livingZone).toInstant();
            scheduled = data.plannedStudyBlocks(dayStart, dayEnd).stream()
                    .map(block -> new DailyPlanService.ScheduledTask(
                            block.taskId(), block.plannedStart()))
                    .toList();
        } catch (Exception unavailable) {
            scheduled = List.of();
        }
        DailyPlan plan = dailyPlan.create(
                today, livingZone, realTasks, scheduled, now);
        Optional<String> committed = data.dailyCommitmentTaskId(today);
        if (committed.isPresent()) {
            Optional<StudentTask> selected = realTasks.stream()
                    .filter(task -> task.id().equals(committed.get())).findFirst();
            // The stored commitment counts only if it is still among today's real tasks. If it has
            // dropped out, the plan's own must-do is returned without being saved over it.
            if (selected.isPresent() && (plan.mustDo() == null
                    || !selected.get().id().equals(plan.mustDo().id()))) {
                if (shouldReplaceDailyCommitment(selected.get(), plan.mustDo(), scheduled, today,
                        livingZone, now)) {
                    // The replacement passes the previously committed id as the expected value, so
                    // the store can refuse it if the commitment changed in the meantime. The fresh
                    // plan is returned as is, because its must-do is already the candidate.
                    saveDailyCommitmentReplacement(today, selected.get().id(), plan.mustDo(), now);
                    return plan;
                }
                // Otherwise the earlier commitment is kept as must-do, so the must-do stays fixed
                // for the whole student day.
                plan = withCommittedTask(plan, selected.get());
            }
        } else if (plan.mustDo() != null) {
            saveDailyCommitment(today, plan.mustDo(), now);
        }
        return plan;
    }

    private void saveDailyCommitment(LocalDate date, StudentTask task, Instant now) {
        // In fixture mode the write is synchronous. Otherwise it is queued on the single
        // background thread, so writes stay in order and do not block the caller. After close()
        // the write is silently dropped.
        if (fixtureMode) data.saveDailyCommitment(date, task, now);
        else if (!backgroundSync.isShutdown()) {
            backgroundSync.execute(() -> data.saveDailyCommitment(date, task, now));
        }
    }

    private void saveDailyCommitmentReplacement(
            LocalDate date, String expectedTaskId, StudentTask replacement, Instant now) {
        if (fixtureMode) data.replaceDailyCommitment(date, expectedTaskId, replacement, now);
        else if (!backgroundSync.isShutdown()) {
            backgroundSync.execute(() -> data.replaceDailyCommitment(
                    date, expectedTaskId, replacement, now));
        }
    }

    public Optional<AcademicChangeRepository.Outcome> latestAcademicChange() {
        return academicChanges.latestOutcome();
    }

    public AcademicChangeRepository academicChanges() { return academicChanges; }

    public static boolean worthShowingChange(AcademicChangeRepository.Outcome outcome) {
        return outcome != null
                && (outcome.decision() == AcademicSourceChangePolicy.DecisionType.AUTO_APPLY
                || outcome.decision() == AcademicSourceChangePolicy.DecisionType.NEEDS_CONFIRMATION);
    }

    public BlackboardCalendarSubscriptionRepository.State blackboardCalendarSubscriptionState() {
        return blackboardCalendar.state();
    }

    public void configureBlackboardCalendarSubscription(char[] shareUrl) {
        if (shareUrl == null || shareUrl.length == 0)
            throw new IllegalArgumentException("Calendar Share 链接不能为空");
        try {
            blackboardCalendar.configure(shareUrl);
        } finally {
            // The caller's buffer is zeroed even if configure throws, so the link does not stay in
            // memory.
            Arrays.fill(shareUrl, '\0');
        }
        // The first sync runs in the background, so this call returns once the link is stored.
        if (!backgroundSync.isShutdown()) backgroundSync.execute(() -> {
            blackboardCalendar.sync();
            planningStateChanged();
        });
    }

    BlackboardCalendarSubscriptionService.SyncResult syncBlackboardCalendarSubscription() {
        BlackboardCalendarSubscriptionService.SyncResult result = blackboardCalendar.sync();
        planningStateChanged();
        return result;
    }

    private void syncBlackboardCalendarIfDue() {
        try {
            BlackboardCalendarSubscriptionRepository.State state = blackboardCalendar.state();
            // Skips sync when there is no subscription, when the user must act, or when the last
            // check was under 30 minutes ago.
            if (!state.configured()
                    || state.status() == BlackboardCalendarSubscriptionRepository.Status.ACTION_REQUIRED
                    || state.lastCheckedAt().filter(
                    last -> last.plus(Duration.ofMinutes(30)).isAfter(Instant.now(clock)))
                    .isPresent()) return;
            blackboardCalendar.sync();
            planningStateChanged();
        } catch (RuntimeException ignored) {
            // Sync failures are swallowed so the caller keeps working.
        }
    }

    private static DailyPlan withCommittedTask(DailyPlan plan, StudentTask committed) {
        // Insertion order keeps the displaced must-do first. putIfAbsent keeps the first copy of a
        // duplicated id. The result is trimmed to two optional tasks.
        LinkedHashMap<String, StudentTask> later = new LinkedHashMap<>();
        if (plan.mustDo() != null && !plan.mustDo().id().equals(committed.id())) {
            later.put(plan.mustDo().id(), plan.mustDo());
        }
        plan.optional().stream().filter(task -> !task.id().equals(committed.id()))
                .forEach(task -> later.putIfAbsent(task.id(), task));
        return new DailyPlan(plan.date(), committed, later.values().stream().limit(2).toList());
    }

    static boolean shouldReplaceDailyCommitment(
            StudentTask committed,
            StudentTask candidate,
            List<DailyPlanService.ScheduledTask> scheduled,
            LocalDate today,
            ZoneId zone,
            Instant now
    ) {
        // Never replaces a missing task or the same task. The later checks apply the rules in
        // order: the candidate must be CONFIRMED, and the committed task must not be due today or
        // earlier.
        if (committed == null || candidate == null || committed.id().equals(candidate.id()))
            return false;
        // If the committed task is due today or earlier, it stays the must-do, because swapping it
        // would push it off the only slot for today.
        if (candidate.state() != TaskState.CONFIRMED
                || !committed.dueAt().atZone(zone).toLocalDate().isAfter(today)) return false;
        // A confirmed candidate due today or earlier always wins over a committed task due on a
        // later day.
        if (!candidate.dueAt().atZone(zone).toLocalDate().isAfter(today)) return true;
        // A candidate due on a later day displaces the commitment only when it is a CALENDAR_FIXED
        // block that has started or starts within 15 minutes. For example, at 09:00 a block at
        // 09:15 qualifies and one at 09:16 does not.
        if (!"CALENDAR_FIXED".equals(candidate.sourceKind())) return false;
        return scheduled.stream()
                .filter(item -> item.taskId().equals(candidate.id()))
                .map(DailyPlanService.ScheduledTask::plannedStart)
                .anyMatch(start -> !start.isAfter(now.plus(Duration.ofMinutes(15))));
    }

    public List<Course> courses() {
        return data.courses();
    }

    /** Up to five tasks still awaiting confirmation, highest risk first, then earliest due. */
    public List<StudentTask> suggestedTasks() {
        return data.activeTasks().stream().filter(StudentTask::requiresConfirmation)
                .sorted(Comparator.comparingInt(StudentTask::riskScore).reversed()
                        .thenComparing((Function<StudentTask, Instant>) StudentTask::dueAt)).limit(5).toList();
    }

    public CourseStudyService courseStudy() { return courseStudy; }
    public MistakeReviewService mistakeReview() { return mistakeReview; }
    public ExamSprintService examSprint() { return examSprint; }
    public StudyReportService studyReports() { return studyReports; }
    public AcademicAgentService academicAgent() { return academicAgent; }
    public AutonomyAcceptanceService autonomyAcceptance() { return autonomyAcceptance; }

    /**
     * Confirms a pending proposal; only task and reminder proposals create a local task,
     * other actions are only recorded as authorized.
     */
    public AgentActionResult confirmAgentProposal(AgentProposal proposal, Instant dueAt) {
        // Only PENDING proposals can be confirmed, so a proposal cannot be run twice.
        if (proposal == null || !"PENDING".equals(proposal.status())) {
            throw new IllegalArgumentException("只有待确认提案可以执行");
        }
        boolean createsLocalTask = proposal.action() == AgentProposalAction.CREATE_TASK
                || proposal.action() == AgentProposalAction.CREATE_REMINDER;
        if (!createsLocalTask) {
            // Actions other than task and reminder are only marked authorized. The result reports
            // executed=false.
            academicAgent.decide(proposal, true);
            return new AgentActionResult(false,
                    "提案已授权并留存；该外部操作尚未接通执行器，没有声称已经完成。");
        }
        Instant now = Instant.now(clock);
        // The due time is checked before decide(), so a past time leaves the proposal pending.
        if (dueAt == null || !dueAt.isAfter(now)) {
            throw new IllegalArgumentException("提醒时间必须晚于现在");
        }
        String title = proposal.title().strip();
        // The title is capped at 500 characters after stripping.
        if (title.length() > 500) title = title.substring(0, 500);
        AgentProposal confirmed = academicAgent.decide(proposal, true);
        try {
            // Risk comes from the time until due, counted in whole hours with a minimum of 1. For
            // example, 24h gives 70, 48h gives 50 and 100h gives 30.
            long hours = Math.max(1, Duration.between(now, dueAt).toHours());
            int riskScore = hours <= 24 ? 70 : hours <= 72 ? 50 : 30;
            String sourceKind = proposal.action() == AgentProposalAction.CREATE_REMINDER
                    ? "PERSONAL_AGENT_REMINDER" : "PERSONAL_AGENT_TASK";
            int estimate = proposal.action() == AgentProposalAction.CREATE_REMINDER ? 5 : 25;
            String taskId = "task-agent-" + UUID.randomUUID();
            // Agent tasks have no course, so they are filed under "course-inbox".
            data.save(new StudentTask(taskId, "course-inbox", title, sourceKind,
                    estimate, dueAt, riskScore, false, TaskState.CONFIRMED, false));
            planningStateChanged();
            if (!backgroundSync.isShutdown()) {
                // Reminder reconciliation runs in the background, so calendar problems cannot fail
                // the confirmation.
                backgroundSync.execute(this::reconcileCalendarRemindersSafely);
            }
            return new AgentActionResult(true,
                    proposal.action() == AgentProposalAction.CREATE_REMINDER
                            ? "提醒已创建，可在“今天”查看。" : "任务已创建，可在“今天”查看。");
        } catch (RuntimeException failure) {
            academicAgent.fail(confirmed);
            throw failure;
        }
    }

    public record AgentActionResult(boolean executed, String message) {
    }

    /** Joins the labelled text parts of the selected assets, bounded in part count and length. */
    public String selectedLearningText(String courseId, List<String> assetIds) {
        // No selection yields empty text without asking for a course.
        if (assetIds == null || assetIds.isEmpty()) return "";
        List<LearningAsset> selected = validateStudySelection(courseId, assetIds);
        StringBuilder joined = new StringBuilder();
        int parts = 0;
        for (LearningAsset asset : selected) {
            for (AssetCatalogRepository.StoredPart part : learningAssetParts(asset.id())) {
                // Blank parts are skipped and do not count toward the 40-part limit.
                if (part.text() == null || part.text().isBlank()) continue;
                // Each part is labelled by source: user notes, extracted text that may contain
                // recognition errors, or AI-generated summary and translation, which must be
                // checked against the original.
                String sourceKind = switch (part.kind()) {
                    case "USER_NOTE", "CONFUSION" -> "用户记录";
                    default -> !part.kind().contains("SUMMARY") && !part.kind().contains("TRANSLATION")
                            ? "资料提取文字（可能有识别误差）"
                            : "AI 生成内容，需对照原文";
                };
                String block = "[来源:" + asset.id() + "] [" + sourceKind + "："
                        + asset.title() + " · " + part.locatorValue() + "]\n"
                        + part.text();
                // Limits are 40 parts or 23,800 characters. A block that would overflow is cut to
                // fit only if more than 200 characters remain. The scope note is always appended
                // when the limit is hit, so the receiver knows the text is partial.
                if (parts >= 40 || joined.length() + block.length() > 23_800) {
                    // Truncated context is marked explicitly with a scope note.
                    int remaining = 23_800 - joined.length();
                    if (parts < 40 && remaining > 200) joined.append(block, 0,
                            Math.min(block.length(), remaining));
                    joined.append("\n\n[范围说明：本次仅发送部分资料，后续内容未包含；不能据此声称已阅读完整课程。]");
                    return joined.toString();
                }
                if (!joined.isEmpty()) joined.append("\n\n");
                joined.append(block);
                parts++;
            }
        }
        return joined.toString();
    }

    /**
     * Validates the chosen assets: each must belong to the course and be ready and available.
     * An empty selection yields an empty list.
     */
    public List<LearningAsset> validateStudySelection(
            String courseId, List<String> assetIds
    ) {
        if (courseId == null || courseId.isBlank()) {
            throw new IllegalArgumentException("请先选择课程");
        }
        if (assetIds == null) throw new IllegalArgumentException("资料选择不能为空");
        LinkedHashSet<String> requested = new LinkedHashSet<>();
        for (String assetId : assetIds) {
            if (assetId == null || assetId.isBlank()) {
                throw new IllegalArgumentException("资料标识无效");
            }
            // Ids are stripped and de-duplicated, keeping the request order.
            requested.add(assetId.strip());
        }
        if (requested.isEmpty()) return List.of();
        Map<String, LearningAsset> byId = learningAssets().stream()
                .collect(Collectors.toMap(
                        LearningAsset::id, asset -> asset, (left, right) -> left));
        ArrayList<LearningAsset> selected = new ArrayList<>();
        for (String assetId : requested) {
            LearningAsset asset = byId.get(assetId);
            // An unknown id and an asset from another course give the same message.
            if (asset == null || !courseId.equals(asset.courseId())) {
                throw new IllegalArgumentException("所选资料已删除或不属于当前课程，请重新选择");
            }
            // Both READY and available are required.
            if (!"READY".equals(asset.processingState()) || !asset.available()) {
                throw new IllegalArgumentException("资料尚不可用，请重新选择：" + asset.title());
            }
            selected.add(asset);
        }
        return List.copyOf(selected);
    }

    /** Titles and up to eight natural locators for each selected asset. */
    public List<CourseStudyService.PreviewSource> studySelectionPreview(
            String courseId, List<String> assetIds
    ) {
        return validateStudySelection(courseId, assetIds).stream().map(asset -> {
            List<String> locations = learningAssetParts(asset.id()).stream()
                    .map(part -> ClassroomEvidenceAggregator.naturalLocator(
                            part.locatorKind(), part.locatorValue()))
                    .distinct().limit(8).toList();
            return new CourseStudyService.PreviewSource(asset.title(), locations);
        }).toList();
    }

    /** Builds a tutor attachment from the extracted text of an existing course asset. */
    public TutorAttachment existingTutorAttachment(String courseId, String assetId) {
        LearningAsset asset = validateStudySelection(courseId, List.of(assetId)).getFirst();
        String extracted = learningAssetParts(asset.id()).stream()
                .map(AssetCatalogRepository.StoredPart::text)
                .filter(value -> value != null && !value.isBlank())
                .limit(20)
                .collect(Collectors.joining("\n\n"));
        // At most 20 non-blank parts are joined, then the text is hard-cut at 12,000 characters.
        if (extracted.length() > 12_000) extracted = extracted.substring(0, 12_000);
        return new TutorAttachment(asset.id(), asset.title(), extracted,
                extracted.isBlank() ? "资料已绑定，但没有可用提取文字" : "已绑定现有课程资料");
    }
    /** Saves a manually entered course under the profile's institution. */
    public Course createCourse(String courseCode, String title) {
        String code = courseCode == null ? "" : courseCode.strip();
        String cleanTitle = title == null ? "" : title.strip();
        // The code may be 1 to 80 characters and the title 1 to 240, both after stripping.
        if (code.isBlank() || code.length() > 80 || cleanTitle.isBlank() || cleanTitle.length() > 240) {
            throw new IllegalArgumentException("课程代码和名称不能为空");
        }
        Course course = new Course("course-manual-" + UUID.randomUUID(),
                academicProfile.institutionId(), code, cleanTitle);
        data.save(course);
        return course;
    }

    public RiskScenario demoRiskScenario() {
        // This works only in fixture mode, because loadBetaFixture throws otherwise. Fixture tasks
        // are saved again on every call.
        loadBetaFixture();
        CourseRuleVersion rule = courseRules.requireEffective("course-demo-1", "2026-Fall", LocalDate.of(2026, 9, 1));
        String suffix = UUID.randomUUID().toString();
        // A random suffix gives each call its own assessments and grade, so repeated demos never
        // collide.
        List<Assessment> assessments = List.of(
                new Assessment("fixture-quiz-" + suffix, rule.id(), "Quiz", new BigDecimal("0.40"), true),
                new Assessment("fixture-exam-" + suffix, rule.id(), "Exam", new BigDecimal("0.60"), true));
        assessments.forEach(data::save);
        GradeObservation grade = new GradeObservation("fixture-grade-" + suffix, assessments.getFirst().id(),
                new BigDecimal("80"), new BigDecimal("100"), Instant.now(clock));
        data.save(grade);
        // Only the quiz has a grade of 80/100, so the exam stays open and the result is a range.
        return riskScenarios.calculate("fixture-scenario-" + suffix, rule, assessments, List.of(grade),
                List.of("Exam 尚无成绩，范围按 0–100% 展示"), academicProfile.planningBufferGpa());
    }
}
