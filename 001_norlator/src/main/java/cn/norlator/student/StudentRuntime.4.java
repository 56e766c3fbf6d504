package cn.norlator.student;
import cn.norlator.core.ProductId;
import cn.norlator.core.ReliableStoragePolicy;
import cn.norlator.core.security.SecretStore;
import cn.norlator.core.security.SecretTarget;
import cn.norlator.core.student.AcademicProfile;
import cn.norlator.core.student.Assessment;
import cn.norlator.core.student.ConnectorContentPort;
import cn.norlator.core.student.ConnectorPort;
import cn.norlator.core.student.Course;
import cn.norlator.core.student.CourseRuleVersion;
import cn.norlator.core.student.GradeObservation;
import cn.norlator.core.student.RiskScenario;
import cn.norlator.core.student.RiskScenarioService;
import cn.norlator.infrastructure.backup.AcademicIncrementalBackupService;
import cn.norlator.infrastructure.backup.EncryptedBackupService;
import cn.norlator.infrastructure.backup.KeyRecoveryPackageService;
import cn.norlator.infrastructure.processing.AcademicAssetService;
import cn.norlator.infrastructure.processing.ControlledExternalOpenService;
import cn.norlator.store.AssetCatalogRepository;
import cn.norlator.store.LocalDatabase;
import cn.norlator.store.StudentDataRepository;
import cn.norlator.store.StudentWorkspaceRepository;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

public final class StudentRuntime implements AutoCloseable {
    private final LocalDatabase database;
    private final StudentDataRepository data;
    private final BlackboardAnnouncementCandidateExtractor blackboardAnnouncements =
            new BlackboardAnnouncementCandidateExtractor();
    private final RiskScenarioService riskScenarios;
    private final AssetCatalogRepository assetCatalog;
    private final StudentWorkspaceRepository workspace;
    private volatile AcademicProfile academicProfile;
    private final AcademicAssetService assetService;
    private final ControlledExternalOpenService externalOpen;
    private final SecretStore secrets;
    private final String credentialService;
    private final Clock clock;
    private final Path productRoot;
    private final Path assetRoot;
    private final SecureRandom random = new SecureRandom();
    private final SecretTarget assetKeyTarget;

    public record GradingSnapshot(Course course, CourseRuleVersion rule, List<Assessment> assessments,
                                  Map<String, StudentDataRepository.GradeRecord> latestGrades,
                                  RiskScenario risk) {
        /**
         * Defensive copies make the snapshot immutable; the copyOf calls reject null elements,
         * keys and values.
         */
        public GradingSnapshot { assessments = List.copyOf(assessments); latestGrades = Map.copyOf(latestGrades); }
    }

    public record ReviewInbox(List<StudentWorkspaceRepository.ReviewItem> items, int suppressedCount) {
        public ReviewInbox {
            items = List.copyOf(items);
            // suppressedCount is the hidden remainder, so it can be zero but never negative.
            if (suppressedCount < 0) throw new IllegalArgumentException("suppressed count is invalid");
        }
    }

    public void recordGrade(String assessmentId, BigDecimal score, BigDecimal maximum,
                            String sourceAssetId, String sourceLocator) {
        GradingSnapshot snapshot = gradingSnapshots().stream()
                .filter(item -> item.assessments().stream().anyMatch(a -> a.id().equals(assessmentId)))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("评分项不存在"));
        AssetCatalogRepository.RuleSourceCandidate source = gradingRuleSources().stream()
                .filter(item -> item.assetId().equals(sourceAssetId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("请选择仍可用的成绩来源原件"));
        // A source asset must belong to the graded course or still sit in course-inbox; an asset
        // filed under another course is rejected.
        if (!source.courseId().equals(snapshot.course().id())
                && !source.courseId().equals("course-inbox")) {
            throw new IllegalArgumentException("成绩来源属于另一门课程");
        }
        GradeObservation observation = new GradeObservation("grade-" + UUID.randomUUID(),
                assessmentId, score, maximum, Instant.now(clock));
        // The observation is persisted before the risk recalculation, so a failing recalculation
        // still leaves the grade saved.
        data.saveGradeObservation(observation, source.assetId(), source.plaintextSha256(), sourceLocator);
        // Copy the snapshot's immutable map and overlay the new grade, so the risk reflects it
        // without re-reading the database.
        LinkedHashMap<String, StudentDataRepository.GradeRecord> latest =
                new LinkedHashMap<>(snapshot.latestGrades());
        latest.put(assessmentId, new StudentDataRepository.GradeRecord(observation,
                source.assetId(), source.title(), source.plaintextSha256(), sourceLocator));
        // Only grades with source evidence feed the risk scenario; unsourced records in the
        // snapshot are dropped here.
        recalculateRisk(snapshot.rule(), snapshot.assessments(), latest.values().stream()
                .filter(StudentDataRepository.GradeRecord::sourced)
                .map(StudentDataRepository.GradeRecord::observation).toList());
    }

