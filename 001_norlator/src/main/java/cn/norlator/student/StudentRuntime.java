package cn.norlator.student;
import cn.norlator.core.ProductDefinitions;
import cn.norlator.core.ProductId;
import cn.norlator.core.ReliableStoragePolicy;
import cn.norlator.core.StudentFeaturePreferences;
import cn.norlator.core.appearance.AppearancePreferences;
import cn.norlator.core.appearance.DensityMode;
import cn.norlator.core.security.SecretStore;
import cn.norlator.core.security.SecretStoreHealth;
import cn.norlator.core.security.SecretTarget;
import cn.norlator.core.security.SecretValue;
import cn.norlator.core.student.AcademicIntegrityPolicy;
import cn.norlator.core.student.AcademicProfile;
import cn.norlator.core.student.AssignmentPlanningService;
import cn.norlator.core.student.CitationPolicy;
import cn.norlator.core.student.ClassRoutinePlanningService;
import cn.norlator.core.student.ClassroomExecutionPolicy;
import cn.norlator.core.student.ConnectorCoordinator;
import cn.norlator.core.student.ConnectorPort;
import cn.norlator.core.student.Course;
import cn.norlator.core.student.CourseRuleService;
import cn.norlator.core.student.DailyPlanService;
import cn.norlator.core.student.IcsScheduleParser;
import cn.norlator.core.student.MailGate;
import cn.norlator.core.student.MaterialIngestionService;
import cn.norlator.core.student.PlanningPreferences;
import cn.norlator.core.student.RiskScenarioService;
import cn.norlator.core.student.StudentPageService;
import cn.norlator.core.student.StudentSettingsService;
import cn.norlator.core.student.TranslationGate;
import cn.norlator.core.student.TutorOrchestrator;
import cn.norlator.infrastructure.backup.EncryptedAssetStore;
import cn.norlator.infrastructure.processing.AcademicAssetService;
import cn.norlator.infrastructure.processing.ControlledExternalOpenService;
import cn.norlator.infrastructure.processing.StagedInputService;
import cn.norlator.infrastructure.provider.G2FakeProviderGateway;
import cn.norlator.infrastructure.security.WindowsCredentialManagerSecretStore;
import cn.norlator.processing.SafeDocumentProcessor;
import cn.norlator.store.AcademicChangeRepository;
import cn.norlator.store.AcademicProfileRepository;
import cn.norlator.store.AppearancePreferencesRepository;
import cn.norlator.store.AssetCatalogRepository;
import cn.norlator.store.AutonomyRepository;
import cn.norlator.store.BlackboardCalendarSubscriptionRepository;
import cn.norlator.store.ClassroomMaterialRepository;
import cn.norlator.store.ClassroomWorkspacePreferencesRepository;
import cn.norlator.store.CourseTerminologyRepository;
import cn.norlator.store.LearningLoopRepository;
import cn.norlator.store.LocalDatabase;
import cn.norlator.store.PlanningPreferencesRepository;
import cn.norlator.store.RetentionRepository;
import cn.norlator.store.StudentDataRepository;
import cn.norlator.store.StudentFeaturePreferencesRepository;
import cn.norlator.store.StudentWorkspaceRepository;
import cn.norlator.store.TerminologyRepository;
import cn.norlator.supervisor.NativeSpeechRuntimeSupervisor;
import cn.norlator.supervisor.WorkerProcessSupervisor;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.net.URI;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class StudentRuntime implements AutoCloseable {

    // In-memory secret store used in fixture mode; replaced and removed values are wiped.
    private static final class EphemeralSecretStore implements SecretStore {
        private final Map<String, char[]> values = new ConcurrentHashMap<>();

        public SecretStoreHealth health() {
            return SecretStoreHealth.healthy();
        }

        @Override
        public void write(SecretTarget target, SecretValue secret) {
            // The secret is stored as a copy, and any array it replaces is wiped so the old value
            // does not stay in memory.
            char[] previous = values.put(target.targetName(), secret.copy());
            if (previous != null) {
                Arrays.fill(previous, '\0');
            }
        }

        @Override
        public Optional<SecretValue> read(SecretTarget target) {
            char[] value = values.get(target.targetName());
            return value == null ? Optional.empty() : Optional.of(new SecretValue(value));
        }

        @Override
        public boolean delete(SecretTarget target) {
            char[] removed = values.remove(target.targetName());
            if (removed != null) {
                Arrays.fill(removed, '\0');
            }
            return removed != null;
        }
    }

    /**
     * Delay in seconds before a Slack catch-up sync runs.
     */
    private static final long SLACK_CATCH_UP_DELAY_SECONDS = 65;
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Matches course codes without regard to case: 2 to 8 letters, then an optional space or dash,
     * then 3 or 4 digits and an optional letter. For example "fin 402", "ACC-401" and "MKT401A"
     * all match.
     */
    private static final Pattern COURSE_CODE = Pattern.compile("(?i)\\b([A-Z]{2,8})\\s*[- ]?\\s*(\\d{3,4}[A-Z]?)\\b");

    private final LocalDatabase database;
    private final StudentDataRepository data;
    private final StudentPageService pages = new StudentPageService();
    private final TranslationGate translationGate;
    private final MailGate mailGate;
    private final StudentSettingsService settings;
    private final DailyPlanService dailyPlan;
    private final AssignmentPlanningService assignmentPlanner = new AssignmentPlanningService();
    private final ClassRoutinePlanningService classRoutinePlanner = new ClassRoutinePlanningService();
    private final BlackboardAssignmentCandidateExtractor blackboardAssignments =
            new BlackboardAssignmentCandidateExtractor();
    private final BlackboardGradeCandidateExtractor blackboardGrades = new BlackboardGradeCandidateExtractor();
    private final BlackboardAnnouncementCandidateExtractor blackboardAnnouncements =
            new BlackboardAnnouncementCandidateExtractor();
    private final SlackAssignmentCandidateExtractor slackAssignments = new SlackAssignmentCandidateExtractor();
    private final AcademicMessageInsightService messageInsights = new AcademicMessageInsightService();
    private final IcsScheduleParser icsSchedule = new IcsScheduleParser();
    private final CourseRuleService courseRules;
    private final RiskScenarioService riskScenarios;
    private final MaterialIngestionService materials;
    private final TutorOrchestrator tutor;
    private final CourseStudyService courseStudy;
    private final MistakeReviewService mistakeReview;
    private final ExamSprintService examSprint;
    private final StudyReportService studyReports;
    private final AcademicAgentService academicAgent;
    private final AutonomyRepository autonomyRepository;
    private final AutonomyAcceptanceService autonomyAcceptance;
    /**
     * Owner id used for autonomy work. It is unique for each runtime instance, so two running apps
     * never share the same owner.
     */
    private final String autonomyOwner = "student-app-" + UUID.randomUUID();
    private final G2FakeProviderGateway providers;
    private final AssetCatalogRepository assetCatalog;
    private final StudentWorkspaceRepository workspace;
    private final AcademicChangeRepository academicChanges;
    private final BlackboardCalendarSubscriptionService blackboardCalendar;
    private final RetentionRepository retention;
    private final AppearancePreferencesRepository appearance;
    private final AcademicProfileRepository academicProfiles;
    private volatile AcademicProfile academicProfile;
    private final PlanningPreferencesRepository planningPreferencesRepository;
    private volatile PlanningPreferences planningPreferences;
    private final ClassroomWorkspacePreferencesRepository classroomPreferences;
    private final CourseTerminologyRepository courseTerminology;
    private final TerminologyRepository terminology;
    private final TerminologyUseCases terminologyUseCases;
    private final ClassroomMaterialRepository classroomMaterials;
    private volatile boolean classroomRealtimeProcessing;
    private final AcademicAssetService assetService;
    private final ThreadLocal<ClassroomExecutionPolicy.Route> classroomImportRoute = new ThreadLocal<>();
    private final StagedInputService staging;
    private final ControlledExternalOpenService externalOpen;
    private final ConnectorCoordinator connectors = new ConnectorCoordinator();
    private final SecretStore secrets;
    private final String credentialService;
    private final AtomicInteger fakeTranslationCalls = new AtomicInteger();
    private final AtomicInteger fakeSummaryCalls = new AtomicInteger();
    private volatile boolean fakeSummaryFailure;
    private volatile boolean fixtureSummaryEnabled;
    private final AtomicInteger fakeMailCalls = new AtomicInteger();
    private final Clock clock;
    private final Duration fileTranscriptionTimeout;
    private final boolean fixtureMode;
    private final Path productRoot;
    private final Path assetRoot;
    private final PlainMailStore plainMailStore;
    private final SecureRandom random = new SecureRandom();
    private final SecretTarget assetKeyTarget;
    private final WorkerProcessSupervisor worker = new WorkerProcessSupervisor();
    private final NativeSpeechRuntimeSupervisor nativeSpeech = new NativeSpeechRuntimeSupervisor();
    private boolean workerStartAttempted;
    private final ScheduledExecutorService backgroundSync =
            Executors.newSingleThreadScheduledExecutor(Thread.ofPlatform()
                    .daemon(true).name("academic-background-sync").factory());
    private final Object slackCatchUpLock = new Object();
    private ScheduledFuture<?> slackCatchUp;
    private ScheduledFuture<?> mailSentinelSchedule;
    private final ThreadLocal<List<StudentWorkspaceRepository.ReviewItem>> contactHistoryOverride =
            new ThreadLocal<>();
    private final AtomicBoolean contactWarmupRunning = new AtomicBoolean();
    private final AtomicBoolean planningRefreshDirty = new AtomicBoolean();
    private final AtomicBoolean planningRefreshQueued = new AtomicBoolean();
    private final AtomicInteger planningMaintenanceInvocations = new AtomicInteger();
    private volatile LocalDate lastPlanningRefreshDate;
    private volatile String lastPlanningMaintenanceThread = "";
    private final CopyOnWriteArrayList<Runnable> planningRefreshListeners =
            new CopyOnWriteArrayList<>();
    /**
     * Terminology CSV export starts with a UTF-8 byte-order mark and a header that ends in CRLF,
     * in this column order.
     */
    static final String TERMINOLOGY_CSV_BOM = "\ufeff";
    static final String TERMINOLOGY_CSV_HEADER = "source_term,target_term,domain,status,note,source,hit_count\r\n";
    private static final int MAIL_IDENTITY_VERSION = 2;

    public StudentRuntime(Path productRoot) throws Exception {
        this(productRoot, Clock.systemDefaultZone(), false, Duration.ofMinutes(20));
    }

    StudentRuntime(Path productRoot, Clock clock) throws Exception {
        this(productRoot, clock, true, Duration.ofMinutes(20));
    }

    StudentRuntime(Path productRoot, Clock clock, Duration fileTranscriptionTimeout) throws Exception {
        this(productRoot, clock, true, fileTranscriptionTimeout);
    }

    private StudentRuntime(Path productRoot, Clock clock, boolean fixtureMode) throws Exception {
        this(productRoot, clock, fixtureMode, Duration.ofMinutes(20));
    }

    private StudentRuntime(Path productRoot, Clock clock, boolean fixtureMode,
                           Duration fileTranscriptionTimeout) throws Exception {
        // The timeout must be positive and at most 20 minutes; null, zero, negative or longer
        // values are rejected before any file, database or secret store is touched, so a bad
        // argument leaves nothing open.
        if (fileTranscriptionTimeout == null || fileTranscriptionTimeout.isZero()
                || fileTranscriptionTimeout.isNegative()
                || fileTranscriptionTimeout.compareTo(Duration.ofMinutes(20)) > 0) {
            throw new IllegalArgumentException("file transcription timeout must be between 1 ms and 20 minutes");
        }
        this.clock = clock;
        this.fileTranscriptionTimeout = fileTranscriptionTimeout;
        this.fixtureMode = fixtureMode;
        // Outside fixture mode the root must pass the reliable-storage policy; fixture roots are
        // only made absolute and normalized.
        this.productRoot = fixtureMode
                ? productRoot.toAbsolutePath().normalize()
                : ReliableStoragePolicy.requireAllowed(productRoot, "程序资料库");
        this.secrets = fixtureMode
                ? new EphemeralSecretStore()
                : new WindowsCredentialManagerSecretStore();
        // The credential service name keeps entries for fixture, commercial-beta, candidate and
        // default builds apart, so two builds on one machine never read each other's secrets. The
        // channel property is compared case-insensitively and defaults to the plain name when
        // unset.
        this.credentialService = fixtureMode ? "NorlaTor-Test"
                : "commercial-beta".equalsIgnoreCase(System.getProperty("academic.build.channel", ""))
                ? "NorlaTor-Commercial"
                : "candidate".equalsIgnoreCase(System.getProperty("academic.build.channel", ""))
                ? "NorlaTor-Candidate" : "NorlaTor";
        // Fixture mode uses a separate key name as well as a separate in-memory store, so fixture
        // data is never encrypted with the real master key.
        this.assetKeyTarget = new SecretTarget(credentialService, ProductId.STUDENT,
                "asset", fixtureMode ? "fixture-master-key" : "master-key");
        database = new LocalDatabase(this.productRoot, ProductDefinitions.STUDENT);
        // Opening the database in recovery mode counts as a failed start: the runtime needs a
        // writable store, so it closes the database and rethrows rather than running read-only.
        try {
            if (!database.initialize().join().writable()) {
                throw new IllegalStateException("student database opened in recovery mode: "
                        + database.state().safeReason());
            }
        } catch (RuntimeException | Error initializationFailure) {
            // Any failure while closing is attached as suppressed to the original failure, so the
            // reason the database could not open is the exception the caller sees.
            try {
                database.close();
            } catch (RuntimeException | Error cleanupFailure) {
                initializationFailure.addSuppressed(cleanupFailure);
            }
            throw initializationFailure;
        }
        data = new StudentDataRepository(database, this.productRoot);
        plainMailStore = new PlainMailStore(this.productRoot);
        assetCatalog = new AssetCatalogRepository(database);
        workspace = new StudentWorkspaceRepository(database);
        academicChanges = new AcademicChangeRepository(database);
        retention = new RetentionRepository(database);
        appearance = new AppearancePreferencesRepository(database, ProductId.STUDENT);
        academicProfiles = new AcademicProfileRepository(database, ProductId.STUDENT);
        // The stored profile wins over the built-in default; saving it right away makes sure the
        // default is persisted on first start.
        academicProfile = academicProfiles.load(AcademicProfile.rochesterMsFinance());
        academicProfiles.save(academicProfile);
        blackboardCalendar = new BlackboardCalendarSubscriptionService(secrets,
                new SecretTarget(credentialService, ProductId.STUDENT,
                        "blackboard-calendar", "share-url"),
                new BlackboardCalendarSubscriptionRepository(database),
                icsSchedule, data, this::courseForSchedule,
                academicProfile.academicZone(), clock);
        planningPreferencesRepository = new PlanningPreferencesRepository(database, ProductId.STUDENT);
        // In fixture mode the living zone follows the academic zone so that tests do not depend on
        // the host's time zone.
        ZoneId defaultLivingZone = fixtureMode
                ? academicProfile.academicZone()
                : ZoneId.systemDefault();
        // As with the academic profile, the loaded or default preferences are saved at once so
        // later reads see a stored row.
        planningPreferences = planningPreferencesRepository.load(
                PlanningPreferences.defaults(defaultLivingZone));
        planningPreferencesRepository.save(planningPreferences);
        classroomPreferences = new ClassroomWorkspacePreferencesRepository(database, ProductId.STUDENT);
        courseTerminology = new CourseTerminologyRepository(database, ProductId.STUDENT);
        terminology = new TerminologyRepository(database);
        terminology.seed(TerminologySeedCatalog.defaults());
        terminologyUseCases = new TerminologyUseCases(terminology);
        classroomMaterials = new ClassroomMaterialRepository(database);

        if (!fixtureMode && !commercialEdition()) {
            migrateLegacyDashscopeCredential();
        }
        // The inbox course is saved on every start so unfiled material always has a course to land
        // in.
        data.save(new Course("course-inbox", "local-personal", "INBOX", "未归档资料"));
        for (Object[] profile : List.of(
                new Object[]{"connector-local-mail", ConnectorPort.Kind.LOCAL_MAIL, "本地 MSG/EML"},
                new Object[]{"connector-graph", ConnectorPort.Kind.GRAPH, "Microsoft Graph"},
                new Object[]{"connector-gmail", ConnectorPort.Kind.GMAIL, "Gmail"},
                new Object[]{"connector-imap", ConnectorPort.Kind.IMAP, "IMAP"},
                new Object[]{"connector-blackboard", ConnectorPort.Kind.BLACKBOARD, "Blackboard"},
                new Object[]{"connector-calendar", ConnectorPort.Kind.GOOGLE_CALENDAR, "Google NorlaTor 日历"},
                new Object[]{"connector-slack", ConnectorPort.Kind.SLACK, "Slack 课程消息"}
        )) {
            // Each connector profile is created here if absent; the loop runs on every start, so
            // ensureConnector has to tolerate an existing row.
            workspace.ensureConnector((String) profile[0], (ConnectorPort.Kind) profile[1], (String) profile[2]);
        }
        assetRoot = configuredAssetRoot(this.productRoot, fixtureMode);
        EncryptedAssetStore encryptedAssets = new EncryptedAssetStore(assetRoot,
                secrets, assetKeyTarget, random);
        staging = new StagedInputService(productRoot.resolve("cache/staged-inputs"),
                encryptedAssets, random);
        externalOpen = new ControlledExternalOpenService(staging);
        assetService = new AcademicAssetService(assetRoot, assetCatalog,
                encryptedAssets, staging, new SafeDocumentProcessor(), clock,
                this::processMultimodal);
        // Connectors are restored only after staging and the asset service exist, since the
        // restore methods may depend on them.
        restoreGoogleConnector(ConnectorPort.Kind.GMAIL);
        restoreGoogleConnector(ConnectorPort.Kind.GOOGLE_CALENDAR);
        restoreGraphConnector();
        restoreImapConnector();
        restoreLocalMailConnector();
        restoreBlackboardConnector();
        restoreSlackConnector();
        // Each maintenance marker is claimed once per database, so these one-off steps run at most
        // once, and never in fixture mode. This one clears stored Blackboard auto-login with an
        // empty user name and password.
        if (!fixtureMode && workspace.claimMaintenanceMarker("blackboard-browser-login-only-v1")) {
            configureBlackboardAutoLogin("", new char[0], false);
        }
        // Clearing the cursors makes each mail connector read its mail again from the beginning on
        // the next sync. The three markers below do the same thing for separate rollouts, so a
        // database that has missed several of them is reset by each marker only once.
        if (!fixtureMode && workspace.claimMaintenanceMarker("mail-visible-ingestion-v2")) {
            for (String connectorId : List.of("connector-local-mail", "connector-graph",
                    "connector-gmail", "connector-imap")) {
                workspace.clearConnectorCursor(connectorId);
            }
        }
        if (!fixtureMode && workspace.claimMaintenanceMarker("mail-commercial-workflow-v1")) {
            for (String connectorId : List.of("connector-local-mail", "connector-graph",
                    "connector-gmail", "connector-imap")) {
                workspace.clearConnectorCursor(connectorId);
            }
        }
        if (!fixtureMode && workspace.claimMaintenanceMarker("mail-workbench-v2")) {
            for (String connectorId : List.of("connector-local-mail", "connector-graph",
                    "connector-gmail", "connector-imap")) {
                workspace.clearConnectorCursor(connectorId);
            }
        }

        // The fake provider gateway exists only in fixture mode; in normal mode this field is
        // null.
        providers = fixtureMode ? new G2FakeProviderGateway(database,
                productRoot.resolve("cache/g2-fake-provider"), clock) : null;
        StudentFeaturePreferencesRepository preferences =
                new StudentFeaturePreferencesRepository(database);
        StudentFeaturePreferences initial = preferences.load();
        translationGate = new TranslationGate(initial.translationEnabled());
        mailGate = new MailGate(initial.mailEnabled());
        settings = new StudentSettingsService(preferences, translationGate, mailGate);
        dailyPlan = new DailyPlanService(data);
        courseRules = new CourseRuleService(data);
        riskScenarios = new RiskScenarioService(data, clock);
        materials = new MaterialIngestionService(data, clock);
        tutor = new TutorOrchestrator(new AcademicIntegrityPolicy(),
                new CitationPolicy(), this::generateTutorOutput);
        LearningLoopRepository learningLoop = new LearningLoopRepository(database);
        courseStudy = new CourseStudyService(learningLoop, this::tutorWithDashscope, clock);
        mistakeReview = new MistakeReviewService(learningLoop, clock);
        examSprint = new ExamSprintService(clock);
        studyReports = new StudyReportService(learningLoop, clock);
        academicAgent = new AcademicAgentService(learningLoop, clock);
        autonomyRepository = new AutonomyRepository(database);
        autonomyAcceptance = new AutonomyAcceptanceService(autonomyRepository, clock);
        // The autonomy run is started or resumed using the injected clock, so tests can control
        // its start time.
        autonomyRepository.beginOrResume(Instant.now(clock));

        // Background work starts last, after every repository and service it uses has been
        // assigned. The mail sentinel follows the stored notification interval.
        scheduleMailSentinel(notificationPreferences().intervalMinutes(), false);
        // Maintenance is delayed 30 seconds to keep it off the startup path. Mail normalization
        // and exact-duplicate removal run before semantic backlog processing so that the backlog
        // sees cleaned candidates. The network sync is skipped in fixture mode.
        backgroundSync.schedule(() -> {
            backfillMailReviewNormalization();
            deduplicateExactLocalMailCandidates();
            if (!fixtureMode) runBackgroundSync();
            runAutomaticMailSemanticBacklog();
            runRetentionMaintenance();
        }, 30, TimeUnit.SECONDS);
        if (!fixtureMode) {
            // Contact warm-up and the first planning refresh are skipped in fixture mode, so tests
            // trigger them explicitly.
            backgroundSync.schedule(this::warmContactMemoriesSafely, 2, TimeUnit.SECONDS);
        }
        if (!fixtureMode) planningStateChanged();
    }

    public StudentPageService pages() {
        return pages;
    }

    public StudentFeaturePreferences settings() {
        return settings.current();
    }

    public AppearancePreferences appearance() throws Exception {
        return appearance.load(DensityMode.STANDARD, false);
    }

    public AcademicProfile academicProfile() {
        return academicProfile;
    }

    public java.util.Optional<URI> preferredBlackboardBaseUri() {
        // An https base URI configured on the Blackboard connector takes precedence. Empty or "{}"
        // configs, URIs that fail to parse, non-https URIs and URIs without a host are skipped.
        java.util.Optional<URI> configured = connectorProfiles().stream()
                .filter(profile -> profile.kind() == ConnectorPort.Kind.BLACKBOARD)
                .map(StudentWorkspaceRepository.ConnectorProfile::nonSecretConfigJson)
                .filter(value -> value != null && !value.isBlank() && !"{}".equals(value.strip()))
                .flatMap(value -> {
                    try {
                        return Stream.of(URI.create(jsonValue(value, "baseUri")));
                    } catch (Exception invalid) {
                        return Stream.empty();
                    }
                })
                .filter(uri -> "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null)
                .findFirst();
        if (configured.isPresent()) return configured;
        // Only letters and digits are kept before comparing, so "University of Rochester" and
        // "university-of-rochester" both match the built-in host below.
        String id = academicProfile.institutionId().replaceAll("[^A-Za-z0-9]", "").toLowerCase();
        String name = academicProfile.institutionName().replaceAll("[^A-Za-z0-9]", "").toLowerCase();
        if (!id.equals("rochester") && !name.equals("universityofrochester")) {
            return java.util.Optional.empty();
        }
        // Built-in Blackboard host for the Rochester profile.
        return java.util.Optional.of(URI.create("https://learn.rochester.edu/"));
    }

    public PlanningPreferences planningPreferences() {
        return planningPreferences;
    }

    /**
     * Save first, then publish: if the save throws, the in-memory profile and listeners stay
     * unchanged. This method is synchronized so two concurrent updates cannot save one value and
     * keep the other in memory.
     */
    public synchronized void updateAcademicProfile(AcademicProfile profile) {
        academicProfiles.save(profile);
        academicProfile = profile;
        planningStateChanged();
    }

    /**
     * Same order and locking as the profile update, applied to the planning preferences.
     */
    public synchronized void updatePlanningPreferences(PlanningPreferences preferences) {
        planningPreferencesRepository.save(preferences);
        planningPreferences = preferences;
        planningStateChanged();
    }

    public void updateAppearance(AppearancePreferences preferences) {
        appearance.save(preferences);
    }

    public void updateSettings(StudentFeaturePreferences preferences) {
        // The mail setting is read before the update, so connectors are cancelled only when mail
        // goes from on to off and not on every save.
        boolean stoppingMail = settings.current().mailEnabled() && !preferences.mailEnabled();
        settings.update(preferences);
        if (stoppingMail) {
            for (ConnectorPort.Kind kind : List.of(ConnectorPort.Kind.LOCAL_MAIL,
                    ConnectorPort.Kind.GRAPH, ConnectorPort.Kind.GMAIL,
                    ConnectorPort.Kind.IMAP)) {
                // Only the mail connector kinds are cancelled; Blackboard, calendar and Slack keep
                // running.
                connectors.connector(kind).ifPresent(ConnectorPort::cancel);
            }
        }
    }

}
