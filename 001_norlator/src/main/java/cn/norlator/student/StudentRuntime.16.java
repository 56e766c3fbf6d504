package cn.norlator.student;

import cn.norlator.connectors.BlackboardConnector;
import cn.norlator.connectors.CredentialSecretProvider;
import cn.norlator.connectors.GmailConnector;
import cn.norlator.connectors.GoogleCalendarConnector;
import cn.norlator.connectors.GoogleCredentialTokenProvider;
import cn.norlator.connectors.GoogleDesktopOAuthClient;
import cn.norlator.connectors.OAuthTokenProvider;
import cn.norlator.connectors.SlackConnector;
import cn.norlator.core.ProductId;
import cn.norlator.core.security.SecretStore;
import cn.norlator.core.security.SecretTarget;
import cn.norlator.core.security.SecretValue;
import cn.norlator.core.student.AcademicProfile;
import cn.norlator.core.student.Assignment;
import cn.norlator.core.student.ConnectorCoordinator;
import cn.norlator.core.student.ConnectorPort;
import cn.norlator.store.AutonomyRepository;
import cn.norlator.store.LocalDatabase;
import cn.norlator.store.RetentionRepository;
import cn.norlator.store.StudentDataRepository;
import cn.norlator.store.StudentWorkspaceRepository;
import cn.norlator.supervisor.NativeSpeechRuntimeSupervisor;
import cn.norlator.supervisor.WorkerProcessSupervisor;
import java.net.URI;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class StudentRuntime implements AutoCloseable {
    private final LocalDatabase database;
    private final StudentDataRepository data;
    private final AutonomyRepository autonomyRepository;
    private final StudentWorkspaceRepository workspace;
    private final BlackboardCalendarSubscriptionService blackboardCalendar;
    private final RetentionRepository retention;
    private volatile AcademicProfile academicProfile;
    private final ConnectorCoordinator connectors = new ConnectorCoordinator();
    private final SecretStore secrets;
    private final String credentialService;
    private final Clock clock;
    private final Path assetRoot;
    private final WorkerProcessSupervisor worker = new WorkerProcessSupervisor();
    private final NativeSpeechRuntimeSupervisor nativeSpeech = new NativeSpeechRuntimeSupervisor();
    private final ScheduledExecutorService backgroundSync = Executors.newSingleThreadScheduledExecutor(Thread.ofPlatform()
            .daemon(true).name("academic-background-sync").factory());
    private final Object slackCatchUpLock = new Object();
    private ScheduledFuture<?> slackCatchUp;
    private ScheduledFuture<?> mailSentinelSchedule;

    private void restoreSlackConnector() {
        SecretTarget target = slackTarget();
        if (!secrets.exists(target)) return;
        try {
            // If there is no Slack profile, orElseThrow leads to the catch below, so a stored
            // token alone never registers the connector.
            var profile = workspace.connectors().stream().filter(p -> p.kind() == ConnectorPort.Kind.SLACK)
                    .findFirst().orElseThrow();
            connectors.register(new SlackConnector("connector-slack", new CredentialSecretProvider(secrets, target)),
                    profile.enabled());
        } catch (Exception ignored) {
            // The Slack connector stays unregistered when its profile or secret cannot be loaded.
        }
    }

    private static String jsonValue(String json, String key) {
        // The key is placed in the regex unquoted, so it must not contain regex metacharacters.
        // The value match stops at the first quote, so escaped quotes inside a value are not
        // supported.
        var matcher = java.util.regex.Pattern.compile("\\\"" + key + "\\\"\\s*:\\s*\\\"([^\\\"]*)\\\"")
                .matcher(json);
        if (!matcher.find()) throw new IllegalArgumentException("missing connector config");
        return matcher.group(1);
    }

    private static String jsonNumber(String json, String key, String fallback) {
        // The value runs to the next comma or closing brace and is trimmed, so a nested object or
        // a string with commas comes back cut short.
        var matcher = java.util.regex.Pattern.compile("\\\"" + key + "\\\"\\s*:\\s*([^,}]+)").matcher(json);
        return matcher.find() ? matcher.group(1).strip() : fallback;
    }

    private static boolean jsonBoolean(String json, String key, boolean fallback) {
        // Any text other than "true", ignoring case, gives false, even when the key is present.
        return Boolean.parseBoolean(jsonNumber(json, key, Boolean.toString(fallback)));
    }

    private static String blackboardConfig(URI baseUri, boolean autoLogin) {
        // Backslashes are escaped before quotes; in the other order the backslashes added for
        // quotes would be doubled again.
        String safeBase = baseUri.toString().replace("\\", "\\\\").replace("\"", "\\\"");
        return "{\"baseUri\":\"" + safeBase + "\",\"autoLogin\":" + autoLogin + "}";
    }

    private void updateBlackboardNonSecretConfig(URI baseUri, boolean autoLogin) {
        var profile = connectorProfiles().stream()
                .filter(item -> item.kind() == ConnectorPort.Kind.BLACKBOARD).findFirst()
                .orElseThrow(() -> new IllegalStateException("请先配置 Blackboard"));
        workspace.configureConnector(profile.id(), profile.enabled(), profile.permissionState(),
                blackboardConfig(baseUri, autoLogin));
    }

    private SecretTarget googleTarget(ConnectorPort.Kind kind, String profile) {
        return new SecretTarget(credentialService, ProductId.STUDENT,
                kind == ConnectorPort.Kind.GMAIL ? "gmail" : "google-calendar", profile);
    }

    private SecretTarget slackTarget() {
        return new SecretTarget(credentialService, ProductId.STUDENT, "slack", "primary-token");
    }

    private SecretTarget blackboardUsernameTarget() {
        return new SecretTarget(credentialService, ProductId.STUDENT, "blackboard", "ad-username");
    }

    private SecretTarget blackboardPasswordTarget() {
        return new SecretTarget(credentialService, ProductId.STUDENT, "blackboard", "ad-password");
    }

    private void restoreGoogleConnector(ConnectorPort.Kind kind) {
        var configSecret = secrets.read(googleTarget(kind, "desktop-config"));
        var refreshSecret = secrets.read(googleTarget(kind, "refresh-token"));
        // If only one of the two secrets exists, the one that was read is still closed before
        // returning.
        if (configSecret.isEmpty() || refreshSecret.isEmpty()) {
            configSecret.ifPresent(SecretValue::close);
            refreshSecret.ifPresent(SecretValue::close);
            return;
        }
        // Both secrets are closed by try-with-resources, and the copied char arrays are zeroed in
        // finally even when the config is malformed or registration throws.
        try (var configValue = configSecret.orElseThrow();
             var refreshValue = refreshSecret.orElseThrow()) {
            char[] configChars = configValue.copy();
            char[] refreshChars = refreshValue.copy();
            try {
                // The desktop config holds four newline-separated fields. With a limit of 4, any
                // further newlines stay in the last field, and fewer than four fields leaves the
                // connector unregistered.
                String[] fields = new String(configChars).split("\n", 4);
                if (fields.length != 4) return;
                var client = new GoogleDesktopOAuthClient(new GoogleDesktopOAuthClient.DesktopConfig(
                        fields[0], fields[1], URI.create(fields[2]), URI.create(fields[3])));
                String scope = kind == ConnectorPort.Kind.GMAIL
                        ? "https://www.googleapis.com/auth/gmail.readonly"
                        : "https://www.googleapis.com/auth/calendar.app.created";
                OAuthTokenProvider provider = new GoogleCredentialTokenProvider(client, secrets,
                        googleTarget(kind, "refresh-token"), scope, null);
                ConnectorPort connector = kind == ConnectorPort.Kind.GMAIL
                        ? new GmailConnector("connector-gmail", provider)
                        : calendarConnector(provider);
                // A connector without a stored profile is registered but disabled.
                boolean enabled = workspace.connectors().stream().filter(p -> p.kind() == kind)
                        .findFirst().map(StudentWorkspaceRepository.ConnectorProfile::enabled).orElse(false);
                connectors.register(connector, enabled);
            } finally {
                Arrays.fill(configChars, '\0');
                Arrays.fill(refreshChars, '\0');
            }
        } catch (Exception ignored) {
            // The connector stays unregistered when its stored configuration cannot be used.
        }
    }

    private ConnectorPort connector(ConnectorPort.Kind kind) {
        return connectors.connector(kind).orElseThrow(() -> new IllegalStateException("connector is not configured"));
    }

    private GoogleCalendarConnector calendarConnector(OAuthTokenProvider provider) {
        return new GoogleCalendarConnector("connector-calendar", provider, new GoogleCalendarConnector.BindingStore() {
            @Override public Optional<String> load(String connectorId) throws Exception {
                return workspace.calendarBinding(connectorId).map(StudentWorkspaceRepository.CalendarBinding::remoteCalendarId);
            }

            @Override public void save(String connectorId, String remoteCalendarId, String name, String scope) {
                workspace.saveCalendarBinding(connectorId, remoteCalendarId, name, scope);
            }
        }, academicProfile.academicZone());
    }

    private void runBackgroundSync() {
        Instant started = Instant.now(clock);
        final StudentWorkspaceRepository.NotificationPreferences notificationPreferences;
        try {
            // Without preferences the run cannot tell whether sync is paused, so it records the
            // failure and stops.
            notificationPreferences = workspace.notificationPreferences();
        } catch (Exception failure) {
            StartupDiagnostics.record(failure);
            return;
        }
        // A paused sync records PAUSED and skips everything else, including the Blackboard
        // calendar, reminders and retention.
        if (notificationPreferences.syncPaused()) {
            workspace.backgroundJob("mail-sentinel", "PAUSED", null, null, null, "", 0, false, started);
            return;
        }
        // The Blackboard calendar subscription is checked even when the mail sentinel is off.
        syncBlackboardCalendarIfDue();
        if (!notificationPreferences.mailSentinelEnabled()) {
            workspace.backgroundJob("mail-sentinel", "IDLE", null, started,
                    started.plus(Duration.ofMinutes(notificationPreferences.intervalMinutes())), "", 0, false, started);
            return;
        }
        workspace.backgroundJob("mail-sentinel", "RUNNING", started, null,
                started.plus(Duration.ofMinutes(notificationPreferences.intervalMinutes())), "", 0, false, started);
        int failures = 0;
        String lastFailure = "";
        for (var profile : connectorProfiles()) {
            // Blackboard is synced here only when no calendar subscription is configured and the
            // registered connector is a BlackboardConnector with an open browser; every other kind
            // needs GRANTED permission. Slack is skipped while a catch-up is pending, so the two
            // never sync it in the same cycle.
            if (!profile.enabled() || (profile.kind() == ConnectorPort.Kind.BLACKBOARD
                    ? blackboardCalendar.configured() || !(connectors.connector(profile.kind()).orElse(null)
                        instanceof BlackboardConnector blackboard) || !blackboard.hasOpenBrowser()
                    : !profile.permissionState().equals(ConnectorPort.PermissionState.GRANTED.name()))
                    || connectors.connector(profile.kind()).isEmpty()
                    || (profile.kind() == ConnectorPort.Kind.SLACK && slackCatchUpScheduled())) continue;
            // One connector's failure is counted and recorded but does not stop the rest of the
            // loop.
            try {
                syncConnector(profile.kind());
            } catch (Exception failure) {
                StartupDiagnostics.record(failure);
                failures++;
                lastFailure = failure.getClass().getSimpleName();
            }
        }
        planningStateChanged();
        reconcileCalendarRemindersSafely();
        runRetentionMaintenance();
        Instant finished = Instant.now(clock);
        // With any failure the job is marked BACKING_OFF and the success time is left null; the
        // next run time is still one interval after finishing, for example 15 minutes after it.
        workspace.backgroundJob("mail-sentinel", failures == 0 ? "IDLE" : "BACKING_OFF", started,
                failures == 0 ? finished : null,
                finished.plus(Duration.ofMinutes(notificationPreferences.intervalMinutes())), lastFailure, failures,
                false, finished);
        recordAutonomyCheckpoint(failures);
    }

    private void recordAutonomyCheckpoint(int failures) {
        try {
            var run = autonomyRepository.beginOrResume(Instant.now(clock));
            var blackboard = blackboardStatus();
            autonomyRepository.checkpoint(run.id(), LocalDate.now(clock), Instant.now(clock),
                    database.state().mode().name(), blackboard.state(), reviewInbox().items().size(), failures, 0,
                    "{\"blackboardError\":\"" + blackboard.safeErrorCode().replace("\"", "") + "\"}");
        } catch (Exception failure) {
            StartupDiagnostics.record(failure);
        }
    }

    public BlackboardStatus blackboardStatus() {
        try {
            var connector = connector(ConnectorPort.Kind.BLACKBOARD);
            if (connector instanceof BlackboardConnector blackboard) {
                var profile = connectorProfiles().stream().filter(p -> p.kind() == ConnectorPort.Kind.BLACKBOARD).findFirst();
                return new BlackboardStatus(blackboard.loginState().name(), blackboard.lastAuthenticatedAt(),
                        profile.map(StudentWorkspaceRepository.ConnectorProfile::lastSuccessAt).orElse(null),
                        profile.map(StudentWorkspaceRepository.ConnectorProfile::safeErrorCode).orElse(""),
                        workspace.connectorCursor(blackboard.id()).orElse(""));
            }
        } catch (Exception failure) {
            StartupDiagnostics.record(failure);
        }
        // Any lookup failure, or a Blackboard connector of another type, reports an expired
        // session with the not-configured code.
        return new BlackboardStatus("SESSION_EXPIRED", null, null, "BLACKBOARD_NOT_CONFIGURED", "");
    }
    public record BlackboardStatus(String state, Instant lastAuthenticatedAt, Instant lastSuccessfulSync,
                                   String safeErrorCode, String cursor) {}

    public void runBackgroundSyncNow() {
        if (!backgroundSync.isShutdown()) backgroundSync.execute(this::runBackgroundSyncSafely);
    }

    private void runBackgroundSyncSafely() {
        runBackgroundTaskSafely(this::runBackgroundSync);
    }

    static void runBackgroundTaskSafely(Runnable task) {
        runBackgroundTaskSafely(task, StartupDiagnostics::record);
    }

    static void runBackgroundTaskSafely(Runnable task, java.util.function.Consumer<Throwable> failureRecorder) {
        try {
            task.run();
        } catch (Exception | LinkageError failure) {
            failureRecorder.accept(failure);
        }
    }

    private synchronized void scheduleMailSentinel(int intervalMinutes, boolean runImmediately) {
        // The old schedule is cancelled without interrupting, so a run already in progress
        // finishes before the new interval applies.
        if (mailSentinelSchedule != null) mailSentinelSchedule.cancel(false);
        if (runImmediately) backgroundSync.execute(this::runBackgroundSyncSafely);
        // The first scheduled run comes one full interval after this call; an immediate run, if
        // requested, is queued on the same single thread ahead of it.
        mailSentinelSchedule = backgroundSync.scheduleWithFixedDelay(this::runBackgroundSyncSafely,
                intervalMinutes, intervalMinutes, TimeUnit.MINUTES);
    }

    public StudentWorkspaceRepository.NotificationPreferences notificationPreferences() {
        try {
            return workspace.notificationPreferences();
        } catch (Exception failure) {
            // When preferences cannot be read, the defaults are an enabled sentinel, no pause, a
            // 15-minute interval and quiet hours from 23:00 to 08:00.
            return new StudentWorkspaceRepository.NotificationPreferences(true, false, 15, "23:00", "08:00", false);
        }
    }

    public void setBackgroundSyncPaused(boolean paused) {
        var current = notificationPreferences();
        workspace.saveNotificationPreferences(new StudentWorkspaceRepository.NotificationPreferences(
                current.mailSentinelEnabled(), paused, current.intervalMinutes(), current.quietStart(),
                current.quietEnd(), current.startupPrompted()), Instant.now(clock));
        // Resuming starts a sync at once instead of waiting for the next scheduled run.
        if (!paused) runBackgroundSyncNow();
    }

    public void updateNotificationPreferences(boolean enabled, int intervalMinutes, String quietStart,
                                              String quietEnd) {
        // The interval is limited to 5 through 240 minutes; the quiet times must parse as
        // LocalTime, such as "23:00", or parsing throws before anything is saved.
        if (intervalMinutes < 5 || intervalMinutes > 240) throw new IllegalArgumentException("检查间隔应在 5–240 分钟之间");
        LocalTime.parse(quietStart);
        LocalTime.parse(quietEnd);
        var current = notificationPreferences();
        workspace.saveNotificationPreferences(new StudentWorkspaceRepository.NotificationPreferences(enabled,
                current.syncPaused(), intervalMinutes, quietStart, quietEnd, current.startupPrompted()), Instant.now(clock));
        // An immediate run happens only when the sentinel is enabled and sync is not paused; the
        // schedule is replaced either way.
        scheduleMailSentinel(intervalMinutes, enabled && !current.syncPaused());
    }

    public void markStartupPrompted() {
        var current = notificationPreferences();
        workspace.saveNotificationPreferences(new StudentWorkspaceRepository.NotificationPreferences(
                current.mailSentinelEnabled(), current.syncPaused(), current.intervalMinutes(), current.quietStart(),
                current.quietEnd(), true), Instant.now(clock));
    }

    public java.util.List<StudentWorkspaceRepository.BackgroundJobStatus> backgroundJobs() {
        try {
            return workspace.backgroundJobs();
        } catch (Exception failure) {
            return java.util.List.of();
        }
    }

    public java.util.List<StudentWorkspaceRepository.MailNotification> mailNotificationsDue() {
        try {
            return workspace.mailNotificationsDue();
        } catch (Exception failure) {
            return java.util.List.of();
        }
    }

    public void markMailNotificationDelivered(String reviewId) {
        workspace.markMailNotificationDelivered(reviewId, Instant.now(clock));
    }

    public BackgroundHealth backgroundHealth() {
        java.util.ArrayList<String> problems = new java.util.ArrayList<>();
        // Each problem is a display string; the state is healthy only when the list is empty.
        if (!database.state().writable()) problems.add("数据库处于只读恢复状态");
        for (var profile : connectorProfiles()) {
            if (profile.enabled() && profile.safeErrorCode() != null && !profile.safeErrorCode().isBlank()) {
                problems.add(profile.displayName() + "：" + profile.safeErrorCode());
            }
        }
        String workerState = worker.state().name();
        // Worker and speech states are matched by name substring, so any state containing FAILED,
        // and for the worker also EXHAUSTED, counts as a problem.
        if (workerState.contains("FAILED") || workerState.contains("EXHAUSTED")) problems.add("资料处理 Worker：" + workerState);
        String modelState = nativeSpeech.state().name();
        if (modelState.contains("FAILED")) problems.add("本地语音模型：" + modelState);
        return new BackgroundHealth(problems.isEmpty(), database.state().mode().name(), workerState, modelState,
                notificationPreferences().syncPaused(), java.util.List.copyOf(problems));
    }

    public record BackgroundHealth(boolean healthy, String database, String worker, String localModel,
                                   boolean syncPaused, java.util.List<String> problems) {}

    private void reconcileCalendarRemindersSafely() {
        try {
            boolean calendarGranted = connectorProfiles().stream()
                    .anyMatch(profile -> profile.kind() == ConnectorPort.Kind.GOOGLE_CALENDAR && profile.enabled()
                            && profile.permissionState().equals(ConnectorPort.PermissionState.GRANTED.name()));
            if (!connectors.enabled(ConnectorPort.Kind.GOOGLE_CALENDAR) || !calendarGranted) return;
            ConnectorPort port = connector(ConnectorPort.Kind.GOOGLE_CALENDAR);
            if (!(port instanceof GoogleCalendarConnector calendar)) return;
            var blocks = plannedStudyBlocks(Duration.ofDays(30));
            // Tasks ticked off in the calendar are completed locally first; the study blocks are
            // then re-planned so reminders are not built for blocks that just finished.
            java.util.Set<String> phoneCompleted = calendar.readCompletedTaskIds();
            boolean completedAny = false;
            for (var block : blocks) {
                if (block.completable() && phoneCompleted.contains(block.taskId())) {
                    data.completeTask(block.taskId(), Instant.now(clock));
                    completedAny = true;
                }
            }
            if (completedAny) blocks = plannedStudyBlocks(Duration.ofDays(30));
            java.util.ArrayList<GoogleCalendarConnector.Reminder> reminders = new java.util.ArrayList<>();
            for (Assignment assignment : workspace.assignments()) {
                reminders.add(new GoogleCalendarConnector.Reminder(
                        assignment.id(), assignment.title(), assignment.dueAt().minus(Duration.ofMinutes(30)), assignment.dueAt()));
            }
            for (var block : blocks) {
                String guidance = StudyRoutineGuide.forBlock(block, java.util.List.of()).map(guide -> {
                    StringBuilder text = new StringBuilder(guide.heading());
                    for (int index = 0; index < guide.steps().size(); index++) {
                        text.append('\n').append(index + 1).append(". ").append(guide.steps().get(index));
                    }
                    return text.toString();
                }).orElse("");
                // Study-block reminders use a "study-block:" prefix in their id so they cannot
                // collide with assignment ids. Only completable blocks carry their task id, which
                // is what lets a calendar tick come back in the next run.
                reminders.add(new GoogleCalendarConnector.Reminder("study-block:" + block.id(),
                        "学习 · " + block.taskTitle(), block.plannedStart(),
                        block.plannedStart().plus(Duration.ofMinutes(block.plannedMinutes())),
                        block.completable() ? block.taskId() : "", guidance));
            }
            calendar.reconcileReminders(reminders);
        } catch (ConnectorPort.ConnectorException failure) {
            // A CANCELLED code is not recorded as a connector failure; every other connector error
            // updates the calendar profile's error code and permission state.
            if (!"CANCELLED".equals(failure.safeCode())) {
                workspace.recordConnectorFailure("connector-calendar", failure.safeCode(),
                        permissionStateFor(failure.safeCode()));
            }
        } catch (Exception ignored) {
            // Calendar reminders are best effort; other failures are ignored.
        }
    }

    private void scheduleSlackCatchUp() {
        synchronized (slackCatchUpLock) {
            // At most one catch-up is pending: a second request while one is scheduled and not
            // done is dropped, and nothing is scheduled after the executor shuts down.
            if (backgroundSync.isShutdown() || slackCatchUp != null && !slackCatchUp.isDone()) return;
            slackCatchUp = backgroundSync.schedule(() -> {
                // The handle is cleared before syncing, so a retryable failure below can schedule
                // a fresh catch-up instead of being refused as already pending.
                synchronized (slackCatchUpLock) { slackCatchUp = null; }
                if (!connectors.enabled(ConnectorPort.Kind.SLACK)) return;
                try {
                    syncConnector(ConnectorPort.Kind.SLACK);
                } catch (ConnectorPort.ConnectorException failure) {
                    // Only retryable failures reschedule, each again after 65 seconds; other
                    // failures end the catch-up until something asks for a new one.
                    if (failure.retryable()) scheduleSlackCatchUp();
                } catch (Exception ignored) {}
            }, 65, TimeUnit.SECONDS);
        }
    }
    boolean slackCatchUpScheduled() {
        synchronized (slackCatchUpLock) {
            return slackCatchUp != null && !slackCatchUp.isDone();
        }
    }
    private void cancelSlackCatchUp() {
        synchronized (slackCatchUpLock) {
            if (slackCatchUp != null) slackCatchUp.cancel(false);
            slackCatchUp = null;
        }
    }

    private void runRetentionMaintenance() {
        try {
            Instant now = Instant.now(clock);
            retention.prepareExpiredReviews(now);
            retention.finalizeDue(now);
            Path normalizedRoot = assetRoot.toAbsolutePath().normalize();
            for (var candidate : retention.purgeCandidates()) {
                // Normalizing after resolving collapses ".." segments, so the startsWith check
                // below compares the real target and not the raw text.
                Path file = normalizedRoot.resolve(candidate.encryptedRelativePath()).normalize();
                // The resolved path is kept only when it still lies under the asset root, so a
                // stored relative path with ".." segments or an absolute path cannot delete files
                // outside it.
                if (file.startsWith(normalizedRoot)) java.nio.file.Files.deleteIfExists(file);
            }
        } catch (Exception ignored) {
            // Maintenance is best effort; failures are ignored.
        }
    }
}