    private RiskScenario recalculateRisk(CourseRuleVersion rule, List<Assessment> assessments,
                                         List<GradeObservation> grades) {
        return riskScenarios.calculate("scenario-" + UUID.randomUUID(), rule, assessments, grades,
                List.of("只使用带原件、哈希和定位信息的成绩观察",
                        "缺失评分项按 0–100% 形成情景范围",
                        "按百分比线性映射到 4.0 仅用于提前规划，不代表学校最终 GPA 换算"),
                academicProfile.planningBufferGpa());
    }

    public String openAssetInSystem(String assetId, boolean confirmed) throws Exception {
        AssetCatalogRepository.OpenSource source = assetCatalog.sourceForOpen(assetId)
                .orElseThrow(() -> new IllegalArgumentException("资料不存在"));
        // Order matters: a deleted original is reported as lost before the quarantine check runs.
        if (!source.available()) throw new IllegalStateException("原件已按留存规则删除，引用现已失源");
        if (source.quarantined()) throw new SecurityException("隔离格式不能交给系统应用打开");
        externalOpen.openAfterConfirmation(source.encryptedRelativePath(),
                source.originalName(), confirmed);
        return externalOpen.deletionNotice();
    }

    public boolean backupConfigured() {
        return Files.isRegularFile(productRoot.resolve("backup-target.txt"));
    }

    public Path configuredBackupTarget() {
        try {
            Path marker = productRoot.resolve("backup-target.txt");
            if (!Files.isRegularFile(marker)) throw new IllegalStateException("尚未配置第二份备份");
            // The marker holds a single path; surrounding whitespace is stripped and the path is
            // re-validated on every read, so a marker edited to a disallowed location fails here.
            return ReliableStoragePolicy.requireAllowed(Path.of(
                    Files.readString(marker, StandardCharsets.UTF_8).strip()), "备份目标");
        } catch (Exception failure) {
            // Any failure, including a missing marker, surfaces as one IllegalStateException with
            // the cause attached.
            throw new IllegalStateException("备份目标配置不可用", failure);
        }
    }

    public AcademicIncrementalBackupService.Result configureAndRunBackup(Path target) throws Exception {
        Path normalized = ReliableStoragePolicy.requireAllowed(target, "备份目标");
        Files.createDirectories(normalized);
        EncryptedBackupService encryptedDatabase = new EncryptedBackupService(normalized, secrets,
                new SecretTarget(credentialService, ProductId.STUDENT, "backup", "master-key"),
                20, clock, random);
        AcademicIncrementalBackupService backup = new AcademicIncrementalBackupService(
                database.databasePath(), assetRoot, normalized, encryptedDatabase);
        AcademicIncrementalBackupService.Result result = backup.run(schemaVersion());
        // The target marker is written only after the backup run returns, so a failed first backup
        // leaves the product unconfigured.
        Files.writeString(productRoot.resolve("backup-target.txt"), normalized.toString(),
                StandardCharsets.UTF_8);
        return result;
    }

    public Path createRecoveryPackage(Path target, char[] password) throws Exception {
        return new KeyRecoveryPackageService(secrets, assetKeyTarget, random).create(
                ReliableStoragePolicy.requireAllowed(target, "恢复密钥包"), password);
    }

    public List<StudentWorkspaceRepository.ConnectorProfile> connectorProfiles() {
        try { return workspace.connectors(); } catch (Exception failure) {
            throw new IllegalStateException("connector profiles unavailable", failure); }
    }

