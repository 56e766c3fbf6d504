package cn.norlator.student;

import cn.norlator.core.student.AssetLocator;
import cn.norlator.core.student.ClassroomExecutionPolicy;
import cn.norlator.core.student.ClassroomInputMode;
import cn.norlator.core.student.ClassroomSessionState;
import cn.norlator.core.student.ClassroomSessionView;
import cn.norlator.core.student.CloudProcessingTiming;
import cn.norlator.core.student.Course;
import cn.norlator.core.student.CourseProcessingPolicy;
import cn.norlator.core.student.LearningAsset;
import cn.norlator.infrastructure.processing.AcademicAssetService;
import cn.norlator.store.AssetCatalogRepository;
import cn.norlator.worker.v1.AudioChunk;
import cn.norlator.worker.v1.Product;
import cn.norlator.worker.v1.RequestContext;
import cn.norlator.worker.v1.TranscriptEvent;

import com.google.protobuf.ByteString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * close() stops any live capture before shutting the five executors down with shutdownNow; after
 * that, new submissions are rejected and the RejectedExecutionException handlers below take over.
 */
public final class ClassroomWorkspaceService implements AutoCloseable {

    /**
     * Threshold on the absolute value of a signed 16-bit PCM sample; observeSignal marks a channel
     * audible once any sample in a read reaches it, and audible() compares the running peak with
     * it.
     */
    private static final int AUDIBLE_PCM_PEAK = 64;
    /**
     * Delay between a question-like final event and confirmAttention; detectAttention bumps a
     * revision on every observation, so a scheduled confirmation fires only if no further event
     * was observed during these 1.8 seconds.
     */
    static final long QUESTION_CONFIRMATION_DELAY_MILLIS = 1_800;

    /**
     * Immutable view built by snapshot() and handed to listeners; transcript merges final and
     * partial events, and contentParts includes live translation previews next to stored or
     * pending parts.
     */
    public record Snapshot(
            ClassroomSessionView current,
            List<ClassroomSessionView> history,
            List<TranscriptEvent> transcript,
            List<AssetCatalogRepository.StoredPart> contentParts,
            List<LearningAsset> classroomMaterials,
            boolean recordingAuthorized,
            TranslationState translationState,
            String translationNotice,
            SummaryState summaryState,
            String summaryNotice,
            String deviceStatus,
            ClassroomExecutionPolicy.Route route,
            AttentionCue attentionCue) {
    }

    /**
     * Source position of one piece of evidence, carried inside a GroundingReference.
     */
    public record EvidenceAnchor(
            String stableSourceId,
            String contentHash,
            String partId,
            int partOrdinal,
            String partKind,
            String locatorKind,
            String locatorValue) {}

    /**
     * Reference shown under an attention cue or rendered into a summary's material context by
     * groundingContext; its anchor list is never null and cannot be changed afterwards.
     */
    public record GroundingReference(
            String title,
            String locator,
            String snippet,
            List<EvidenceAnchor> anchors) {
        /**
         * Shorthand for references that carry no evidence anchors.
         */
        public GroundingReference(String title, String locator, String snippet) {
            this(title, locator, snippet, List.of());
        }

        /**
         * Null anchors become an empty list and other lists are copied with List.copyOf, so later
         * changes to the caller's list do not reach the record; List.copyOf rejects null elements.
         */
        public GroundingReference {
            anchors = anchors == null ? List.of() : List.copyOf(anchors);
        }
    }

    /**
     * Cue shown when the live transcript looks like a question or roll call; confirmAttention
     * creates it with no references and groundingReady false, and the grounding job replaces it
     * with references once the material search returns.
     */
    public record AttentionCue(
            String id,
            String kind,
            String title,
            String evidence,
            Instant createdAt,
            String recentContext,
            List<GroundingReference> references,
            boolean groundingReady,
            String groundingNotice) {
        /**
         * Normalizes nulls so readers can call string and list methods without checks.
         */
        public AttentionCue {
            recentContext = recentContext == null ? "" : recentContext;
            references = references == null ? List.of() : List.copyOf(references);
            groundingNotice = groundingNotice == null ? "" : groundingNotice;
        }
    }

    /**
     * Shown translation status; CLOUD through FAILED are mapped one-to-one from a translation
     * result's route, while IDLE, WAITING and DISABLED are also set directly by the workspace.
     */
    public enum TranslationState {
        IDLE, WAITING, CLOUD, LOCAL, LOCAL_FALLBACK, DISABLED, FAILED
    }

    /**
     * Summary status; WAITING is set when a summary job is queued, LOCAL or CLOUD when it stores
     * its result, FAILED when there is no text to work from or the job throws.
     */
    public enum SummaryState {
        IDLE, WAITING, LOCAL, CLOUD, FAILED
    }

    /**
     * Chooses which capture channels LiveCapture opens: SYSTEM opens the system channel,
     * MICROPHONE the microphone channel, and BOTH opens both, each with its own WAV journal and
     * chunk sequence; toString returns the label.
     */
    public enum AudioSourceMode {
        MICROPHONE("麦克风（默认，单路）"),
        SYSTEM("电脑声音（Windows 原生，单路）"),
        BOTH("麦克风 + 电脑声音（双路，转写费约 2 倍）");

        private final String label;

