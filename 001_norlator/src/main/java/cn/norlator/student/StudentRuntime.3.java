package cn.norlator.student;
import cn.norlator.core.ReliableStoragePolicy;
import cn.norlator.core.security.SecretStore;
import cn.norlator.core.security.SecretValue;
import cn.norlator.core.student.AcademicProfile;
import cn.norlator.core.student.Assessment;
import cn.norlator.core.student.AssetLocator;
import cn.norlator.core.student.ClassroomExecutionPolicy;
import cn.norlator.core.student.ClassroomInputMode;
import cn.norlator.core.student.Course;
import cn.norlator.core.student.CourseRuleVersion;
import cn.norlator.core.student.IcsScheduleParser;
import cn.norlator.core.student.LearningAsset;
import cn.norlator.core.student.Material;
import cn.norlator.core.student.MaterialIngestionService;
import cn.norlator.core.student.RiskScenario;
import cn.norlator.core.student.SourceRef;
import cn.norlator.core.student.SourceTier;
import cn.norlator.infrastructure.processing.AcademicAssetService;
import cn.norlator.store.AssetCatalogRepository;
import cn.norlator.store.ClassroomWorkspacePreferencesRepository;
import cn.norlator.store.CourseTerminologyRepository;
import cn.norlator.store.StudentDataRepository;
import cn.norlator.supervisor.NativeSpeechDeviceState;
import cn.norlator.supervisor.NativeSpeechRuntimeState;
import cn.norlator.supervisor.NativeSpeechRuntimeSupervisor;
import cn.norlator.supervisor.WorkerProcessSupervisor;
import cn.norlator.supervisor.WorkerSupervisorState;
import cn.norlator.worker.v1.AudioChunk;
import cn.norlator.worker.v1.TranscriptEvent;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public final class StudentRuntime implements AutoCloseable {
    private final StudentDataRepository data;
    private final IcsScheduleParser icsSchedule = new IcsScheduleParser();
    private final MaterialIngestionService materials;
    private final AssetCatalogRepository assetCatalog;
    private volatile AcademicProfile academicProfile;
    private final ClassroomWorkspacePreferencesRepository classroomPreferences;
    private final CourseTerminologyRepository courseTerminology;
    private final AcademicAssetService assetService;
    private final ThreadLocal<ClassroomExecutionPolicy.Route> classroomImportRoute =
            new ThreadLocal<>();
    private final SecretStore secrets;
    private final Clock clock;
    private final boolean fixtureMode;
    private final Path productRoot;
    private final Path assetRoot;
    private final WorkerProcessSupervisor worker = new WorkerProcessSupervisor();
    private final NativeSpeechRuntimeSupervisor nativeSpeech =
            new NativeSpeechRuntimeSupervisor();

    /// 手动资料导入的结果。`warningCount` 只是警告数量。
    public record ManualImportResult(LearningAsset asset, int scheduledEvents, int warningCount,
                                     boolean scheduleReconciled) {}


    public Material importMaterial(Path source) throws Exception {
        loadBetaFixture();
        String id = "material-manual-" + java.util.UUID.randomUUID();
        return materials.importTextCopy(
                id,
                "course-demo-1",
                SourceTier.COURSE_MATERIAL,
                source.getFileName().toString(),
                "manual-" + LocalDate.now(clock),
                source);
    }

    public LearningAsset importLearningAsset(Path source) throws Exception {
        return importLearningAsset(source, "MANUAL_IMPORT");
    }

    /// 手动导入入口：普通资料不会变成课表；仅 `.ics` 文件会再进入课表解析器。
    /// 未指定课程的手动导入进入“课程收件箱”。
    public ManualImportResult importManualLearningAsset(Path source) throws Exception {
        return importManualLearningAsset(source, "course-inbox");
    }

    /// 课程必须是现有课程，否则拒绝导入。
    public ManualImportResult importManualLearningAsset(Path source, String courseId)
            throws Exception {
        // The course must already exist, including the default "course-inbox"; an unknown id fails
        // before any file is copied.
        if (courses().stream().noneMatch(course -> course.id().equals(courseId))) {
            throw new IllegalArgumentException("请先选择一门现有课程");
        }
        LearningAsset asset = importLearningAsset(source, "MANUAL_IMPORT",
                courseId);
        // A path with no file name part gives an empty name, which never ends with ".ics", so it
        // is handled as an ordinary asset.
        String name = source.getFileName() == null ? "" :
                source.getFileName().toString().toLowerCase(Locale.ROOT);
        if (!name.endsWith(".ics")) {
            return new ManualImportResult(asset, 0, 0, false);
        }
        try {
            // Files over 10485760 bytes (10 MiB) are not parsed as a calendar; the asset stays
            // imported and the result carries one warning with no reconciliation.
            if (Files.size(source) > 10485760L) {
                return new ManualImportResult(asset, 0, 1, false);
            }
            String text = Files.readString(source, StandardCharsets.UTF_8);
            Instant now = Instant.now(clock);
            // The parse window runs from now to 400 days ahead, and the lower-cased real path is
            // passed as the first argument, so the same file reached through different links or
            // letter case maps to one calendar.
            IcsScheduleParser.CalendarImport calendar = icsSchedule.parse(
                    source.toRealPath().toString().toLowerCase(Locale.ROOT), text,
                    academicProfile.academicZone(), now, now.plus(Duration.ofDays(400)));
            // A calendar whose warnings mark invalid data, a reached limit or an unsupported
            // recurrence is treated as incomplete, so nothing is reconciled rather than replacing
            // the stored schedule with a partial set.
            boolean unsafePartial = calendar.warnings().stream().anyMatch(value ->
                    value.contains("INVALID") || value.contains("LIMIT_REACHED") ||
                            value.startsWith("ICS_UNSUPPORTED_RECURRENCE"));
            if (unsafePartial) {
                return new ManualImportResult(asset, 0, calendar.warnings().size(), false);
            }
            var entries = calendar.events().stream().map(event ->
                    new StudentDataRepository.FixedScheduleEntry(event.id(),
                            courseForSchedule(event.summary()), event.summary(), event.start(),
                            event.end())).toList();
            // Reconciliation is keyed by the calendar key, so importing the same calendar again
            // replaces its earlier entries instead of adding duplicates.
            int scheduled = data.reconcileFixedSchedule(calendar.calendarKey(), entries);
            int warnings = calendar.warnings().size();
            // The schedule is already saved at this point, so a planning refresh failure only adds
            // a warning and the result still reports the schedule as reconciled.
            try {
                planningStateChanged();
            } catch (RuntimeException planningFailure) {
                warnings++;
            }
            return new ManualImportResult(asset, scheduled, warnings, true);
        } catch (Exception invalidCalendar) {
            return new ManualImportResult(asset, 0, 1, false);
        }
    }

    public LearningAsset importLearningAsset(Path source, String sourceKind) throws Exception {
        return importLearningAsset(source, sourceKind, "course-inbox");
    }

    public LearningAsset importLearningAsset(Path source, String sourceKind, String courseId)
            throws Exception {
        if (sourceKind == null || sourceKind.isBlank()) {
            throw new IllegalArgumentException("source kind is required");
        }
        if (courseId == null || courseId.isBlank()) {
            throw new IllegalArgumentException("course id is required");
        }
        // Fixture mode skips the storage policy check and uses the path as given; otherwise the
        // source must pass ReliableStoragePolicy before import.
        Path allowedSource = fixtureMode ? source :
                ReliableStoragePolicy.requireAllowed(source, "资料导入");
        return assetService.importFile(courseId, sourceKind,
                sourceKind.toLowerCase(Locale.ROOT) + ":" + UUID.randomUUID(),
                allowedSource).asset();
    }

    public LearningAsset importLearningAsset(Path source, String sourceKind, String courseId,
                                             ClassroomExecutionPolicy.Route route)
            throws Exception {
        return importLearningAsset(source, sourceKind, courseId, route, false);
    }

    public LearningAsset importLearningAsset(Path source, String sourceKind, String courseId,
                                             ClassroomExecutionPolicy.Route route,
                                             boolean transcriptAlreadyCaptured)
            throws Exception {
        return importLearningAsset(source, sourceKind, courseId, route,
                transcriptAlreadyCaptured, new AcademicAssetService.ImportControl());
    }

    /// 按课堂执行路由导入资料；转写已捕获或转写引擎关闭时跳过转写步骤。
    LearningAsset importLearningAsset(Path source, String sourceKind, String courseId,
            ClassroomExecutionPolicy.Route route, boolean transcriptAlreadyCaptured,
            AcademicAssetService.ImportControl importControl)
            throws Exception {
        if (sourceKind == null || sourceKind.isBlank()) {
            throw new IllegalArgumentException("source kind is required");
        }
        if (courseId == null || courseId.isBlank()) {
            throw new IllegalArgumentException("course id is required");
        }
        // In the commercial edition, video file imports must pass the offline video policy before
        // any other check, including the null-route fallback below.
        if (commercialEdition() && ClassroomInputMode.VIDEO_FILE.sourceKind().equals(sourceKind)) {
            ClassroomMediaPolicy.requireOfflineVideoImport();
        }
        // Without a route this falls back to the plain import, which runs every operation and sets
        // no thread route.
        if (route == null) {
            return importLearningAsset(source, sourceKind, courseId);
        }
        Path allowedSource = fixtureMode ? source :
                ReliableStoragePolicy.requireAllowed(source, "资料导入");
        // The audio size limit is only enforced when transcription will actually run in the
        // commercial edition.
        if (commercialEdition()
                && ClassroomInputMode.AUDIO_FILE.sourceKind().equals(sourceKind)
                && route.transcription() != ClassroomExecutionPolicy.Engine.OFF) {
            WindowsAudioDecoder.requireSupportedSourceSize(allowedSource);
        }
        // 导入期间为当前线程临时设置课堂路由，结束后恢复原值。
        ClassroomExecutionPolicy.Route previous = classroomImportRoute.get();
        classroomImportRoute.set(route);
        try {
            // Transcription is disabled when a transcript already exists or the route turns it
            // off; otherwise no operation is disabled.
            Set<AcademicAssetService.Operation> disabled = !transcriptAlreadyCaptured
                    && route.transcription() != ClassroomExecutionPolicy.Engine.OFF
                    ? Set.of() : Set.of(AcademicAssetService.Operation.TRANSCRIBE);
            return assetService.importFile(courseId, sourceKind,
                    sourceKind.toLowerCase(Locale.ROOT) + ":" + UUID.randomUUID(),
                    allowedSource, disabled, importControl).asset();
        } finally {
            if (previous == null) classroomImportRoute.remove();
            else classroomImportRoute.set(previous);
        }
    }

    /// 向已有资料追加一段用户内容，置信度固定为 1.0。
    public AssetCatalogRepository.StoredPart appendLearningAssetPart(
            String assetId, String kind, String language, String text,
            AssetLocator locator) {
        return assetCatalog.appendUserPart(
                assetId, kind, language, text, locator, 1.0);
    }

    /// 批量追加用户内容。
    public List<AssetCatalogRepository.StoredPart> appendLearningAssetParts(
            String assetId, List<AssetCatalogRepository.NewUserPart> parts) {
        return assetCatalog.appendUserParts(assetId, parts);
    }

    /// 读取课堂偏好。商业版在非夹具、非仅本机模式下三个引擎都改用云端；
    /// 读取失败时返回固定默认值。
    public ClassroomWorkspacePreferencesRepository.Preferences classroomPreferences() {
        try {
            var stored = classroomPreferences.load();
            // Stored preferences are returned unchanged outside the commercial edition, in fixture
            // mode, or in strict local mode; only the enable flags are kept when the engines are
            // forced to cloud.
            if (!commercialEdition() || fixtureMode || strictLocalMode()) return stored;
            return stored.withEngines(stored.transcriptionEnabled(),
                    ClassroomExecutionPolicy.Engine.CLOUD,
                    stored.translationEnabled(), ClassroomExecutionPolicy.Engine.CLOUD,
                    stored.summaryEnabled(), ClassroomExecutionPolicy.Engine.CLOUD);
        } catch (Exception failure) {
            // Any load failure falls back to these fixed defaults rather than failing the caller.
            return new ClassroomWorkspacePreferencesRepository.Preferences(
                    true, 320.0, false);
        }
    }

    public void updateClassroomPreferences(
            ClassroomWorkspacePreferencesRepository.Preferences preferences) {
        classroomPreferences.save(preferences);
    }

    /// 按课程读取术语别名；读取失败时返回空表。
    public Map<String, String> courseTermAliases(String courseId) {
        try { return courseTerminology.load(courseId); }
        catch (Exception failure) { return Map.of(); }
    }

    public void updateCourseTermAliases(
            String courseId, Map<String, String> aliases) {
        courseTerminology.save(courseId, aliases);
    }

    /// 只报告资产根所在的卷是否可访问。
    public boolean assetVolumeOnline() {
        // A relative asset root has no root component, so this reports offline.
        Path root = assetRoot.getRoot();
        return root != null && Files.isDirectory(root);
    }

    public Path productRoot() { return productRoot; }

    public Path assetRoot() { return assetRoot; }

    public WorkerSupervisorState workerState() { return worker.state(); }

    public NativeSpeechRuntimeState nativeSpeechState() { return nativeSpeech.state(); }

    public NativeSpeechDeviceState nativeSpeechDeviceState() {
        return nativeSpeech.deviceState();
    }

    public boolean nativeTranslationAvailable() { return nativeSpeech.translationAvailable(); }

    public void ensureClassroomWorker() throws Exception { nativeSpeech.start(); }

    public void transcribeAudio(
            Iterator<AudioChunk> chunks, Duration timeout,
            Consumer<TranscriptEvent> receiver)
            throws Exception {
        nativeSpeech.transcribeAudio(chunks, timeout, receiver);
    }

    /// 使用百炼实时识别转写音频；本地读取的密钥副本在用完后清零。
    public void transcribeAudioWithDashscope(
            Iterator<AudioChunk> chunks, Duration timeout,
            Consumer<TranscriptEvent> receiver)
            throws Exception {
        transcribeAudioWithDashscope(chunks, timeout, receiver, "live_class");
    }

    public void transcribeAudioWithDashscope(
            Iterator<AudioChunk> chunks, Duration timeout,
            Consumer<TranscriptEvent> receiver, String requestSource)
            throws Exception {
        transcribeAudioWithDashscope(chunks, timeout, receiver, requestSource,
                "english");
    }

    public void transcribeAudioWithDashscope(
            Iterator<AudioChunk> chunks, Duration timeout,
            Consumer<TranscriptEvent> receiver, String requestSource,
            String speechLanguage)
            throws Exception {
        transcribeAudioWithDashscope(chunks, timeout, receiver, requestSource,
                speechLanguage, () -> { });
    }

    void transcribeAudioWithDashscope(
            Iterator<AudioChunk> chunks, Duration timeout,
            Consumer<TranscriptEvent> receiver, String requestSource,
            String speechLanguage, Runnable channelReady)
            throws Exception {
        // Strict local mode is checked first so no audio leaves the machine, whatever the edition
        // or consent state.
        if (strictLocalMode()) {
            throw new IllegalStateException("仅在本机处理已开启，录音没有上传。");
        }
        // Commercial use requires cloud consent before a session key is requested.
        if (commercialEdition() && !classroomCloudConsentGranted()) {
            throw new ClassroomCloudConsentRequiredException();
        }
        if (commercialEdition()) {
            // The commercial path uses the session key and service configuration and never reads
            // the locally stored Dashscope key.
            withCommercialSession(apiKey -> {
                new DashscopeRealtimeAsrClient(CommercialServiceConfig.load(), apiKey,
                        requestSource, speechLanguage).transcribe(chunks, timeout,
                        receiver, channelReady);
                return null;
            });
            return;
        }
        Optional<SecretValue> stored = secrets.read(dashscopeTarget());
        if (stored.isEmpty()) {
            throw new IllegalStateException("云端转写需要先在设置中保存百炼 API Key");
        }
        try (SecretValue secret = stored.orElseThrow()) {
            // The key copy is cleared in finally so it is wiped even when transcription throws;
            // the SecretValue itself is closed by try-with-resources.
            char[] key = secret.copy();
            try {
                new DashscopeRealtimeAsrClient(
                        URI.create(dashscopeSettings().endpoint()), key)
                        .transcribe(chunks, timeout, receiver);
            } finally { Arrays.fill(key, '\0'); }
        }
    }

    public List<LearningAsset> learningAssets() {
        try { return assetCatalog.listAssets(); }
        catch (Exception failure) { throw new IllegalStateException("asset catalog unavailable", failure); }
    }

    public List<AssetCatalogRepository.SearchHit> searchLearningAssets(String query) {
        try { return assetCatalog.searchParts(query, 30); }
        catch (Exception failure) { throw new IllegalStateException("资料全文搜索失败", failure); }
    }

    /// 只在指定课程的资料中检索。
    public List<AssetCatalogRepository.SearchHit> searchLearningAssetsForCourse(
            String courseId, String query, int limit) {
        try { return assetCatalog.searchPartsForCourse(courseId, query, limit); }
        catch (Exception failure) { throw new IllegalStateException("本课程资料检索失败", failure); }
    }

    public List<AssetCatalogRepository.StoredPart> learningAssetParts(String assetId) {
        try { return assetCatalog.parts(assetId); }
        catch (Exception failure) { throw new IllegalStateException("课堂内容读取失败", failure); }
    }

    /// 列出可作为评分规则来源的资料。
    public List<AssetCatalogRepository.RuleSourceCandidate> gradingRuleSources() {
        try { return assetCatalog.ruleSourceCandidates(); }
        catch (Exception failure) { throw new IllegalStateException("评分规则来源不可用", failure); }
    }

    /// 从来源资料提取的评分规则草稿；经 `createGradingRule` 保存后才成为规则。
    public record GradingRuleCandidate(
            String assetId, String courseId, String sourceHash,
            List<GradingComponentInput> components, String policyText,
            List<String> sourceLocators) {
        public GradingRuleCandidate {
            components = List.copyOf(components);
            sourceLocators = List.copyOf(sourceLocators);
        }
    }

    public List<GradingRuleCandidate> gradingRuleCandidates() {
        ArrayList<GradingRuleCandidate> result = new ArrayList<>();
        // A failure reading or extracting one source skips only that source's candidate.
        for (var source : gradingRuleSources()) {
            try {
                var parts = assetCatalog.parts(source.assetId());
                GradingRuleCandidateExtractor.extract(source, parts)
                        .ifPresent(candidate -> result.add(new GradingRuleCandidate(
                                candidate.assetId(), candidate.courseId(),
                                candidate.sourceHash(),
                                candidate.components().stream().map(component ->
                                        new GradingComponentInput(component.name(),
                                                component.weightPercent())).toList(),
                                candidate.policyText(),
                                candidate.components().stream().map(component ->
                                        component.locatorKind() + ":"
                                                + component.locatorValue()).distinct().toList())));
            } catch (Exception ignored) {
                // 单个来源失败时只跳过该来源的候选。
            }
        }
        return List.copyOf(result);
    }

    public record GradingComponentInput(String name, BigDecimal weightPercent) {
        public GradingComponentInput {
            // Names are checked before stripping, so a 240-character limit applies to the
            // unstripped name; a weight must be above 0 and at most 100, e.g. 0 or 100.5 is
            // rejected.
            if (name == null || name.isBlank() || name.length() > 240
                    || weightPercent == null || weightPercent.signum() <= 0
                    || weightPercent.compareTo(new BigDecimal("100")) > 0) {
                throw new IllegalArgumentException("评分项名称或权重无效");
            }
            name = name.strip();
        }
    }

    public record GradingSnapshot(
            Course course, CourseRuleVersion rule, List<Assessment> assessments,
            Map<String, StudentDataRepository.GradeRecord> latestGrades,
            RiskScenario risk) {
        public GradingSnapshot {
            assessments = List.copyOf(assessments);
            latestGrades = Map.copyOf(latestGrades);
        }
    }

    /// 按每门课程的最新规则汇总评分项、各评分项的最新成绩和风险场景。
    public List<GradingSnapshot> gradingSnapshots() {
        ArrayList<GradingSnapshot> result = new ArrayList<>();
        for (Course course : data.courses()) {
            List<CourseRuleVersion> history = data.history(course.id());
            if (history.isEmpty()) continue;
            // Only the last rule version in the history is used; courses with no rule are left out
            // of the snapshots.
            CourseRuleVersion rule = history.getLast();
            List<Assessment> assessments = data.assessments(rule.id());
            LinkedHashMap<String, StudentDataRepository.GradeRecord> latest =
                    new LinkedHashMap<>();
            // Later records for the same assessment overwrite earlier ones, so the map holds the
            // last record per assessment in the order returned.
            data.gradeRecords(rule.id()).forEach(record ->
                    latest.put(record.observation().assessmentId(), record));
            // 缓存的风险场景只有属于当前规则且只用了有来源的成绩时才复用，否则重新计算。
            RiskScenario risk = data.latestRiskScenario(course.id()).filter(item ->
                    item.ruleVersionId().equals(rule.id()) && item.assumptions().contains(
                    "只使用带原件、哈希和定位信息的成绩观察")
            ).orElseGet(() -> recalculateRisk(rule, assessments, latest.values().stream()
                    .filter(StudentDataRepository.GradeRecord::sourced)
                    .map(StudentDataRepository.GradeRecord::observation).toList()));
            result.add(new GradingSnapshot(course, rule, assessments, latest, risk));
        }
        return List.copyOf(result);
    }

    /// 创建规则版本：来源必须是仍可用的资料，评分项权重合计必须为 100% 且名称不重复。
    public GradingSnapshot createGradingRule(
            String courseId, String sourceAssetId, String academicYear,
            LocalDate validFrom, LocalDate validTo, String sourceVersion,
            BigDecimal credits, String gradingPolicy,
            List<GradingComponentInput> components) {
        Course course = data.courses().stream()
                .filter(item -> item.id().equals(courseId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("课程不存在"));
        var source = gradingRuleSources().stream()
                .filter(item -> item.assetId().equals(sourceAssetId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("请选择仍可用的已加密来源资料"));
        // A source filed in the course inbox may back a rule for any course; a source from another
        // course is rejected.
        if (!source.courseId().equals(courseId) && !source.courseId().equals("course-inbox")) {
            throw new IllegalArgumentException("评分规则来源属于另一门课程");
        }
        if (components == null || components.isEmpty()) {
            throw new IllegalArgumentException("至少需要一个评分项");
        }
        // Weights must sum to exactly 100 by compareTo, so 99.99 fails while 100.00 passes; the
        // message strips trailing zeros, e.g. 99.50 shows as 99.5%.
        BigDecimal total = components.stream().map(GradingComponentInput::weightPercent)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        if (total.compareTo(new BigDecimal("100")) != 0) {
            throw new IllegalArgumentException(
                    "评分权重合计必须正好为 100%，当前为 " +
                            total.stripTrailingZeros().toPlainString() + "%");
        }
        // Names are compared lower-cased, so "Exam" and "exam" count as duplicates.
        if (components.stream()
                .map(item -> item.name().toLowerCase(Locale.ROOT))
                .distinct().count() != components.size()) {
            throw new IllegalArgumentException("评分项名称不能重复");
        }
        String ruleId = "rule-" + UUID.randomUUID();
        // Sources whose kind contains "BLACKBOARD" are tiered as institution or instructor
        // official; all others as course material.
        SourceTier tier = source.sourceKind().contains("BLACKBOARD")
                ? SourceTier.INSTITUTION_OR_INSTRUCTOR_OFFICIAL
                : SourceTier.COURSE_MATERIAL;
        SourceRef sourceRef = new SourceRef(
                source.assetId(), tier, source.plaintextSha256(), sourceVersion,
                "asset:" + source.assetId(), source.importedAt(), true);
        CourseRuleVersion rule = new CourseRuleVersion(
                ruleId, course.id(), course.institutionId(), course.courseCode(),
                academicYear, validFrom, validTo, sourceVersion, credits,
                gradingPolicy, sourceRef);
        // Percent weights are stored as fractions, e.g. 40 becomes 0.40.
        List<Assessment> assessments = components.stream().map(component ->
                new Assessment("assessment-" + UUID.randomUUID(), ruleId,
                        component.name(), component.weightPercent().divide(
                        new BigDecimal("100")), true)).toList();
        data.saveGradingRule(rule, assessments);
        // A new rule has no grades yet, so its risk is computed from an empty observation list.
        RiskScenario risk = recalculateRisk(rule, assessments, List.of());
        return new GradingSnapshot(course, rule, assessments, Map.of(), risk);
    }

}