    public ReviewInbox reviewInbox() {
        try {
            List<StudentWorkspaceRepository.ReviewItem> all = workspace.pendingReview();
            // Items for which shouldQueueMail returns true sort ahead of the rest (false < true,
            // hence reversed); ties are broken by newest createdAt first.
            List<StudentWorkspaceRepository.ReviewItem> ordered = all.stream()
                    .filter(item -> ReviewInboxPolicy.shouldShow(item, Instant.now(clock)))
                    .sorted(Comparator
                    .comparing((StudentWorkspaceRepository.ReviewItem item) ->
                            ("MAIL_CANDIDATE".equals(item.kind())
                                    && ReviewInboxPolicy.shouldQueueMail(item.title(), item.detailsJson(),
                                    item.createdAt(), Instant.now(clock))))
                    .reversed()
                    .thenComparing(StudentWorkspaceRepository.ReviewItem::createdAt,
                            Comparator.reverseOrder())).toList();
            // Keep at most one visible card per correlated mail chain.
            LinkedHashMap<String, StudentWorkspaceRepository.ReviewItem> byConversation =
                    new LinkedHashMap<>();
            for (StudentWorkspaceRepository.ReviewItem item : ordered) {
                // Mail candidates collapse onto their stored correlation key, falling back to the
                // stable source id when the details have none; every other kind keys on its own id
                // and is never merged.
                String key = "MAIL_CANDIDATE".equals(item.kind())
                        ? AcademicMessageInsightService.stored(item.detailsJson())
                                .map(value -> "mail:" + value.correlationKey())
                                .orElseGet(() -> "mail:" + item.stableSourceId())
                        : "item:" + item.id();
                // putIfAbsent keeps the first item per key, so the sort order above decides which
                // card represents a chain: the queued mail first, then the newest.
                byConversation.putIfAbsent(key, item);
            }
            List<StudentWorkspaceRepository.ReviewItem> eligible = List.copyOf(byConversation.values());
            List<StudentWorkspaceRepository.ReviewItem> visible = eligible.stream().limit(3).toList();
            // suppressedCount counts the cards past the first three after deduplication, not raw
            // pending items; for 5 distinct chains it is 5 - 3 = 2.
            return new ReviewInbox(visible, eligible.size() - visible.size());
        } catch (Exception failure) {
            throw new IllegalStateException("review inbox unavailable", failure);
        }
    }

    public List<StudentWorkspaceRepository.ReviewItem> pendingReview() { return reviewInbox().items(); }
    public void dismissReview(String reviewId) { workspace.review(reviewId, false); }
    public void archiveReview(String reviewId) { workspace.review(reviewId, true); }

    public List<BlackboardAnnouncement> blackboardAnnouncements() {
        try {
            // Pending reviews the extractor does not recognise are skipped; the result is newest
            // first.
            return workspace.pendingReview().stream()
                    .map(review -> blackboardAnnouncements.extract(review).map(candidate ->
                            new BlackboardAnnouncement(review.id(), candidate.title(),
                                    candidate.preview(), candidate.course().map(
                                            BlackboardCourseMetadata.Reference::title)
                                    .filter(title -> !title.isBlank()).orElse("Blackboard"),
                                    candidate.url(), candidate.observedAt())))
                    .flatMap(Optional::stream)
                    .sorted(Comparator.comparing(BlackboardAnnouncement::observedAt).reversed()).toList();
        } catch (Exception failure) {
            throw new IllegalStateException("Blackboard announcements unavailable", failure);
        }
    }

    public record BlackboardAnnouncement(String reviewId, String title, String preview,
            String courseTitle, URI sourceUrl, Instant observedAt) {}

