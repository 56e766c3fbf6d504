package cn.norlator.student;

import cn.norlator.connectors.BlackboardConnector;
import cn.norlator.connectors.CredentialSecretProvider;
import cn.norlator.connectors.GmailConnector;
import cn.norlator.connectors.GoogleCredentialTokenProvider;
import cn.norlator.connectors.GoogleDesktopOAuthClient;
import cn.norlator.connectors.GraphCredentialTokenProvider;
import cn.norlator.connectors.GraphInteractiveAuthorizer;
import cn.norlator.connectors.GraphMailConnector;
import cn.norlator.connectors.LocalMailConnector;
import cn.norlator.connectors.OAuthTokenProvider;
import cn.norlator.connectors.ReadOnlyImapConnector;
import cn.norlator.core.ProductId;
import cn.norlator.core.ReliableStoragePolicy;
import cn.norlator.core.security.SecretStore;
import cn.norlator.core.security.SecretTarget;
import cn.norlator.core.security.SecretValue;
import cn.norlator.core.student.AcademicProfile;
import cn.norlator.core.student.Assessment;
import cn.norlator.core.student.ConnectorCoordinator;
import cn.norlator.core.student.ConnectorPort;
import cn.norlator.core.student.Course;
import cn.norlator.core.student.CourseRuleVersion;
import cn.norlator.core.student.GradeObservation;
import cn.norlator.core.student.LearningAsset;
import cn.norlator.core.student.RiskScenario;
import cn.norlator.infrastructure.processing.AcademicAssetService;
import cn.norlator.store.LocalDatabase;
import cn.norlator.store.StudentDataRepository;
import cn.norlator.store.StudentWorkspaceRepository;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class StudentRuntime implements AutoCloseable {
  /**
   * Matches a 2 to 8 letter prefix and a 3 to 4 digit number with an optional letter suffix,
   * case-insensitively; "cs-101a" becomes "CS 101A" after courseCode upper-cases it.
   */
  private static final Pattern COURSE_CODE = Pattern.compile(
      "(?i)\\b([A-Z]{2,8})\\s*[- ]?\\s*(\\d{3,4}[A-Z]?)\\b");

  private final LocalDatabase database;
  private final StudentDataRepository data;
  private final BlackboardGradeCandidateExtractor blackboardGrades = new BlackboardGradeCandidateExtractor();
  private final StudentWorkspaceRepository workspace;
  private volatile AcademicProfile academicProfile;
  private final AcademicAssetService assetService;
  private final ConnectorCoordinator connectors = new ConnectorCoordinator();
  private final SecretStore secrets;
  private final String credentialService;

  public record GradingSnapshot(Course course, CourseRuleVersion rule,
                                List<Assessment> assessments,
                                Map<String, StudentDataRepository.GradeRecord> latestGrades,
                                RiskScenario risk) {
    public GradingSnapshot {
      assessments = List.copyOf(assessments);
      latestGrades = Map.copyOf(latestGrades);
    }
  }

  private AutoGradeResult ingestBlackboardGradePage(ConnectorPort.SourceItem item)
      throws Exception {
    List<BlackboardGradeCandidateExtractor.Candidate> candidates = blackboardGrades.extract(item);
    if (candidates.isEmpty()) {
      return new AutoGradeResult(0, 0);
    }
    String visibleText = blackboardGrades.visibleText(item).orElseThrow();
    byte[] bytes = visibleText.getBytes(StandardCharsets.UTF_8);
    String contentHash = HexFormat.of().formatHex(
        MessageDigest.getInstance("SHA-256").digest(bytes));
    // Only pages whose visible text hashes (SHA-256, hex) to the connector's reported source hash
    // are ingested; on mismatch the candidates are counted but nothing is stored, so the page text
    // and the hash always agree.
    if (!contentHash.equalsIgnoreCase(item.sourceHash())) {
      return new AutoGradeResult(candidates.size(), 0);
    }
    String courseId = ensureBlackboardCourse(candidates.getFirst().course());
    // The snapshot id joins the source id and content hash, so each distinct page version becomes
    // its own learning asset and a repeat read reuses the asset found below.
    String stableSnapshotId = item.stableSourceId() + ":" + item.sourceHash()
        + ":visible-page";
    LearningAsset source = learningAssets().stream()
        .filter(asset -> stableSnapshotId.equals(asset.stableSourceId()))
        .findFirst().orElse(null);
    if (source == null) {
      source = assetService.importStream(courseId, "CONNECTOR_BLACKBOARD_GRADE",
          stableSnapshotId, "blackboard-visible-grades-"
              + item.sourceHash().substring(0, 12) + ".txt", "text/plain",
          new ByteArrayInputStream(bytes), 64L * 1024L).asset();
    }
    GradingSnapshot snapshot = gradingSnapshots().stream()
        .filter(value -> value.course().id().equals(courseId)).findFirst().orElse(null);
    // Without a grading snapshot for the course there are no assessments to match against; the
    // page asset is still kept but no grade is recorded.
    if (snapshot == null) {
      return new AutoGradeResult(candidates.size(), 0);
    }
    Map<String, List<BlackboardGradeCandidateExtractor.Candidate>> byAssessment =
        new LinkedHashMap<>();
    List<String> assessmentNames = snapshot.assessments().stream()
        .map(Assessment::name).toList();
    for (BlackboardGradeCandidateExtractor.Candidate candidate : candidates) {
      // A candidate is attached only when its name maps to exactly one assessment name; the id is
      // then taken from the first assessment with that exact name.
      BlackboardGradeCandidateExtractor.uniquelyMatchedAssessment(candidate.name(),
              assessmentNames)
          .flatMap(name -> snapshot.assessments().stream()
              .filter(value -> value.name().equals(name)).findFirst())
          .ifPresent(matchedAssessment -> byAssessment.computeIfAbsent(
              matchedAssessment.id(), ignored -> new ArrayList<>()).add(candidate));
    }
    Set<String> existingIds = data.gradeRecords(snapshot.rule().id()).stream()
        .map(record -> record.observation().id()).collect(Collectors.toSet());
    int matched = 0;
    boolean changed = false;
    for (Assessment assessment : snapshot.assessments()) {
      List<BlackboardGradeCandidateExtractor.Candidate> matches =
          byAssessment.getOrDefault(assessment.id(), List.of());
      // Zero matches means no grade for this assessment; two or more means the page is ambiguous,
      // so nothing is recorded rather than guessing which row applies.
      if (matches.size() != 1) {
        continue;
      }
      BlackboardGradeCandidateExtractor.Candidate candidate = matches.getFirst();
      // The observation id is a name-based UUID over source hash, assessment, score and maximum,
      // so re-reading the same page yields the same id and the existingIds check skips it, while a
      // changed score yields a new observation.
      String observationId = "grade-bb-" + UUID.nameUUIDFromBytes((item.sourceHash()
          + ":" + assessment.id() + ":" + candidate.score() + ":"
          + candidate.maximum()).getBytes(StandardCharsets.UTF_8));
      if (!existingIds.contains(observationId)) {
        data.saveGradeObservation(new GradeObservation(observationId, assessment.id(),
            candidate.score(), candidate.maximum(), item.observedAt()),
            source.id(), item.sourceHash(), candidate.locator());
        changed = true;
      }
      matched++;
    }
    // Risk is recomputed only when a new observation was saved, so re-reading an unchanged page
    // leaves the stored risk untouched.
    if (changed) {
      List<GradeObservation> latest = new ArrayList<>();
      Map<String, GradeObservation> byComponent = new LinkedHashMap<>();
      // Later records for the same assessment overwrite earlier ones in the linked map, so each
      // assessment keeps the last sourced observation in the order gradeRecords returns them; only
      // sourced records feed the risk recalculation.
      data.gradeRecords(snapshot.rule().id()).stream()
          .filter(StudentDataRepository.GradeRecord::sourced)
          .forEach(record -> byComponent.put(record.observation().assessmentId(),
              record.observation()));
      latest.addAll(byComponent.values());
      recalculateRisk(snapshot.rule(), snapshot.assessments(), latest);
    }
    return new AutoGradeResult(candidates.size(), matched);
  }

  private record AutoGradeResult(int candidateCount, int matchedCount) {}

  /** Opaque Blackboard identity is the only key; display labels are never used as identity. */
  String ensureBlackboardCourse(Optional<BlackboardCourseMetadata.Reference> reference) {
    // Both a null and an empty reference route to the shared inbox course.
    if (reference == null || reference.isEmpty()) {
      return "course-inbox";
    }
    BlackboardCourseMetadata.Reference remote = reference.get();
    // The course id depends only on the remote id, so renaming a course on Blackboard updates the
    // same row instead of creating a new one.
    String courseId = "course-bb-" + UUID.nameUUIDFromBytes(
        ("blackboard-course:" + remote.remoteId()).getBytes(StandardCharsets.UTF_8));
    Optional<Course> existing = data.courses().stream()
        .filter(course -> course.id().equals(courseId)).findFirst();
    // A blank remote title falls back to the stored title, then to a generated label; a non-blank
    // remote title always replaces the stored one.
    String title = remote.title().isBlank() ? existing.map(Course::title)
        .orElse("Blackboard 课程 " + shortRemoteId(remote.remoteId())) : remote.title();
    // A code found in the title wins; otherwise the stored code, then the truncated remote id.
    String courseCode = courseCode(title)
        .orElseGet(() -> existing.map(Course::courseCode)
            .orElse(shortRemoteId(remote.remoteId())));
    data.save(new Course(courseId, academicProfile.institutionId(), courseCode, title));
    return courseId;
  }

  private static Optional<String> courseCode(String title) {
    Matcher matcher = COURSE_CODE.matcher(title == null ? "" : title);
    if (!matcher.find()) {
      return Optional.empty();
    }
    return Optional.of((matcher.group(1) + " " + matcher.group(2))
        .toUpperCase(Locale.ROOT));
  }

  private static String shortRemoteId(String remoteId) {
    return remoteId.length() <= 80 ? remoteId : remoteId.substring(0, 80);
  }

  private String courseForSchedule(String summary) {
    String normalized = normalizeCourseMatch(summary);
    Course best = null;
    int bestScore = 0;
    for (Course course : data.courses()) {
      if (course.id().equals("course-inbox")) {
        continue;
      }
      String code = normalizeCourseMatch(course.courseCode());
      String title = normalizeCourseMatch(course.title());
      // A course-code match always outranks any title match.
      int score = code.length() >= 4 && normalized.contains(code) ? 10_000 + code.length()
          : title.length() >= 8 && normalized.contains(title) ? title.length() : 0;
      if (score > bestScore) {
        best = course;
        bestScore = score;
      }
    }
    return best == null ? "course-inbox" : best.id();
  }

  private static String normalizeCourseMatch(String value) {
    // Upper-cases and strips everything but A-Z and 0-9, so "CS 101" and "cs-101" both compare as
    // "CS101"; non-Latin letters are removed entirely.
    return (value == null ? "" : value).toUpperCase(Locale.ROOT)
        .replaceAll("[^A-Z0-9]", "");
  }

  /**
   * Returns null for codes that imply no permission change, leaving the current state as it is.
   */
  private static String permissionStateFor(String safeCode) {
    String value = safeCode == null ? "" : safeCode;
    if (value.contains("EXPIRED") || value.contains("LOGIN_REQUIRED")) {
      return ConnectorPort.PermissionState.EXPIRED.name();
    }
    if (value.contains("MISSING_READ_SCOPE") || value.contains("DENIED")) {
      return ConnectorPort.PermissionState.DENIED.name();
    }
    return null;
  }

  /**
   * Unrecognized failure codes are treated as a partial collection rather than an expiry or block.
   */
  private static String collectionStatusForFailure(String safeCode) {
    String value = safeCode == null ? "" : safeCode.toUpperCase(Locale.ROOT);
    if (value.contains("EXPIRED") || value.contains("LOGIN_REQUIRED")
        || value.contains("BROWSER_CLOSED")) {
      return "EXPIRED";
    }
    if (value.contains("BLOCKED") || value.contains("FORBIDDEN")
        || value.contains("DENIED") || value.contains("MISSING_READ_SCOPE")) {
      return "BLOCKED";
    }
    return "PARTIAL";
  }

  public record ReviewInbox(List<StudentWorkspaceRepository.ReviewItem> items,
                            int suppressedCount) {
    public ReviewInbox {
      items = List.copyOf(items);
      if (suppressedCount < 0) {
        throw new IllegalArgumentException("suppressed count is invalid");
      }
    }
  }

  public record ManualImportResult(LearningAsset asset, int scheduledEvents,
      int warningCount, boolean scheduleReconciled) {}

  public void authorizeGoogle(Path desktopConfig, ConnectorPort.Kind kind) throws Exception {
    if (kind != ConnectorPort.Kind.GMAIL
        && kind != ConnectorPort.Kind.GOOGLE_CALENDAR) {
      throw new IllegalArgumentException("Google OAuth kind is invalid");
    }
    GoogleDesktopOAuthClient.DesktopConfig config = GoogleDesktopOAuthClient
        .importConfig(ReliableStoragePolicy.requireAllowed(desktopConfig,
            "Google OAuth 配置"));
    GoogleDesktopOAuthClient client = new GoogleDesktopOAuthClient(config);
    String scope = kind == ConnectorPort.Kind.GMAIL
        ? "https://www.googleapis.com/auth/gmail.readonly"
        : "https://www.googleapis.com/auth/calendar.app.created";
    GoogleDesktopOAuthClient.TokenResult first = client.authorize(scope);
    // The granted scope set must equal exactly the one requested scope; extra or missing scopes
    // both reject the grant before anything is stored.
    if (!GoogleDesktopOAuthClient.scopeSet(first.grantedScope()).equals(Set.of(scope))) {
      throw new SecurityException("Google 未授予所需只读/应用日历范围");
    }
    SecretTarget tokenTarget = googleTarget(kind, "refresh-token");
    // Client id, secret and both endpoints are stored newline-separated in the secret store rather
    // than in the non-secret connector config.
    String serializedConfig = String.join("\n", config.clientId(),
        config.clientSecret(), config.authorizationEndpoint().toString(),
        config.tokenEndpoint().toString());
    try (SecretValue secret = new SecretValue(serializedConfig.toCharArray())) {
      secrets.write(googleTarget(kind, "desktop-config"), secret);
    }
    // This check runs after the desktop config was written, so a grant without a refresh token
    // leaves the config stored but no token and no registered connector.
    if (first.refreshToken() == null || first.refreshToken().isBlank()) {
      throw new IllegalStateException("Google 未返回离线刷新令牌");
    }
    try (SecretValue secret = new SecretValue(first.refreshToken().toCharArray())) {
      secrets.write(tokenTarget, secret);
    }
    OAuthTokenProvider provider = new GoogleCredentialTokenProvider(
        client, secrets, tokenTarget, scope, first);
    ConnectorPort connector = kind == ConnectorPort.Kind.GMAIL
        ? new GmailConnector("connector-gmail", provider)
        : calendarConnector(provider);
    connectors.register(connector, true);
    workspace.configureConnector(connector.id(), true,
        ConnectorPort.PermissionState.GRANTED.name(),
        "{\"scope\":\"" + scope + "\",\"clientId\":\"" + config.clientId() + "\"}");
  }

  public void disconnectGoogle(ConnectorPort.Kind kind) {
    if (kind != ConnectorPort.Kind.GMAIL && kind != ConnectorPort.Kind.GOOGLE_CALENDAR) {
      throw new IllegalArgumentException("Google connector kind is invalid");
    }
    // The connector is disabled before its secrets are removed, so no collection runs against
    // half-deleted credentials.
    connectors.setEnabled(kind, false);
    secrets.delete(googleTarget(kind, "refresh-token"));
    secrets.delete(googleTarget(kind, "desktop-config"));
    String id = kind == ConnectorPort.Kind.GMAIL
        ? "connector-gmail" : "connector-calendar";
    workspace.configureConnector(id, false,
        ConnectorPort.PermissionState.REVOKED.name(), "{}");
  }

  /** Disables the connector first and then removes every credential it owns. */
  public void disconnectConnector(ConnectorPort.Kind kind) throws Exception {
    if (kind == null) {
      throw new IllegalArgumentException("connector kind is required");
    }
    if (kind == ConnectorPort.Kind.GMAIL
        || kind == ConnectorPort.Kind.GOOGLE_CALENDAR) {
      disconnectGoogle(kind);
      return;
    }
    String id = connectorId(kind);
    // Throws if no profile of this kind exists, before anything is disabled or deleted.
    StudentWorkspaceRepository.ConnectorProfile profile = connectorProfiles().stream()
        .filter(item -> item.kind() == kind).findFirst().orElseThrow();
    connectors.setEnabled(kind, false);
    if (kind == ConnectorPort.Kind.SLACK) {
      cancelSlackCatchUp();
    }
    // The state is set to ERROR first, so if credential removal fails the stored state shows a
    // disabled connector with unfinished cleanup rather than a clean revocation.
    workspace.configureConnector(id, false,
        ConnectorPort.PermissionState.ERROR.name(), profile.nonSecretConfigJson());
    try {
      switch (kind) {
        case GRAPH -> secrets.delete(new SecretTarget(credentialService,
            ProductId.STUDENT, "graph", "msal-cache"));
        case IMAP -> secrets.delete(new SecretTarget(credentialService,
            ProductId.STUDENT, "imap", "primary-credential"));
        case SLACK -> secrets.delete(slackTarget());
        case BLACKBOARD -> {
          secrets.delete(blackboardUsernameTarget());
          secrets.delete(blackboardPasswordTarget());
          deleteBlackboardProfile();
        }
        case LOCAL_MAIL -> {
          // No stored credential to remove.
        }
        default -> throw new IllegalArgumentException("unsupported connector kind: " + kind);
      }
      // Local mail holds no credential, so it returns to the unconfigured state instead of
      // revoked.
      ConnectorPort.PermissionState after = kind == ConnectorPort.Kind.LOCAL_MAIL
          ? ConnectorPort.PermissionState.NOT_CONFIGURED
          : ConnectorPort.PermissionState.REVOKED;
      workspace.configureConnector(id, false, after.name(), "{}");
    } catch (Exception failure) {
      throw new IllegalStateException("连接已停用，但持久访问资料未能完全清除", failure);
    }
  }

  private void deleteBlackboardProfile() throws Exception {
    Path parent = database.databasePath().getParent().toAbsolutePath().normalize();
    Path profile = parent.resolve("browser").resolve("blackboard-profile")
        .toAbsolutePath().normalize();
    // The normalized profile path must stay strictly inside the database directory before anything
    // is deleted recursively.
    if (!profile.startsWith(parent) || profile.equals(parent)) {
      throw new SecurityException("Blackboard profile path escaped the product directory");
    }
    if (!Files.exists(profile)) {
      return;
    }
    try (Stream<Path> entries = Files.walk(profile)) {
      // Reverse path order deletes children before their parent directories, which a directory
      // delete requires.
      for (Path item : entries.sorted(Comparator.reverseOrder()).toList()) {
        Files.deleteIfExists(item);
      }
    }
  }

  private static String connectorId(ConnectorPort.Kind kind) {
    return switch (kind) {
      case GRAPH -> "connector-graph";
      case IMAP -> "connector-imap";
      case SLACK -> "connector-slack";
      case BLACKBOARD -> "connector-blackboard";
      case LOCAL_MAIL -> "connector-local-mail";
      case GMAIL -> "connector-gmail";
      case GOOGLE_CALENDAR -> "connector-calendar";
    };
  }

  public void authorizeGraph(String clientId, String tenant) throws Exception {
    SecretTarget target = new SecretTarget(credentialService,
        ProductId.STUDENT, "graph", "msal-cache");
    new GraphInteractiveAuthorizer(clientId, tenant,
        URI.create("http://localhost"), secrets, target).authorize();
    GraphMailConnector connector = new GraphMailConnector(
        "connector-graph", new GraphCredentialTokenProvider(
            clientId, tenant, secrets, target));
    connectors.register(connector, true);
    workspace.configureConnector(connector.id(), true,
        ConnectorPort.PermissionState.GRANTED.name(),
        "{\"clientId\":\"" + clientId + "\",\"tenant\":\""
            + (tenant == null ? "common" : tenant) + "\",\"scope\":\"Mail.Read\"}");
  }

  private void restoreGraphConnector() {
    SecretTarget target = new SecretTarget(credentialService,
        ProductId.STUDENT, "graph", "msal-cache");
    if (!secrets.exists(target)) {
      return;
    }
    try {
      // A missing Graph profile makes the later orElseThrow fail; the failure is recorded for
      // diagnostics and startup continues without this connector.
      boolean enabled = workspace.connectors().stream()
          .filter(p -> p.kind() == ConnectorPort.Kind.GRAPH)
          .findFirst().map(StudentWorkspaceRepository.ConnectorProfile::enabled)
          .orElse(false);
      StudentWorkspaceRepository.ConnectorProfile profile = workspace.connectors()
          .stream().filter(p -> p.kind() == ConnectorPort.Kind.GRAPH)
          .findFirst().orElseThrow();
      String clientId = jsonValue(profile.nonSecretConfigJson(), "clientId");
      String tenant = jsonValue(profile.nonSecretConfigJson(), "tenant");
      GraphMailConnector connector = new GraphMailConnector(
          "connector-graph", new GraphCredentialTokenProvider(
              clientId, tenant, secrets, target));
      connectors.register(connector, enabled);
    } catch (Exception failure) {
      StartupDiagnostics.record(failure);
    }
  }

  private void restoreImapConnector() {
    SecretTarget target = new SecretTarget(credentialService,
        ProductId.STUDENT, "imap", "primary-credential");
    if (!secrets.exists(target)) {
      return;
    }
    try {
      StudentWorkspaceRepository.ConnectorProfile profile = workspace.connectors()
          .stream().filter(p -> p.kind() == ConnectorPort.Kind.IMAP)
          .findFirst().orElseThrow();
      String json = profile.nonSecretConfigJson();
      String host = jsonValue(json, "host");
      String username = jsonValue(json, "username");
      // Port falls back to 993 and OAuth to true when the stored config lacks them.
      int port = Integer.parseInt(jsonNumber(json, "port", "993"));
      boolean oauth = Boolean.parseBoolean(jsonNumber(json, "oauth", "true"));
      connectors.register(new ReadOnlyImapConnector("connector-imap",
          host, port, username, new CredentialSecretProvider(
              secrets, target), oauth), profile.enabled());
    } catch (Exception failure) {
      StartupDiagnostics.record(failure);
    }
  }

  private void restoreLocalMailConnector() {
    try {
      StudentWorkspaceRepository.ConnectorProfile profile = workspace.connectors().stream()
          .filter(p -> p.kind() == ConnectorPort.Kind.LOCAL_MAIL).findFirst().orElseThrow();
      // A local mail profile left unconfigured by a disconnect is not restored.
      if (profile.permissionState().equals(
          ConnectorPort.PermissionState.NOT_CONFIGURED.name())) {
        return;
      }
      connectors.register(new LocalMailConnector("connector-local-mail",
          ReliableStoragePolicy.requireAllowed(
              Path.of(jsonValue(profile.nonSecretConfigJson(), "directory")), "本地邮件目录")),
          profile.enabled());
    } catch (Exception failure) {
      StartupDiagnostics.record(failure);
    }
  }

  private void restoreBlackboardConnector() {
    try {
      StudentWorkspaceRepository.ConnectorProfile profile = workspace.connectors().stream()
          .filter(p -> p.kind() == ConnectorPort.Kind.BLACKBOARD).findFirst().orElseThrow();
      URI base = URI.create(jsonValue(profile.nonSecretConfigJson(), "baseUri"));
      BlackboardConnector connector = new BlackboardConnector("connector-blackboard",
          base, database.databasePath().getParent().resolve("browser/blackboard-profile"));
      connectors.register(connector, profile.enabled());
      // Restored Blackboard connectors are marked EXPIRED, so the browser session must be
      // confirmed again after each start.
      workspace.configureConnector(profile.id(), profile.enabled(),
          ConnectorPort.PermissionState.EXPIRED.name(), profile.nonSecretConfigJson());
    } catch (Exception failure) {
      StartupDiagnostics.record(failure);
    }
  }
}
