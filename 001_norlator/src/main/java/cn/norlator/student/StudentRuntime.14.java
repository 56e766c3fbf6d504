package cn.norlator.student;

import cn.norlator.connectors.BlackboardConnector;
import cn.norlator.core.student.AcademicProfile;
import cn.norlator.core.student.AcademicSourceChangePolicy;
import cn.norlator.core.student.Assignment;
import cn.norlator.core.student.ConnectorCoordinator;
import cn.norlator.core.student.ConnectorPort;
import cn.norlator.core.student.StudentSettingsService;
import cn.norlator.infrastructure.processing.AcademicAssetService;
import cn.norlator.store.AcademicChangeRepository;
import cn.norlator.store.StudentWorkspaceRepository;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StudentRuntime implements AutoCloseable {
    /**
     * Counts grade rows found on a page and how many of them matched existing assignments.
     */
    private record AutoGradeResult(int candidateCount, int matchedCount) {}

    private final StudentSettingsService settings;
    private final BlackboardAssignmentCandidateExtractor blackboardAssignments = new BlackboardAssignmentCandidateExtractor();
    private final BlackboardAnnouncementCandidateExtractor blackboardAnnouncements = new BlackboardAnnouncementCandidateExtractor();
    private final SlackAssignmentCandidateExtractor slackAssignments = new SlackAssignmentCandidateExtractor();
    private final AcademicMessageInsightService messageInsights = new AcademicMessageInsightService();
    private final StudentWorkspaceRepository workspace;
    private final AcademicChangeRepository academicChanges;
    private volatile AcademicProfile academicProfile;
    private final AcademicAssetService assetService;
    private final ConnectorCoordinator connectors = new ConnectorCoordinator();
    private final Clock clock;
    /**
     * A single daemon thread runs background work one task at a time and does not keep the JVM
     * alive.
     */
    private final ScheduledExecutorService backgroundSync =
            Executors.newSingleThreadScheduledExecutor(Thread.ofPlatform()
                    .daemon(true).name("academic-background-sync").factory());

    public int syncConnector(ConnectorPort.Kind kind) throws Exception {
        if (!connectors.enabled(kind)) return 0;
        // Mail connectors return 0 without syncing while mail is disabled in settings, even if the
        // connector itself is enabled.
        if ((kind == ConnectorPort.Kind.LOCAL_MAIL || kind == ConnectorPort.Kind.GRAPH
                || kind == ConnectorPort.Kind.GMAIL || kind == ConnectorPort.Kind.IMAP)
                && !settings.current().mailEnabled()) return 0;
        ConnectorPort active = connector(kind);
        if (active instanceof BlackboardConnector blackboard) {
            if (!blackboard.hasOpenBrowser()) {
                // A closed browser marks the Blackboard collection as EXPIRED before the sync
                // fails. No cursor or workspace state is touched in that case.
                academicChanges.markConnectorUnavailable(active.id(), "EXPIRED", Instant.now(clock));
                throw new ConnectorPort.ConnectorException("BLACKBOARD_BROWSER_CLOSED", false);
            }
            // Background login is opened with empty credential arrays. It is only reached when a
            // browser is already open.
            blackboard.openForBackgroundLogin(new char[0], new char[0]);
        }
        String profileId = active.id();
        String cursor = workspace.connectorCursor(profileId).orElse(null);
        ConnectorPort.SyncResult result;
        try {
            result = connectors.sync(kind, new ConnectorPort.SyncRequest(cursor, 100,
                    Duration.ofSeconds(45), Instant.now(clock)));
        } catch (ConnectorPort.ConnectorException failure) {
            // A cancelled sync is not recorded as a connector failure or as Blackboard
            // unavailability. Every connector exception is still rethrown to the caller.
            if (!"CANCELLED".equals(failure.safeCode())) {
                workspace.recordConnectorFailure(profileId, failure.safeCode(), permissionStateFor(failure.safeCode()));
                if (kind == ConnectorPort.Kind.BLACKBOARD) {
                    academicChanges.markConnectorUnavailable(profileId,
                            collectionStatusForFailure(failure.safeCode()), Instant.now(clock));
                }
            }
            throw failure;
        }
        int queued = ingestConnectorItems(kind, profileId, result.items(),
                result.complete() ? "COMPLETE" : "PARTIAL");
        // The cursor advances only on a complete result. After a partial sync, the next run starts
        // from the old cursor, and the deterministic review ids let re-read items land on the same
        // review ids.
        if (result.complete()) workspace.recordConnectorSuccess(profileId, result.nextCursor());
        // The connector is re-saved as enabled with its current permission state. It keeps its
        // existing non-secret config, or "{}" when no profile with this id exists.
        workspace.configureConnector(profileId, true, active.permissionState().name(), workspace.connectors().stream()
                .filter(profile -> profile.id().equals(profileId)).findFirst()
                .map(StudentWorkspaceRepository.ConnectorProfile::nonSecretConfigJson).orElse("{}"));
        if (!result.complete()) {
            // A partial result with a null or blank warning code is recorded as PARTIAL_SYNC.
            String warning = result.safeWarningCode() == null || result.safeWarningCode().isBlank()
                    ? "PARTIAL_SYNC" : result.safeWarningCode();
            workspace.recordConnectorFailure(profileId, warning, null);
            if (kind == ConnectorPort.Kind.BLACKBOARD) {
                academicChanges.markConnectorUnavailable(profileId, "PARTIAL", Instant.now(clock));
            }
        }
        // An incomplete Slack sync schedules a catch-up run, and a complete one cancels any
        // pending catch-up.
        if (kind == ConnectorPort.Kind.SLACK) {
            if (result.complete()) cancelSlackCatchUp();
            else scheduleSlackCatchUp();
        }
        // Contact memories are warmed on the background thread after mail syncs so the sync call
        // can return first.
        if (isMailKind(kind) && !backgroundSync.isShutdown()) {
            backgroundSync.execute(this::warmContactMemoriesSafely);
        }
        return queued;
    }

    /**
     * Converts connector snapshots into review candidates, treating the batch as complete.
     */
    int ingestConnectorItems(ConnectorPort.Kind kind, String profileId,
                             List<ConnectorPort.SourceItem> items) {
        return ingestConnectorItems(kind, profileId, items, "COMPLETE");
    }

    private int ingestConnectorItems(ConnectorPort.Kind kind, String profileId,
                             List<ConnectorPort.SourceItem> items, String collectionStatus) {
        // A null kind, null list or blank profile id is rejected. An empty list returns 0 and
        // triggers no planning update.
        if (kind == null || profileId == null || profileId.isBlank() || items == null) throw new IllegalArgumentException("connector ingestion input is required");
        int queued = 0;
        boolean assignmentPlanChanged = false;
        boolean sourceChangeSignal = false;
        int automaticMailAnalyses = 0;
        for (ConnectorPort.SourceItem item : items) {
            boolean mailSource = kind == ConnectorPort.Kind.LOCAL_MAIL || kind == ConnectorPort.Kind.GRAPH
                    || kind == ConnectorPort.Kind.GMAIL || kind == ConnectorPort.Kind.IMAP;
            // Mail that storage policy rejects is dropped. Slack items without an attachment are
            // dropped unless queue policy accepts them. Skipped items are never counted as queued.
            if ((mailSource && !ReviewInboxPolicy.shouldStoreMail(item.title(), item.observedAt(), Instant.now(clock)))
                    || (kind == ConnectorPort.Kind.SLACK && !item.attachmentAvailable()
                    && !ReviewInboxPolicy.shouldQueueMail(item.title(), item.safeMetadataJson(), item.observedAt(), Instant.now(clock)))) continue;
            boolean blackboardGradePage = kind == ConnectorPort.Kind.BLACKBOARD
                    && item.stableSourceId().startsWith("blackboard-grade-page:");
            boolean blackboardAnnouncement = kind == ConnectorPort.Kind.BLACKBOARD
                    && item.stableSourceId().startsWith("blackboard-announcement:");
            boolean blackboardCourse = kind == ConnectorPort.Kind.BLACKBOARD
                    && item.stableSourceId().startsWith("blackboard-course:");
            // Course snapshots only register the course. They create no review candidate and are
            // not counted.
            if (blackboardCourse) {
                ensureBlackboardCourse(BlackboardCourseMetadata.parse(item.safeMetadataJson()));
                continue;
            }
            String candidateKind = blackboardGradePage ? "BLACKBOARD_GRADE_PAGE"
                    : blackboardAnnouncement ? "BLACKBOARD_ANNOUNCEMENT"
                    : kind == ConnectorPort.Kind.BLACKBOARD ? "COURSE_MATERIAL"
                    : kind == ConnectorPort.Kind.SLACK ? "SLACK_CANDIDATE" : "MAIL_CANDIDATE";
            // The review id is a name-based UUID, so the same source item always maps to the same
            // review. Mail ids also include the connector profile, so one message seen through two
            // mail accounts gives two separate reviews, while Blackboard and Slack ids depend only
            // on kind and source id.
            String reviewId = "review-" + UUID.nameUUIDFromBytes((candidateKind + ":"
                    + (mailSource ? profileId + ":" : "") + item.stableSourceId()).getBytes(StandardCharsets.UTF_8));
            String candidateDetails = item.safeMetadataJson();
            MailTrustPolicy.Assessment mailTrust = null;
            AcademicMessageInsightService.Insight messageInsight = null;
            if (mailSource) {
                // Stamp the connector account on the metadata before the trust assessment.
                candidateDetails = withMailAccountKey(candidateDetails, profileId);
                try {
                    List<StudentWorkspaceRepository.ReviewItem> history =
                            workspace.recentMailReviews(1000);
                    mailTrust = assessMailTrust(candidateDetails, reviewId, history, item.attachmentAvailable());
                    candidateDetails = withMailTrust(candidateDetails, mailTrust);
                } catch (Exception assessmentFailure) {
                    // If history lookup or assessment fails, trust is assessed again with an empty
                    // history and no extra domains. Mail therefore always carries a trust
                    // assessment before it is stored.
                    mailTrust = MailTrustPolicy.assess(candidateDetails, List.of(),
                            trustedMailDomains(), Set.of(), item.attachmentAvailable());
                    candidateDetails = withMailTrust(candidateDetails, mailTrust);
                }
                String correlationKey = AcademicMessageInsightService.correlationKey(item.title(), candidateDetails);
                Optional<AcademicMessageInsightService.PreviousThread> previous =
                        Optional.empty();
                try {
                    previous = workspace.academicMessageThread(correlationKey)
                            .filter(value -> !reviewId.equals(value.latestReviewId()))
                            .map(value -> new AcademicMessageInsightService.PreviousThread(
                                    value.lastTitle(), Optional.ofNullable(value.lastDueAt())));
                } catch (Exception ignored) { /* the previous thread is optional context */ }
                messageInsight = messageInsights.analyze(item.title(), candidateDetails,
                        item.attachmentAvailable(), academicProfile.academicZone(),
                        item.observedAt(), previous);
                candidateDetails = messageInsights.enrich(candidateDetails, messageInsight);
            }
            workspace.addReviewCandidate(reviewId, profileId, candidateKind, item.stableSourceId(),
                    item.title(), candidateDetails, item.observedAt());
            if (mailTrust != null && mailTrust.allowsStudentBrain()) {
                updateContactMemoryIncrementally(new StudentWorkspaceRepository.ReviewItem(reviewId, profileId,
                        candidateKind, item.stableSourceId(), item.title(), candidateDetails,
                        item.observedAt()), mailTrust);
            }
            if (messageInsight != null) {
                normalizeMailReview(reviewId, profileId, item.stableSourceId(), candidateDetails);
                workspace.recordAcademicMessageThread(messageInsight.correlationKey(), reviewId,
                        item.title(), messageInsight.dueAt().orElse(null), item.observedAt());
                AcademicChangeRepository.Outcome messageOutcome = academicChanges.ingestRevision(
                        new AcademicChangeRepository.RevisionInput(profileId,
                                messageInsight.correlationKey(), item.stableSourceId(),
                                item.sourceHash(), candidateKind, item.title(), candidateDetails,
                                messageInsight.dueAt(), item.observedAt(),
                                mailTrust != null && mailTrust.allowsStudentBrain(),
                                mailTrust == null || !mailTrust.allowsStudentBrain(), false,
                                collectionStatus, !"COMPLETE".equals(collectionStatus)), null);
                sourceChangeSignal |= worthShowingChange(messageOutcome);
                // Each call to this method schedules at most 10 background analyses. Only trusted
                // mail outside the OTHER lane qualifies, and nothing is scheduled once the
                // executor is shut down.
                if (mailTrust != null && mailTrust.allowsStudentBrain()
                        && automaticMailSemanticAnalysisAllowed()
                        && automaticMailAnalyses < 10
                        && ReviewInboxPolicy.lane(item.title(), candidateDetails)
                        != ReviewInboxPolicy.MailLane.OTHER
                        && !backgroundSync.isShutdown()) {
                    automaticMailAnalyses++;
                    StudentWorkspaceRepository.ReviewItem queuedReview =
                            new StudentWorkspaceRepository.ReviewItem(reviewId, profileId,
                                    candidateKind, item.stableSourceId(), item.title(),
                                    candidateDetails, item.observedAt());
                    // Run the analysis off the sync thread.
                    backgroundSync.execute(() -> {
                        try {
                            generateMailAssistantAnalysis(queuedReview);
                        } catch (Exception ignored) {
                            // Analysis failures are ignored.
                        }
                    });
                }
            }
            boolean autoHandled = false;
            if (blackboardGradePage) {
                try {
                    AutoGradeResult result = ingestBlackboardGradePage(item);
                    // A grade page is marked reviewed only when it yields at least one candidate
                    // and every candidate matched. A page with zero candidates, or 2 matched out
                    // of 3, stays in the review queue.
                    autoHandled = result.candidateCount() > 0 && result.matchedCount() == result.candidateCount();
                    if (autoHandled) {
                        workspace.review(reviewId, true);
                    }
                } catch (Exception ignored) {
                    // The review candidate stays queued when the grade page cannot be processed.
                }
            } else if (blackboardAnnouncement) {
                try { ingestBlackboardAnnouncement(item); } catch (Exception ignored) { /* the review candidate stays queued */ }
            } else if (kind == ConnectorPort.Kind.BLACKBOARD) {
                var extracted = blackboardAssignments.extract(item, academicProfile.academicZone());
                if (extracted.isPresent()) {
                    BlackboardAssignmentCandidateExtractor.Candidate candidate = extracted.get();
                    String courseId = ensureBlackboardCourse(candidate.course());
                    // Assignment ids are name-based on the source id, so later revisions of the
                    // same Blackboard item target the same assignment.
                    String assignmentId = "assignment-" + UUID.nameUUIDFromBytes(("blackboard:"
                            + item.stableSourceId()).getBytes(StandardCharsets.UTF_8));
                    Assignment proposal = new Assignment(assignmentId, courseId, item.stableSourceId(),
                            candidate.title(), "[AUTO_BLACKBOARD] 从 Blackboard 可见页面的明确截止日期自动建立；提交前请打开原页面核对题面、Rubric 和附件。", "", candidate.dueAt(),
                            "仅规划和提醒，不执行 Blackboard 提交。", "CONFIRMED", candidate.graded());
                    AcademicChangeRepository.Outcome outcome = academicChanges.ingestRevision(
                            new AcademicChangeRepository.RevisionInput(profileId, item.stableSourceId(),
                                    item.stableSourceId(), item.sourceHash(), candidateKind, candidate.title(),
                                    item.safeMetadataJson(), Optional.of(candidate.dueAt()),
                                    item.observedAt(), true, false, true,
                                    collectionStatus, !"COMPLETE".equals(collectionStatus)), proposal);
                    // The item counts as handled only when the change policy auto-applied the
                    // revision. Any other decision leaves the review queued.
                    autoHandled = outcome.decision() == AcademicSourceChangePolicy.DecisionType.AUTO_APPLY;
                    assignmentPlanChanged |= outcome.assignmentChanged();
                    sourceChangeSignal |= worthShowingChange(outcome);
                }
            } else if (kind == ConnectorPort.Kind.SLACK) {
                var extracted = slackAssignments.extract(item, academicProfile.academicZone());
                if (extracted.isPresent()) {
                    SlackAssignmentCandidateExtractor.Candidate candidate = extracted.get();
                    String courseId = courseForSchedule(candidate.channelName() + " " + candidate.title());
                    // Slack assignment ids use a "slack:" namespace, so they cannot collide with
                    // Blackboard ids for the same source id.
                    String assignmentId = "assignment-" + UUID.nameUUIDFromBytes(("slack:"
                            + item.stableSourceId()).getBytes(StandardCharsets.UTF_8));
                    autoHandled = workspace.upsertAutoAssignmentFromReview(candidateKind, item.stableSourceId(),
                            new Assignment(assignmentId, courseId, item.stableSourceId(), candidate.title(),
                                    "[AUTO_SLACK] 从 Slack 只读消息中的明确绝对截止日期自动建立；提交前请打开原消息核对题面、Rubric 和附件。", "", candidate.dueAt(),
                                    "仅规划和提醒，不在 Slack 或 Blackboard 执行提交。", "CONFIRMED", candidate.graded()));
                    assignmentPlanChanged |= autoHandled;
                }
            }
            // The return value counts only items that still need manual review.
            if (!autoHandled) queued++;
        }
        // Planning listeners are notified at most once per batch, after all items are processed.
        if (assignmentPlanChanged || sourceChangeSignal) planningStateChanged();
        return queued;
    }

    /**
     * Adds the connector account key to the mail metadata unless one is already present.
     */
    private static String withMailAccountKey(String detailsJson, String accountKey) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode metadata = (ObjectNode) mailMetadata(detailsJson).deepCopy();
            // An existing non-blank accountKey is kept, and the connector key is used only as a
            // fallback.
            if (metadata.path("accountKey").asText("").isBlank()) metadata.put("accountKey", accountKey);
            return mapper.writeValueAsString(metadata);
        } catch (Exception ignored) {
            // Keep the original snapshot if it cannot be processed.
            return detailsJson == null || detailsJson.isBlank() ? "{}" : detailsJson;
        }
    }

    /** Normalizes stored mail reviews in batches up to normalization version 2. */
    private void backfillMailReviewNormalization() {
        try {
            workspace.beginMailNormalizationBackfill(2);
            // This processes at most 100 batches of 100 rows, so one run normalizes up to 10,000
            // reviews. It stops early when no rows remain.
            for (int batches = 0; batches < 100; batches++) {
                List<StudentWorkspaceRepository.ReviewItem> rows =
                        workspace.mailReviewsNeedingNormalization(2, 100);
                if (rows.isEmpty()) break;
                for (StudentWorkspaceRepository.ReviewItem row : rows) {
                    // Reviews without a connector id get a per-review "legacy-review:<id>"
                    // account, so they never share an account key.
                    String account = row.connectorId() == null || row.connectorId().isBlank()
                            ? "legacy-review:" + row.id() : row.connectorId();
                    normalizeMailReview(row.id(), account, row.stableSourceId(), row.detailsJson());
                }
            }
            workspace.completeMailNormalizationBackfill(2);
        } catch (Exception ignored) { /* the backfill is best effort */ }
    }

    /** Analyzes up to 10 recent mail reviews that have no saved analysis yet. */
    private void runAutomaticMailSemanticBacklog() {
        if (!automaticMailSemanticAnalysisAllowed()) return;
        try {
            int attempted = 0;
            // Only the 200 most recent mail reviews are scanned. Reviews that already have a saved
            // analysis or sit in the OTHER lane do not count toward the limit of 10.
            for (StudentWorkspaceRepository.ReviewItem review : workspace.recentMailReviews(200)) {
                if (attempted >= 10) return;
                if (savedMailAssistantAnalysis(review).isPresent()) continue;
                if (ReviewInboxPolicy.lane(review.title(), review.detailsJson()) == ReviewInboxPolicy.MailLane.OTHER) continue;
                attempted++;
                try { generateMailAssistantAnalysis(review); } catch (Exception ignored) { /* try the next review */ }
            }
        } catch (Exception ignored) { /* the backlog run is best effort */ }
    }

    /** Stores normalized identity fields taken from the mail metadata. */
    private void normalizeMailReview(String reviewId, String accountKey, String stableSourceId,
                                     String detailsJson) {
        try {
            var metadata = mailMetadata(detailsJson);
            String providerId = firstText(metadata, "providerMessageId").orElse(stableSourceId);
            String providerThread = firstText(metadata, "threadId", "conversationId").orElse(null);
            String rfcMessageId = firstText(metadata, "internetMessageId", "rfcMessageId", "messageId").orElse(null);
            String fromAddress = firstText(metadata, "senderAddress", "sender", "from").orElse(null);
            String fromName = firstText(metadata, "senderName").orElse(null);
            // A raw hash is taken only from ids of the exact form "local-mail:" followed by 64 hex
            // digits. Any other id stores a null hash.
            String rawHash = stableSourceId != null && stableSourceId.matches("local-mail:[a-fA-F0-9]{64}")
                    ? stableSourceId.substring("local-mail:".length()) : null;
            workspace.normalizeMailReview(new StudentWorkspaceRepository.MailReviewMetadata(
                    reviewId, accountKey, providerId, providerThread, rfcMessageId,
                    fromAddress, fromName, rawHash,
                    messageIds(firstText(metadata, "inReplyTo").orElse("")),
                    messageIds(firstText(metadata, "references").orElse(""))), 2);
        } catch (Exception ignored) {
            // Review ingestion must remain tolerant of older or foreign mail snapshots.
        }
    }

    private static List<String> messageIds(String value) {
        if (value == null || value.isBlank()) return List.of();
        ArrayList<String> ids = new ArrayList<>();
        Matcher matcher = Pattern.compile("<[^>]+>").matcher(value);
        while (matcher.find()) ids.add(matcher.group());
        // When the header has no angle-bracketed ids, it falls back to whitespace-separated
        // tokens. For example, "a@x b@y" yields ["a@x", "b@y"], while "<a@x> junk" yields only
        // ["<a@x>"].
        if (ids.isEmpty()) for (String token : value.strip().split("\\s+")) if (!token.isBlank()) ids.add(token);
        return List.copyOf(ids);
    }

    private static String connectorSourceId(StudentWorkspaceRepository.ReviewItem review) {
        String value = review.stableSourceId();
        // The "<connectorId>::mail::" prefix is stripped when present. With connector "c1",
        // "c1::mail::42" becomes "42". A null connector id, or an id without the prefix, returns
        // the source id unchanged.
        String prefix = review.connectorId() == null ? "" : review.connectorId() + "::mail::";
        return !prefix.isBlank() && value.startsWith(prefix) ? value.substring(prefix.length()) : value;
    }

    private void ingestBlackboardAnnouncement(ConnectorPort.SourceItem item) throws Exception {
        BlackboardAnnouncementCandidateExtractor.Candidate candidate =
                blackboardAnnouncements.extract(item)
                        .orElseThrow(() -> new IllegalArgumentException("invalid Blackboard announcement snapshot"));
        String courseId = ensureBlackboardCourse(candidate.course());
        String stableSnapshotId = item.stableSourceId() + ":visible-announcement";
        // An announcement already imported under the same snapshot id is skipped, so repeated
        // syncs do not import it twice.
        if (learningAssets().stream().anyMatch(asset -> stableSnapshotId.equals(asset.stableSourceId()))) return;
        byte[] bytes = candidate.text().getBytes(StandardCharsets.UTF_8);
        // The file name uses the first 12 characters of the content hash, and the import is
        // limited to 16 * 1024 bytes.
        assetService.importStream(courseId, "CONNECTOR_BLACKBOARD_ANNOUNCEMENT", stableSnapshotId,
                "blackboard-announcement-" + candidate.contentHash().substring(0, 12) + ".txt",
                "text/plain", new ByteArrayInputStream(bytes), 16 * 1024L);
    }

}