    public MobileCompanionOverview mobileCompanionOverview() {
        try {
            final Instant now = Instant.now(clock);
            ArrayList<MobileCompanionOverview.Item> alerts =
                    new ArrayList<>();
            // Alerts are built in fixed priority: volume offline, missing backup, then one per
            // enabled connector.
            if (!assetVolumeOnline()) alerts.add(new MobileCompanionOverview.Item(
                    "本地资料库离线", "电脑端已暂停新处理，不会改存其他磁盘。", now,
                    MobileCompanionOverview.Level.DANGER));
            if (!backupConfigured()) alerts.add(new MobileCompanionOverview.Item(
                    "资料尚无第二份备份", "UI 确认前不会自动创建备份。", now,
                    MobileCompanionOverview.Level.WARNING));
            for (StudentWorkspaceRepository.ConnectorProfile profile : connectorProfiles()) {
                if (!profile.enabled()) continue;
                // Per connector only the first matching condition raises an alert: error code,
                // then expired permission, then not configured, then a stale sync.
                if (profile.safeErrorCode() != null && !profile.safeErrorCode().isBlank()) {
                    alerts.add(new MobileCompanionOverview.Item(
                            profile.displayName() + " 需要处理", "回到电脑端设置重新连接或查看错误。",
                            now, MobileCompanionOverview.Level.DANGER));
                } else if (ConnectorPort.PermissionState.EXPIRED.name()
                        .equals(profile.permissionState())) {
                    alerts.add(new MobileCompanionOverview.Item(
                            profile.displayName() + " 需要重新登录",
                            "请回到电脑端打开官方登录窗口；手机端不会接收密码或验证码。",
                            now, MobileCompanionOverview.Level.WARNING));
                } else if (ConnectorPort.PermissionState.NOT_CONFIGURED.name()
                        .equals(profile.permissionState())) {
                    alerts.add(new MobileCompanionOverview.Item(
                            profile.displayName() + " 尚未完成配置", "未配置时不会扫描或联网。",
                            now, MobileCompanionOverview.Level.WARNING));
                } else if (profile.lastSuccessAt() != null && profile.lastSuccessAt()
                        .isBefore(now.minus(Duration.ofHours(2)))) {
                    alerts.add(new MobileCompanionOverview.Item(
                            profile.displayName() + " 同步已超过 2 小时", "回到电脑端检查同步状态。",
                            profile.lastSuccessAt(), MobileCompanionOverview.Level.WARNING));
                }
            }
            Map<String, String> courseLabels = courses().stream().collect(Collectors.toMap(
                    Course::id, course -> course.courseCode().isBlank()
                            ? course.title() : course.courseCode() + " · " + course.title(),
                    (first, ignored) -> first));
            List<MobileCompanionOverview.Item> deadlines = workspace.assignments().stream()
                    .filter(item -> !item.dueAt().isBefore(now.minus(Duration.ofDays(7))))
                    .filter(item -> !item.dueAt().isAfter(now.plus(Duration.ofDays(14))))
                    .map(item -> new MobileCompanionOverview.Item(
                            item.title(), courseLabels.getOrDefault(item.courseId(), "未归类课程")
                            + (item.graded() ? " · 计分作业" : " · 学业事项"), item.dueAt(),
                            item.dueAt().isBefore(now) ? MobileCompanionOverview.Level.DANGER
                                    : item.dueAt().isBefore(now.plus(Duration.ofDays(7)))
                                    ? MobileCompanionOverview.Level.WARNING
                                    : MobileCompanionOverview.Level.NORMAL))
                    .sorted(Comparator.comparing(MobileCompanionOverview.Item::timestamp))
                    .toList();
            List<MobileCompanionOverview.Item> announcements = blackboardAnnouncements().stream()
                    .map(item -> new MobileCompanionOverview.Item(
                            item.title(), item.courseTitle() + " · "
                                    + conciseMobileText(item.preview(), 180),
                            item.observedAt(), MobileCompanionOverview.Level.NORMAL))
                    .toList();
            return new MobileCompanionOverview(now, alerts, deadlines, announcements);
        } catch (Exception failure) {
            throw new IllegalStateException("mobile overview unavailable", failure);
        }
    }

    private static String conciseMobileText(String value, int maxCodeUnits) {
        // Null becomes empty, and whitespace runs collapse to single spaces before measuring.
        String safe = value == null ? "" : value.replaceAll("\\s+", " ").strip();
        // Length counts UTF-16 code units, so a cut can split a surrogate pair; the ellipsis is
        // added only when text was cut.
        return safe.length() <= maxCodeUnits
                ? safe : safe.substring(0, maxCodeUnits).strip() + "…";
    }

    /** Non-mutating check whether the review's connector can list any content for it. */
    public boolean canImportReviewSource(StudentWorkspaceRepository.ReviewItem review) {
        if (review == null) return false;
        try {
            ConnectorPort active = connectorForReview(review);
            if (!(active instanceof ConnectorContentPort content)) return false;
            ConnectorContentPort.ContentSource source = new ConnectorContentPort.ContentSource(
                    connectorSourceId(review), review.title(), review.detailsJson());
            // The short 1-second timeout keeps this check cheap for the UI; any failure, including
            // a timeout, reads as "cannot import".
            return !content.listContents(source, Duration.ofSeconds(1)).isEmpty();
        } catch (Exception ignored) { return false; }
    }