        AudioSourceMode(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public static final AudioSourceMode DEFAULT_AUDIO_SOURCE = AudioSourceMode.MICROPHONE;

    /**
     * Speech language choice for live transcription; only the cloud path passes wireValue to the
     * transcription call, the local path never receives it.
     */
    public enum SpeechLanguageMode {
        ENGLISH("英语（低成本）", "english"),
        AUTO("自动识别（99+ 语言，转写费约 2 倍）", "auto");

        private final String label;
        private final String wireValue;

        SpeechLanguageMode(String label, String wireValue) {
            this.label = label;
            this.wireValue = wireValue;
        }

        public String wireValue() {
            return wireValue;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public static final SpeechLanguageMode DEFAULT_SPEECH_LANGUAGE = SpeechLanguageMode.ENGLISH;

    /**
     * Part captured while the current session has no asset id yet; start and end are milliseconds
     * from session start, and flushPendingUserParts turns each into a MediaRange on the imported
     * asset.
     */
    private record PendingUserPart(
            String kind, String language, String text, long startMillis, long endMillis) {
    }

    /**
     * Latest Chinese preview for one session:channel key, paired with the partial event whose
     * times place it on the timeline.
     */
    private record PartialTranslationPreview(TranscriptEvent source, String text) {
    }

    /**
     * 16 kHz, 16-bit, mono, signed, little-endian PCM; here it only probes which mixers can supply
     * a TargetDataLine, and it matches the sample rate set on each AudioChunk and the format
     * written by WavJournal's header.
     */
    private static final AudioFormat LIVE_FORMAT = new AudioFormat(16_000f, 16, 1, true, false);
    /**
     * Phrases that directly invite an answer, in English or Chinese; attentionKind uses it as one
     * of two explicit-question tests, and attentionSearchTerms blanks its matches out so the
     * remaining words describe the topic.
     */
    private static final Pattern QUESTION_CUE = Pattern.compile(
            "(?:what do you think|can you (?:answer|explain|tell)|could you (?:answer|explain|tell)|"
                    + "please explain|who can answer|你怎么看|如何理解|你能(?:回答|解释)|请解释|请回答|谁能回答|请.+回答)",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /** Supplementary direct-question signals. */
    private static final Pattern DIRECT_QUESTION_CUE = Pattern.compile(
            "^(?:[\\p{L}][\\p{L}'-]*\\s*[,，:]\\s*)?(?:what|why|how)\\b|"
                    + "(?:^|[，。！？?\\s])(?:为什么|怎么|如何|什么|怎么看|如何理解)|"
                    + "^[\\p{sc=Han}]{1,12}(?:为什么|怎么|如何|是什么|有什么|是否|能否|会不会)",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Veto patterns checked before any question pattern; QuestionConfirmationBuffer cancels the
     * pending candidate on a match and attentionKind returns null, so a tag question or a teacher
     * answering their own question raises no cue.
     */
    private static final Pattern RHETORICAL_OR_SELF_ANSWER =
            Pattern.compile("(?:isn['’]?t it|don['’]?t we|right\\s*[?？]?|the answer is|because\\b|"
                    + "难道|不是吗|对吧|答案是|我来回答|原因是|这是因为)",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /**
     * Source of courses, preferences, policies, asset storage, search, translation and
     * transcription; every persistent effect of this class goes through it.
     */
    private final StudentRuntime runtime;
    /**
     * Replaced as a whole when the course or its aliases change, and read without the monitor by
     * transcript callbacks, hence volatile.
     */
    private volatile CourseTerminologyCorrector terminology;
    /**
     * Single thread, so offline imports, stopAndImport and deferred capture closes run one after
     * another in submission order; cancelCurrent interrupts the running one through its Future.
     */
    private final ExecutorService jobs = Executors.newSingleThreadExecutor(
            Thread.ofPlatform().daemon(true).name("classroom-workspace-jobs").factory());
    /**
     * Four threads shared by sentence translations, local retries and both rolling and final
     * summary jobs; their futures are kept in translationFutures.
     */
    private final ExecutorService translationJobs = Executors.newFixedThreadPool(4,
            Thread.ofPlatform().daemon(true).name("classroom-native-translation-", 0).factory());
    /**
     * Separate single thread for partial-sentence previews, so previews never wait behind full
     * translations or summaries.
     */
    private final ExecutorService previewTranslationJobs = Executors.newSingleThreadExecutor(
            Thread.ofPlatform().daemon(true).name("classroom-translation-preview").factory());
    /**
     * Runs material searches for attention cues one at a time; stale results are dropped by the
     * revision check inside the task.
     */
    private final ExecutorService attentionJobs = Executors.newSingleThreadExecutor(
            Thread.ofPlatform().daemon(true).name("classroom-attention-grounding").factory());
    private final ScheduledExecutorService attentionConfirmationJobs = Executors.newSingleThreadScheduledExecutor(
            Thread.ofPlatform().daemon(true).name("classroom-question-confirmation").factory());
    /**
     * Copy-on-write so publish can iterate while a subscriber is added or removed.
     */
    private final List<Consumer<Snapshot>> listeners = new CopyOnWriteArrayList<>();
    /**
     * All known sessions in insertion order, seeded from stored assets by refreshHistory and
     * replaced entry by entry through update; Snapshot.history copies its values.
     */
    private final Map<String, ClassroomSessionView> sessions = new LinkedHashMap<>();
    /**
     * Selected materials keyed first by the queued session id and, after import, also by the
     * stable asset-session id, so materialContext finds them under either.
     */
    private final Map<String, List<LearningAsset>> selectedMaterialsBySession = new ConcurrentHashMap<>();
    /**
     * Queued session id to stable asset-session id; materialSessionId falls back to the given id
     * when no mapping exists.
     */
    private final Map<String, String> materialSessionIds = new ConcurrentHashMap<>();
    /**
     * Final events only, in admission order; partials stay in partialTranscript until their final
     * event arrives.
     */
    private final List<TranscriptEvent> transcript = new CopyOnWriteArrayList<>();
    /**
     * At most one partial per session:channel key; a later partial overwrites it and the final
     * event removes it.
     */
    private final Map<String, TranscriptEvent> partialTranscript = new ConcurrentHashMap<>();
    private final Map<String, PartialTranslationPreview> partialTranslationPreviews = new ConcurrentHashMap<>();
    /**
     * Last text sent for preview per session:channel key, used to skip resubmitting an unchanged
     * partial.
     */
    private final Map<String, String> partialTranslationSubmittedText = new ConcurrentHashMap<>();
    /**
     * End time of the last preview submission per key, enforcing the five-second spacing.
     */
    private final Map<String, Long> partialTranslationLastEndMs = new ConcurrentHashMap<>();
    /**
     * Keys with a preview in flight; add() returning false blocks a second concurrent request for
     * the same channel.
     */
    private final Set<String> partialTranslationInFlight = ConcurrentHashMap.newKeySet();
    /**
     * Parts recorded while the session has no asset; several threads add to it, hence the
     * copy-on-write list.
     */
    private final List<PendingUserPart> pendingUserParts = new CopyOnWriteArrayList<>();
    /**
     * Pending translation and summary futures; awaitLiveTranslations waits on a copy,
     * cancelCurrent and close cancel them, and finished ones are pruned when new ones are added.
     */
    private final List<Future<?>> translationFutures = new CopyOnWriteArrayList<>();
    /**
     * session:channel:sequence keys already queued for translation, so queueLiveTranslation
     * submits each event at most once per session.
     */
    private final Set<String> translatedEvents = ConcurrentHashMap.newKeySet();
    /**
     * Parts shown for the current session; always replaced with a new list rather than changed in
     * place, so snapshot can copy it without locking.
     */
    private volatile List<AssetCatalogRepository.StoredPart> currentParts = List.of();
    private volatile List<LearningAsset> currentMaterials = List.of();
    private volatile ClassroomSessionView current;
    private volatile LiveCapture live;
    private volatile Future<?> offlineJob;
    private volatile AcademicAssetService.ImportControl offlineImportControl;
    private volatile String selectedCourseId;
    private volatile String studentName = "";
    private volatile boolean questionAlerts = true;
    private volatile boolean rollCallAlerts;
    private volatile AttentionCue attentionCue;
    private volatile String lastAttentionKey = "";
    /**
     * Bumped for each new grounding search and whenever a cue is cleared; a finished search stores
     * its references only if its revision is still the latest.
     */
    private final AtomicLong attentionGroundingRevision = new AtomicLong();
    /**
     * Bumped on every attention observation and invalidation; a scheduled confirmation compares
     * its captured value with it and gives up if it changed.
     */
    private final AtomicLong attentionConfirmationRevision = new AtomicLong();
    /**
     * Joins consecutive final sentences of one speaker turn before judging whether they form a
     * question.
     */
    private final QuestionConfirmationBuffer questionConfirmation = new QuestionConfirmationBuffer();
    private final TranscriptSessionGate transcriptSessionGate = new TranscriptSessionGate();
    /**
     * Event count at the last rolling summary; together with lastSummaryEndedUnixMs it throttles
     * summaries that are not forced.
     */
    private int lastSummaryEventCount;
    private long lastSummaryEndedUnixMs;
    /**
     * Set while a forced summary for queuedSummaryFingerprint is queued or running, so a second
     * forced request for the same transcript is ignored; cleared on failure, on an empty outline
     * and on explicit regeneration.
     */
    private boolean finalSummaryQueued;
    private String queuedSummaryFingerprint = "";
    /**
     * One-shot flag set by regenerateFormalOrganization so the next forced summary runs even when
     * the stored fingerprint matches.
     */
    private boolean explicitRegenerationRequested;
    /**
     * Only POST_CLASS_BATCH is tested in this class: it suppresses rolling summaries and enables
     * queuePostClassTranslations.
     */
    private volatile CloudProcessingTiming processingTiming =
            CloudProcessingTiming.REALTIME_ASSIST;
    private volatile TranslationState translationState = TranslationState.IDLE;
    private volatile String translationNotice = "等待原文";
    private volatile SummaryState summaryState = SummaryState.IDLE;
    private volatile String summaryNotice = "等待课堂内容";
    private final ClassroomExecutionPolicy executionPolicy = new ClassroomExecutionPolicy();
    /**
     * Enabled flags and engines are kept apart so a disabled stage remembers its engine;
     * selectedRoute maps a disabled stage to OFF.
     */
    private volatile boolean transcriptionEnabled;
    private volatile ClassroomExecutionPolicy.Engine transcriptionEngine;
    private volatile boolean translationEnabled;
    private volatile ClassroomExecutionPolicy.Engine translationEngine;
    private volatile boolean summaryEnabled;
    private volatile ClassroomExecutionPolicy.Engine summaryEngine;
    private volatile boolean keepPlainRecordingCopy;
    /**
     * Route frozen when a session starts; while that session is active selectedRoute returns it,
     * and live and offline work read it instead of the current preferences.
     */
    private volatile ClassroomExecutionPolicy.Route lockedRoute;
    /**
     * Copy of keepPlainRecordingCopy taken in startLive, so stopAndImport uses the choice in force
     * when recording began.
     */
    private volatile boolean lockedPlainRecordingCopy;

    /**
     * Picks the first course, or course-inbox when there is none, then loads stored preferences,
     * that course's terminology aliases, its materials, and one history entry per stored classroom
     * asset.
     */
    public ClassroomWorkspaceService(StudentRuntime runtime) {
        this.runtime = runtime;
        this.selectedCourseId = runtime.courses().stream()
                .findFirst()
                .map(Course::id)
                .orElse("course-inbox");
        var preferences = runtime.classroomPreferences();
        transcriptionEnabled = preferences.transcriptionEnabled();
        transcriptionEngine = preferences.transcriptionEngine();
        translationEnabled = preferences.translationEnabled();
        translationEngine = preferences.translationEngine();
        summaryEnabled = preferences.summaryEnabled();
        summaryEngine = preferences.summaryEngine();
        keepPlainRecordingCopy = preferences.keepPlainRecordingCopy();
        terminology = new CourseTerminologyCorrector(runtime.courseTermAliases(selectedCourseId));
        refreshCurrentMaterials();
        refreshHistory();
    }

    /**
     * Sends the current snapshot to the new listener at once, so it does not wait for the next
     * change; closing the returned handle unsubscribes it.
     */
    public AutoCloseable subscribe(Consumer<Snapshot> listener) {
        listeners.add(listener);
        listener.accept(snapshot());
        return () -> listeners.remove(listener);
    }

    /**
     * Builds the listener view without the monitor, from volatile fields and concurrent
     * collections.
     */
    public Snapshot snapshot() {
        var visibleTranscript = new ArrayList<>(transcript);
        visibleTranscript.addAll(partialTranscript.values());
        // Partials are merged with finals and ordered by start time, then channel, so an
        // in-progress sentence appears in time order with the rest.
        visibleTranscript.sort(Comparator.comparingLong(TranscriptEvent::getStartedUnixMs)
                .thenComparing(TranscriptEvent::getChannelId));
        var visibleParts = new ArrayList<>(currentParts);
        var session = current;
        if (session != null) {
            long origin = session.startedAt().toEpochMilli();
            // Preview parts get ordinals from 900000 upward, apart from the 100000, 200000 and
            // 300000 ranges used for pending parts; each snapshot numbers them afresh.
            int previewOrdinal = 900_000;
            for (var preview : partialTranslationPreviews.values()) {
                var event = preview.source();
                // Times become offsets from session start, clamped at zero; for a session started
                // at t and an event from t+5000 to t+7500 the locator is MediaRange(5000, 7500,
                // 5000).
                long start = Math.max(0, event.getStartedUnixMs() - origin);
                long end = Math.max(start, event.getEndedUnixMs() - origin);
                var locator = new AssetLocator.MediaRange(start, end, start);
                visibleParts.add(new AssetCatalogRepository.StoredPart(previewOrdinal++,
                        "LIVE_TRANSLATION_PREVIEW", "zh-CN", preview.text(), "MediaRange",
                        locator.canonical(), 1.0));
            }
        }
        return new Snapshot(current, List.copyOf(sessions.values()), List.copyOf(visibleTranscript),
                List.copyOf(visibleParts),
                currentMaterials,
                authorized(), translationState, translationNotice, summaryState, summaryNotice,
                runtime.nativeSpeechDeviceState().label(), selectedRoute(), attentionCue);
    }

    /**
     * Drops previews and all throttling state, so the next session's first partial is not held
     * back by the previous session's timestamps.
     */
    private void clearPartialTranslations() {
        partialTranslationPreviews.clear();
        partialTranslationSubmittedText.clear();
        partialTranslationLastEndMs.clear();
        partialTranslationInFlight.clear();
    }

    /**
     * Blank ids are ignored; changing course rebuilds the terminology corrector and material list
     * so later transcripts use the new course's aliases.
     */
    public synchronized void selectCourse(String courseId) {
        if (courseId == null || courseId.isBlank()) {
            return;
        }
        if (current != null && current.active()) {
            throw new IllegalStateException("课堂进行中不能切换课程");
        }
        selectedCourseId = courseId;
        terminology = new CourseTerminologyCorrector(runtime.courseTermAliases(courseId));
        refreshCurrentMaterials();
        publish();
    }

    public synchronized Map<String, String> courseTermAliases() {
        return runtime.courseTermAliases(selectedCourseId);
    }

    /**
     * Text context for a tutor: course id, the last ten transcript texts and up to five summary or
     * chapter parts; with 25 events the loop covers indices 15 to 24, with 4 events all of them.
     */
    public synchronized String tutorContext() {
        var context = new StringBuilder("当前课程：").append(selectedCourseId).append('\n');
        int first = Math.max(0, transcript.size() - 10);
        for (int index = first; index < transcript.size(); index++) {
            context.append(transcript.get(index).getText()).append('\n');
        }
        currentParts.stream()
                .filter(part -> part.kind().contains("SUMMARY") || part.kind().contains("CHAPTER"))
                .limit(5)
                .forEach(part -> context.append(part.kind()).append("：").append(part.text()).append('\n'));
        return context.toString().strip();
    }

    /**
     * Saves aliases for the selected course and rebuilds the corrector from the same map; refused
     * while a session is active, so one session's transcript is corrected with a single alias set.
     */
    public synchronized void updateCourseTermAliases(Map<String, String> aliases) {
        if (current != null && current.active()) {
            throw new IllegalStateException("课堂进行中不能修改术语表");
        }
        runtime.updateCourseTermAliases(selectedCourseId, aliases);
        terminology = new CourseTerminologyCorrector(aliases);
        publish();
    }

    /**
     * Not synchronized; the three volatile fields are read by the next observe call, so a change
     * affects cues from then on.
     */
    public void configureAttention(String name, boolean questionEnabled, boolean rollCallEnabled) {
        studentName = name == null ? "" : name.strip();
        questionAlerts = questionEnabled;
        rollCallAlerts = rollCallEnabled;
    }

    /**
     * Invalidates any pending confirmation, clears the question buffer and the visible cue, then
     * republishes.
     */
    public synchronized void clearAttention() {
        invalidateAttentionConfirmation(true);
        publish();
    }

    public synchronized ClassroomSessionView queueFile(ClassroomInputMode mode, Path source) {
        return queueFile(mode, source, List.of());
    }

    /**
     * Checks in order: offline mode, media policy, absolute local non-network path, extension, no
     * active session, materials, route, consent and policy; only then resets workspace state,
     * registers a QUEUED session and submits processFile to the job thread.
     */
    public synchronized ClassroomSessionView queueFile(
            ClassroomInputMode mode, Path source, List<String> selectedAssetIds) {
        if (mode == null || mode.realtime()) {
            throw new IllegalArgumentException("offline mode is required");
        }
        if (mode == ClassroomInputMode.VIDEO_FILE) {
            ClassroomMediaPolicy.requireOfflineVideoImport();
        }
        if (source == null || !source.isAbsolute()) {
            throw new IllegalArgumentException("请选择本机上的录音文件");
        }
        var localSource = source.toAbsolutePath().normalize();
        // After normalization a path starting with two backslashes is a network share, which is
        // refused.
        if (localSource.toString().startsWith("\\\\")) {
            throw new IllegalArgumentException("不能从网络位置导入课堂录音");
        }
        // Extension checks use the lowercased name, so LECTURE.MP4 is accepted as mp4.
        var fileName = localSource.getFileName().toString().toLowerCase(Locale.ROOT);
        if (mode == ClassroomInputMode.VIDEO_FILE && !fileName.matches(".*\\.(mp4|mkv|mov|avi|wmv|webm|m4v)$")) {
            throw new IllegalArgumentException("课程视频格式不受支持");
        }
        if (mode == ClassroomInputMode.AUDIO_FILE
                && !fileName.matches(".*\\.(wav|m4a|mp3|aac|ogg|opus|flac)$")) {
            throw new IllegalArgumentException("录音格式不受支持");
        }
        ensureNoActiveSession();
        var selectedMaterials = validateSelectedClassroomMaterials(selectedAssetIds);
        // The route is frozen before the consent and policy checks, so the checks and the import
        // see the same engines.
        lockedRoute = selectedRoute();
        runtime.requireClassroomCloudConsent(lockedRoute);
        validateSelectedRoute(lockedRoute);
        if (runtime.commercialEdition()) {
            // The drive is checked before the file is read.
            WindowsAudioDecoder.requireLocalDriveWithoutReading(localSource);
        }
        if (!Files.isRegularFile(localSource)) {
            throw new IllegalArgumentException("请选择存在的本地文件");
        }
        // The size check applies only to commercial audio imports that will be transcribed; an
        // unreadable size becomes a user error with the IOException as cause.
        if (runtime.commercialEdition()
                && mode == ClassroomInputMode.AUDIO_FILE
                && lockedRoute.transcription() != ClassroomExecutionPolicy.Engine.OFF) {
            try {
                WindowsAudioDecoder.requireSupportedSourceSize(localSource);
            } catch (IOException inaccessibleSource) {
                throw new IllegalArgumentException("无法读取录音原件大小", inaccessibleSource);
            }
        }
        var now = Instant.now();
        // The queued session starts at progress 0, and its sourcePath holds the normalized local
        // path.
        var queued = new ClassroomSessionView(
                "session-" + UUID.randomUUID(), mode, ClassroomSessionState.QUEUED,
                localSource.getFileName().toString(), selectedCourseId, now, now, 0,
                "已加入后台处理队列；不会访问音频设备", localSource.toString(), "");
        // Materials are attached under the random queued id first; processFile moves them to the
        // stable asset-session id once the import returns an asset.
        if (!selectedMaterials.isEmpty()) {
            runtime.attachSelectedClassroomMaterials(queued.id(), queued.courseId(),
                    selectedMaterials.stream().map(LearningAsset::id).toList());
        }
        selectedMaterialsBySession.put(queued.id(), selectedMaterials);
        // Clears the previous session's transcript, partials, pending parts, translation keys and
        // previews so nothing leaks into the new session.
        transcript.clear();
        partialTranscript.clear();
        pendingUserParts.clear();
        translatedEvents.clear();
        clearPartialTranslations();
        currentParts = List.of();
        translationState = lockedRoute.translation() == ClassroomExecutionPolicy.Engine.OFF
                ? TranslationState.DISABLED : TranslationState.IDLE;
        translationNotice = lockedRoute.translation() == ClassroomExecutionPolicy.Engine.OFF
                ? "翻译已关闭；只保留原文" : "等待离线转写";
        summaryState = SummaryState.IDLE;
        summaryNotice = lockedRoute.summary() == ClassroomExecutionPolicy.Engine.OFF
                ? "概括已关闭" : "等待离线转写后按所选模型概括";
        finalSummaryQueued = false;
        current = queued;
        sessions.put(queued.id(), queued);
        publish();
        // The route and import control are captured in locals so the job keeps them even if the
        // fields change later; cancelCurrent cancels through offlineImportControl.
        var importRoute = lockedRoute;
        var importControl = new AcademicAssetService.ImportControl();
        offlineImportControl = importControl;
        offlineJob = jobs.submit(() -> processFile(queued, localSource, importRoute, importControl));
        return queued;
    }

    private List<LearningAsset> validateSelectedClassroomMaterials(List<String> selectedAssetIds) {
        return validateSelectedClassroomMaterials(
                selectedCourseId, selectedAssetIds, runtime.learningAssets());
    }

    /**
     * Returns validated assets in request order; null or blank ids throw, ids are stripped and
     * duplicates collapse, so a, a with a leading space, and b are checked as a then b. An empty
     * selection returns before any lookup. Each asset must exist, belong to the course, be READY
     * and available, and have an allowed source kind; the first failure throws.
     */
    static List<LearningAsset> validateSelectedClassroomMaterials(
            String selectedCourseId,
            List<String> selectedAssetIds,
            List<LearningAsset> availableAssets) {
        if (selectedAssetIds == null) {
            throw new IllegalArgumentException("课程资料选择不能为空");
        }
        var requested = new LinkedHashSet<String>();
        for (var assetId : selectedAssetIds) {
            if (assetId == null || assetId.isBlank()) {
                throw new IllegalArgumentException("课程资料标识无效");
            }
            requested.add(assetId.strip());
        }
        if (requested.isEmpty()) {
            return List.of();
        }
        // Duplicate asset ids in the catalog keep the first asset.
        var assets = availableAssets.stream()
                .collect(Collectors.toMap(
                        LearningAsset::id, asset -> asset, (left, right) -> left));
        var validated = new ArrayList<LearningAsset>();
        for (var assetId : requested) {
            var asset = assets.get(assetId);
            if (asset == null) {
                throw new IllegalArgumentException("所选课程资料不存在或已删除");
            }
            if (!selectedCourseId.equals(asset.courseId())) {
                throw new IllegalArgumentException("不能使用其他课程的资料：" + asset.title());
            }
            if (!"READY".equals(asset.processingState()) || !asset.available()) {
                throw new IllegalArgumentException("课程资料尚不可用：" + asset.title());
            }
            if (!List.of("MANUAL_IMPORT", "CLASSROOM_MATERIAL", "CLASSROOM_BOARD_PHOTO",
                    "CLASSROOM_SCREENSHOT").contains(asset.sourceKind())) {
                throw new IllegalArgumentException("所选内容不是可用于课堂精读的课程资料：" + asset.title());
            }
            validated.add(asset);
        }
        return List.copyOf(validated);
    }

    /**
     * Runs on the job thread: imports with the frozen route, moves selected materials to the
     * stable id, and on success rebuilds the transcript from stored parts and forces the final
     * summary before marking the session READY; any exception marks it FAILED and detaches the
     * selected materials.
     */
    private void processFile(ClassroomSessionView queued, Path source,
            ClassroomExecutionPolicy.Route importRoute,
            AcademicAssetService.ImportControl importControl) {
        update(queued, ClassroomSessionState.PROCESSING, .12, "正在校验、加密并提取内容", "");
        try {
            var asset = runtime.importLearningAsset(
                    source, queued.mode().sourceKind(), queued.courseId(),
                    importRoute, false, importControl);
            // The stable id comes from the asset id, the same id refreshHistory gives that asset
            // on a later start.
            var stableSessionId = stableMaterialSessionId(asset.id());
            var selectedMaterials = selectedMaterialsBySession.getOrDefault(queued.id(), List.of());
            if (!selectedMaterials.isEmpty()) {
                runtime.moveClassroomMaterials(queued.id(), stableSessionId, queued.courseId(),
                        selectedMaterials.stream().map(LearningAsset::id).toList());
            }
            materialSessionIds.put(queued.id(), stableSessionId);
            selectedMaterialsBySession.put(stableSessionId, selectedMaterials);
            // A cancellation during import stops here, after the material move, without writing
            // parts or state.
            if (sessionState(queued.id()) == ClassroomSessionState.CANCELLED) {
                return;
            }
            var finalState = "READY".equals(asset.processingState())
                    ? ClassroomSessionState.READY : ClassroomSessionState.FAILED;
            var status = finalState == ClassroomSessionState.READY
                    ? importRoute.transcription() == ClassroomExecutionPolicy.Engine.OFF
                            ? "原始录音已安全保存；未进行转写、翻译或概括"
                            : "后台精读完成；逐字稿和时间码已进入资料库"
                    : "转写未完成，原始录音已安全保存；请稍后重新导入重试。";
            // Pending notes are written before parts are read, so they appear in currentParts.
            flushPendingUserParts(asset.id());
            currentParts = runtime.learningAssetParts(asset.id());
            if (finalState == ClassroomSessionState.READY) {
                update(queued, ClassroomSessionState.PROCESSING, .9,
                        importRoute.summary() == ClassroomExecutionPolicy.Engine.OFF
                                ? "正在完成安全入库" : "正在按所选模型生成最终概括",
                        asset.id());
                // The transcript is rebuilt from stored TRANSCRIPT parts so the forced summary
                // works from the imported text.
                transcript.clear();
                transcript.addAll(transcriptEvents(queued, currentParts));
                queueRollingSummary(true);
                // Waits up to 45 seconds for summary and translation jobs, then reloads parts so
                // stored results show in the READY snapshot; jobs still running after the deadline
                // store their results later if the session is still current.
                awaitLiveTranslations(Duration.ofSeconds(45));
                currentParts = runtime.learningAssetParts(asset.id());
            }
            update(queued, finalState, 1, status, asset.id());
        } catch (Exception failure) {
            // Materials were attached under the queued id; a cleanup failure is recorded as
            // suppressed instead of replacing the import failure.
            if (!selectedMaterialsBySession.getOrDefault(queued.id(), List.of()).isEmpty()) {
                try {
                    runtime.clearClassroomMaterials(queued.id(), queued.courseId());
                } catch (RuntimeException cleanupFailure) {
                    failure.addSuppressed(cleanupFailure);
                }
            }
            update(queued, ClassroomSessionState.FAILED, 0, safeFailure("离线精读失败", failure), "");
        }
    }

    /**
     * Requires a non-blank basis; saves the authorization on the selected course's policy, keeping
     * its cloud setting and task rules.
     */
    public synchronized void authorizeLiveRecording(String basis) {
        if (basis == null || basis.isBlank()) {
            throw new IllegalArgumentException("请填写教师许可或 accommodation 依据");
        }
        saveRecordingAuthorization(true, basis.strip());
        publish();
    }

    public synchronized String selectedCourseId() {
        return selectedCourseId;
    }

    public synchronized CloudProcessingTiming processingTiming() {
        return processingTiming;
    }

    /**
     * While a session is active and a route is frozen, the frozen route wins; otherwise the
     * preferences are turned into a route, with disabled stages passed as OFF.
     */
    public synchronized ClassroomExecutionPolicy.Route selectedRoute() {
        if (current != null && current.active() && lockedRoute != null) {
            return lockedRoute;
        }
        return executionPolicy.select(
                transcriptionEnabled ? transcriptionEngine : ClassroomExecutionPolicy.Engine.OFF,
                translationEnabled ? translationEngine : ClassroomExecutionPolicy.Engine.OFF,
                summaryEnabled ? summaryEngine : ClassroomExecutionPolicy.Engine.OFF,
                processingTiming);
    }

    /**
     * Turns TRANSCRIPT parts into final file-channel events with sequential numbers; for a session
     * started at t, start=1200;end=3400 gives t+1200 to t+3400, an end before the start is raised
     * to the start, and a part without that locator gets t to t.
     */
    private static List<TranscriptEvent> transcriptEvents(ClassroomSessionView session,
            List<AssetCatalogRepository.StoredPart> parts) {
        var events = new ArrayList<TranscriptEvent>();
        long sequence = 0;
        var media = Pattern.compile("media:start=(\\d+);end=(\\d+)");
        for (var part : parts) {
            if (!"TRANSCRIPT".equals(part.kind()) || part.text() == null || part.text().isBlank()) {
                continue;
            }
            var match = media.matcher(part.locatorValue() == null ? "" : part.locatorValue());
            long start = 0;
            long end = 0;
            if (match.find()) {
                start = Long.parseLong(match.group(1));
                end = Math.max(start, Long.parseLong(match.group(2)));
            }
            events.add(TranscriptEvent.newBuilder().setSessionId(session.id()).setChannelId("file")
                    .setSequence(sequence++).setText(part.text()).setIsFinal(true)
                    .setStartedUnixMs(session.startedAt().toEpochMilli() + start)
                    .setEndedUnixMs(session.startedAt().toEpochMilli() + end)
                    .setConfidence((float) part.confidence()).build());
        }
        return List.copyOf(events);
    }

    /**
     * Accepts OFF per stage: OFF disables the stage and stores a placeholder engine, LOCAL for
     * transcription and CLOUD for translation and summary, because the full overload rejects OFF
     * as an engine.
     */
    public synchronized void setModelEngines(
            ClassroomExecutionPolicy.Engine transcription,
            ClassroomExecutionPolicy.Engine translation,
            ClassroomExecutionPolicy.Engine summary) {
        setModelEngines(
                transcription != ClassroomExecutionPolicy.Engine.OFF,
                transcription == ClassroomExecutionPolicy.Engine.OFF
                        ? ClassroomExecutionPolicy.Engine.LOCAL : transcription,
                translation != ClassroomExecutionPolicy.Engine.OFF,
                translation == ClassroomExecutionPolicy.Engine.OFF
                        ? ClassroomExecutionPolicy.Engine.CLOUD : translation,
                summary != ClassroomExecutionPolicy.Engine.OFF,
                summary == ClassroomExecutionPolicy.Engine.OFF
                        ? ClassroomExecutionPolicy.Engine.CLOUD : summary);
    }

    /**
     * Keeps transcription and summary enabled; only translation can be switched off through this
     * overload.
     */
    public synchronized void setModelEngines(
            ClassroomExecutionPolicy.Engine transcription,
            boolean translationOn,
            ClassroomExecutionPolicy.Engine translation,
            ClassroomExecutionPolicy.Engine summary) {
        setModelEngines(true, transcription, translationOn, translation, true, summary);
    }

    /**
     * Refused during an active session; OFF is not a valid engine here because enabling is a
     * separate flag. The policy's select is called with the combination before any field changes,
     * and its return value is not kept.
     */
    public synchronized void setModelEngines(
            boolean transcriptionOn,
            ClassroomExecutionPolicy.Engine transcription,
            boolean translationOn,
            ClassroomExecutionPolicy.Engine translation,
            boolean summaryOn,
            ClassroomExecutionPolicy.Engine summary) {
        if (current != null && current.active()) {
            throw new IllegalStateException("任务开始后不能更换模型路线");
        }
        if (transcription == null || transcription == ClassroomExecutionPolicy.Engine.OFF) {
            throw new IllegalArgumentException("转写模型只能选择本地或云端；是否启用请使用转写开关");
        }
        if (translation == null || translation == ClassroomExecutionPolicy.Engine.OFF) {
            throw new IllegalArgumentException("翻译模型只能选择本地或云端；是否启用请使用翻译开关");
        }
        if (summary == null || summary == ClassroomExecutionPolicy.Engine.OFF) {
            throw new IllegalArgumentException("概括模型只能选择本地或云端；是否启用请使用概括开关");
        }
        executionPolicy.select(
                transcriptionOn ? transcription : ClassroomExecutionPolicy.Engine.OFF,
                translationOn ? translation : ClassroomExecutionPolicy.Engine.OFF,
                summaryOn ? summary : ClassroomExecutionPolicy.Engine.OFF,
                processingTiming);
        transcriptionEnabled = transcriptionOn;
        transcriptionEngine = transcription;
        translationEnabled = translationOn;
        translationEngine = translation;
        summaryEnabled = summaryOn;
        summaryEngine = summary;
        publish();
    }

    /**
     * Null and unchanged values return without publishing; a change is refused once a session is
     * active.
     */
    public synchronized void setProcessingTiming(CloudProcessingTiming timing) {
        if (timing == null) return;
        if (current != null && current.active()) {
            throw new IllegalStateException("课堂开始后不能更换处理方式");
        }
        if (processingTiming == timing) return;
        processingTiming = timing;
        publish();
    }

    /**
     * Not published; startLive copies it into lockedPlainRecordingCopy.
     */
    public synchronized void setKeepPlainRecordingCopy(boolean value) {
        if (current != null && current.active()) {
            throw new IllegalStateException("课堂开始后不能更换录音保存方式");
        }
        keepPlainRecordingCopy = value;
    }

    /**
     * Folder that receives unencrypted review copies through finishRecordingJournal.
     */
    public Path recordingReviewRoot() {
        return runtime.assetRoot().resolve("recording-review");
    }

    public LearningAsset importClassroomMaterial(Path source) throws Exception {
        return importClassroomMaterial(source, "CLASSROOM_MATERIAL");
    }

    /**
     * Course and session are read under the monitor, but the import itself runs without it; with
     * no current session the material is attached to a preclass-<course> session id, and a
     * course-inbox selection is refused.
     */
    public LearningAsset importClassroomMaterial(Path source, String sourceKind) throws Exception {
        if (!List.of("CLASSROOM_MATERIAL", "CLASSROOM_BOARD_PHOTO", "CLASSROOM_SCREENSHOT")
                .contains(sourceKind)) {
            throw new IllegalArgumentException("不支持的课堂资料类型");
        }
        final String courseId;
        final String sessionId;
        synchronized (this) {
            courseId = selectedCourseId;
            sessionId = current == null ? "preclass-" + courseId : current.id();
        }
        if ("course-inbox".equals(courseId)) {
            throw new IllegalStateException("请先选择这份课件属于哪门课");
        }
        var asset = runtime.importLearningAsset(source, sourceKind, courseId);
        runtime.attachClassroomMaterial(sessionId, courseId, asset.id());
        synchronized (this) {
            refreshCurrentMaterials();
        }
        publish();
        return asset;
    }

    /**
     * Keeps assets of the selected course whose source kind is one of the four material kinds; the
     * course id is read once so a concurrent change cannot mix two courses.
     */
    private void refreshCurrentMaterials() {
        var courseId = selectedCourseId;
        currentMaterials = runtime.learningAssets().stream()
                .filter(asset -> asset.courseId().equals(courseId))
                .filter(asset -> List.of("MANUAL_IMPORT", "CLASSROOM_MATERIAL",
                        "CLASSROOM_BOARD_PHOTO", "CLASSROOM_SCREENSHOT")
                        .contains(asset.sourceKind()))
                .toList();
    }

    public synchronized void revokeLiveRecording() {
        saveRecordingAuthorization(false, null);
        publish();
    }

    /**
     * Any failure reading the policy counts as not allowed, so cloud routes are refused rather
     * than assumed.
     */
    public synchronized boolean cloudProcessingAllowed() {
        try {
            return runtime.workspace().policy(selectedCourseId).cloudPolicy()
                    == CourseProcessingPolicy.CloudPolicy.CLOUD_ALLOWED;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Rewrites the policy with only the cloud setting changed; failures are wrapped with a
     * user-facing message.
     */
    public synchronized void setCloudProcessingAllowed(boolean allowed) {
        try {
            var currentPolicy = runtime.workspace().policy(selectedCourseId);
            runtime.workspace().savePolicy(new CourseProcessingPolicy(selectedCourseId,
                    allowed ? CourseProcessingPolicy.CloudPolicy.CLOUD_ALLOWED
                            : CourseProcessingPolicy.CloudPolicy.LOCAL_ONLY,
                    currentPolicy.trustedTaskRules(), currentPolicy.recordingAuthorized(),
                    currentPolicy.recordingAuthorizationBasis()));
            publish();
        } catch (Exception failure) {
            throw new IllegalStateException("无法保存本课程的云端处理许可", failure);
        }
    }

    public synchronized ClassroomSessionView startLive(AudioSourceMode sourceMode) {
        return startLive(sourceMode, DEFAULT_SPEECH_LANGUAGE);
    }

    /**
     * Checks recording authorization, asset volume and that no session is active, freezes the
     * route and the recording-copy choice, preflights the cloud when any stage uses it, resets
     * per-session state, then starts transcription before capture so the stream is ready when
     * audio arrives.
     */
    public synchronized ClassroomSessionView startLive(
            AudioSourceMode sourceMode, SpeechLanguageMode speechLanguageMode) {
        if (!authorized()) {
            throw new IllegalStateException("必须先确认本课程已有录音许可");
        }
        if (!runtime.assetVolumeOnline()) {
            throw new IllegalStateException("本地资料库离线，不能开始课堂录音");
        }
        if (current != null && current.active()) {
            throw new IllegalStateException("已有课堂或精读任务正在运行");
        }
        lockedRoute = selectedRoute();
        lockedPlainRecordingCopy = keepPlainRecordingCopy;
        validateSelectedRoute(lockedRoute);
        var cloudSelected = lockedRoute.transcription() == ClassroomExecutionPolicy.Engine.CLOUD
                || lockedRoute.translation() == ClassroomExecutionPolicy.Engine.CLOUD
                || lockedRoute.summary() == ClassroomExecutionPolicy.Engine.CLOUD;
        if (cloudSelected) {
            try {
                // Consent errors pass through with their own type; other failures become
                // IllegalStateException, with a fallback message when they have none.
                runtime.preflightCommercialClassroomCloud();
            } catch (ClassroomCloudConsentRequiredException consentRequired) {
                throw consentRequired;
            } catch (Exception failure) {
                throw new IllegalStateException(
                        failure.getMessage() == null ? "账号或云端课堂服务暂时无法验证，请稍后重试。"
                                : failure.getMessage(),
                        failure);
            }
        }
        var now = Instant.now();
        var starting = new ClassroomSessionView(
                "session-" + UUID.randomUUID(), ClassroomInputMode.LIVE_CLASS,
                ClassroomSessionState.CAPTURING, "实时课堂", selectedCourseId, now,
                now, 0, "正在启动经授权的课堂音频", "", "");
        // Resets transcript, partials, pending parts, translation keys, previews, attention state
        // and summary throttling; lastSummaryEndedUnixMs becomes now, so the first rolling summary
        // needs transcript ending five minutes past the start.
        transcript.clear();
        partialTranscript.clear();
        pendingUserParts.clear();
        translatedEvents.clear();
        clearPartialTranslations();
        invalidateAttentionConfirmation(true);
        translationState = TranslationState.DISABLED;
        translationNotice = "实时课堂只保留录音和原文；下课后自动正式整理";
        lastSummaryEventCount = 0;
        summaryState = SummaryState.IDLE;
        summaryNotice = lockedRoute.summary() == ClassroomExecutionPolicy.Engine.OFF
                ? "概括已关闭" : "等待下课后自动正式整理";
        lastSummaryEndedUnixMs = now.toEpochMilli();
        finalSummaryQueued = false;
        queuedSummaryFingerprint = "";
        translationFutures.removeIf(Future::isDone);
        currentParts = List.of();
        attentionCue = null;
        attentionGroundingRevision.incrementAndGet();
        lastAttentionKey = "";
        try {
            // current is set only after startAsr succeeds; if startAsr throws, the FAILED update
            // in the catch is skipped because current still points at the previous session.
            live = new LiveCapture(starting, sourceMode,
                speechLanguageMode == null ? DEFAULT_SPEECH_LANGUAGE : speechLanguageMode);
            live.startAsr();
            current = starting;
            sessions.put(starting.id(), current);
            publish();
            update(current, ClassroomSessionState.CAPTURING, 0,
                    lockedRoute.transcription() == ClassroomExecutionPolicy.Engine.OFF
                            ? "纯录音中；不会调用转写、翻译或概括模型"
                            : "实时转写中",
                    "");
            live.startCapture();
            return current;
        } catch (Exception failure) {
            if (live != null) {
                // Opens and immediately closes a finalization window for the abandoned generation,
                // so the gate ends with no active or finalizing generation and late events of that
                // capture are rejected.
                long abandonedGeneration = live.generation;
                String abandonedSessionId = live.session.id();
                live.requestStop();
                beginTranscriptFinalization(abandonedGeneration, abandonedSessionId);
                live.close();
                transcriptSessionGate.completeFinalization(abandonedGeneration);
            }
            live = null;
            String message = safeFailure("实时课堂启动失败", failure);
            if (current != null && current.id().equals(starting.id())) {
                update(starting, ClassroomSessionState.FAILED, 0, message, "");
            }
            throw new IllegalStateException(message, failure);
        }
    }

    /**
     * Only sets the shared flag; capture threads keep reading from the helper, but CapturePump
     * skips journaling and sending while it is set.
     */
    public synchronized void pauseLive() {
        if (live != null && current != null && current.state() == ClassroomSessionState.CAPTURING) {
            live.paused.set(true);
            update(current, ClassroomSessionState.PAUSED, current.progress(),
                    "已暂停；音频不采集", current.assetId());
        }
    }

    /**
     * The status text depends on the frozen route, matching the text startLive shows.
     */
    public synchronized void resumeLive() {
        if (live != null && current != null && current.state() == ClassroomSessionState.PAUSED) {
            live.paused.set(false);
            update(current, ClassroomSessionState.CAPTURING, current.progress(),
                    lockedRoute != null
                            && lockedRoute.transcription() == ClassroomExecutionPolicy.Engine.OFF
                            ? "纯录音中；不会调用转写、翻译或概括模型"
                            : "实时转写中",
                    current.assetId());
        }
    }

    public synchronized void stopLive() {
        stopLive(current == null ? "course-inbox" : current.courseId());
    }

    /**
     * Signals stop, opens the finalization window so final events still in flight are admitted,
     * archives the session under the chosen course and hands the import to the job thread; live is
     * cleared at once while stopAndImport finishes the capture.
     */
    public synchronized void stopLive(String archiveCourseId) {
        var capture = live;
        if (capture == null) {
            return;
        }
        capture.requestStop();
        beginTranscriptFinalization(capture.generation, capture.session.id());
        var session = archiveSession(current, archiveCourseId);
        sessions.put(session.id(), session);
        current = session;
        live = null;
        update(session, ClassroomSessionState.PROCESSING, .85,
                "正在结束录音并安全入库", "");
        offlineJob = jobs.submit(() -> capture.stopAndImport(session));
    }

    /**
     * Copies the view with only the course id replaced.
     */
    static ClassroomSessionView archiveSession(
            ClassroomSessionView current, String archiveCourseId) {
        return new ClassroomSessionView(
                current.id(), current.mode(), current.state(), current.title(), archiveCourseId,
                current.startedAt(), current.updatedAt(), current.progress(), current.status(),
                current.sourcePath(), current.assetId());
    }

    /**
     * Stops everything for the current task: pending confirmations and the cue, the offline import
     * through its control and its future, every translation and summary future, and previews; the
     * session is marked CANCELLED, which update then keeps against later state changes.
     */
    public synchronized void cancelCurrent() {
        var capture = live;
        live = null;
        invalidateAttentionConfirmation(true);
        var importControl = offlineImportControl;
        offlineImportControl = null;
        if (importControl != null) {
            importControl.cancel();
        }
        var job = offlineJob;
        if (job != null) {
            job.cancel(true);
            offlineJob = null;
        }
        translationFutures.forEach(future -> future.cancel(true));
        translationFutures.clear();
        clearPartialTranslations();
        translationState = TranslationState.IDLE;
        translationNotice = "任务已取消；不会再写入翻译或概括结果";
        summaryState = SummaryState.IDLE;
        summaryNotice = "任务已取消；不会再写入概括结果";
        if (current != null && current.active()) {
            update(current, ClassroomSessionState.CANCELLED, current.progress(),
                    "任务已取消；录音和后台处理已停止", current.assetId());
        }
        // Closing joins capture threads for up to 2 seconds per channel and 15 seconds for
        // transcription, so it is queued on the job thread instead of run on the caller's thread.
        if (capture != null) {
            try {
                jobs.submit(capture::close);
            } catch (RejectedExecutionException closing) {
                // The job executor is shut down; close the capture on this thread.
                capture.close();
            }
        }
    }

    /**
     * Refused while capturing; an unknown id is ignored. The transcript is rebuilt from the chosen
     * session's stored parts, or left empty when it has no asset yet.
     */
    public synchronized void selectSession(String sessionId) {
        if (live != null) {
            throw new IllegalStateException("课堂进行中不能切换记录");
        }
        var selected = sessions.get(sessionId);
        if (selected == null) {
            return;
        }
        current = selected;
        transcript.clear();
        currentParts = selected.assetId().isBlank()
                ? List.of()
                : runtime.learningAssetParts(selected.assetId());
        if (!selected.assetId().isBlank()) {
            transcript.addAll(transcriptEvents(selected,
                    currentParts));
        }
        publish();
    }

    /**
     * With an asset the note is appended and parts reloaded; while the session is active or
     * processing without an asset it is buffered and shown with ordinal 100000 plus the buffer
     * size; otherwise it is refused. Its time is the elapsed time since session start, clamped at
     * zero.
     */
    public synchronized void saveUserPart(String kind, String text) {
        if (!"USER_NOTE".equals(kind) && !"CONFUSION".equals(kind)) {
            throw new IllegalArgumentException("unsupported classroom user part");
        }
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("内容不能为空");
        }
        if (current == null) {
            throw new IllegalStateException("请先选择或开始一节课堂");
        }
        long elapsed = Math.max(0, Duration.between(current.startedAt(), Instant.now()).toMillis());
        if (!current.assetId().isBlank()) {
            runtime.appendLearningAssetPart(current.assetId(), kind, "zh-CN", text.strip(),
                    new AssetLocator.MediaRange(elapsed, elapsed, elapsed));
            currentParts = runtime.learningAssetParts(current.assetId());
        } else if (current.active() || current.state() == ClassroomSessionState.PROCESSING) {
            pendingUserParts.add(new PendingUserPart(
                    kind, "zh-CN", text.strip(), elapsed, elapsed));
            var visible = new ArrayList<>(currentParts);
            visible.add(new AssetCatalogRepository.StoredPart(
                    100_000 + pendingUserParts.size(), kind, "zh-CN", text.strip(),
                    "MediaRange", "media:start=" + elapsed + ";end=" + elapsed + ";frame=" + elapsed, 1.0));
            currentParts = List.copyOf(visible);
        } else {
            throw new IllegalStateException("当前记录尚未生成可保存的课堂资产");
        }
        publish();
    }

    /**
     * Empty unless recording is authorized; lists mixers able to open a capture line in
     * LIVE_FORMAT.
     */
    public List<String> authorizedAudioDevices() {
        if (!authorized()) {
            return List.of();
        }
        var names = new ArrayList<String>();
        for (var info : AudioSystem.getMixerInfo()) {
            var mixer = AudioSystem.getMixer(info);
            if (mixer.isLineSupported(new DataLine.Info(TargetDataLine.class, LIVE_FORMAT))) {
                names.add(info.getName());
            }
        }
        return List.copyOf(names);
    }

    private boolean authorized() {
        try {
            return runtime.workspace().policy(selectedCourseId).recordingAuthorized();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Only routes with a cloud stage are checked: the course must allow cloud processing and the
     * learning service must be ready.
     */
    private void validateSelectedRoute(ClassroomExecutionPolicy.Route route) {
        var cloudSelected = route.transcription() == ClassroomExecutionPolicy.Engine.CLOUD
                || route.translation() == ClassroomExecutionPolicy.Engine.CLOUD
                || route.summary() == ClassroomExecutionPolicy.Engine.CLOUD;
        if (cloudSelected && !cloudProcessingAllowed()) {
            throw new IllegalStateException("请先在“模型、资料与显示设置”中允许本课程使用云端学习服务。"
                    + "录音许可不会自动授权上传。");
        }
        if (cloudSelected && !runtime.learningServiceReady()) {
            throw new IllegalStateException(runtime.learningServiceNotice());
        }
    }

    /** Detects VB-Audio virtual cable devices by name. */
    static boolean vbCableName(String value) {
        var name = value == null ? "" : value.toLowerCase(Locale.ROOT);
        return name.contains("cable output") || name.contains("vb-audio");
    }

    /**
     * Scores a device name: virtual cable names get Integer.MIN_VALUE, the primary capture driver
     * 0, names containing microphone 20, and any other name 10.
     */
    static int microphonePreference(String value) {
        var name = value == null ? "" : value.toLowerCase(Locale.ROOT);
        if (vbCableName(name)) {
            return Integer.MIN_VALUE;
        }
        if (name.contains("primary sound capture driver")
                || name.contains("主声音捕获驱动程序")) {
            return 0;
        }
        if (name.contains("microphone") || name.contains("麦克风")) {
            return 20;
        }
        return 10;
    }

    /**
     * Replaces the policy with the same cloud setting and task rules plus the new authorization
     * and basis; revoking stores null as the basis.
     */
    private void saveRecordingAuthorization(boolean value, String basis) {
        try {
            var currentPolicy = runtime.workspace().policy(selectedCourseId);
            runtime.workspace().savePolicy(new CourseProcessingPolicy(
                    selectedCourseId,
                    currentPolicy.cloudPolicy(),
                    currentPolicy.trustedTaskRules(),
                    value,
                    basis));
        } catch (Exception failure) {
            throw new IllegalStateException("无法保存本课程的录音许可设置", failure);
        }
    }

    /** Schedules a delayed confirmation when an event looks like a question or roll call. */
    private void detectAttention(long generation, TranscriptEvent event) {
        var decision = questionConfirmation.observe(
                event, studentName, questionAlerts, rollCallAlerts);
        // Incremented before the decision is checked, so every observation, including partial
        // events and cancellations, voids any confirmation scheduled earlier; only the newest
        // candidate can fire.
        long confirmationRevision = attentionConfirmationRevision.incrementAndGet();
        if (decision.cancel() || decision.event() == null) {
            return;
        }
        String sessionId = event.getSessionId();
        try {
            // The task re-reads the revision after the delay and confirms only if nothing newer
            // arrived meanwhile.
            attentionConfirmationJobs.schedule(() -> {
                if (confirmationRevision != attentionConfirmationRevision.get()) return;
                confirmAttention(
                        generation, sessionId, decision.event(), decision.kind());
            },
                    QUESTION_CONFIRMATION_DELAY_MILLIS, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException closing) {
            // Ignored while the workspace is closing.
        }
    }

    /**
     * Runs on the scheduler after the delay: drops the cue if the generation is no longer live for
     * the session, otherwise creates a cue or, for the same event key, replaces it with longer
     * evidence while keeping its id and time, then starts grounding.
     */
    private synchronized void confirmAttention(
            long generation, String sessionId, TranscriptEvent event, String kind) {
        if (!transcriptSessionGate.isLive(generation, sessionId)) return;
        String evidence = event.getText() == null ? "" : event.getText().strip();
        if (evidence.isBlank()) return;
        String key = event.getSessionId() + ":" + event.getChannelId()
                + ":" + event.getSequence() + ":" + kind;
        AttentionCue cue;
        // A repeat with equal or shorter evidence is ignored, so a confirmation never shrinks the
        // shown text.
        if (key.equals(lastAttentionKey) && attentionCue != null) {
            if (evidence.length() <= attentionCue.evidence().length()) return;
            cue = new AttentionCue(attentionCue.id(), kind, attentionCue.title(), evidence,
                    attentionCue.createdAt(), recentContext(event), List.of(), false, "");
        } else {
            lastAttentionKey = key;
            cue = new AttentionCue("cue-" + UUID.randomUUID(), kind,
                    "ROLL_CALL".equals(kind) ? "老师可能正在点名" : "老师可能正在提问",
                    evidence, Instant.now(), recentContext(event), List.of(), false, "");
        }
        attentionCue = cue;
        queueAttentionGrounding(cue);
    }

    /**
     * Last three non-blank transcript texts other than the question itself, joined by newlines;
     * with texts a, b, c, d before the question it returns b, c, d.
     */
    private String recentContext(TranscriptEvent question) {
        var previous = transcript.stream()
                .filter(event -> !event.getSessionId().equals(question.getSessionId())
                        || !event.getChannelId().equals(question.getChannelId())
                        || event.getSequence() != question.getSequence())
                .map(TranscriptEvent::getText)
                .filter(text -> text != null && !text.isBlank())
                .toList();
        int from = Math.max(0, previous.size() - 3);
        return String.join("\n", previous.subList(from, previous.size()));
    }

    /**
     * The search runs on the grounding thread with up to five hits per term; results are applied
     * only if no newer search began and the shown cue is still the one searched for, and a search
     * failure still marks the cue grounded, with a notice.
     */
    private void queueAttentionGrounding(AttentionCue cue) {
        long revision = attentionGroundingRevision.incrementAndGet();
        String courseId = selectedCourseId;
        try {
            attentionJobs.submit(() -> {
                var hits = new ArrayList<AssetCatalogRepository.SearchHit>();
                String notice = "";
                try {
                    for (String term : attentionSearchTerms(cue.evidence(), cue.recentContext())) {
                        for (var hit : runtime.searchLearningAssetsForCourse(courseId, term, 5)) {
                            hits.add(hit);
                        }
                    }
                } catch (RuntimeException searchFailure) {
                    notice = "本课资料检索暂时失败；课堂原文仍可用，请不要把未核对内容当作结论。";
                }
                synchronized (this) {
                    if (revision != attentionGroundingRevision.get()
                            || attentionCue == null
                            || !attentionCue.id().equals(cue.id())) {
                        return;
                    }
                    attentionCue = new AttentionCue(attentionCue.id(), attentionCue.kind(),
                            attentionCue.title(), attentionCue.evidence(), attentionCue.createdAt(),
                            attentionCue.recentContext(),
                            ClassroomEvidenceAggregator.aggregate(hits, 3),
                            true, notice);
                }
                // Publishing happens after the monitor is released.
                publish();
            });
        } catch (RejectedExecutionException closing) {
            // Ignored while the workspace is closing.
        }
    }

    /**
     * Extracts up to five distinct topic terms: question phrases become spaces, the rest is
     * lowercased and split into letter or digit runs of two or more, stop words are skipped, and
     * Han runs longer than four characters become overlapping pairs. For example, can you explain
     * photosynthesis and chlorophyll yields photosynthesis, and, chlorophyll.
     */
    static List<String> attentionSearchTerms(String evidence) {
        if (evidence == null || evidence.isBlank()) {
            return List.of();
        }
        var topic = QUESTION_CUE.matcher(evidence).replaceAll(" ").toLowerCase(Locale.ROOT);
        var stop = Set.of("about", "answer", "could", "explain", "please", "question",
                "tell", "that", "this", "think", "what", "which", "would", "your", "does",
                "did", "have", "has", "how", "when", "where", "why", "who", "someone", "anyone",
                "为什么", "什么", "怎么", "如何", "一下");
        var result = new ArrayList<String>();
        var words = Pattern.compile("[\\p{L}\\p{N}]{2,}").matcher(topic);
        while (words.find() && result.size() < 5) {
            var word = words.group();
            if (stop.contains(word)) {
                continue;
            }
            if (word.codePoints().anyMatch(cp ->
                    Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN)
                    && word.codePointCount(0, word.length()) > 4) {
                // Long Han runs are split into two-character pairs.
                var points = word.codePoints().toArray();
                for (int i = 0; i + 1 < points.length && result.size() < 5; i++) {
                    var pair = new String(points, i, 2);
                    if (!stop.contains(pair) && !result.contains(pair)) {
                        result.add(pair);
                    }
                }
            } else if (!result.contains(word)) {
                result.add(word);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Tops evidence terms up from the last 600 characters of context until five terms exist;
     * duplicates collapse in the LinkedHashSet, and evidence terms keep first place.
     */
    static List<String> attentionSearchTerms(String evidence, String recentContext) {
        var terms = new LinkedHashSet<>(attentionSearchTerms(evidence));
        if (terms.size() < 5 && recentContext != null && !recentContext.isBlank()) {
            var boundedContext = recentContext.length() <= 600 ? recentContext
                    : recentContext.substring(recentContext.length() - 600);
            for (var term : attentionSearchTerms(boundedContext)) {
                terms.add(term);
                if (terms.size() >= 5) {
                    break;
                }
            }
        }
        return List.copyOf(terms);
    }

    /** Admits an event under the generation currently active for its session. */
    void acceptTranscriptEvent(TranscriptEvent event) {
        // Events for a session that is not the active one get generation 0, which admit always
        // rejects.
        acceptTranscriptEvent(transcriptSessionGate.generationForActiveSession(event.getSessionId()), event);
    }

    /** Opens admission for one newly accepted transcript generation. */
    synchronized long beginTranscriptAdmission(String sessionId) {
        // Any pending confirmation and visible cue are cleared before the new generation opens.
        invalidateAttentionConfirmation(true);
        return transcriptSessionGate.start(sessionId);
    }

    /** Final events arriving after capture stops are still admitted until finalization completes. */
    synchronized void beginTranscriptFinalization(long generation, String sessionId) {
        // Only the generation still active for that session moves into finalization; any other
        // call leaves the gate unchanged.
        transcriptSessionGate.beginFinalization(generation, sessionId);
        invalidateAttentionConfirmation(true);
    }

    /**
     * Clearing the buffer keeps sentences from the previous generation from being joined with new
     * ones.
     */
    private void invalidateAttentionConfirmation(boolean clearVisibleCue) {
        attentionConfirmationRevision.incrementAndGet();
        questionConfirmation.clear();
        if (clearVisibleCue) {
            attentionGroundingRevision.incrementAndGet();
            attentionCue = null;
            lastAttentionKey = "";
        }
    }

    /**
     * LIVE events update partials, store finals and feed attention detection; FINALIZATION_TAIL
     * events, which are always final, are corrected and stored but raise no cue and do not
     * publish; REJECT drops the event.
     */
    private void acceptTranscriptEvent(long generation, TranscriptEvent event) {
        TranscriptAdmission admission = transcriptSessionGate.admit(generation, event);
        if (admission == TranscriptAdmission.REJECT) {
            return;
        }
        var key = event.getSessionId() + ":" + event.getChannelId();
        if (admission == TranscriptAdmission.FINALIZATION_TAIL) {
            String raw = event.getText() == null ? "" : event.getText();
            if (raw.isBlank()) return;
            // Correction replaces the shown text and records the applied terms as the speaker
            // label; the uncorrected text is passed on so it can be kept as ASR_RAW.
            var correction = terminology.correct(raw);
            var visible = correction.changed()
                    ? event.toBuilder().setText(correction.text())
                    .setSpeakerLabel("术语校正："
                            + String.join("、", correction.appliedTerms()))
                    .build()
                    : event;
            transcript.add(visible);
            persistOrQueueTranscript(visible, raw);
            return;
        }
        if (event.getIsFinal()) {
            // The final event replaces the channel's partial and its preview.
            partialTranscript.remove(key);
            partialTranslationPreviews.remove(key);
            if (!event.getText().isBlank()) {
                String raw = event.getText();
                var correction = terminology.correct(raw);
                var visible = correction.changed()
                        ? event.toBuilder().setText(correction.text())
                        .setSpeakerLabel("术语校正："
                                + String.join("、", correction.appliedTerms()))
                        .build()
                        : event;
                transcript.add(visible);
                persistOrQueueTranscript(visible, raw);
                detectAttention(generation, visible);
                // Live sessions do not translate sentence by sentence; the notice records that the
                // original text was saved.
                translationState = TranslationState.DISABLED;
                translationNotice = "原文已保存；下课后自动正式整理";
            }
        } else if (!event.getText().isBlank()) {
            // A partial only replaces the previous partial of its own channel.
            partialTranscript.put(key, event);
            detectAttention(generation, event);
        }
        publish();
    }

    /**
     * Throttled preview translation of a partial: skipped when translation is off or the text is
     * Chinese, when the text is under 24 characters or spans under 1.5 seconds, when the channel's
     * last preview ended under 5 seconds earlier, when the text is unchanged, or when one is
     * already in flight.
     */
    private void queuePartialTranslation(TranscriptEvent event) {
        var selectedEngine = lockedRoute == null ? translationEngine : lockedRoute.translation();
        if (selectedEngine == ClassroomExecutionPolicy.Engine.OFF || isChinese(event)) {
            return;
        }
        var text = event.getText().strip();
        if (text.length() < 24
                || event.getEndedUnixMs() - event.getStartedUnixMs() < 1_500) {
            return;
        }
        var channelKey = event.getSessionId() + ":" + event.getChannelId();
        // The default is Long.MIN_VALUE / 2, so end time minus it cannot overflow; the first
        // partial on a channel always passes the five-second test.
        long lastEnd = partialTranslationLastEndMs.getOrDefault(channelKey, Long.MIN_VALUE / 2);
        if (event.getEndedUnixMs() - lastEnd < 5_000
                || text.equals(partialTranslationSubmittedText.get(channelKey))
                || !partialTranslationInFlight.add(channelKey)) {
            return;
        }
        partialTranslationLastEndMs.put(channelKey, event.getEndedUnixMs());
        partialTranslationSubmittedText.put(channelKey, text);
        translationState = TranslationState.WAITING;
        translationNotice = "正在翻译实时原文…";
        try {
            var future = previewTranslationJobs.submit(() -> {
                var result = runtime.translateClassroomSegmentDetailed(
                        text, courseTermAliases(), selectedEngine);
                synchronized (this) {
                    partialTranslationInFlight.remove(channelKey);
                    if (current == null
                            || !event.getSessionId().equals(current.id())
                            || current.state() == ClassroomSessionState.CANCELLED) {
                        return;
                    }
                    var latestPartial = partialTranscript.get(channelKey);
                    if (latestPartial == null) {
                        return;
                    }
                    // If the partial changed during translation, the newest partial is submitted
                    // instead of showing a stale result; the in-flight mark was removed above so
                    // that submission can pass.
                    if (!latestPartial.getText().strip().equals(text)) {
                        queuePartialTranslation(latestPartial);
                        return;
                    }
                    translationState = switch (result.route()) {
                        case CLOUD -> TranslationState.CLOUD;
                        case LOCAL -> TranslationState.LOCAL;
                        case LOCAL_FALLBACK -> TranslationState.LOCAL_FALLBACK;
                        case DISABLED -> TranslationState.DISABLED;
                        case FAILED -> TranslationState.FAILED;
                    };
                    translationNotice = result.text().isPresent()
                            ? "实时中文已更新；完整句确认后保存"
                            : result.notice();
                    result.text().ifPresent(value -> partialTranslationPreviews.put(
                            channelKey, new PartialTranslationPreview(event, value)));
                    publish();
                }
            });
            translationFutures.removeIf(Future::isDone);
            translationFutures.add(future);
        } catch (RejectedExecutionException closing) {
            partialTranslationInFlight.remove(channelKey);
        }
    }

    /**
     * Codes zh, zh-... and zh_... count as Chinese, so inferred zh-CN and mixed Han and Latin text
     * inferred as zh-en both match.
     */
    private static boolean isChinese(TranscriptEvent event) {
        var language = languageOf(event).toLowerCase(Locale.ROOT);
        return language.equals("zh") || language.startsWith("zh-") || language.startsWith("zh_");
    }

    /**
     * Offsets are measured from the current session's start; with an asset the corrected text is
     * appended as TRANSCRIPT, preceded by the raw text as ASR_RAW when correction changed it,
     * otherwise both are queued as pending parts. The raw part is always tagged en.
     */
    private synchronized void persistOrQueueTranscript(TranscriptEvent event, String raw) {
        if (current == null) {
            return;
        }
        long origin = current.startedAt().toEpochMilli();
        long start = Math.max(0, event.getStartedUnixMs() - origin);
        long end = Math.max(start, event.getEndedUnixMs() - origin);
        var locator = new AssetLocator.MediaRange(start, end, start);
        if (!current.assetId().isBlank()) {
            if (!event.getText().equals(raw)) {
                runtime.appendLearningAssetPart(current.assetId(), "ASR_RAW", "en", raw, locator);
            }
            runtime.appendLearningAssetPart(current.assetId(), "TRANSCRIPT",
                    languageOf(event), event.getText(), locator);
            currentParts = runtime.learningAssetParts(current.assetId());
        } else {
            if (!event.getText().equals(raw)) {
                pendingUserParts.add(new PendingUserPart("ASR_RAW", "en", raw, start, end));
            }
            pendingUserParts.add(new PendingUserPart(
                    "TRANSCRIPT", languageOf(event), event.getText(), start, end));
        }
    }

    /**
     * Full-sentence translation: OFF and Chinese sentences only update the notice; each
     * session:channel:sequence key is submitted at most once, and a result is stored only if its
     * session is still current and not cancelled.
     */
    private void queueLiveTranslation(TranscriptEvent event) {
        var selectedEngine = lockedRoute == null
                ? translationEngine : lockedRoute.translation();
        if (selectedEngine == ClassroomExecutionPolicy.Engine.OFF) {
            translationState = TranslationState.DISABLED;
            translationNotice = "翻译已关闭；只保留原文";
            publish();
            return;
        }
        if (isChinese(event)) {
            translationState = TranslationState.IDLE;
            translationNotice = "这句是中文，无需翻译";
            publish();
            return;
        }
        var key = event.getSessionId() + ":" + event.getChannelId() + ":" + event.getSequence();
        if (!translatedEvents.add(key)) {
            return;
        }
        translationState = TranslationState.WAITING;
        translationNotice = "正在翻译已确认的句子…";
        publish();
        var future = translationJobs.submit(() -> {
            var result = runtime.translateClassroomSegmentDetailed(
                    event.getText(), courseTermAliases(), selectedEngine);
            synchronized (this) {
                if (current == null
                        || !event.getSessionId().equals(current.id())
                        || current.state() == ClassroomSessionState.CANCELLED) {
                    return;
                }
                translationState = switch (result.route()) {
                    case CLOUD -> TranslationState.CLOUD;
                    case LOCAL -> TranslationState.LOCAL;
                    case LOCAL_FALLBACK -> TranslationState.LOCAL_FALLBACK;
                    case DISABLED -> TranslationState.DISABLED;
                    case FAILED -> TranslationState.FAILED;
                };
                translationNotice = result.notice();
                result.text().ifPresent(value -> addLiveTranslation(event, value));
                // addLiveTranslation publishes on success, so this publish covers the case with no
                // text.
                if (result.text().isEmpty()) {
                    publish();
                }
            }
        });
        translationFutures.removeIf(Future::isDone);
        translationFutures.add(future);
    }

    /**
     * True only when translation is enabled, the session is in an allowed state and at least one
     * final non-Chinese sentence lacks a stored translation.
     */
    public synchronized boolean canTryLocalTranslation() {
        if (!translationEnabled || current == null || !localTranslationStateAllowed(current.state())) {
            return false;
        }
        return localTranslationCandidates(1).size() == 1;
    }

    /**
     * States in which no capture is sending audio: paused, finished, recoverable, failed or
     * cancelled.
     */
    private static boolean localTranslationStateAllowed(ClassroomSessionState state) {
        return state == ClassroomSessionState.PAUSED
                || state == ClassroomSessionState.READY
                || state == ClassroomSessionState.RECOVERABLE
                || state == ClassroomSessionState.FAILED
                || state == ClassroomSessionState.CANCELLED;
    }

    /** Translates the most recent untranslated segments locally; never uses the cloud. */
    public synchronized void tryLocalTranslation(int maximumSegments) {
        if (current == null || !localTranslationStateAllowed(current.state())) {
            throw new IllegalStateException("请先暂停录音/转写，或等待处理结束，再尝试本地补译");
        }
        if (!translationEnabled) throw new IllegalStateException("请先启用翻译，再尝试本地补译");
        // The request is clamped to 1 through 5 segments: 0 becomes 1 and 9 becomes 5.
        int limit = Math.max(1, Math.min(5, maximumSegments));
        var candidates = localTranslationCandidates(limit);
        if (candidates.isEmpty()) {
            throw new IllegalStateException("当前没有尚未翻译的英文段落");
        }
        String sessionId = current.id();
        // Aliases are copied under the monitor so the background retry uses a fixed map.
        var aliases = Map.copyOf(courseTermAliases());
        translationState = TranslationState.WAITING;
        translationNotice = "正在按你的操作尝试本地翻译（最多 " + limit + " 段）…";
        publish();
        try {
            var future = translationJobs.submit(() ->
                    runLocalTranslationRetry(sessionId, candidates, aliases));
            translationFutures.add(future);
        } catch (RejectedExecutionException closing) {
            translationState = TranslationState.FAILED;
            translationNotice = "课堂工作台正在关闭，本地补译未启动";
            publish();
        }
    }

    /**
     * Translates candidates one by one, locally only; it stops on interrupt, when the session
     * changes or is cancelled, or at the first empty result, which sets FAILED; otherwise it
     * reports LOCAL with the number completed.
     */
    private void runLocalTranslationRetry(
            String sessionId, List<TranscriptEvent> candidates,
            Map<String, String> aliases) {
        int completed = 0;
        for (var event : candidates) {
            if (Thread.currentThread().isInterrupted()) return;
            var result = runtime.translateClassroomSegmentLocallyOnce(event.getText(), aliases);
            synchronized (this) {
                if (current == null
                        || !sessionId.equals(current.id())
                        || current.state() == ClassroomSessionState.CANCELLED) {
                    return;
                }
                if (result.text().isEmpty()) {
                    translationState = TranslationState.FAILED;
                    translationNotice = result.notice();
                    publish();
                    return;
                }
                addLiveTranslation(event, result.text().orElseThrow());
                completed++;
            }
        }
        synchronized (this) {
            if (current == null
                    || !sessionId.equals(current.id())
                    || current.state() == ClassroomSessionState.CANCELLED) return;
            translationState = TranslationState.LOCAL;
            translationNotice = "本地补译已完成 " + completed + " 段；未产生云端请求";
            publish();
        }
    }

    /**
     * Final events whose language is neither zh-CN nor zh and that have no stored translation,
     * keeping the last limit of them; with seven candidates and a limit of 3 it returns indices 4
     * to 6.
     */
    private List<TranscriptEvent> localTranslationCandidates(int limit) {
        var candidates = transcript.stream()
                .filter(TranscriptEvent::getIsFinal)
                .filter(event -> !"zh-CN".equals(languageOf(event)) && !"zh".equals(languageOf(event)))
                .filter(event -> !hasStoredTranslation(event))
                .toList();
        return List.copyOf(candidates.subList(Math.max(0, candidates.size() - limit), candidates.size()));
    }

    /**
     * A translation is found by comparing canonical locators computed the same way
     * addLiveTranslation computes them, so any stored translation part at the event's offsets
     * counts.
     */
    private boolean hasStoredTranslation(TranscriptEvent event) {
        if (current == null) return false;
        long origin = current.startedAt().toEpochMilli();
        long start = Math.max(0, event.getStartedUnixMs() - origin);
        long end = Math.max(start, event.getEndedUnixMs() - origin);
        String locator = new AssetLocator.MediaRange(start, end, start).canonical();
        return currentParts.stream().anyMatch(part -> part.kind().contains("TRANSLATION")
                && locator.equals(part.locatorValue()));
    }

    /**
     * Only in POST_CLASS_BATCH timing; every transcript event goes through queueLiveTranslation,
     * which skips keys already submitted.
     */
    void queuePostClassTranslations() {
        if (processingTiming != CloudProcessingTiming.POST_CLASS_BATCH) {
            return;
        }
        for (var event : List.copyOf(transcript)) {
            queueLiveTranslation(event);
        }
    }

    /**
     * Stored only for the current session and non-blank text; replaces the channel's preview, then
     * appends to the asset or buffers the part and shows it with ordinal 200000 plus the buffer
     * size.
     */
    private synchronized void addLiveTranslation(TranscriptEvent event, String translated) {
        if (translated == null || translated.isBlank()
                || current == null || !event.getSessionId().equals(current.id())) {
            return;
        }
        partialTranslationPreviews.remove(
                event.getSessionId() + ":" + event.getChannelId());
        long origin = current.startedAt().toEpochMilli();
        long start = Math.max(0, event.getStartedUnixMs() - origin);
        long end = Math.max(start, event.getEndedUnixMs() - origin);
        var locator = new AssetLocator.MediaRange(start, end, start);
        if (!current.assetId().isBlank()) {
            runtime.appendLearningAssetPart(current.assetId(), "LIVE_TRANSLATION", "zh-CN",
                    translated, locator);
            currentParts = runtime.learningAssetParts(current.assetId());
        } else {
            pendingUserParts.add(new PendingUserPart(
                    "LIVE_TRANSLATION", "zh-CN", translated, start, end));
            var visible = new ArrayList<>(currentParts);
            visible.add(new AssetCatalogRepository.StoredPart(200_000 + pendingUserParts.size(),
                    "LIVE_TRANSLATION", "zh-CN", translated, "MediaRange", locator.canonical(), 1));
            currentParts = List.copyOf(visible);
        }
        publish();
    }

    /**
     * All futures share one deadline: with 45 seconds and a first future taking 40, the rest get
     * at most 5 seconds in total. Failures and timeouts are recorded and the loop moves on to the
     * next future until the deadline passes.
     */
    private void awaitLiveTranslations(Duration timeout) {
        long deadline = System.nanoTime() + timeout.toNanos();
        for (var future : List.copyOf(translationFutures)) {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) break;
            try {
                future.get(remaining, TimeUnit.NANOSECONDS);
            } catch (Exception failure) {
                StartupDiagnostics.record(failure);
            }
        }
        translationFutures.removeIf(Future::isDone);
    }

    /**
     * Queues a rolling summary, or the final one when force is set. Checks and bookkeeping happen
     * under the monitor; the extractive outline, material search and hidden source part then run
     * on the caller's thread, and the model call runs on translationJobs.
     */
    private void queueRollingSummary(boolean force) {
        var route = lockedRoute;
        if (route != null && route.summary() == ClassroomExecutionPolicy.Engine.OFF) {
            return;
        }
        // Batch timing suppresses rolling summaries; forced ones still run.
        if (!force && processingTiming == CloudProcessingTiming.POST_CLASS_BATCH) {
            return;
        }
        List<TranscriptEvent> completed = List.copyOf(transcript);
        final String sessionId;
        final ClassroomExecutionPolicy.Engine selectedEngine;
        synchronized (this) {
            if (current == null) {
                return;
            }
            if (completed.isEmpty()) {
                if (force) {
                    summaryState = SummaryState.FAILED;
                    summaryNotice = "没有可整理的课堂原文；录音仍已保留";
                    publish();
                }
                return;
            }
            if (!force && completed.size() < 3) {
                return;
            }
            // The fingerprint covers every final non-blank text, so a forced request is skipped
            // when that exact transcript was already organized and stored, unless regeneration was
            // asked for, and ignored when the same fingerprint is already queued.
            String fingerprint = summaryFingerprint(completed);
            if (force) {
                boolean explicit = explicitRegenerationRequested;
                // The explicit flag is used up by this call whether or not it leads to a job.
                explicitRegenerationRequested = false;
                if (shouldSkipFormalOrganization(currentParts, fingerprint, explicit)) {
                    summaryNotice = "这节课已按当前完整原文正式整理过";
                    return;
                }
                if (finalSummaryQueued && fingerprint.equals(queuedSummaryFingerprint)) {
                    return;
                }
                finalSummaryQueued = true;
                queuedSummaryFingerprint = fingerprint;
            } else {
                // Rolling summaries need at least three events, a count different from the last
                // run, and five minutes past the last summarized end: with the last end at minute
                // 10, an event ending at minute 14 waits and one ending at minute 15 passes.
                long latestEnd = completed.getLast().getEndedUnixMs();
                if (completed.size() == lastSummaryEventCount
                        || completed.size() < 3
                        || latestEnd - lastSummaryEndedUnixMs < 5 * 60_000L) {
                    return;
                }
                lastSummaryEventCount = completed.size();
                lastSummaryEndedUnixMs = latestEnd;
            }
            sessionId = current.id();
            selectedEngine = lockedRoute == null ? summaryEngine : lockedRoute.summary();
            summaryState = SummaryState.WAITING;
            summaryNotice = selectedEngine == ClassroomExecutionPolicy.Engine.CLOUD
                    ? "正在使用云端模型概括…" : "正在使用本地模型概括…";
            publish();
        }
        // Forced summaries use the whole transcript and up to eight outline items; rolling ones
        // use the last twelve events and three items.
        int from = force ? 0 : Math.max(0, completed.size() - 12);
        var outline = ExtractiveClassroomSummarizer.summarize(
                completed.subList(from, completed.size()), force ? 8 : 3);
        // An empty outline clears the queued flag of a forced run so it can be retried.
        if (outline.emptyValue()) {
            if (force) {
                synchronized (this) {
                    finalSummaryQueued = false;
                    summaryState = SummaryState.FAILED;
                    summaryNotice = "课堂原文不足，正式整理尚未生成；原文保留后可重试";
                }
            }
            return;
        }
        String materialContext = materialContext(sessionId, completed.subList(from, completed.size()));
        final String courseId;
        synchronized (this) {
            courseId = current == null ? "course-inbox" : current.courseId();
        }
        // Material selection counts only for a real course with attached material ids under the
        // stable session id.
        boolean selectedMaterials = !"course-inbox".equals(courseId)
                && !runtime.classroomMaterialAssetIds(
                materialSessionId(sessionId), courseId).isEmpty();
        String materialScopeNotice = materialScopeNotice(selectedMaterials, materialContext);
        // Without material context the scope notice leads the outline; with it, the material lines
        // follow the outline.
        String groundedText = materialContext.isBlank()
                ? materialScopeNotice + "\n" + outline.text()
                : outline.text() + "\n\n本课课件依据：\n" + materialContext;
        var sourceKind = force ? "FINAL_EXTRACTIVE_OUTLINE_SOURCE" : "EXTRACTIVE_OUTLINE_SOURCE";
        var visibleKind = force ? "FINAL_EXTRACTIVE_SUMMARY" : "ROLLING_SUMMARY";
        // The grounded outline source is stored hidden, with visible false, before the model call.
        storeGeneratedPart(sessionId, sourceKind, "en", groundedText,
                outline.startedUnixMs(), outline.endedUnixMs(), false);
        var future = translationJobs.submit(() -> {
            try {
                String result;
                final String language;
                final SummaryState completedState;
                final String notice;
                // Cloud summaries check consent again right before the call and send the
                // transcript plus materials; local summaries pass the grounded outline through
                // local translation, keeping English when no text comes back.
                if (selectedEngine == ClassroomExecutionPolicy.Engine.CLOUD) {
                    runtime.requireClassroomCloudConsentForCloudOperation();
                    result = runtime.summarizeWithDashscope(
                            cloudSummaryPayload(completed.subList(from, completed.size()), materialContext));
                    result = materialScopeNotice.isBlank() ? result : materialScopeNotice + "\n" + result;
                    language = "zh-CN";
                    completedState = SummaryState.CLOUD;
                    notice = "云端概括已完成";
                } else {
                    var translated = runtime.translateClassroomSegmentDetailed(
                            groundedText, courseTermAliases(), ClassroomExecutionPolicy.Engine.LOCAL);
                    result = translated.text().orElse(groundedText);
                    language = translated.text().isPresent() ? "zh-CN" : "en";
                    completedState = SummaryState.LOCAL;
                    notice = translated.text().isPresent()
                            ? "本地概括已完成；内容未发送到云端"
                            : "本地提取式概括已完成；中文转换未成功，保留英文";
                }
                // Results are dropped if the session changed or was cancelled while the job ran.
                synchronized (this) {
                    if (current == null
                            || !sessionId.equals(current.id())
                            || current.state() == ClassroomSessionState.CANCELLED) return;
                    summaryState = completedState;
                    summaryNotice = notice;
                    // Forced results are stored with their fingerprint so an identical transcript
                    // is skipped later; rolling results are stored as visible parts.
                    if (force) {
                        storeFormalOrganization(sessionId, visibleKind, language, result,
                                summaryFingerprint(completed),
                                outline.startedUnixMs(), outline.endedUnixMs());
                    } else {
                        storeGeneratedPart(sessionId, visibleKind, language, result,
                                outline.startedUnixMs(), outline.endedUnixMs(), true);
                    }
                }
                return;
            } catch (Exception failure) {
                synchronized (this) {
                    if (current == null
                            || !sessionId.equals(current.id())
                            || current.state() == ClassroomSessionState.CANCELLED) return;
                    // On failure the engine is not switched; a forced run releases its queued flag
                    // so it can be retried.
                    summaryState = SummaryState.FAILED;
                    if (force) finalSummaryQueued = false;
                    summaryNotice = selectedEngine == ClassroomExecutionPolicy.Engine.CLOUD
                            ? "云端概括未成功；没有自动切换模型"
                            : "本地概括未成功；没有自动切换模型";
                    publish();
                    return;
                }
            }
        });
        translationFutures.add(future);
    }
    /**
     * Prompt text followed by final non-blank sentences until adding the next would pass 15000
     * characters, then any material context; once one sentence would overflow, no later sentence
     * is added.
     */
    static String cloudSummaryPayload(List<TranscriptEvent> events, String materialContext) {
        var payload = new StringBuilder(
                "请基于完整课堂逐字稿做一次正式课后整理。只使用下面的课堂原文和课程资料，"
                        + "不补写未出现的事实。\n"
                        + "固定输出结构：\n"
                        + "1. 课堂脉络\n"
                        + "2. 核心重点\n"
                        + "3. 老师强调\n"
                        + "4. 易混点与难点\n"
                        + "5. 关键概念\n"
                        + "6. 作业与考试相关\n"
                        + "7. 自测题\n"
                        + "8. 复习清单\n"
                        + "9. 对应录音时间与资料来源\n\n"
                        + "【完整课堂逐字稿】\n");
        for (var event : events) {
            if (!event.getIsFinal() || event.getText().isBlank()) continue;
            if (payload.length() + event.getText().length() > 15_000) break;
            payload.append(event.getText()).append('\n');
        }
        if (!materialContext.isBlank()) {
            payload.append("\n【当前课程允许使用的课件片段】\n").append(materialContext);
        }
        return payload.toString();
    }

    /**
     * Goes through the same duplicate checks, so an unchanged, already stored organization is not
     * rebuilt.
     */
    public synchronized void retryFormalOrganization() {
        queueRollingSummary(true);
    }

    /**
     * Clears the queued state and sets the one-shot flag, so the next forced run ignores an
     * already stored fingerprint.
     */
    public synchronized void regenerateFormalOrganization() {
        finalSummaryQueued = false;
        queuedSummaryFingerprint = "";
        explicitRegenerationRequested = true;
        queueRollingSummary(true);
    }

    /**
     * True when a FINAL_ORGANIZATION_FINGERPRINT part holds exactly this fingerprint.
     */
    static boolean formalOrganizationAlreadyStored(List<AssetCatalogRepository.StoredPart> parts,
            String fingerprint) {
        return parts.stream().anyMatch(part -> "FINAL_ORGANIZATION_FINGERPRINT".equals(part.kind())
                && fingerprint.equals(part.text()));
    }

    static boolean shouldSkipFormalOrganization(
            List<AssetCatalogRepository.StoredPart> parts,
            String fingerprint,
            boolean explicitRegeneration) {
        return !explicitRegeneration && formalOrganizationAlreadyStored(parts, fingerprint);
    }

    /**
     * SHA-256 over the stripped text of each final non-blank event, each followed by a newline, as
     * lowercase hex; partial and blank events and surrounding spaces do not change the value.
     */
    static String summaryFingerprint(List<TranscriptEvent> events) {
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            for (var event : events) {
                if (event.getIsFinal() && !event.getText().isBlank()) {
                    digest.update(event.getText().strip().getBytes(StandardCharsets.UTF_8));
                    digest.update((byte) '\n');
                }
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Searches the session's materials with terms from the given events, up to six hits per term,
     * aggregates them, limited to the selected assets when the session has a selection, and
     * renders at most 3000 characters; course-inbox sessions get no context.
     */
    private String materialContext(String sessionId, List<TranscriptEvent> events) {
        final String courseId;
        synchronized (this) {
            courseId = current == null ? "course-inbox" : current.courseId();
        }
        if ("course-inbox".equals(courseId)) return "";
        var hits = new ArrayList<AssetCatalogRepository.SearchHit>();
        String text = events.stream().map(TranscriptEvent::getText)
                .reduce("", (joined, next) -> joined + " " + next);
        for (String term : attentionSearchTerms(text)) {
            for (var hit : runtime.searchClassroomMaterials(
                    materialSessionId(sessionId), courseId, term, 6)) {
                hits.add(hit);
            }
        }
        var selected = selectedMaterialsBySession.get(sessionId);
        var references = selected == null
                ? ClassroomEvidenceAggregator.aggregate(hits, 6)
                : ClassroomEvidenceAggregator.aggregate(hits,
                selected.stream().map(LearningAsset::id)
                        .collect(Collectors.toSet()), 6);
        return groundingContext(references, 3_000);
    }

    /**
     * Empty when there is material context; otherwise says whether selected materials had no
     * matches or none were selected.
     */
    static String materialScopeNotice(boolean selectedMaterials, String materialContext) {
        if (materialContext != null && !materialContext.isBlank()) {
            return "";
        }
        return selectedMaterials
                ? "所选资料未检索到相关片段；本次仅按逐字稿整理。"
                : "本次未选择课程资料；仅按逐字稿整理。";
    }

    private String materialSessionId(String sessionId) {
        return materialSessionIds.getOrDefault(sessionId, sessionId);
    }

    /**
     * Shared by processFile and refreshHistory, so a freshly imported session and the same one
     * rebuilt from history use one id.
     */
    static String stableMaterialSessionId(String assetId) {
        return "asset-session-" + assetId;
    }

    /**
     * One line per reference until the next would pass the limit; the check counts text already
     * kept, newlines included, plus the new line without its newline, so with a limit of 100 and
     * three 40-character lines two are kept.
     */
    static String groundingContext(
            List<GroundingReference> references, int maximumCharacters) {
        var result = new StringBuilder();
        for (var reference : references) {
            String line = "- " + reference.title() + " · " + reference.locator()
                    + "：" + reference.snippet();
            if (result.length() + line.length() > maximumCharacters) break;
            result.append(line).append('\n');
        }
        return result.toString().strip();
    }

    /**
     * An explicit code wins; otherwise text with both Han and Latin letters is zh-en, Han only
     * zh-CN, and anything else en, including text with neither.
     */
    private static String languageOf(TranscriptEvent event) {
        if (!event.getLanguageCode().isBlank()) {
            return event.getLanguageCode();
        }
        boolean han = event.getText().codePoints()
                .anyMatch(cp -> Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN);
        boolean latin = event.getText().codePoints()
                .anyMatch(cp -> Character.UnicodeScript.of(cp) == Character.UnicodeScript.LATIN);
        return han && latin ? "zh-en" : (han ? "zh-CN" : "en");
    }

    /**
     * Drops results for a session that is no longer current or was cancelled; hidden parts are
     * still stored or buffered but are neither shown nor published.
     */
    private synchronized void storeGeneratedPart(
            String sessionId, String kind, String language, String text,
            long startedUnixMs, long endedUnixMs, boolean visible) {
        if (current == null
                || !sessionId.equals(current.id())
                || current.state() == ClassroomSessionState.CANCELLED
                || text == null
                || text.isBlank()) {
            return;
        }
        long origin = current.startedAt().toEpochMilli();
        long start = Math.max(0, startedUnixMs - origin);
        long end = Math.max(start, endedUnixMs - origin);
        var locator = new AssetLocator.MediaRange(start, end, start);
        if (!current.assetId().isBlank()) {
            runtime.appendLearningAssetPart(current.assetId(), kind, language, text, locator);
            currentParts = runtime.learningAssetParts(current.assetId());
        } else {
            pendingUserParts.add(new PendingUserPart(kind, language, text, start, end));
            if (visible) {
                var display = new ArrayList<>(currentParts);
                display.add(new AssetCatalogRepository.StoredPart(
                        300_000 + pendingUserParts.size(), kind, language, text,
                        "MediaRange", locator.canonical(), 1));
                currentParts = List.copyOf(display);
            }
        }
        if (visible) publish();
    }

    /**
     * Appends the result and its fingerprint in one batch, or buffers both; the display ordinal is
     * 300000 plus the buffer size minus one, so with two parts already pending the shown result
     * gets 300003.
     */
    private synchronized void storeFormalOrganization(
            String sessionId, String visibleKind, String language, String result,
            String fingerprint, long startedUnixMs, long endedUnixMs) {
        if (current == null
                || !sessionId.equals(current.id())
                || current.state() == ClassroomSessionState.CANCELLED
                || result == null || result.isBlank()
                || fingerprint == null || fingerprint.isBlank()) {
            return;
        }
        long origin = current.startedAt().toEpochMilli();
        long start = Math.max(0, startedUnixMs - origin);
        long end = Math.max(start, endedUnixMs - origin);
        var locator = new AssetLocator.MediaRange(start, end, start);
        if (!current.assetId().isBlank()) {
            // The summary and its fingerprint are appended in one batch.
            runtime.appendLearningAssetParts(current.assetId(), List.of(
                    new AssetCatalogRepository.NewUserPart(visibleKind, language, result, locator, 1.0),
                    new AssetCatalogRepository.NewUserPart(
                            "FINAL_ORGANIZATION_FINGERPRINT", "und", fingerprint, locator, 1.0)));
            currentParts = runtime.learningAssetParts(current.assetId());
        } else {
            pendingUserParts.addAll(List.of(
                    new PendingUserPart(visibleKind, language, result, start, end),
                    new PendingUserPart("FINAL_ORGANIZATION_FINGERPRINT", "und", fingerprint, start, end)));
            var display = new ArrayList<>(currentParts);
            display.add(new AssetCatalogRepository.StoredPart(300_000 + pendingUserParts.size() - 1,
                    visibleKind, language, result, "MediaRange", locator.canonical(), 1));
            currentParts = List.copyOf(display);
        }
        publish();
    }

    /**
     * Returns null for blank text, when question alerts are off, on a rhetorical or self-answer
     * match, or when neither question pattern matches; otherwise ROLL_CALL if roll-call alerts are
     * on and the text contains the student's name ignoring case, else QUESTION. Roll calls are
     * detected only inside questions.
     */
    static String attentionKind(String evidence, String studentName,
            boolean questionEnabled, boolean rollCallEnabled) {
        if (evidence == null || evidence.isBlank()) {
            return null;
        }
        String lower = evidence.toLowerCase(Locale.ROOT);
        String normalizedName = studentName == null ? "" : studentName.strip().toLowerCase(Locale.ROOT);
        if (!questionEnabled) {
            return null;
        }
        var stripped = evidence.strip();
        if (RHETORICAL_OR_SELF_ANSWER.matcher(stripped).find()) {
            return null;
        }
        boolean explicit = QUESTION_CUE.matcher(stripped).find()
                || DIRECT_QUESTION_CUE.matcher(stripped).find();
        if (!explicit) {
            return null;
        }
        return rollCallEnabled && !normalizedName.isBlank() && lower.contains(normalizedName)
                ? "ROLL_CALL" : "QUESTION";
    }

    /**
     * A CANCELLED session stays cancelled: late updates from background jobs carrying any other
     * state are ignored. current follows the update only when it is null or the same session.
     */
    private synchronized void update(ClassroomSessionView base, ClassroomSessionState state,
            double progress, String status, String assetId) {
        var existing = sessions.get(base.id());
        if (existing != null
                && existing.state() == ClassroomSessionState.CANCELLED
                && state != ClassroomSessionState.CANCELLED) {
            return;
        }
        var next = new ClassroomSessionView(base.id(), base.mode(), state, base.title(),
                base.courseId(), base.startedAt(), Instant.now(), progress, status,
                base.sourcePath(), assetId);
        sessions.put(next.id(), next);
        if (current == null || current.id().equals(next.id())) {
            current = next;
        }
        publish();
    }

    /**
     * Unknown ids read as IDLE.
     */
    private synchronized ClassroomSessionState sessionState(String sessionId) {
        var session = sessions.get(sessionId);
        return session == null ? ClassroomSessionState.IDLE : session.state();
    }

    /**
     * Writes all buffered parts in one call, with their offsets as MediaRange and confidence 1,
     * then empties the buffer.
     */
    private synchronized void flushPendingUserParts(String assetId) {
        if (pendingUserParts.isEmpty()) {
            return;
        }
        var batch = pendingUserParts.stream().map(part -> new AssetCatalogRepository.NewUserPart(
                part.kind(), part.language(), part.text(),
                new AssetLocator.MediaRange(part.startMillis(), part.endMillis(), part.startMillis()), 1))
                .toList();
        runtime.appendLearningAssetParts(assetId, batch);
        pendingUserParts.clear();
    }

    /**
     * Adds one READY or FAILED session per live, video or recording asset under its stable id;
     * putIfAbsent keeps entries already present.
     */
    private void refreshHistory() {
        for (var asset : runtime.learningAssets()) {
            ClassroomInputMode sessionMode = switch (asset.sourceKind()) {
                case "CLASSROOM_LIVE" -> ClassroomInputMode.LIVE_CLASS;
                case "COURSE_VIDEO" -> ClassroomInputMode.VIDEO_FILE;
                case "RECORDING_IMPORT" -> ClassroomInputMode.AUDIO_FILE;
                default -> null;
            };
            if (sessionMode == null) {
                continue;
            }
            var state = "READY".equals(asset.processingState())
                    ? ClassroomSessionState.READY : ClassroomSessionState.FAILED;
            String sessionId = stableMaterialSessionId(asset.id());
            sessions.putIfAbsent(sessionId, new ClassroomSessionView(
                    sessionId, sessionMode, state, asset.title(), asset.courseId(),
                    asset.importedAt(), asset.importedAt(),
                    state == ClassroomSessionState.READY ? 1 : 0,
                    asset.processingState(), "", asset.id()));
        }
    }

    /**
     * Listeners run on the calling thread, which may be a job, transcription or scheduler thread,
     * sometimes while the monitor is held.
     */
    private void publish() {
        var snapshot = snapshot();
        for (var listener : listeners) {
            listener.accept(snapshot);
        }
    }

    /**
     * Either a live capture or an active current session blocks a new import.
     */
    private void ensureNoActiveSession() {
        if (live != null || current != null && current.active()) {
            throw new IllegalStateException("请先完成或取消当前课堂任务，再提交新的精读");
        }
    }

    /**
     * Keeps the prefix and falls back to the exception's simple class name when it has no message.
     */
    private static String safeFailure(String prefix, Exception failure) {
        String message = failure.getMessage();
        return prefix + "：" + (message == null || message.isBlank()
                ? failure.getClass().getSimpleName() : message);
    }

    /**
     * Stops and finalizes any live capture the same way a failed start does, then shuts every
     * executor down with interruption and cancels translation futures.
     */
    @Override
    public synchronized void close() {
        if (live != null) {
            long abandonedGeneration = live.generation;
            String abandonedSessionId = live.session.id();
            live.requestStop();
            beginTranscriptFinalization(abandonedGeneration, abandonedSessionId);
            live.close();
            transcriptSessionGate.completeFinalization(abandonedGeneration);
        }
        live = null;
        jobs.shutdownNow();
        translationFutures.forEach(future -> future.cancel(true));
        translationJobs.shutdownNow();
        previewTranslationJobs.shutdownNow();
        attentionJobs.shutdownNow();
        attentionConfirmationJobs.shutdownNow();
    }

    /**
     * Without a plain copy the journal is deleted and null returned; otherwise it is moved into
     * the review folder, replacing a file of the same name.
     */
    static Path finishRecordingJournal(
            Path journal, Path reviewRoot, String fileName, boolean keepPlainCopy)
            throws IOException {
        if (!keepPlainCopy) {
            Files.deleteIfExists(journal);
            return null;
        }
        Files.createDirectories(reviewRoot);
        return Files.move(journal, reviewRoot.resolve(fileName),
                StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * One live recording: per-channel helper processes feed CapturePump threads that journal PCM
     * and offer chunks to a shared ChunkIterator, which a transcription thread consumes; running,
     * paused and asrFailed are shared by all channels.
     */
    private final class LiveCapture implements AutoCloseable {
        private final ClassroomSessionView session;
        /**
         * Set in the constructor from beginTranscriptAdmission; the transcription lambda reads it
         * when events arrive, after the thread has started.
         */
        private long generation;
        private final AudioSourceMode mode;
        private final SpeechLanguageMode speechLanguageMode;
        /**
         * Cleared by requestStop; capture and status callbacks check it before acting.
         */
        private final AtomicBoolean running = new AtomicBoolean(true);
        /**
         * Lets close release resources once even when called from several places.
         */
        private final AtomicBoolean resourcesClosed = new AtomicBoolean();
        private final AtomicBoolean paused = new AtomicBoolean();
        /**
         * After a transcription failure capture keeps journaling but stops offering chunks.
         */
        private final AtomicBoolean asrFailed = new AtomicBoolean();
        private final AtomicReference<Exception> asrFailure = new AtomicReference<>();
        private final ChunkIterator stream = new ChunkIterator();
        private final List<CaptureChannel> channels = new ArrayList<>();
        private final Thread asrThread;
        private final CountDownLatch asrReady;
        private Thread signalThread;

        /**
         * Opens channels, ensures the worker for local routes, opens a gate generation and
         * prepares, without starting, the transcription thread; any failure abandons the
         * generation and closes the channels opened so far.
         */
        private LiveCapture(ClassroomSessionView session, AudioSourceMode mode,
                SpeechLanguageMode speechLanguageMode) throws Exception {
            this.session = session;
            this.mode = mode;
            this.speechLanguageMode = speechLanguageMode;
            CountDownLatch preparedReady;
            Thread preparedAsr;
            try {
                if (mode == AudioSourceMode.SYSTEM || mode == AudioSourceMode.BOTH) {
                    channels.add(openSystemChannel());
                }
                if (mode == AudioSourceMode.MICROPHONE || mode == AudioSourceMode.BOTH) {
                    channels.add(openMicrophoneChannel());
                }
                var route = lockedRoute;
                // The classroom worker is ensured when transcription is on and any stage is local.
                if (route.transcription() != ClassroomExecutionPolicy.Engine.OFF
                        && (route.transcription() == ClassroomExecutionPolicy.Engine.LOCAL
                        || route.translation() == ClassroomExecutionPolicy.Engine.LOCAL
                        || route.summary() == ClassroomExecutionPolicy.Engine.LOCAL)) {
                    runtime.ensureClassroomWorker();
                }
                generation = beginTranscriptAdmission(session.id());
                // For cloud transcription the latch waits for one readiness signal per channel;
                // other routes do not wait.
                preparedReady = route.transcription() == ClassroomExecutionPolicy.Engine.CLOUD
                        ? new CountDownLatch(channels.size()) : new CountDownLatch(0);
                preparedAsr = route.transcription() == ClassroomExecutionPolicy.Engine.OFF ? null
                        : Thread.ofPlatform().daemon(true)
                        .name(route.transcription() == ClassroomExecutionPolicy.Engine.CLOUD
                                ? "classroom-cloud-asr" : "classroom-local-asr")
                        .unstarted(() -> {
                            try {
                                if (route.transcription() == ClassroomExecutionPolicy.Engine.CLOUD) {
                                    runtime.transcribeAudioWithDashscope(stream,
                                            Duration.ofHours(8),
                                            event -> acceptTranscriptEvent(generation, event),
                                            "live_class",
                                            speechLanguageMode.wireValue(),
                                            preparedReady::countDown);
                                } else {
                                    runtime.transcribeAudio(stream, Duration.ofHours(8),
                                            event -> acceptTranscriptEvent(generation, event));
                                }
                            } catch (Exception transcriptionFailure) {
                                // On failure the stream is finished and the latch released, so
                                // startAsr stops waiting; the status is updated only while this
                                // capture is running and still current.
                                asrFailed.set(true);
                                asrFailure.compareAndSet(null, transcriptionFailure);
                                stream.fail();
                                while (preparedReady.getCount() > 0) {
                                    preparedReady.countDown();
                                }
                                // Recording continues after a transcription failure.
                                if (running.get() && current != null && current.id().equals(session.id())) {
                                    update(session, ClassroomSessionState.CAPTURING, 0,
                                            safeFailure("实时转写暂时中断，录音仍在继续", transcriptionFailure), "");
                                }
                            }
                        });
            } catch (Exception failure) {
                // start() never returns 0, so a non-zero value means the gate was opened and must
                // be released.
                if (generation != 0) {
                    transcriptSessionGate.abandon(generation);
                }
                channels.forEach(CaptureChannel::close);
                channels.clear();
                throw failure;
            }
            asrThread = preparedAsr;
            asrReady = preparedReady;
        }

        private CaptureChannel openSystemChannel() throws Exception {
            return openWindowsAudioChannel("system");
        }

        private CaptureChannel openMicrophoneChannel() throws Exception {
            return openWindowsAudioChannel("microphone");
        }

        /**
         * Creates the WAV journal first; if the helper fails, the journal is closed and its file
         * deleted, with cleanup errors attached as suppressed.
         */
        private CaptureChannel openWindowsAudioChannel(String channel) throws Exception {
            var journalPath = recoveryDirectory().resolve(channel + ".wav");
            WavJournal journal = new WavJournal(journalPath);
            try {
                return new CaptureChannel(channel, new WindowsAudioInput(
                        findWindowsLoopbackHelper(), "microphone".equals(channel),
                        event -> handleAudioHelperEvent(channel, event)), journal);
            } catch (Exception failure) {
                try {
                    journal.close();
                } catch (Exception cleanup) {
                    failure.addSuppressed(cleanup);
                }
                try {
                    Files.deleteIfExists(journalPath);
                } catch (Exception cleanup) {
                    failure.addSuppressed(cleanup);
                }
                throw failure;
            }
        }

        /**
         * recovery/<session id> under the asset root, created on demand; journals stay there until
         * stopAndImport moves or deletes them.
         */
        private Path recoveryDirectory() throws IOException {
            var recovery = runtime.assetRoot().resolve("recovery").resolve(session.id());
            Files.createDirectories(recovery);
            return recovery;
        }

        /**
         * Starts the transcription thread; for cloud transcription each channel sends an empty
         * first chunk, then the call waits up to 55 seconds for readiness and rethrows any failure
         * raised meanwhile.
         */
        void startAsr() throws Exception {
            if (asrThread != null) {
                asrThread.start();
            }
            if (lockedRoute.transcription() != ClassroomExecutionPolicy.Engine.CLOUD) {
                return;
            }
            for (var channel : channels) {
                stream.offer(chunk(channel.id, channel.sequence.getAndIncrement(), new byte[0], 0, false));
            }
            if (!asrReady.await(55, TimeUnit.SECONDS)) {
                stream.finish();
                throw new IllegalStateException("实时转写服务启动超时，请稍后重试。");
            }
            var failure = asrFailure.get();
            if (failure != null) throw failure;
        }

        /**
         * Starts each channel's helper and pump, then a check that after three seconds reports
         * missing signal unless capture has stopped or paused.
         */
        void startCapture() throws Exception {
            for (var channel : channels) {
                channel.start();
            }
            signalThread = Thread.ofPlatform().daemon(true)
                    .name("classroom-audio-signal-check")
                    .start(() -> {
                        try {
                            Thread.sleep(3_000);
                            if (!running.get() || paused.get()) {
                                return;
                            }
                            String signalStatus = startupSignalStatus();
                            if (signalStatus != null) {
                                update(session, ClassroomSessionState.CAPTURING, 0, signalStatus, "");
                            }
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                        }
                    });
        }

        private boolean hasAudibleSignal() {
            return channels.stream().anyMatch(CaptureChannel::audible);
        }

        /**
         * Null means every expected channel has signal; in BOTH mode one silent channel yields a
         * degraded-mode message.
         */
        private String startupSignalStatus() {
            boolean system = channelAudible("system");
            boolean microphone = channelAudible("microphone");
            return switch (mode) {
                case MICROPHONE -> microphone ? null
                        : "未检测到麦克风声音；请检查 Windows 麦克风权限、静音键和输入音量";
                case SYSTEM -> system ? null
                        : "未检测到电脑声音；请确认视频正在播放且 Windows 没有静音";
                case BOTH -> system && microphone ? null
                        : system ? "电脑声音正常；未检测到麦克风声音，当前已降级为仅电脑声音"
                        : microphone ? "麦克风正常；未检测到电脑声音，当前已降级为仅麦克风"
                        : "麦克风和电脑声音都没有信号；请检查麦克风权限、播放状态和系统音量";
            };
        }

        private boolean channelAudible(String id) {
            return channels.stream().filter(channel -> channel.id.equals(id))
                    .anyMatch(CaptureChannel::audible);
        }

        /**
         * Called once per channel, the first time it becomes audible.
         */
        private void announceSignal(String channel) {
            if (!running.get()) {
                return;
            }
            update(session, ClassroomSessionState.CAPTURING, 0,
                    mode == AudioSourceMode.BOTH ? bothChannelStatus()
                            : "已接收" + channelLabel(channel) + "，正在实时转写", "");
        }

        /**
         * A reconnect event resets the channel's peak and announcement so signal must be seen
         * again; READY clears failure only if a reconnect was pending, so the READY seen at start
         * changes nothing.
         */
        private void handleAudioHelperEvent(String channel, String event) {
            if (!running.get() || event == null) {
                return;
            }
            var capture = channel(channel);
            if (capture == null) {
                return;
            }
            if (audioHelperEvent(event) == AudioHelperEvent.RECONNECTING) {
                capture.reconnecting.set(true);
                capture.peak.set(0);
                capture.signalAnnounced.set(false);
                update(session, paused.get() ? ClassroomSessionState.PAUSED : ClassroomSessionState.CAPTURING, 0,
                        channelLabel(channel) + "端点已变化，正在重新连接 Windows 默认设备…", "");
            } else if (audioHelperEvent(event) == AudioHelperEvent.READY
                    && capture.reconnecting.compareAndSet(true, false)) {
                capture.failed.set(false);
                capture.peak.set(0);
                capture.signalAnnounced.set(false);
                update(session, paused.get() ? ClassroomSessionState.PAUSED : ClassroomSessionState.CAPTURING, 0,
                        mode == AudioSourceMode.BOTH ? bothChannelStatus()
                                : channelLabel(channel) + "已重新连接，正在等待声音", "");
            }
        }

        /**
         * Marks the channel failed even after stop, but reports it only while running; in BOTH
         * mode the combined status comes first.
         */
        private void channelFailed(String channel, Exception failure) {
            channels.stream().filter(candidate -> candidate.id.equals(channel))
                    .findFirst()
                    .ifPresent(candidate -> {
                        candidate.reconnecting.set(false);
                        candidate.failed.set(true);
                    });
            if (!running.get()) {
                return;
            }
            String detail = safeFailure(channelLabel(channel) + "采集中断", failure);
            update(session, paused.get() ? ClassroomSessionState.PAUSED : ClassroomSessionState.CAPTURING, 0,
                    mode == AudioSourceMode.BOTH ? bothChannelStatus() + "；" + detail : detail,
                    "");
        }

        private String bothChannelStatus() {
            var system = channel("system");
            var microphone = channel("microphone");
            return ClassroomWorkspaceService.bothAudioStatus(
                    system != null && system.audible(), system != null && system.failed.get(),
                    microphone != null && microphone.audible(), microphone != null && microphone.failed.get());
        }

        private CaptureChannel channel(String id) {
            return channels.stream().filter(candidate -> candidate.id.equals(id))
                    .findFirst().orElse(null);
        }

        private String channelLabel(String channel) {
            return "system".equals(channel) ? "电脑声音" : "麦克风";
        }

        /**
         * Runs on the job thread: closes the capture, ends finalization, imports each channel
         * journal longer than its header, keeps the first asset id, moves or deletes journals,
         * flushes pending parts and forces the final summary; a failure leaves the session
         * RECOVERABLE unless cancelled.
         */
        void stopAndImport(ClassroomSessionView sessionView) {
            close();
            transcriptSessionGate.completeFinalization(generation);
            String firstAsset = "";
            try {
                for (var channel : channels) {
                    // 44 bytes is the header WavJournal writes, so a larger file holds at least
                    // some audio.
                    if (Files.isRegularFile(channel.journal.path) && Files.size(channel.journal.path) > 44) {
                        boolean transcriptAlreadyCaptured = true;
                        var asset = runtime.importLearningAsset(channel.journal.path,
                                ClassroomInputMode.LIVE_CLASS.sourceKind(), sessionView.courseId(),
                                lockedRoute, transcriptAlreadyCaptured);
                        if (firstAsset.isBlank()) {
                            firstAsset = asset.id();
                        }
                        finishRecordingJournal(channel.journal.path, recordingReviewRoot(),
                                sessionView.id() + "-" + channel.id + ".wav", lockedPlainRecordingCopy);
                    }
                }
                if (!firstAsset.isBlank()) {
                    update(sessionView, ClassroomSessionState.PROCESSING, .95,
                            lockedRoute.transcription() == ClassroomExecutionPolicy.Engine.OFF
                                    ? "正在安全保存课堂录音" : "正在写入逐字稿、翻译和课堂标记",
                            firstAsset);
                    flushPendingUserParts(firstAsset);
                    currentParts = runtime.learningAssetParts(firstAsset);
                    queueRollingSummary(true);
                }
                // An interrupt from cancelCurrent or a cancelled session ends the job without
                // overwriting the CANCELLED state.
                if (Thread.currentThread().isInterrupted() || sessionCancelled(sessionView.id())) return;
                var finalState = ClassroomSessionState.READY;
                // The completion text tells apart pure recording, a saved transcript, audio
                // without text and no audible signal.
                String completed = lockedRoute.transcription() == ClassroomExecutionPolicy.Engine.OFF
                        ? "课堂录音已保存；未进行转写、翻译或概括"
                        : !transcript.isEmpty()
                        ? "课堂录音、逐字稿和时间码已保存"
                        : hasAudibleSignal()
                        ? "课堂录音已保存；实时转写未返回文字，可从“录音精读”重试"
                        : "课堂录音已保存，但未检测到有效声音；请检查声音来源";
                update(sessionView, finalState, 1, completed
                        + (lockedPlainRecordingCopy ? "；另存了未加密复盘副本" : ""), firstAsset);
            } catch (Exception failure) {
                if (Thread.currentThread().isInterrupted() || sessionCancelled(sessionView.id())) return;
                update(sessionView, ClassroomSessionState.RECOVERABLE, .9,
                        safeFailure("录音已保留在本地恢复区，入库未完成", failure), firstAsset);
            }
        }

        /**
         * Can be called repeatedly: the flags and finish act once, and stopInput closes each input
         * once.
         */
        void requestStop() {
            running.set(false);
            stream.finish();
            if (signalThread != null) {
                signalThread.interrupt();
            }
            channels.forEach(CaptureChannel::stopInput);
        }

        /**
         * Stops input, closes journals, which writes final WAV headers, and waits up to 15 seconds
         * for transcription; later calls return after requestStop.
         */
        @Override
        public void close() {
            requestStop();
            if (!resourcesClosed.compareAndSet(false, true)) {
                return;
            }
            channels.forEach(CaptureChannel::close);
            stream.finish();
            if (asrThread != null) {
                try {
                    asrThread.join(15_000);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        private final class CaptureChannel implements AutoCloseable {
            private final String id;
            private final PcmInput input;
            private final WavJournal journal;
            private final AtomicLong sequence = new AtomicLong();
            private final AtomicLong peak = new AtomicLong();
            private final AtomicBoolean failed = new AtomicBoolean();
            private final AtomicBoolean reconnecting = new AtomicBoolean();
            private final AtomicBoolean signalAnnounced = new AtomicBoolean();
            private final CapturePump pump;

            private CaptureChannel(String id, PcmInput input, WavJournal journal) {
                this.id = id;
                this.input = input;
                this.journal = journal;
                // The pump journals each buffer, then observes signal and offers a chunk while
                // running and transcription has not failed; its end callback sends an
                // end-of-stream chunk.
                this.pump = new CapturePump(running, paused, input, journal::write,
                        (bytes, read) -> {
                            observeSignal(bytes, read);
                            if (asrThread != null && running.get() && !asrFailed.get()) {
                                stream.offer(chunk(id, sequence.getAndIncrement(), bytes, read, false));
                            }
                        }, () -> {
                            if (asrThread != null) {
                                stream.offer(chunk(id, sequence.getAndIncrement(), new byte[0], 0, true));
                            }
                        });
            }

            void start() throws Exception {
                pump.start("classroom-capture-" + id, failure -> channelFailed(id, failure));
            }

            /**
             * Reads little-endian signed 16-bit samples: bytes 0x10 and 0xFF give -240, counted as
             * 240. The peak only grows, and the first buffer reaching the threshold announces the
             * signal.
             */
            private void observeSignal(byte[] bytes, int read) {
                long observed = peak.get();
                for (int i = 0; i + 1 < read; i += 2) {
                    int sample = (short) ((bytes[i] & 0xff) | (bytes[i + 1] << 8));
                    observed = Math.max(observed, Math.abs((long) sample));
                }
                peak.accumulateAndGet(observed, Math::max);
                if (observed >= AUDIBLE_PCM_PEAK && signalAnnounced.compareAndSet(false, true)) {
                    announceSignal(id);
                }
            }

            boolean audible() {
                return peak.get() >= AUDIBLE_PCM_PEAK;
            }

            void stopInput() {
                pump.stopInput();
            }

            /**
             * Stops the helper, waits up to two seconds for the pump, then closes the journal;
             * journal errors are ignored here.
             */
            @Override
            public void close() {
                stopInput();
                pump.join(Duration.ofSeconds(2));
                try {
                    journal.close();
                } catch (Exception ignored) {
                }
            }
        }

        /**
         * Talks to the helper process: it starts with --wait-for-start, reports PREPARED, READY,
         * ERROR and STATUS lines on stderr, and streams PCM on stdout after START is written to
         * stdin.
         */
        private final class WindowsAudioInput implements PcmInput {
            private final Process process;
            private final InputStream pcm;
            private final AtomicBoolean ready = new AtomicBoolean();
            private final AtomicBoolean closing = new AtomicBoolean();
            private final AtomicReference<String> terminalDiagnostic = new AtomicReference<>("");
            private final StringBuilder diagnostics = new StringBuilder();
            private final String sourceLabel;
            private final CountDownLatch readyForStart = new CountDownLatch(1);
            private final CountDownLatch captureReady = new CountDownLatch(1);

            private WindowsAudioInput(Path helper, boolean microphone, Consumer<String> events) throws Exception {
                sourceLabel = microphone ? "麦克风" : "系统声音";
                process = new ProcessBuilder(windowsAudioCommand(helper, microphone))
                        .redirectErrorStream(false)
                        .start();
                pcm = process.getInputStream();
                // Collects every stderr line for error messages; the finally block releases both
                // latches when stderr ends, so a helper that exits ends the waits early.
                Thread.ofPlatform().daemon(true).name("classroom-wasapi-diagnostics")
                        .start(() -> {
                            try (var reader = new BufferedReader(new InputStreamReader(
                                    process.getErrorStream(), StandardCharsets.UTF_8))) {
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    synchronized (diagnostics) {
                                        if (!diagnostics.isEmpty()) {
                                            diagnostics.append("；");
                                        }
                                        diagnostics.append(line);
                                    }
                                    if (line.startsWith("EVENT type=PREPARED")) {
                                        readyForStart.countDown();
                                    }
                                    if (line.startsWith("READY ") || line.startsWith("EVENT type=READY")) {
                                        ready.set(true);
                                        captureReady.countDown();
                                        events.accept(line);
                                    }
                                    if (line.startsWith("ERROR ") || line.startsWith("EVENT type=ERROR")) {
                                        terminalDiagnostic.set(line);
                                        readyForStart.countDown();
                                        captureReady.countDown();
                                    }
                                    if (line.startsWith("EVENT type=STATUS")) {
                                        events.accept(line);
                                    }
                                }
                            } catch (IOException ignored) {
                            } finally {
                                readyForStart.countDown();
                                captureReady.countDown();
                            }
                        });
                // Waits up to eight seconds for PREPARED; a timeout or an exited process closes
                // the helper and reports the collected diagnostics.
                if (!readyForStart.await(8, TimeUnit.SECONDS) || !process.isAlive()) {
                    close();
                    String detail;
                    synchronized (diagnostics) {
                        detail = diagnostics.toString();
                    }
                    throw new IllegalStateException(detail.isBlank()
                                    ? "Windows " + sourceLabel + "组件未能进入待启动状态，请重新解压完整新版后重试"
                                    : helperFailureMessage(sourceLabel, detail));
                }
            }

            /**
             * Sends START and waits up to eight seconds for READY; an ERROR line also releases the
             * latch but leaves ready false, which fails here.
             */
            @Override
            public void start() throws Exception {
                process.getOutputStream().write("START\n".getBytes(StandardCharsets.UTF_8));
                process.getOutputStream().flush();
                if (!captureReady.await(8, TimeUnit.SECONDS) || !ready.get()) {
                    String detail;
                    synchronized (diagnostics) {
                        detail = diagnostics.toString();
                    }
                    throw new IllegalStateException(helperFailureMessage(sourceLabel, detail));
                }
            }

            /**
             * End of stream while not closing is reported with the helper's last error line.
             */
            @Override
            public int read(byte[] bytes, int offset, int length) throws IOException {
                int read = pcm.read(bytes, offset, length);
                if (read < 0 && !closing.get()) {
                    String detail = terminalDiagnostic.get();
                    throw new IOException(helperFailureMessage(sourceLabel,
                            detail.isBlank() ? "Windows 音频组件意外结束" : detail));
                }
                return read;
            }

            /**
             * Marks closing first so a read that ends because of close is not reported as a
             * failure; the process gets two seconds before being killed.
             */
            @Override
            public void close() {
                closing.set(true);
                try {
                    pcm.close();
                } catch (IOException ignored) {
                }
                process.destroy();
                try {
                    if (!process.waitFor(2, TimeUnit.SECONDS)) {
                        process.destroyForcibly();
                    }
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        /**
         * Builds a chunk stamped with capture time and an eight-hour deadline; ByteString.copyFrom
         * copies the bytes, so the pump can reuse its buffer.
         */
        private AudioChunk chunk(String channel, long sequence, byte[] bytes, int length, boolean end) {
            var context = RequestContext.newBuilder().setRequestId("live-" + session.id())
                    .setProduct(Product.PRODUCT_STUDENT).setLocale("und")
                    .setDeadlineMs(Duration.ofHours(8).toMillis())
                    .setProtocolVersion("1.0").build();
            return AudioChunk.newBuilder().setContext(context).setSessionId(session.id())
                    .setChannelId(channel).setSequence(sequence)
                    .setCapturedUnixMs(System.currentTimeMillis())
                    .setPcmS16Le(ByteString.copyFrom(bytes, 0, length))
                    .setSampleRateHz(16_000).setEndOfStream(end).build();
        }
    }

    /**
     * Search order: the academic.wasapi.helper system property if it names a file, next to the
     * runtime image, next to this class's code source, then a build path under the working
     * directory; the first existing file wins.
     */
    static Path findWindowsLoopbackHelper() {
        String configured = System.getProperty("academic.wasapi.helper", "").strip();
        if (!configured.isBlank()) {
            Path path = Path.of(configured).toAbsolutePath().normalize();
            if (Files.isRegularFile(path)) {
                return path;
            }
        }
        var candidates = new ArrayList<Path>();
        Path javaHome = Path.of(System.getProperty("java.home", ".")).toAbsolutePath().normalize();
        if (javaHome.getParent() != null) {
            candidates.add(javaHome.getParent().resolve("app/native/academic-hub-wasapi-loopback.exe"));
        }
        try {
            Path code = Path.of(ClassroomWorkspaceService.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI()).toAbsolutePath().normalize();
            Path parent = Files.isDirectory(code) ? code : code.getParent();
            if (parent != null) {
                candidates.add(parent.resolve("native/academic-hub-wasapi-loopback.exe"));
            }
        } catch (Exception ignored) {
        }
        candidates.add(Path.of("apps/student-app/build/native/windows-loopback/academic-hub-wasapi-loopback.exe")
                .toAbsolutePath().normalize());
        return candidates.stream().filter(Files::isRegularFile).findFirst()
                .orElseThrow(() -> new IllegalStateException("电脑声音组件缺失，请重新解压完整新版后再试"));
    }

    private synchronized boolean sessionCancelled(String sessionId) {
        return current != null && current.id().equals(sessionId)
                && current.state() == ClassroomSessionState.CANCELLED;
    }

    /**
     * Bridge from capture threads to the transcription call; finish empties the queue and leaves
     * an END marker, so audio still queued at stop is discarded and later offers are ignored.
     */
    static final class ChunkIterator implements Iterator<AudioChunk> {
        private static final Object END = new Object();

        private final BlockingQueue<Object> queue = new LinkedBlockingQueue<>(512);
        private final AtomicBoolean finished = new AtomicBoolean();
        private volatile Object next;

        synchronized void offer(AudioChunk chunk) {
            if (chunk == null || finished.get()) {
                return;
            }
            // Non-blocking; the chunk is dropped when the bounded queue is full.
            queue.offer(chunk);
        }

        /**
         * Only the first call acts; later calls and fail() after it return at once.
         */
        synchronized void finish() {
            if (!finished.compareAndSet(false, true)) {
                return;
            }
            next = END;
            queue.clear();
            queue.offer(END);
        }

        void fail() {
            finish();
        }

        int queuedAudioChunks() {
            return (int) queue.stream()
                    .filter(AudioChunk.class::isInstance)
                    .count();
        }

        /**
         * Blocks on the queue until a chunk or END arrives; once finished or interrupted it
         * reports no more items, even for a chunk taken afterwards.
         */
        @Override
        public boolean hasNext() {
            if (finished.get()) {
                next = END;
                return false;
            }
            if (next == END) {
                return false;
            }
            if (next != null) {
                return true;
            }
            try {
                Object candidate = queue.take();
                if (finished.get()) {
                    next = END;
                    return false;
                }
                next = candidate;
                return candidate != END;
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                next = END;
                return false;
            }
        }

        /**
         * Returns the chunk found by hasNext and clears it so the next call fetches another.
         */
        @Override
        public AudioChunk next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            var value = (AudioChunk) next;
            next = null;
            return value;
        }
    }

    interface PcmInput extends AutoCloseable {
        void start() throws Exception;

        int read(byte[] bytes, int offset, int length) throws IOException;
    }

    @FunctionalInterface
    interface PcmSink {
        void accept(byte[] bytes, int length) throws IOException;
    }

    @FunctionalInterface
    interface CaptureFailureHandler {
        void accept(Exception failure);
    }

    /**
     * A read counts only when running, not paused and at least one byte arrived.
     */
    static boolean shouldRecordAndSend(boolean running, boolean paused, int bytesRead) {
        return running && !paused && bytesRead > 0;
    }

    /**
     * Drives one capture thread per channel; running and paused are shared with the LiveCapture,
     * so one flag stops or pauses every channel.
     */
    static final class CapturePump {
        private final AtomicBoolean running;
        private final AtomicBoolean paused;
        private final PcmInput input;
        private final PcmSink journal;
        private final PcmSink chunkSink;
        private final Runnable endOfStream;
        private final AtomicBoolean inputClosed = new AtomicBoolean();
        private Thread thread;

        CapturePump(
                AtomicBoolean running,
                AtomicBoolean paused,
                PcmInput input,
                PcmSink journal,
                PcmSink chunkSink,
                Runnable endOfStream) {
            this.running = running;
            this.paused = paused;
            this.input = input;
            this.journal = journal;
            this.chunkSink = chunkSink;
            this.endOfStream = endOfStream;
        }

        /**
         * Starts the input first, so a failed start throws to the caller before any thread exists.
         */
        void start(String threadName, CaptureFailureHandler failures) throws Exception {
            input.start();
            thread = Thread.ofPlatform().daemon(true).name(threadName).start(() -> {
                // 3200 bytes is 100 ms of 16 kHz 16-bit mono audio.
                byte[] buffer = new byte[3_200];
                try {
                    while (running.get()) {
                        int read = input.read(buffer, 0, buffer.length);
                        // End of input while running is a failure; after stop it just ends the
                        // loop.
                        if (read < 0) {
                            if (running.get()) {
                                throw new IOException("音频输入意外结束");
                            }
                            break;
                        }
                        if (!running.get()) {
                            break;
                        }
                        // running was checked just above, so only the pause flag and byte count
                        // decide here; paused buffers are read and dropped.
                        if (!shouldRecordAndSend(true, paused.get(), read)) {
                            continue;
                        }
                        journal.accept(buffer, read);
                        if (running.get()) {
                            chunkSink.accept(buffer, read);
                        }
                    }
                } catch (Exception failure) {
                    failures.accept(failure);
                } finally {
                    // The end callback runs on every exit path, including failures.
                    endOfStream.run();
                }
            });
        }

        /**
         * Closes the input once; later calls return immediately and close errors are ignored.
         */
        void stopInput() {
            if (!inputClosed.compareAndSet(false, true)) {
                return;
            }
            try {
                input.close();
            } catch (Exception ignored) {
            }
        }

        /**
         * Waits at least one millisecond; a null thread means start never ran.
         */
        void join(Duration timeout) {
            if (thread == null) {
                return;
            }
            try {
                thread.join(Math.max(1, timeout.toMillis()));
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Separates live admission from the post-stop finalization window. Final events of the
     * finalizing generation are still admitted; events of other generations or sessions are rejected.
     */
    static final class TranscriptSessionGate {
        /**
         * Generations count up from 1; 0 means none, so a zero activeGeneration means nothing is
         * capturing.
         */
        private long nextGeneration;
        private long activeGeneration;
        private String activeSessionId = "";
        private long finalizingGeneration;
        private String finalizingSessionId = "";

        /**
         * Opens a new generation and drops any finalizing one, so tail events of an earlier
         * capture are rejected from here on.
         */
        synchronized long start(String sessionId) {
            activeGeneration = ++nextGeneration;
            activeSessionId = sessionId == null ? "" : sessionId;
            finalizingGeneration = 0;
            finalizingSessionId = "";
            return activeGeneration;
        }

        /**
         * Moves the active generation to finalizing; a mismatched generation or session is
         * ignored.
         */
        synchronized void beginFinalization(long generation, String sessionId) {
            if (generation != activeGeneration || !activeSessionId.equals(sessionId)) return;
            finalizingGeneration = generation;
            finalizingSessionId = sessionId;
            activeGeneration = 0;
            activeSessionId = "";
        }

        /**
         * Ends the tail window only for the matching generation.
         */
        synchronized void completeFinalization(long generation) {
            if (generation != finalizingGeneration) return;
            finalizingGeneration = 0;
            finalizingSessionId = "";
        }

        /**
         * Clears the generation whether it was active or finalizing.
         */
        synchronized void abandon(long generation) {
            if (generation == activeGeneration) {
                activeGeneration = 0;
                activeSessionId = "";
            }
            completeFinalization(generation);
        }

        /**
         * 0 for any session that is not the active one.
         */
        synchronized long generationForActiveSession(String sessionId) {
            return activeSessionId.equals(sessionId) ? activeGeneration : 0;
        }

        /**
         * True only for the active generation of that session; finalizing counts as not live, so
         * cues stop once capture stops.
         */
        synchronized boolean isLive(long generation, String sessionId) {
            return generation != 0
                    && generation == activeGeneration
                    && activeSessionId.equals(sessionId);
        }

        /**
         * LIVE for the active generation and session; FINALIZATION_TAIL only for final events of
         * the finalizing pair; anything else, including blank session ids and generation 0, is
         * REJECT.
         */
        synchronized TranscriptAdmission admit(long generation, TranscriptEvent event) {
            if (event == null || generation == 0 || event.getSessionId().isBlank()) {
                return TranscriptAdmission.REJECT;
            }
            if (generation == activeGeneration && activeSessionId.equals(event.getSessionId())) {
                return TranscriptAdmission.LIVE;
            }
            if (event.getIsFinal()
                    && generation == finalizingGeneration
                    && finalizingSessionId.equals(event.getSessionId())) {
                return TranscriptAdmission.FINALIZATION_TAIL;
            }
            return TranscriptAdmission.REJECT;
        }
    }

    /** Builds the command line for the Windows audio helper. */
    static List<String> windowsAudioCommand(Path helper, boolean microphone) {
        // openSystemChannel passes false, so system capture is the command without the
        // --microphone flag.
        var executable = helper.toAbsolutePath().normalize();
        return microphone
                ? List.of(executable.toString(), "--wait-for-start", "--microphone")
                : List.of(executable.toString(), "--wait-for-start");
    }

    /**
     * Maps permission, no-device and invalidated-endpoint markers, by kind or by the listed code,
     * to guidance; a blank detail becomes a timeout message, and any other text is returned with a
     * leading ERROR or EVENT word removed.
     */
    static String helperFailureMessage(String sourceLabel, String detail) {
        String value = detail == null ? "" : detail;
        if (value.contains("kind=permission") || value.contains("0x80070005")) {
            return "Windows 麦克风权限已关闭；请在“隐私和安全性 > 麦克风”允许桌面应用访问后重试";
        }
        if (value.contains("kind=no_device") || value.contains("0x8889000F")) {
            return "Windows 当前没有可用的" + sourceLabel + "端点；请在“声音”设置中连接并启用设备后重试";
        }
        if (value.contains("kind=endpoint_invalidated") || value.contains("0x88890004")) {
            return sourceLabel + "端点已失效且自动重连未成功；请检查 USB、蓝牙或 Windows 默认声音设备";
        }
        if (value.isBlank()) return "Windows " + sourceLabel + "组件启动超时";
        return value.replaceFirst("^(ERROR\\s+|EVENT\\s+)", "");
    }

    /** Combines per-channel health into one actionable status. */
    static String bothAudioStatus(boolean systemAudible, boolean systemFailed,
            boolean microphoneAudible, boolean microphoneFailed) {
        // Failures outrank signal, and two failures outrank one; with no failure the text reports
        // which channels are audible.
        if (systemFailed && microphoneFailed) return "电脑声音和麦克风均已中断；课堂不再接收音频";
        if (systemFailed) return "电脑声音已中断；麦克风仍在录音（已降级）";
        if (microphoneFailed) return "麦克风已中断；电脑声音仍在录音（已降级）";
        if (systemAudible && microphoneAudible) return "电脑声音和麦克风均已接收，正在实时转写";
        if (systemAudible) return "已接收电脑声音；麦克风仍在等待信号";
        if (microphoneAudible) return "已接收麦克风；电脑声音仍在等待信号";
        return "正在等待电脑声音和麦克风信号";
    }

    enum AudioHelperEvent { READY, RECONNECTING, ERROR, OTHER }

    /**
     * READY is tested before STATUS, so a line holding both is READY; reconnecting needs both a
     * STATUS type and kind=reconnecting.
     */
    static AudioHelperEvent audioHelperEvent(String line) {
        if (line == null) return AudioHelperEvent.OTHER;
        if (line.startsWith("READY ") || line.contains("type=READY")) return AudioHelperEvent.READY;
        if (line.contains("type=STATUS") && line.contains("kind=reconnecting")) {
            return AudioHelperEvent.RECONNECTING;
        }
        if (line.startsWith("ERROR ") || line.contains("type=ERROR")) return AudioHelperEvent.ERROR;
        return AudioHelperEvent.OTHER;
    }

    enum TranscriptAdmission {
        LIVE,
        FINALIZATION_TAIL,
        REJECT
    }

    /**
     * event and kind are set for a candidate; cancel asks the caller to drop any pending candidate
     * without scheduling a new one.
     */
    record QuestionDecision(TranscriptEvent event, String kind, boolean cancel) {
        static QuestionDecision waitForMore() {
            return new QuestionDecision(null, null, false);
        }

        static QuestionDecision cancelPending() {
            return new QuestionDecision(null, null, true);
        }
    }

    /**
     * Remembers the last run of final sentences per session and channel, so a question split over
     * several final events is judged as a whole.
     */
    static final class QuestionConfirmationBuffer {
        private String sessionId = "";
        private String channelId = "";
        private String buffered = "";
        private long endedUnixMs;
        private String lastCandidate = "";

        synchronized void clear() {
            sessionId = "";
            channelId = "";
            buffered = "";
            endedUnixMs = 0;
            lastCandidate = "";
        }

        synchronized QuestionDecision observe(
                TranscriptEvent event,
                String studentName,
                boolean questionEnabled,
                boolean rollCallEnabled) {
            if (event == null || !event.getIsFinal() || event.getText().isBlank()) {
                return QuestionDecision.waitForMore();
            }
            String text = event.getText().strip();
            // Consecutive finals form one turn when session and channel match and the new one
            // starts 0 to 3 seconds after the previous end; after an end at 10000, a start at
            // 12500 joins and a start at 13500 does not.
            boolean sameTurn = event.getSessionId().equals(sessionId)
                    && event.getChannelId().equals(channelId)
                    && event.getStartedUnixMs() >= endedUnixMs
                    && event.getStartedUnixMs() - endedUnixMs <= 3_000;
            String combined = sameTurn && !buffered.isBlank() ? buffered + " " + text : text;
            sessionId = event.getSessionId();
            channelId = event.getChannelId();
            endedUnixMs = event.getEndedUnixMs();
            buffered = combined;

            // A rhetorical or self-answer phrase anywhere in the joined turn clears it and cancels
            // the pending candidate.
            if (RHETORICAL_OR_SELF_ANSWER.matcher(combined).find()) {
                buffered = "";
                lastCandidate = "";
                return QuestionDecision.cancelPending();
            }
            String kind = attentionKind(combined, studentName, questionEnabled, rollCallEnabled);
            if (kind == null) {
                // A non-question sentence ending in terminal punctuation closes the turn;
                // otherwise it is kept so the next sentence can complete it.
                if (text.matches(".*[.!。！]$")) buffered = "";
                return QuestionDecision.waitForMore();
            }
            // The same turn text, ignoring case and spacing, is not proposed twice in a row.
            String normalized = combined.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
            if (normalized.equals(lastCandidate)) return QuestionDecision.waitForMore();
            lastCandidate = normalized;
            // The candidate carries the joined text under the latest event's ids and times.
            return new QuestionDecision(event.toBuilder().setText(combined).build(), kind, false);
        }
    }

    /**
     * Writes PCM to a WAV file: a header with zero length is written at creation, audio is
     * appended, and close rewrites the header with the real length and syncs to disk.
     */
    private static final class WavJournal implements AutoCloseable {
        private final Path path;
        private final RandomAccessFile file;
        private long bytes;

        /**
         * If the first header write fails, the file is closed before rethrowing.
         */
        private WavJournal(Path path) throws IOException {
            this.path = path;
            this.file = new RandomAccessFile(path.toFile(), "rw");
            try {
                writeHeader(0);
            } catch (IOException failure) {
                try {
                    file.close();
                } catch (IOException cleanup) {
                    failure.addSuppressed(cleanup);
                }
                throw failure;
            }
        }

        /**
         * Synchronized because the pump writes while close may run on another thread.
         */
        synchronized void write(byte[] data, int length) throws IOException {
            file.write(data, 0, length);
            bytes += length;
        }

        /**
         * Fields follow the 44-byte PCM WAV layout: RIFF size is 36 plus data bytes, format chunk
         * size 16, PCM format 1, one channel, 16000 Hz, byte rate 32000 from 16000 samples times 2
         * bytes, block align 2, 16 bits per sample.
         */
        private void writeHeader(long pcmBytes) throws IOException {
            file.seek(0);
            file.writeBytes("RIFF");
            writeLE32(36 + pcmBytes);
            file.writeBytes("WAVEfmt ");
            writeLE32(16);
            writeLE16(1);
            writeLE16(1);
            writeLE32(16_000);
            writeLE32(32_000);
            writeLE16(2);
            writeLE16(16);
            file.writeBytes("data");
            writeLE32(pcmBytes);
        }

        /**
         * Low byte first; RandomAccessFile.write(int) keeps only the lowest eight bits.
         */
        private void writeLE16(long value) throws IOException {
            file.write((int) value);
            file.write((int) (value >>> 8));
        }

        /**
         * Four bytes, lowest first, so 36 is written as 36, 0, 0, 0.
         */
        private void writeLE32(long value) throws IOException {
            for (int i = 0; i < 4; i++) file.write((int) (value >>> (8 * i)));
        }

        /**
         * Rewrites the header with the byte count before closing, so a journal that was never
         * closed keeps its zero-length header.
         */
        @Override
        public synchronized void close() throws IOException {
            writeHeader(bytes);
            file.getFD().sync();
            file.close();
        }
    }
}
