package cn.norlator.student;
import cn.norlator.core.ReliableStoragePolicy;
import cn.norlator.core.student.Assignment;
import cn.norlator.core.student.AssignmentPlanningService;
import cn.norlator.core.student.ClassRoutinePlanningService;
import cn.norlator.core.student.ConnectorCoordinator;
import cn.norlator.core.student.ConnectorPort;
import cn.norlator.core.student.LearningAsset;
import cn.norlator.core.student.PlanningPreferences;
import cn.norlator.infrastructure.migration.LegacyDemoMigrationService;
import cn.norlator.infrastructure.processing.AcademicAssetService;
import cn.norlator.store.AcademicChangeRepository;
import cn.norlator.store.RetentionRepository;
import cn.norlator.store.StudentDataRepository;
import cn.norlator.store.StudentWorkspaceRepository;
import cn.norlator.store.TerminologyRepository;

import com.fasterxml.jackson.databind.JsonNode;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class StudentRuntime implements AutoCloseable {
    private final StudentDataRepository data;
    private final AssignmentPlanningService assignmentPlanner = new AssignmentPlanningService();
    private final ClassRoutinePlanningService classRoutinePlanner = new ClassRoutinePlanningService();
    private final StudentWorkspaceRepository workspace;
    private final AcademicChangeRepository academicChanges;
    private final RetentionRepository retention;
    private volatile PlanningPreferences planningPreferences;
    private final TerminologyRepository terminology;
    private final TerminologyUseCases terminologyUseCases;
    private final AcademicAssetService assetService;
    private final ConnectorCoordinator connectors = new ConnectorCoordinator();
    private final Clock clock;
    private final boolean fixtureMode;
    private final ScheduledExecutorService backgroundSync = Executors.newSingleThreadScheduledExecutor(
            Thread.ofPlatform()
                    .daemon(true)
                    .name("academic-background-sync")
                    .factory());
    private final AtomicBoolean planningRefreshDirty = new AtomicBoolean();
    private final AtomicBoolean planningRefreshQueued = new AtomicBoolean();
    private final AtomicInteger planningMaintenanceInvocations = new AtomicInteger();
    private volatile java.time.LocalDate lastPlanningRefreshDate;
    private volatile String lastPlanningMaintenanceThread = "";
    private final CopyOnWriteArrayList<Runnable> planningRefreshListeners =
            new CopyOnWriteArrayList<>();

    @FunctionalInterface
    interface MailChunkTranslator {
        String translate(String source) throws Exception;
    }

    record ChunkedMailTranslation(String text, int completedParts, int failedParts) {}

    /** Translates mail chunk by chunk; chunks rejected as too long are split further or kept
     * in the original with a visible marker. */
    static ChunkedMailTranslation translateMailChunks(String source, int maximumChunkLength,
                                                      MailChunkTranslator translator) throws Exception {
        var pieces = new ArrayList<String>();
        int completed = 0;
        int failed = 0;
        for (String chunk : localTranslationChunks(source, maximumChunkLength)) {
            var part = translateMailChunk(chunk, translator);
            pieces.add(part.text());
            completed += part.completedParts();
            failed += part.failedParts();
        }
        // Parts are joined with a blank line. completed and failed count the leaf chunks after any
        // splitting, not the top-level chunks.
        return new ChunkedMailTranslation(String.join("\n\n", pieces), completed, failed);
    }

    /**
     * Only length-style rejections are absorbed here. Any other failure, including a null or blank
     * reply, is rethrown and aborts the whole mail translation.
     */
    private static ChunkedMailTranslation translateMailChunk(String source,
                                                            MailChunkTranslator translator) throws Exception {
        try {
            String translated = translator.translate(source);
            if (translated == null || translated.isBlank()) {
                throw new IllegalStateException("翻译服务未返回结果");
            }
            return new ChunkedMailTranslation(translated.strip(), 1, 0);
        } catch (Exception failure) {
            if (!isTranslationLengthFailure(failure)) {
                throw failure;
            }
            // 600 characters is the floor. A rejected piece of this size or smaller is kept in the
            // original with the marker and counted as one failed part rather than split further.
            if (source.length() <= 600) {
                return new ChunkedMailTranslation(
                        "【本段暂未翻译，以下保留原文】\n" + source, 0, 1);
            }
            // The next limit is half the piece's length, but never below 600. For example, a
            // rejected 1500-character piece is re-chunked at 750, and a rejected 700-character
            // piece at 600. Recursion stops when a piece is at most 600 characters or the re-chunk
            // gives back a single piece, so it always ends.
            var smallerChunks = localTranslationChunks(
                    source, Math.max(600, source.length() / 2));
            // If re-chunking cannot split the text, calling the translator again on the same text
            // would just be rejected again, so the piece is kept in the original instead.
            if (smallerChunks.size() <= 1) {
                return new ChunkedMailTranslation(
                        "【本段暂未翻译，以下保留原文】\n" + source, 0, 1);
            }

            var translated = new ArrayList<String>();
            int completed = 0;
            int failed = 0;
            for (String chunk : smallerChunks) {
                var part = translateMailChunk(chunk, translator);
                translated.add(part.text());
                completed += part.completedParts();
                failed += part.failedParts();
            }
            return new ChunkedMailTranslation(String.join("\n\n", translated), completed, failed);
        }
    }

    private static boolean isTranslationLengthFailure(Throwable failure) {
        // The whole cause chain is searched, so a length rejection wrapped in other exceptions is
        // still recognised. Messages are lower-cased with Locale.ROOT so the English markers match
        // whatever the default locale is.
        for (Throwable current = failure; current != null; current = current.getCause()) {
            String message = current.getMessage() == null
                    ? ""
                    : current.getMessage().toLowerCase(java.util.Locale.ROOT);
            if (message.contains("413")
                    || message.contains("较长")
                    || message.contains("too long")
                    || message.contains("maximum context")
                    || message.contains("request size")
                    || message.contains("length limit")) {
                return true;
            }
        }
        return false;
    }

    /** Keeps at most maximumTerms glossary terms that occur in the text, in glossary order. */
    static Map<String, String> relevantTranslationTerms(String text,
                                                        Map<String, String> glossary,
                                                        int maximumTerms) {
        if (text == null || text.isBlank() || glossary == null || glossary.isEmpty()
                || maximumTerms < 1) {
            return Map.of();
        }
        String lower = text.toLowerCase(java.util.Locale.ROOT);
        var relevant = new LinkedHashMap<String, String>();
        // Terms are visited in the glossary map's own iteration order, so which terms survive the
        // cap depends on the map passed in. Matching is a case-insensitive substring test. Null or
        // blank source terms are skipped, and map order is not kept in the result.
        glossary.forEach((source, target) -> {
            if (relevant.size() >= maximumTerms || source == null || source.isBlank()) {
                return;
            }
            if (lower.contains(source.toLowerCase(java.util.Locale.ROOT))) {
                relevant.put(source, target);
            }
        });
        // The copy is immutable. Map.copyOf rejects null values, so a null target for a matching
        // term throws here.
        return Map.copyOf(relevant);
    }

    public List<TerminologyRepository.Entry> terminologyEntries() { return terminologyUseCases.entries(); }

    public List<TerminologyRepository.Entry> searchTerminology(String query, String domain, String status) {
        return terminologyUseCases.search(query, domain, status);
    }

    private String terminologyQa(String source, String translation) {
        String sourceLower = source.toLowerCase(Locale.ROOT);
        // A term is reported when it occurs in the source but its expected rendering is missing
        // from the translation. For DO_NOT_TRANSLATE entries the expected rendering is the source
        // term itself; for all others it is the target term. At most three terms are named.
        var missing = terminology.list().stream()
                .filter(TerminologyRepository.Entry::active)
                .filter(entry -> sourceLower.contains(entry.sourceTerm()
                        .toLowerCase(Locale.ROOT)))
                .filter(entry -> !translation.toLowerCase(Locale.ROOT).contains(
                        ("DO_NOT_TRANSLATE".equals(entry.status()) ? entry.sourceTerm() : entry.targetTerm())
                                .toLowerCase(Locale.ROOT)))
                .map(TerminologyRepository.Entry::sourceTerm).limit(3).toList();
        return missing.isEmpty() ? "；术语 QA 通过"
                : "；术语 QA 提醒：请核对 " + String.join("、", missing);
    }

    public void saveTerminology(String id, String source, String target, String domain, boolean active) {
        terminologyUseCases.save(id, source, target, domain, active);
    }

    public void saveTerminology(String id, String source, String target, String domain, String status, String note) {
        terminologyUseCases.save(id, source, target, domain, status, note);
    }

    public void setTerminologyStatus(List<String> ids, String status) {
        terminologyUseCases.setStatus(ids, status);
    }

    public void exportTerminologyCsv(Path target) throws Exception {
        terminologyUseCases.exportCsv(target);
    }

    public int importTerminologyCsv(Path source) throws Exception {
        return terminologyUseCases.importCsv(source);
    }

    static List<String> parseCsvLine(String line) {
        return TerminologyCsvCodec.parseCsvLine(line);
    }

    static String decodeTerminologyCsv(byte[] bytes) {
        return TerminologyCsvCodec.decodeTerminologyCsv(bytes);
    }

    public void snoozeReview(String reviewId, Instant until) {
        workspace.snoozeReview(reviewId, until);
    }

    public void processReview(String reviewId) {
        // Processing records the current time with a 10-minute window passed to the repository.
        workspace.processReview(reviewId, Instant.now(clock), Duration.ofMinutes(10));
    }

    public boolean undoReviewAction(String reviewId) {
        return workspace.undoReviewAction(reviewId, Instant.now(clock));
    }

    /**
     * Fields are tried in the order given, and the first one that is non-blank after stripping
     * wins. Missing fields read as empty.
     */
    private static Optional<String> firstText(JsonNode root, String... fields) {
        for (String field : fields) {
            String value = root.path(field).asText("").strip();
            if (!value.isBlank()) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }

    private ConnectorPort connectorForReview(StudentWorkspaceRepository.ReviewItem review) {
        if (review == null) {
            throw new IllegalArgumentException("review source is required");
        }
        // Reviews without a connector id fall back by kind: SLACK_CANDIDATE maps to Slack and
        // everything else to local mail. A connector id with no matching profile, or a kind with
        // no registered connector, throws NoSuchElementException.
        if (review.connectorId() == null) {
            return connector("SLACK_CANDIDATE".equals(review.kind())
                    ? ConnectorPort.Kind.SLACK : ConnectorPort.Kind.LOCAL_MAIL);
        }
        var kind = connectorProfiles().stream()
                .filter(profile -> profile.id().equals(review.connectorId()))
                .map(StudentWorkspaceRepository.ConnectorProfile::kind)
                .findFirst().orElseThrow();
        return connectors.connector(kind).orElseThrow();
    }

    public void acceptReviewAsAssignment(StudentWorkspaceRepository.ReviewItem review, String courseId,
                                         String title, Instant dueTime, boolean graded) {
        if (review == null) throw new IllegalArgumentException("review candidate is required");
        String assignmentId = "assignment-" + UUID.randomUUID();
        // A missing or unparsable stored insight gives a null correlation key, which is passed
        // through as is.
        String correlation = AcademicMessageInsightService.stored(review.detailsJson())
                .map(AcademicMessageInsightService.StoredInsight::correlationKey).orElse(null);
        workspace.acceptReviewAsAssignment(review.id(), new Assignment(assignmentId, courseId,
                review.stableSourceId(), title, "来源：" + review.kind() + " · " + review.title(), "",
                dueTime, "提交前重新打开原始来源核对要求和附件", "CONFIRMED", graded), correlation);
        planningStateChanged();
    }

    public Optional<StudentWorkspaceRepository.LinkedMessageAssignment> linkedMessageAssignment(String reviewId) {
        try {
            return workspace.linkedMessageAssignment(reviewId);
        } catch (Exception failure) {
            return Optional.empty();
        }
    }

    public Optional<StudentWorkspaceRepository.ReviewItem> reviewSourceForTask(String taskId) {
        try {
            return workspace.reviewSourceForTask(taskId);
        } catch (Exception failure) {
            return Optional.empty();
        }
    }

    public void updateLinkedMessageAssignment(StudentWorkspaceRepository.ReviewItem review, String title,
                                              Instant dueTime) {
        if (review == null) throw new IllegalArgumentException("review candidate is required");
        // The link is read before the update so that pending academic changes for the assignment
        // it pointed to can be resolved afterwards. If the lookup fails, it yields empty and
        // nothing is resolved.
        var linked = linkedMessageAssignment(review.id());
        workspace.updateLinkedMessageAssignment(review.id(), title, dueTime);
        linked.ifPresent(value -> academicChanges.resolvePendingForAssignment(
                value.assignmentId(), "ACCEPTED", Instant.now(clock)));
        planningStateChanged();
    }

    public List<RetentionRepository.Review> retentionReviews() {
        try {
            return retention.pendingReviews();
        } catch (Exception failure) {
            throw new IllegalStateException("留存复核箱不可用", failure);
        }
    }

    public void createAssignment(String title, Instant dueTime, String instructions,
                                 String rubric, String submissionRequirements, boolean graded) {
        String id = "assignment-" + UUID.randomUUID();
        workspace.saveAssignment(new Assignment(
                id, "course-inbox", "manual:" + id, title, instructions, rubric, dueTime,
                submissionRequirements, "CONFIRMED", graded));
        planningStateChanged();
    }

    private void requestPlanningRefreshIfStale(java.time.LocalDate today) {
        // Outside fixture mode, the first call on a new living-zone day, or before any refresh has
        // happened, schedules a refresh.
        if (!fixtureMode && !today.equals(lastPlanningRefreshDate)) planningStateChanged();
    }

    private void planningStateChanged() {
        // In fixture mode, off the JavaFX thread, the refresh runs inline so the state is settled
        // when the call returns. On the JavaFX thread it always takes the queued path, because
        // refreshPlanningState throws there.
        if (fixtureMode && !isJavaFxThread()) {
            refreshPlanningState();
            return;
        }
        // Coalesce bursts of task mutations to one maintenance pass outside JavaFX.
        planningRefreshDirty.set(true);
        queuePlanningRefresh();
    }

    private void queuePlanningRefresh() {
        // The compare-and-set makes sure at most one refresh is waiting on the executor at a time.
        // Calls that arrive while one is queued only set the dirty flag, so a burst of changes
        // within 100 ms becomes one pass. Once the executor is shut down, nothing more is
        // scheduled and the dirty flag stays set.
        if (!backgroundSync.isShutdown() && planningRefreshQueued.compareAndSet(false, true)) {
            backgroundSync.schedule(this::runQueuedPlanningRefresh, 100, TimeUnit.MILLISECONDS);
        }
    }

    private void runQueuedPlanningRefresh() {
        boolean refreshed = false;
        try {
            // Clearing the dirty flag before the refresh starts means a change made during the
            // refresh sets it again. The finally block then sees that and queues one more pass.
            if (planningRefreshDirty.getAndSet(false)) {
                refreshPlanningState();
                refreshed = true;
            }
        } catch (RuntimeException unavailable) {
            planningRefreshDirty.set(true);
        } finally {
            // The queued flag must be cleared before queuePlanningRefresh is called. Otherwise its
            // compare-and-set would fail and the follow-up pass could never be scheduled.
            planningRefreshQueued.set(false);
            if (refreshed && planningRefreshDirty.get()) queuePlanningRefresh();
        }
    }

    private void refreshPlanningState() {
        // The order matters: elapsed fixed events are completed first, then the class routine plan
        // is rebuilt, then the assignment plan. The refresh date is stamped only after both plans
        // succeed, so a failure leaves the day looking stale.
        requirePlanningMaintenanceOffFxThread();
        Instant now = Instant.now(clock);
        data.completeElapsedFixedEvents(now);
        refreshClassRoutinePlan();
        refreshAssignmentPlan();
        // The date is taken in the living zone from the preferences, so the stale check compares
        // calendar days as the student sees them, not UTC days.
        lastPlanningRefreshDate = LocalDate.ofInstant(now, planningPreferences.livingZone());
        // Exceptions from listeners are swallowed so one bad listener cannot stop the others or
        // mark the refresh as failed.
        planningRefreshListeners.forEach(listener -> {
            try {
                listener.run();
            } catch (RuntimeException ignored) {
            }
        });
    }

    private static void requirePlanningMaintenanceOffFxThread() {
        if (isJavaFxThread()) {
            throw new IllegalStateException(
                    "plan maintenance must not block the JavaFX application thread");
        }
    }

    private static boolean isJavaFxThread() {
        // The JavaFX thread is recognised only by its thread name.
        return "JavaFX Application Thread".equals(Thread.currentThread().getName());
    }

    void onPlanningRefresh(Runnable listener) {
        if (listener != null) planningRefreshListeners.add(listener);
    }

    record PlanningMaintenanceProbe(int invocationCount, String lastThreadName,
                                    boolean refreshPending) {}

    PlanningMaintenanceProbe planningMaintenanceProbe() {
        return new PlanningMaintenanceProbe(planningMaintenanceInvocations.get(),
                lastPlanningMaintenanceThread,
                planningRefreshDirty.get() || planningRefreshQueued.get());
    }

    public void refreshAssignmentPlan() {
        requirePlanningMaintenanceOffFxThread();
        planningMaintenanceInvocations.incrementAndGet();
        lastPlanningMaintenanceThread = Thread.currentThread().getName();
        try {
            var plan = assignmentPlanner.plan(workspace.assignments(), Instant.now(clock),
                    planningPreferences, data.schedulingConstraints());
            data.reconcileAssignmentPlan(plan.tasks(), plan.blocks());
        } catch (Exception failure) {
            throw new IllegalStateException("自动学习计划暂时不可用", failure);
        }
    }

    public void refreshClassRoutinePlan() {
        requirePlanningMaintenanceOffFxThread();
        planningMaintenanceInvocations.incrementAndGet();
        lastPlanningMaintenanceThread = Thread.currentThread().getName();
        try {
            Instant now = Instant.now(clock);
            // 取前 24 小时到后 21 天内的固定课程。
            var sessions = data.fixedScheduleBetween(now.minus(Duration.ofHours(24)),
                            now.plus(Duration.ofDays(21))).stream()
                    .map(item -> new ClassRoutinePlanningService.ClassSession(
                            item.id(), item.courseId(), item.title(), item.start(), item.end()))
                    .toList();
            var plan = classRoutinePlanner.plan(sessions, now, planningPreferences, data.schedulingConstraints());
            data.reconcileClassRoutinePlan(plan.tasks(), plan.blocks(), now);
        } catch (Exception failure) {
            throw new IllegalStateException("课前预习与课后复习计划暂时不可用", failure);
        }
    }

    public List<StudentDataRepository.PlannedStudyBlock> plannedStudyBlocks(Duration horizon) {
        try {
            Instant now = Instant.now(clock);
            // The window starts 2 hours back so blocks that have already begun are still included.
            // Any storage failure yields an empty list.
            return data.plannedStudyBlocks(now.minus(Duration.ofHours(2)), now.plus(horizon));
        } catch (Exception failure) {
            return List.of();
        }
    }

    public Optional<StudyRoutineGuide.Guide> studyRoutineGuide(String taskId) {
        try {
            return data.plannedStudyBlockForTask(taskId)
                    .flatMap(block -> StudyRoutineGuide.forBlock(block, learningAssets()));
        } catch (Exception unavailable) { return Optional.empty(); }
    }

    public List<StudentDataRepository.PlannedStudyBlock> imminentStudyBlocks() {
        try {
            Instant now = Instant.now(clock);
            // Blocks are taken from 15 minutes ago to 30 minutes ahead. On failure the result is
            // empty rather than an exception.
            return data.plannedStudyBlocks(now.minus(Duration.ofMinutes(15)),
                    now.plus(Duration.ofMinutes(30)));
        } catch (Exception failure) { return List.of(); }
    }

    public void completeTask(String taskId) {
        data.completeTask(taskId, Instant.now(clock));
        planningStateChanged();
        // Calendar reminder reconciliation runs on the same single background thread as planning
        // refreshes. It is skipped once the executor is shut down.
        if (!backgroundSync.isShutdown()) {
            backgroundSync.execute(this::reconcileCalendarRemindersSafely);
        }
    }

    public void completeTaskWithReceipt(String taskId, String receipt) {
        data.completeTask(taskId, Instant.now(clock), "RECEIPT", null, receipt);
        planningStateChanged();
        if (!backgroundSync.isShutdown()) backgroundSync.execute(this::reconcileCalendarRemindersSafely);
    }

    public void completeTaskWithFile(String taskId, String courseId, Path sourceFile) throws Exception {
        // The task is checked first so that no evidence file is imported or held for a task that
        // is already completed or absent. The file is imported and held for retention before
        // completion is recorded, so the completion can point at the evidence id.
        if (data.activeTasks().stream().noneMatch(task -> task.id().equals(taskId))) {
            throw new IllegalStateException("任务已完成或不存在；未导入新的成果文件");
        }
        var evidence = importLearningAsset(sourceFile, "TASK_COMPLETION_EVIDENCE", courseId);
        retention.holdCompletionEvidence(evidence.id());
        data.completeTask(taskId, Instant.now(clock), "FILE", evidence.id(), null);
        planningStateChanged();
        if (!backgroundSync.isShutdown()) backgroundSync.execute(this::reconcileCalendarRemindersSafely);
    }

    public List<StudentDataRepository.RecentCompletion> recentCompletions() {
        return data.recentCompletions(Instant.now(clock).minus(Duration.ofHours(24)));
    }

    public List<StudentDataRepository.TaskAttachment> taskAttachments(String taskId) {
        return data.taskAttachments(taskId);
    }

    public List<StudentDataRepository.CompletionHistory> completionHistory(String taskId) {
        return data.completionHistory(taskId);
    }

    public boolean undoCompletion(String eventId) {
        boolean restored = data.undoCompletion(eventId, Instant.now(clock));
        if (restored) {
            planningStateChanged();
            if (!backgroundSync.isShutdown()) backgroundSync.execute(this::reconcileCalendarRemindersSafely);
        }
        return restored;
    }

    public List<StudentWorkspaceRepository.WindowsReminder> windowsRemindersDue() {
        try {
            Instant now = Instant.now(clock);
            return workspace.windowsRemindersDue(now, now.plus(Duration.ofHours(24)));
        } catch (Exception failure) { return List.of(); }
    }

    public void markWindowsReminderDelivered(String assignmentId) {
        workspace.markWindowsReminderDelivered(assignmentId, Instant.now(clock));
    }

    public List<StudentWorkspaceRepository.ScheduledWindowsReminder> scheduledWindowsRemindersDue() {
        try {
            Instant now = Instant.now(clock);
            // This looks 30 minutes ahead with a 15-minute allowance passed to the repository. Any
            // failure returns no reminders.
            return workspace.scheduledWindowsRemindersDue(now, now.plus(Duration.ofMinutes(30)),
                    Duration.ofMinutes(15));
        } catch (Exception failure) { return List.of(); }
    }

    public void markScheduledWindowsReminderDelivered(
            StudentWorkspaceRepository.ScheduledWindowsReminder reminder) {
        workspace.markScheduledWindowsReminderDelivered(reminder, Instant.now(clock));
    }

    public void pinRetention(String assetId, boolean pinned) { retention.pin(assetId, pinned); }

    public List<LegacyDemoMigrationService.Candidate> previewLegacyDemo(Path directory) throws Exception {
        return new LegacyDemoMigrationService(
                ReliableStoragePolicy.requireAllowed(
                        directory, "旧版迁移来源")).preview();
    }

    public int importLegacyDemo(Path directory,
                                List<LegacyDemoMigrationService.Candidate> selected) throws Exception {
        return new LegacyDemoMigrationService(
                ReliableStoragePolicy.requireAllowed(
                        directory, "旧版迁移来源"))
                .importSelected("course-inbox", selected, assetService).size();
    }

    public StudentWorkspaceRepository workspace() { return workspace; }
    public ConnectorCoordinator connectors() { return connectors; }
}