    /** Imports the review's source content and archives the review once everything is stored. */
    public int importReviewSource(StudentWorkspaceRepository.ReviewItem review) throws Exception {
        return importReviewSource(review, true);
    }

    /** Imports the review's source content without archiving the review item. */
    public int importReviewSourceForDetail(StudentWorkspaceRepository.ReviewItem review) throws Exception {
        return importReviewSource(review, false);
    }

    private int importReviewSource(StudentWorkspaceRepository.ReviewItem review,
                                   boolean archiveWhenComplete) throws Exception {
        if (review == null) throw new IllegalArgumentException("review source is required");
        if ("MAIL_CANDIDATE".equals(review.kind())) {
            int stored = cachePlainMailSource(review);
            // Mail reviews are archived only when at least one item was cached, so an empty result
            // leaves the card pending.
            if (archiveWhenComplete && stored > 0) workspace.review(review.id(), true);
            return stored;
        }
        ConnectorPort active = connectorForReview(review);
        if (active instanceof ConnectorContentPort content) {
            ConnectorContentPort.ContentSource source = new ConnectorContentPort.ContentSource(
                    connectorSourceId(review), review.title(), review.detailsJson());
            List<ConnectorContentPort.ContentDescriptor> descriptors = content.listContents(
                    source, Duration.ofSeconds(45));
            if (descriptors.isEmpty()) {
                throw new IllegalStateException("来源没有可保存的正文或附件");
            }
            // Blackboard content is filed under the course parsed from the review details; every
            // other connector goes to the shared course-inbox.
            String destinationCourseId = active.kind() == ConnectorPort.Kind.BLACKBOARD
                    ? ensureBlackboardCourse(BlackboardCourseMetadata.parse(review.detailsJson()))
                    : "course-inbox";
            int imported = 0;
            int completed = 0;
            for (ConnectorContentPort.ContentDescriptor descriptor : descriptors) {
                // Checked before download against the declared size; importStream is passed the
                // same 512 MiB (536,870,912 bytes) cap as the limit for the actual stream.
                if (descriptor.size() > 512L * 1024L * 1024L) {
                    throw new IllegalStateException("单个邮件内容超过 512 MB，需要单独确认");
                }
                // Content already imported under the same stable id is counted but not imported again.
                String contentStableId = review.stableSourceId() + ':'
                        + descriptor.contentId();
                // This scans the whole asset list once per descriptor, so the cost grows with
                // library size times attachment count.
                if (learningAssets().stream().anyMatch(asset ->
                        contentStableId.equals(asset.stableSourceId()))) { completed++; continue; }
                try (InputStream input = content.openContent(source, descriptor.contentId(),
                        Duration.ofSeconds(45))) {
                    assetService.importStream(destinationCourseId,
                            "CONNECTOR_" + active.kind().name(), contentStableId,
                            descriptor.fileName(), descriptor.mediaType(),
                            input, 512L * 1024L * 1024L);
                    imported++;
                    completed++;
                }
            }
            // Archiving needs every descriptor to be stored, whether now or by an earlier import;
            // a descriptor that throws aborts the loop before this point, so the review stays
            // pending.
            if (archiveWhenComplete && !descriptors.isEmpty() && completed == descriptors.size()) {
                workspace.review(review.id(), true);
            }
            // Returns only the newly imported count, so a fully deduplicated source returns 0 even
            // though it may have just been archived.
            return imported;
        }
        throw new IllegalStateException("这个来源尚未提供保真正文/附件读取");
    }

    public record MailReviewDetail(String sender, String receivedAt, String category,
            String priority, String sourceLanguage, String changeKind, List<String> changes,
            String coverage, String dueEvidence, String preview, String fullBody, String bodyState,
            List<String> actions) {
        public MailReviewDetail {
            // Null lists become empty lists; other lists are copied and made immutable.
            changes = changes == null ? List.of() : List.copyOf(changes);
            actions = actions == null ? List.of() : List.copyOf(actions);
        }
    }

}
