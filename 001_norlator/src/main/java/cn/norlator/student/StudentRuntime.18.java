package cn.norlator.student;
import cn.norlator.core.ReliableStoragePolicy;
import cn.norlator.core.provider.ProviderCapability;
import cn.norlator.core.provider.ProviderRouteResult;
import cn.norlator.core.provider.ProviderRouteStatus;
import cn.norlator.core.security.SecretStore;
import cn.norlator.core.security.SecretStoreHealth;
import cn.norlator.core.security.SecretTarget;
import cn.norlator.core.security.SecretValue;
import cn.norlator.core.student.CancellableFeatureWork;
import cn.norlator.core.student.ConnectorCoordinator;
import cn.norlator.core.student.MailGate;
import cn.norlator.core.student.TranslationGate;
import cn.norlator.infrastructure.processing.AcademicAssetService;
import cn.norlator.infrastructure.processing.ControlledExternalOpenService;
import cn.norlator.infrastructure.provider.G2FakeProviderGateway;
import cn.norlator.store.LocalDatabase;
import cn.norlator.supervisor.NativeSpeechRuntimeSupervisor;
import cn.norlator.supervisor.WorkerProcessSupervisor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public final class StudentRuntime implements AutoCloseable {
    private final LocalDatabase database;
    private final TranslationGate translationGate;
    private final MailGate mailGate;
    private final G2FakeProviderGateway providers;
    private final AcademicAssetService assetService;
    private final ControlledExternalOpenService externalOpen;
    private final ConnectorCoordinator connectors = new ConnectorCoordinator();
    private final AtomicInteger fakeTranslationCalls = new AtomicInteger();
    private final AtomicInteger fakeMailCalls = new AtomicInteger();
    private final WorkerProcessSupervisor worker = new WorkerProcessSupervisor();
    private final NativeSpeechRuntimeSupervisor nativeSpeech =
            new NativeSpeechRuntimeSupervisor();
    private final ScheduledExecutorService backgroundSync =
            Executors.newSingleThreadScheduledExecutor(Thread.ofPlatform()
                    .daemon(true).name("academic-background-sync").factory());
    private final CopyOnWriteArrayList<Runnable> planningRefreshListeners =
            new CopyOnWriteArrayList<>();

    /**
     * Lookup order: the academic.worker.python property, the packaged runtime, a development
     * .venv, then the per-user Python 3.12 install. Returns null when none is a regular file.
     */
    private static Path discoverPython312() {
        String configured = System.getProperty("academic.worker.python", "").strip();
        if (!configured.isBlank()) {
            // A configured path that fails the storage policy throws rather than falling through;
            // one that passes but is not a file falls through to the next source.
            Path candidate = ReliableStoragePolicy.requireAllowed(Path.of(configured), "Python worker");
            if (Files.isRegularFile(candidate)) return candidate;
        }
        Path packaged = packagedRuntimeRoot();
        if (packaged != null) {
            Path interpreter = packaged.resolve("python").resolve("python.exe");
            ReliableStoragePolicy.requireAllowed(interpreter, "随包 Python 解释器");
            if (Files.isRegularFile(interpreter)) return interpreter;
        }
        Path venv = developmentVenvPython();
        if (venv != null) return venv;
        Path local = ReliableStoragePolicy.requireAllowed(Path.of(System.getProperty("user.home"),
                "AppData", "Local", "Programs", "Python", "Python312",
                "python.exe"), "Python worker");
        return Files.isRegularFile(local) ? local : null;
    }

    private static Path developmentVenvPython() {
        // Starts from the working directory, so the result depends on where the process was
        // launched.
        Path current = Path.of("").toAbsolutePath().normalize();
        // Walk up at most six directories looking for a project-local virtual environment
        for (int depth = 0; depth < 6 && current != null; depth++,
                current = current.getParent()) {
            Path candidate = current.resolve(".venv").resolve("Scripts")
                    .resolve("python.exe");
            if (Files.isRegularFile(candidate)) {
                ReliableStoragePolicy.requireAllowed(candidate, "开发用 Python 虚拟环境");
                return candidate;
            }
        }
        return null;
    }

    /**
     * Lookup order: the academic.worker.module property, worker-python/src relative to the working
     * directory, then app/worker-python/src beside the running executable. Returns null if none is
     * a directory.
     */
    private static Path discoverWorkerModule() {
        String configured = System.getProperty("academic.worker.module", "");
        if (!configured.isBlank()) {
            Path candidate = ReliableStoragePolicy.requireAllowed(Path.of(configured), "资料 worker");
            if (Files.isDirectory(candidate)) return candidate;
        }
        Path development = ReliableStoragePolicy.requireAllowed(Path.of("worker-python", "src"), "资料 worker");
        if (Files.isDirectory(development)) return development;
        // The executable path may be unavailable, in which case the packaged location is skipped.
        String command = ProcessHandle.current().info().command().orElse("");
        if (!command.isBlank()) {
            Path packaged = ReliableStoragePolicy.requireAllowed(Path.of(command).toAbsolutePath()
                    .getParent().resolve("app/worker-python/src"), "资料 worker");
            if (Files.isDirectory(packaged)) return packaged;
        }
        return null;
    }

    @Override
    public void close() {
        // Gates are switched off first so no new translation or mail work starts while the
        // services underneath are being torn down.
        translationGate.setEnabled(false);
        mailGate.setEnabled(false);
        cancelSlackCatchUp();
        // shutdownNow interrupts any running sync task and discards queued ones; the executor's
        // thread is a daemon, so it never blocks JVM exit either way.
        backgroundSync.shutdownNow();
        planningRefreshListeners.clear();
        connectors.close();
        nativeSpeech.close();
        worker.close();
        externalOpen.close();
        assetService.close();
        // The database closes last because every component closed above may still write to it
        // while shutting down.
        database.close();
    }

    /**
     * Fixture mode skips the storage policy check; both named build channels use productRoot/data,
     * and the asset-root property is consulted only outside those channels.
     */
    private static Path configuredAssetRoot(Path productRoot, boolean fixtureMode) {
        if (fixtureMode) return productRoot.resolve("data");
        if ("commercial-beta".equalsIgnoreCase(
                System.getProperty("academic.build.channel", "")))
            return ReliableStoragePolicy.requireAllowed(productRoot.resolve("data"),
                    "商业预览加密资料库");
        if ("candidate".equalsIgnoreCase(
                System.getProperty("academic.build.channel", "")))
            return ReliableStoragePolicy.requireAllowed(productRoot.resolve("data"),
                    "候选版加密资料库");
        String configured = System.getProperty("academic.asset.root");
        if (configured != null && !configured.isBlank())
            return ReliableStoragePolicy.requireAllowed(Path.of(configured), "加密资料库");
        String localAppData = System.getenv("LOCALAPPDATA");
        // Without LOCALAPPDATA the path falls back to user.home/AppData/Local, giving the same
        // layout as on a standard Windows profile.
        Path localBase = localAppData != null && !localAppData.isBlank()
                ? Path.of(localAppData)
                : Path.of(System.getProperty("user.home"), "AppData", "Local");
        return ReliableStoragePolicy.requireAllowed(localBase.resolve("NorlaTor").resolve("Data"),
                "加密资料库");
    }

    /**
     * Holds secrets only in process memory, keyed by target name; nothing survives a restart.
     */
    private static final class EphemeralSecretStore implements SecretStore {
        private final Map<String, char[]> values = new ConcurrentHashMap<>();

        public SecretStoreHealth health() { return SecretStoreHealth.healthy(); }
        @Override public void write(SecretTarget target, SecretValue secret) {
            // Each stored secret is a private copy; the array it replaces is zeroed so the old
            // value does not linger in memory.
            char[] previous = values.put(target.targetName(), secret.copy());
            if (previous != null) Arrays.fill(previous, '\0');
        }
        @Override public Optional<SecretValue> read(SecretTarget target) {
            char[] value = values.get(target.targetName());
            // The stored array itself is wrapped, not copied, so a later write or delete that
            // zeroes it also affects values already read.
            return value == null ? Optional.empty() : Optional.of(new SecretValue(value));
        }
        @Override public boolean delete(SecretTarget target) {
            char[] removed = values.remove(target.targetName());
            // Removed arrays are zeroed before being dropped; the return value reports whether the
            // target existed.
            if (removed != null) Arrays.fill(removed, '\0');
            return removed != null;
        }
    }

    private final class FakeTranslationWork implements CancellableFeatureWork {
        private final String id;
        private final String original;
        private String output;

        private FakeTranslationWork(String id, String original) {
            this.id = id;
            this.original = original;
        }

        public String id() { return id; }

        public void start() {
            // The route decides the output: only an EXECUTED route counts as a fake call; any
            // other status keeps a fixed fallback message instead of the input text.
            ProviderRouteResult route = providers.route(id, ProviderCapability.TRANSLATION, "translation", true);
            if (route.status() == ProviderRouteStatus.EXECUTED) {
                fakeTranslationCalls.incrementAndGet();
                output = "[Fake 翻译端口] " + original;
            } else {
                output = "[本地降级] 翻译服务不可用，保留原文。";
            }
        }

        /**
         * Cancelling drops any output; start is not interrupted by this.
         */
        public void cancel() { output = null; }
    }

    private final class FakeMailWork implements CancellableFeatureWork {
        private final String id;

        private FakeMailWork(String id) { this.id = id; }

        public String id() { return id; }
        /**
         * Only counts the call; no mail is produced.
         */
        public void start() { fakeMailCalls.incrementAndGet(); }
        public void cancel() { }
    }
}
