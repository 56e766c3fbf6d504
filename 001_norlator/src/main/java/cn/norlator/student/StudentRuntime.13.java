package cn.norlator.student;

import cn.norlator.connectors.BlackboardConnector;
import cn.norlator.connectors.CredentialSecretProvider;
import cn.norlator.connectors.LocalMailConnector;
import cn.norlator.connectors.OAuthTokenProvider;
import cn.norlator.connectors.ReadOnlyImapConnector;
import cn.norlator.connectors.SlackConnector;
import cn.norlator.core.ProductId;
import cn.norlator.core.ReliableStoragePolicy;
import cn.norlator.core.provider.ProviderCapability;
import cn.norlator.core.security.SecretStore;
import cn.norlator.core.security.SecretTarget;
import cn.norlator.core.security.SecretValue;
import cn.norlator.core.student.CancellableFeatureWork;
import cn.norlator.core.student.Citation;
import cn.norlator.core.student.CitationLabel;
import cn.norlator.core.student.CitedSentence;
import cn.norlator.core.student.ConnectorCoordinator;
import cn.norlator.core.student.ConnectorPort;
import cn.norlator.core.student.IntegrityClassification;
import cn.norlator.core.student.MailGate;
import cn.norlator.core.student.RemoteOperationPolicy;
import cn.norlator.core.student.StudentPageService;
import cn.norlator.core.student.StudentSettingsService;
import cn.norlator.core.student.TutorAnswer;
import cn.norlator.core.student.TutorModelOutput;
import cn.norlator.core.student.TutorOrchestrator;
import cn.norlator.core.student.TutorRequest;
import cn.norlator.core.student.TutorSegment;
import cn.norlator.core.student.TutorSupportKind;
import cn.norlator.infrastructure.provider.G2FakeProviderGateway;
import cn.norlator.store.AssetCatalogRepository;
import cn.norlator.store.ClassroomMaterialRepository;
import cn.norlator.store.LocalDatabase;
import cn.norlator.store.StudentDataRepository;
import cn.norlator.store.StudentWorkspaceRepository;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public final class StudentRuntime implements AutoCloseable {
    private final LocalDatabase database;
    private final StudentDataRepository data;
    private final StudentPageService pages = new StudentPageService();
    private final MailGate mailGate;
    private final StudentSettingsService settings;
    private final TutorOrchestrator tutor;
    private final G2FakeProviderGateway providers;
    private final AssetCatalogRepository assetCatalog;
    private final StudentWorkspaceRepository workspace;
    private final ClassroomMaterialRepository classroomMaterials;
    private final ConnectorCoordinator connectors = new ConnectorCoordinator();
    private final SecretStore secrets;
    private final String credentialService;
    private final AtomicInteger fakeTranslationCalls = new AtomicInteger();
    private final AtomicInteger fakeMailCalls = new AtomicInteger();
    private final Clock clock;
    private final boolean fixtureMode;
    private final Path productRoot;

    private final class FakeMailWork implements CancellableFeatureWork {
        private final String id;

        private FakeMailWork(String id) {
            this.id = id;
        }

        @Override
        public String id() {
            return id;
        }

        @Override
        public void start() {
            fakeMailCalls.incrementAndGet();
        }

        @Override
        public void cancel() {
        }
    }

    private void migrateLegacyDashscopeCredential() {
        // Runs at most once in effect, because an existing DashScope secret stops the migration
        // before any file is read.
        if (secrets.exists(dashscopeTarget())) {
            return;
        }
        Path oldEnv = Path.of(System.getProperty("user.home"),
                "AppData", "Local", "NorlaTor", "preupdate_20260823_1455", ".env");
        if (!Files.isRegularFile(oldEnv)) {
            return;
        }
        try {
            for (String line : Files.readAllLines(oldEnv, StandardCharsets.UTF_8)) {
                line = line.strip();
                if (!line.startsWith("DASHSCOPE_API_KEY=")) {
                    continue;
                }
                String raw = line.substring("DASHSCOPE_API_KEY=".length()).strip();
                // Strips one pair of matching surrounding quotes, so "abcdefgh" in double quotes
                // and 'abcdefgh' in single quotes both become abcdefgh.
                if ((raw.startsWith("\"") && raw.endsWith("\"")) || (raw.startsWith("'") && raw.endsWith("'"))) {
                    raw = raw.substring(1, raw.length() - 1);
                }
                char[] key = raw.toCharArray();
                try {
                    // Keys shorter than 8 characters are skipped but still end the scan, because
                    // only the first DASHSCOPE_API_KEY line is considered.
                    if (key.length >= 8) {
                        persistDashscope(key, URI.create("https://dashscope.aliyuncs.com/compatible-mode/v1"), "北京");
                        saveMetadata("dashscope.legacy_migrated", "true");
                    }
                } finally {
                    // The key array is always zero-filled, whether persisting succeeds or throws.
                    Arrays.fill(key, '\0');
                }
                return;
            }
        } catch (Exception failure) {
            StartupDiagnostics.record(failure);
        }
    }

    private Optional<String> metadata(String key) {
        try {
            return database.read(connection -> {
                try (PreparedStatement query = connection.prepareStatement(
                        "SELECT value FROM app_metadata WHERE key=?")) {
                    query.setString(1, key);
                    try (ResultSet rows = query.executeQuery()) {
                        return rows.next() ? Optional.of(rows.getString(1)) : Optional.empty();
                    }
                }
            });
        } catch (Exception unavailable) {
            return Optional.empty();
        }
    }

    private void saveMetadata(String key, String value) {
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "INSERT INTO app_metadata(key,value,updated_at) VALUES (?,?,CURRENT_TIMESTAMP)\n"
                            + "ON CONFLICT(key) DO UPDATE SET value=excluded.value, updated_at=CURRENT_TIMESTAMP\n")) {
                statement.setString(1, key);
                statement.setString(2, value);
                statement.executeUpdate();
            }
            return null;
        }).join();
    }

    public boolean requestMailRefresh() {
        if (!settings.current().mailEnabled()) {
            return false;
        }
        if (!fixtureMode) {
            // Outside fixture mode, true means at least one sync was attempted, not that any
            // succeeded. A failure on one connector does not stop the others.
            boolean attempted = false;
            for (StudentWorkspaceRepository.ConnectorProfile connector : connectorProfiles()) {
                boolean mailConnector = connector.kind() == ConnectorPort.Kind.LOCAL_MAIL
                        || connector.kind() == ConnectorPort.Kind.GRAPH
                        || connector.kind() == ConnectorPort.Kind.GMAIL
                        || connector.kind() == ConnectorPort.Kind.IMAP;
                // A connector is synced only when it is a mail kind, enabled, GRANTED in the
                // stored profile, and actually registered with the coordinator.
                if (mailConnector && connector.enabled()
                        && ConnectorPort.PermissionState.GRANTED.name().equals(connector.permissionState())
                        && !connectors.connector(connector.kind()).isEmpty()) {
                    attempted = true;
                    try { syncConnector(connector.kind()); } catch (Exception failure) {
                        StartupDiagnostics.record(failure);
                    }
                }
            }
            return attempted;
        }
        FakeMailWork work = new FakeMailWork("mail-" + UUID.randomUUID());
        // In fixture mode the fake work is dispatched and then completed at once. fakeMailCalls is
        // incremented only if the gate actually starts the work.
        if (!mailGate.dispatchNow(work, RemoteOperationPolicy.approved())) {
            return false;
        }
        mailGate.complete(work.id());
        return true;
    }

    private TutorModelOutput generateTutorOutput(TutorRequest request, IntegrityClassification classification) {
        TutorSupportKind kind = classification == IntegrityClassification.NON_GRADED_LEARNING
                ? TutorSupportKind.EXPLANATION : TutorSupportKind.SCAFFOLD;
        String response;
        // With a provider gateway present, the route is exercised, but the reply is a fixed text
        // chosen by classification and no model is called.
        if (providers != null) {
            providers.route("tutor-" + UUID.randomUUID(), ProviderCapability.TEXT_TUTOR, "tutor", true);
            response = classification == IntegrityClassification.NON_GRADED_LEARNING
                    ? "先明确核心概念，再结合当前页面内容逐步解释。"
                    : "先核对题目条件和你的草稿，再指出一个最需要修正的步骤。";
        } else {
            try {
                response = withPrimaryAiSecret((client, key) -> client.tutor(key, request.pageContext(),
                        request.courseId(), request.prompt(), request.userDraft(),
                        classification != IntegrityClassification.NON_GRADED_LEARNING));
            } catch (Exception unavailable) {
                String message = unavailable.getMessage();
                // A blank or null failure message is replaced with a generic retry message, so the
                // user always sees some text.
                throw new IllegalStateException(message == null || message.isBlank()
                        ? "Tutor 暂时无法连接，请稍后重试" : message, unavailable);
            }
        }
        return new TutorModelOutput(tutorSegments(response, kind));
    }

    private static List<TutorSegment> tutorSegments(String response, TutorSupportKind kind) {
        String text = response == null ? "" : response.strip();
        if (text.isBlank()) throw new IllegalStateException("Tutor 没有返回可用内容");
        ArrayList<TutorSegment> segments = new ArrayList<>();
        int index = 0;
        // Split long replies into chunks, preferring to break at a paragraph boundary.
        while (index < text.length()) {
            // Chunks hold at most 3,800 characters. For an 8,000-character reply with no blank
            // lines, the cuts fall at 3,800 and 7,600, giving three segments.
            int next = Math.min(text.length(), index + 3_800);
            if (next < text.length()) {
                // lastIndexOf searches backward from next, so the break is the last blank line at
                // or before the hard limit.
                int paragraph = text.lastIndexOf("\n\n", next);
                // Only break at a blank line that lies more than 800 characters past the chunk
                // start, so a paragraph break near the start cannot produce a tiny chunk.
                // Otherwise the hard 3,800 cut is kept.
                if (paragraph > index + 800) next = paragraph;
            }
            // Leading whitespace was already skipped, and strip here trims the trailing side, so
            // no segment starts or ends with the paragraph gap.
            String chunk = text.substring(index, next).strip();
            if (!chunk.isBlank()) {
                segments.add(new TutorSegment(kind, new CitedSentence(chunk,
                        new Citation(CitationLabel.AI_INFERENCE, null, ""))));
            }
            index = next;
            while (index < text.length() && Character.isWhitespace(text.charAt(index))) index++;
        }
        // The result is never empty, because a blank reply is rejected above and any non-blank
        // text yields at least one non-blank chunk.
        return List.copyOf(segments);
    }

    public TutorAnswer askTutor(String pageContext, String prompt, boolean graded,
                                String draft) {
        return askTutor(pageContext, "course-inbox", prompt, graded, draft);
    }

    public TutorAnswer askTutor(String requestedPageContext, String requestedCourseId, String prompt,
                                boolean graded, String draft) {
        Instant now = Instant.now(clock);
        String sessionPageContext = normalizeTutorPageContext(requestedPageContext);
        // One session per page context, so repeated questions on the same page append to the same
        // session. Unknown pages all map to "today".
        String sessionId = "session-personal-" + sessionPageContext;
        String courseId = requestedCourseId == null || requestedCourseId.isBlank()
                ? "course-inbox" : requestedCourseId;
        data.saveTutorSession(sessionId, courseId, sessionPageContext, now);
        TutorAnswer answer = tutor.answer(new TutorRequest("tutor-" + UUID.randomUUID(), courseId,
                sessionPageContext, prompt, draft, graded));
        String tutorText = answer.segments().stream()
                .map(segment -> segment.content().sentence())
                .filter(content -> content != null && !content.isBlank())
                .collect(Collectors.joining("\n\n"));
        data.saveTutorTurn("turn-" + UUID.randomUUID(), sessionId, "USER",
                answer.classification().name(), prompt, now, false);
        // Both turns share the same timestamp. The tutor turn stores the joined segment text with
        // blank lines between segments.
        data.saveTutorTurn("turn-" + UUID.randomUUID(), sessionId, "TUTOR",
                answer.classification().name(), tutorText, now, answer.modelOutputReplaced());
        return answer;
    }

    private String normalizeTutorPageContext(String requested) {
        String value = requested == null ? "" : requested.strip();
        return pages.navigation().stream().anyMatch(page -> page.id().equals(value)) ? value : "today";
    }

    public int fakeTranslationCallCount() {
        return fakeTranslationCalls.get();
    }

    public int fakeMailCallCount() {
        return fakeMailCalls.get();
    }

    public int schemaVersion() {
        return database.state().schemaVersion();
    }

    public void configureLocalMail(Path directory, boolean enabled) {
        Path allowed = ReliableStoragePolicy.requireAllowed(directory, "本地邮件目录");
        LocalMailConnector connector = new LocalMailConnector("connector-local-mail", allowed);
        connectors.register(connector, enabled);
        workspace.configureConnector(connector.id(), enabled, connector.permissionState().name(),
                "{\"directory\":\"" + allowed.toString().replace("\\", "\\\\") + "\"}");
    }

    public synchronized void configureBlackboard(URI baseUri, boolean enabled) {
        workspace.ensureConnector("connector-blackboard", ConnectorPort.Kind.BLACKBOARD, "Blackboard");
        ConnectorPort existing = connectors.connector(ConnectorPort.Kind.BLACKBOARD).orElse(null);
        // Same base URI: the connector and its browser state are kept, and only the enabled flag
        // and the stored config are refreshed.
        if (existing instanceof BlackboardConnector blackboard && blackboard.configuredFor(baseUri)) {
            if (connectors.enabled(ConnectorPort.Kind.BLACKBOARD) != enabled) {
                connectors.setEnabled(ConnectorPort.Kind.BLACKBOARD, enabled);
            }
            workspace.configureConnector(blackboard.id(), enabled, blackboard.permissionState().name(),
                    blackboardConfig(baseUri, blackboardAutoLoginConfigured()));
            return;
        }
        BlackboardConnector connector = new BlackboardConnector("connector-blackboard", baseUri,
                database.databasePath().getParent().resolve("browser/blackboard-profile"));
        connectors.register(connector, enabled);
        // A newly created connector is recorded as AUTHORIZING, because the user has not logged in
        // through the browser yet.
        workspace.configureConnector(connector.id(), enabled, ConnectorPort.PermissionState.AUTHORIZING.name(),
                blackboardConfig(baseUri, blackboardAutoLoginConfigured()));
    }

    public void attachClassroomMaterial(String sessionId, String courseId, String assetId) {
        classroomMaterials.attach(sessionId, courseId, assetId);
    }

    public void attachClassroomMaterials(String sessionId, String courseId, List<String> assetIds) {
        classroomMaterials.attachAll(sessionId, courseId, assetIds);
    }

    public void attachSelectedClassroomMaterials(String sessionId, String courseId, List<String> assetIds) {
        classroomMaterials.attachSelectedAll(sessionId, courseId, assetIds);
    }

    public void moveClassroomMaterials(String fromSessionId, String toSessionId, String courseId,
                                       List<String> assetIds) {
        classroomMaterials.moveAll(fromSessionId, toSessionId, courseId, assetIds);
    }

    public void clearClassroomMaterials(String sessionId, String courseId) {
        classroomMaterials.clear(sessionId, courseId);
    }

    public List<String> classroomMaterialAssetIds(String sessionId, String courseId) {
        try {
            return classroomMaterials.allowedAssetIds(sessionId, courseId);
        } catch (Exception failed) {
            throw new IllegalStateException("本课堂课件范围读取失败", failed);
        }
    }

    public void attachReadyCourseMaterials(String sessionId, String courseId) {
        classroomMaterials.attachReadyCourseMaterials(sessionId, courseId);
    }

    public List<AssetCatalogRepository.SearchHit> searchClassroomMaterials(String sessionId, String courseId,
                                                                           String query, int limit) {
        try {
            // An empty scope returns no hits rather than falling back to a course-wide search. Any
            // failure is rethrown, so a broken scope read never widens the search.
            Set<String> scope = Set.copyOf(classroomMaterialAssetIds(sessionId, courseId));
            if (scope.isEmpty()) return List.of();
            // Ask the catalog for at least 30 hits so the scope filter still has material left
            // after dropping assets outside this session. The final size is then clamped to 1..6,
            // so a limit of 0 still returns one hit and a limit of 50 returns six.
            return assetCatalog.searchPartsForCourse(courseId, query, Math.max(limit, 30)).stream()
                    .filter(hit -> scope.contains(hit.assetId()))
                    .limit(Math.max(1, Math.min(limit, 6)))
                    .toList();
        } catch (Exception failed) {
            throw new IllegalStateException("本课堂课件检索失败；已拒绝改用全局搜索", failed);
        }
    }

    public boolean blackboardAutoLoginConfigured() {
        boolean enabled = connectorProfiles().stream()
                .filter(profile -> profile.kind() == ConnectorPort.Kind.BLACKBOARD)
                .map(StudentWorkspaceRepository.ConnectorProfile::nonSecretConfigJson)
                .anyMatch(config -> jsonBoolean(config, "autoLogin", false));
        // Auto-login is reported only when a profile flag says so and both secrets exist. After
        // configureBlackboardAutoLogin has run, this is always false.
        return enabled && secrets.exists(blackboardUsernameTarget()) && secrets.exists(blackboardPasswordTarget());
    }

    public void configureBlackboardAutoLogin(String username, char[] password, boolean requested) {
        // Read the base URI before deleting secrets, so the non-secret config can be rewritten
        // with autoLogin off. Any stored username and password are always deleted, even when the
        // request is rejected.
        Optional<URI> base = preferredBlackboardBaseUri();
        secrets.delete(blackboardUsernameTarget());
        secrets.delete(blackboardPasswordTarget());
        base.ifPresent(uri -> updateBlackboardNonSecretConfig(uri, false));
        if (requested) {
            throw new IllegalArgumentException("Blackboard 只支持在官方浏览器中自行登录；专用浏览器会保留登录状态，但学业助手不保存账号密码");
        }
    }

    public void configureImap(String host, int port, String username, char[] credential, boolean oauth) {
        if (host == null || host.isBlank() || username == null || username.isBlank()
                || credential == null || credential.length == 0) {
            throw new IllegalArgumentException("IMAP 配置不完整");
        }
        SecretTarget target = new SecretTarget(credentialService, ProductId.STUDENT, "imap", "primary-credential");
        // try-with-resources closes the SecretValue right after the write.
        try (SecretValue secret = new SecretValue(credential)) {
            secrets.write(target, secret);
        }
        ReadOnlyImapConnector connector = new ReadOnlyImapConnector("connector-imap", host.strip(), port,
                username.strip(), new CredentialSecretProvider(secrets, target), oauth);
        connectors.register(connector, true);
        workspace.configureConnector(connector.id(), true, ConnectorPort.PermissionState.GRANTED.name(),
                "{\"host\":\"" + host.strip() + "\",\"port\":" + port + ",\"username\":\""
                        + username.strip().replace("\"", "") + "\",\"oauth\":" + oauth + "}");
    }

    public void verifyAndConfigureImap(String host, int port, String username, char[] credential, boolean oauth)
            throws Exception {
        if (host == null || host.isBlank() || username == null || username.isBlank()
                || credential == null || credential.length == 0) {
            throw new IllegalArgumentException("IMAP 配置不完整");
        }
        // The probe gets its own copy of the credential, so closing it, which zero-fills the copy,
        // leaves the caller's array intact for configureImap.
        char[] verificationCopy = Arrays.copyOf(credential, credential.length);
        ReadOnlyImapConnector verifier = new ReadOnlyImapConnector("connector-imap-probe", host.strip(), port,
                username.strip(), new OAuthTokenProvider() {
                    @Override public String accessToken() { return new String(verificationCopy); }
                    @Override public void close() { Arrays.fill(verificationCopy, '\0'); }
                }, oauth);
        // The probe is always closed. If verification throws, nothing is stored and no connector
        // is registered.
        try { verifier.verify(Duration.ofSeconds(20)); } finally { verifier.close(); }
        configureImap(host, port, username, credential, oauth);
    }

    public void configureSlack(char[] token) throws Exception {
        // Length of at least 12 is checked before indexing, so reading token[0..2] cannot go out
        // of bounds. Only tokens starting with "xox" are accepted.
        if (token == null || token.length < 12 || token[0] != 'x' || token[1] != 'o' || token[2] != 'x') {
            throw new IllegalArgumentException("Slack token 格式不正确");
        }
        SecretTarget target = slackTarget();
        try (SecretValue secret = new SecretValue(token)) {
            secrets.write(target, secret);
        }
        SlackConnector connector = new SlackConnector("connector-slack", new CredentialSecretProvider(secrets, target));
        try {
            connector.verify(Duration.ofSeconds(30));
            connectors.register(connector, true);
            workspace.configureConnector(connector.id(), true, ConnectorPort.PermissionState.GRANTED.name(),
                    "{\"scopes\":\"channels:read,channels:history,groups:read,groups:history,files:read\",\"writePermission\":false}");
        } catch (Exception failed) {
            connector.close();
            secrets.delete(target);
            workspace.configureConnector("connector-slack", false, ConnectorPort.PermissionState.DENIED.name(),
                    "{\"scopes\":\"channels:read,channels:history,groups:read,groups:history,files:read\",\"writePermission\":false}");
            throw failed;
        }
    }

    boolean claimBlackboardFirstLaunch() {
        // An install counts as existing if the dedicated browser profile folder is present or a
        // stored Blackboard profile already carries a baseUri. Such installs never report a first
        // launch, even on the first call.
        boolean existingInstallation = Files.isDirectory(productRoot.resolve("browser/blackboard-profile"))
                || connectorProfiles().stream().anyMatch(profile -> profile.kind() == ConnectorPort.Kind.BLACKBOARD
                && profile.nonSecretConfigJson() != null && profile.nonSecretConfigJson().contains("\"baseUri\""));
        // The marker file can only be created once, so only the first call can report a first launch.
        Path marker = productRoot.resolve("blackboard-first-open.done");
        try {
            // CREATE_NEW fails when the marker exists, which makes this an atomic one-time claim
            // across calls and restarts. Any other IO failure is also treated as already claimed.
            Files.writeString(marker, "first-open-handled", StandardOpenOption.CREATE_NEW);
            return !existingInstallation;
        } catch (IOException ignored) {
            return false;
        }
    }

    public BlackboardConnector.LoginLaunchReceipt openBlackboardLogin() {
        // The claim result is ignored here. The call is only made so the marker gets written when
        // the login window is opened.
        claimBlackboardFirstLaunch();
        try {
            if (!(connectors.connector(ConnectorPort.Kind.BLACKBOARD).orElse(null) instanceof BlackboardConnector)) {
                // Registers a connector only when none of the Blackboard type is present.
                // configureBlackboard is synchronized, and it reuses an existing connector for the
                // same base URI.
                configureBlackboard(preferredBlackboardBaseUri().orElse(URI.create("https://learn.rochester.edu/")), true);
            }
            ConnectorPort connector = connector(ConnectorPort.Kind.BLACKBOARD);
            if (!(connector instanceof BlackboardConnector blackboard)) {
                throw new IllegalStateException("BLACKBOARD_CONNECTOR_NOT_READY");
            }
            return blackboard.openForUserLogin();
        } catch (Exception failed) {
            throw new IllegalStateException("Blackboard 登录窗口无法打开", failed);
        }
    }
}
