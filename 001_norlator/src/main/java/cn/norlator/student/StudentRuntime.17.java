package cn.norlator.student;
import cn.norlator.core.ProductId;
import cn.norlator.core.ReliableStoragePolicy;
import cn.norlator.core.student.ClassroomExecutionPolicy;
import cn.norlator.core.student.ConnectorPort;
import cn.norlator.core.student.StudentSettingsService;
import cn.norlator.infrastructure.processing.AcademicAssetService;
import cn.norlator.infrastructure.processing.StagedInputService;
import cn.norlator.processing.ExtractedContent;
import cn.norlator.store.StudentWorkspaceRepository;
import cn.norlator.supervisor.NativeSpeechRuntimeSupervisor;
import cn.norlator.supervisor.NativeTranscriptPart;
import cn.norlator.supervisor.WorkerLaunchConfig;
import cn.norlator.supervisor.WorkerProcessSupervisor;
import cn.norlator.worker.v1.AssetOperation;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class StudentRuntime implements AutoCloseable {
    private final StudentSettingsService settings;
    private final StudentWorkspaceRepository workspace;
    private final ThreadLocal<ClassroomExecutionPolicy.Route> classroomImportRoute = new ThreadLocal<>();
    private final StagedInputService staging;
    private final Duration fileTranscriptionTimeout;
    private final Path productRoot;
    private final WorkerProcessSupervisor worker = new WorkerProcessSupervisor();
    private final NativeSpeechRuntimeSupervisor nativeSpeech = new NativeSpeechRuntimeSupervisor();
    private boolean workerStartAttempted;

    public record ClassroomTranslationResult(Optional<String> text, ClassroomTranslationRoute route, String notice) {
    }

    /**
     * Dismisses pending local-mail review items whose files are byte-identical to another pending
     * item. The newest pending copy is kept.
     */
    int deduplicateExactLocalMailCandidates() {
        try {
            var profile = workspace.connectors().stream()
                .filter(value -> value.kind() == ConnectorPort.Kind.LOCAL_MAIL)
                .findFirst().orElseThrow();
            if (profile.permissionState().equals("NOT_CONFIGURED")) {
                return 0;
            }
            Path root = ReliableStoragePolicy.requireAllowed(
                Path.of(jsonValue(profile.nonSecretConfigJson(), "directory")),
                "本地邮件目录");
            if (!Files.isDirectory(root)) {
                return 0;
            }
            var firstByHash = new HashMap<String, StudentWorkspaceRepository.ReviewItem>();
            var duplicateIds = new ArrayList<String>();
            // Items are walked newest-first, so putIfAbsent keeps the newest copy for each hash
            // and every older match is dismissed.
            for (var item : workspace.pendingReview().stream()
                .filter(value -> "connector-local-mail".equals(value.connectorId()))
                .sorted(Comparator.comparing(StudentWorkspaceRepository.ReviewItem::createdAt).reversed())
                .toList()) {
                final String relative;
                // Items without a relativePath are skipped instead of aborting the whole pass.
                try {
                    relative = jsonValue(item.detailsJson(), "relativePath");
                } catch (RuntimeException missing) {
                    continue;
                }
                // Normalizing and then checking startsWith keeps "../" paths from reaching files
                // outside the mail directory.
                Path file = root.resolve(relative).normalize();
                if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                    continue;
                }
                String hash = sha256File(file);
                if (firstByHash.putIfAbsent(hash, item) != null) {
                    duplicateIds.add(item.id());
                }
            }
            workspace.dismissPendingReviews(duplicateIds);
            return duplicateIds.size();
        } catch (Exception ignored) {
            return 0;
        }
    }

    private static String sha256File(Path file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = Files.newInputStream(file)) {
            byte[] buffer = new byte[128 * 1024];
            // read() may return 0 without reaching the end; only a negative value ends the loop.
            for (int read; (read = input.read(buffer)) >= 0;) {
                if (read > 0) {
                    digest.update(buffer, 0, read);
                }
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }
    /**
     * Synchronized, because the worker start flag and the supervisors are shared. The route is
     * read from a thread-local; when no route is set, both engines default to LOCAL.
     */
    private synchronized List<ExtractedContent.Part> processMultimodal(
        String stagedInputId,
        String originalName,
        List<AcademicAssetService.Operation> operations) {
        var out = new ArrayList<ExtractedContent.Part>();
        ClassroomExecutionPolicy.Route selectedRoute = classroomImportRoute.get();
        ClassroomExecutionPolicy.Engine transcriptionEngine = selectedRoute == null
            ? ClassroomExecutionPolicy.Engine.LOCAL : selectedRoute.transcription();
        ClassroomExecutionPolicy.Engine translationEngine = selectedRoute == null
            ? ClassroomExecutionPolicy.Engine.LOCAL : selectedRoute.translation();
        // OCR and keyframes go to the worker process; transcription is handled below.
        var workerOperations = operations.stream()
            .filter(operation -> operation != AcademicAssetService.Operation.TRANSCRIBE)
            .map(operation -> switch (operation) {
                case OCR_CPU -> AssetOperation.ASSET_OPERATION_OCR_CPU;
                case KEYFRAMES -> AssetOperation.ASSET_OPERATION_KEYFRAMES;
                case TRANSCRIBE -> throw new IllegalStateException("native ASR is handled separately");
            })
            .toList();
        if (!workerOperations.isEmpty()) {
            try {
                ensureWorkerStarted();
                if (worker.isRunning()) {
                    var response = worker.processAsset(
                        stagedInputId,
                        originalName,
                        workerOperations,
                        Duration.ofMinutes(10));
                    // Parts are used when there is no error, or the error carries a blank code.
                    if (!response.hasError() || response.getError().getCode().isBlank()) {
                        if (!response.getExtractedText().isBlank()) {
                            out.add(new ExtractedContent.Part(
                                "OCR_TEXT",
                                "und",
                                response.getExtractedText(),
                                new cn.norlator.core.student.AssetLocator.ImageRegion(
                                    new cn.norlator.core.student.AssetLocator.Box(0, 0, 1, 1)),
                                0.80));
                        }
                        for (var timed : response.getTimedPartsList()) {
                            // A timed part whose end comes before its start is clamped to a
                            // zero-length range. The keyframe time is kept only if it falls inside
                            // that range, and is null otherwise.
                            long end = Math.max(timed.getStartMs(), timed.getEndMs());
                            Long frame = timed.getKeyframeMs() >= timed.getStartMs() && timed.getKeyframeMs() <= end
                                ? timed.getKeyframeMs() : null;
                            out.add(new ExtractedContent.Part(
                                "KEYFRAME",
                                "und",
                                timed.getText(),
                                new cn.norlator.core.student.AssetLocator.MediaRange(timed.getStartMs(), end, frame),
                                timed.getConfidence()));
                        }
                    }
                }
            } catch (Exception ignored) {
                // OCR/Keyframe failure must never turn an otherwise valid ASR result into a failed import.
            }
        }
        if (operations.contains(AcademicAssetService.Operation.TRANSCRIBE)) {
            Path normalizedAudio = null;
            try {
                normalizedAudio = normalizeAudio(staging.resolveForJavaParser(stagedInputId), stagedInputId);
                var transcriptParts = transcriptionEngine == ClassroomExecutionPolicy.Engine.CLOUD
                    ? transcribeFileWithDashscope(
                        normalizedAudio,
                        fileTranscriptionTimeout,
                        uploadedRequestSource(originalName))
                    : nativeSpeech.transcribeFile(normalizedAudio, fileTranscriptionTimeout);
                var chapterTitles = new LinkedHashMap<Long, String>();
                int translationFailures = 0;
                for (var timed : transcriptParts) {
                    var locator = new cn.norlator.core.student.AssetLocator.MediaRange(
                        timed.startMillis(),
                        timed.endMillis(),
                        timed.startMillis());
                    String transcriptLanguage = timed.languageCode().isBlank()
                        ? "en" : timed.languageCode();
                    out.add(new ExtractedContent.Part(
                        "TRANSCRIPT",
                        transcriptLanguage,
                        timed.text(),
                        locator,
                        timed.confidence()));
                    // Rounds the start down to a 5-minute boundary (300,000 ms). A segment
                    // starting at 412,000 ms lands in the chapter at 300,000 ms. Segments are
                    // processed in order, so the first segment in each window gives its title.
                    long chapterStart = timed.startMillis()
                        / Duration.ofMinutes(5).toMillis()
                        * Duration.ofMinutes(5).toMillis();
                    chapterTitles.putIfAbsent(chapterStart, timed.text());
                    if (settings.current().translationEnabled()
                        && translationEngine != ClassroomExecutionPolicy.Engine.OFF) {
                        try {
                            var translation = translateClassroomSegmentDetailed(
                                timed.text(), Map.of(), translationEngine);
                            // A translation that yields no text counts as a failure, with its
                            // notice as the message, so it is tallied like a thrown error.
                            String translated = translation.text().orElseThrow(() ->
                                new IllegalStateException(translation.notice()));
                            out.add(new ExtractedContent.Part(
                                "OFFLINE_TRANSLATION",
                                "zh-CN",
                                translated,
                                locator,
                                timed.confidence()));
                        } catch (Exception ignored) {
                            translationFailures++;
                        }
                    }
                }
                int chapterNumber = 1;
                for (var chapter : chapterTitles.entrySet()) {
                    // Every chapter spans exactly 5 minutes from its boundary, even when the
                    // recording ends sooner.
                    long chapterEnd = chapter.getKey() + Duration.ofMinutes(5).toMillis();
                    out.add(new ExtractedContent.Part(
                        "CHAPTER",
                        "en",
                        "章节 " + chapterNumber++ + " · " + conciseChapterTitle(chapter.getValue()),
                        new cn.norlator.core.student.AssetLocator.MediaRange(
                            chapter.getKey(), chapterEnd, chapter.getKey()),
                        1.0));
                }
                // One summary warning is added for all failed segments instead of one per segment.
                // Source transcripts are already in the output.
                if (translationFailures > 0) {
                    out.add(new ExtractedContent.Part(
                        "TRANSLATION_WARNING",
                        "zh-CN",
                        translationFailures + " 个片段翻译未完成，可稍后重试；原文不受影响。",
                        new cn.norlator.core.student.AssetLocator.MediaRange(0, 0, 0L),
                        1.0));
                }
            } catch (Exception ignored) {
                // Transcript failure preserves the successful OCR/Keyframe parts instead of failing the job.
            } finally {
                // The normalized WAV is deleted whether transcription succeeds or fails. Staged
                // inputs with the same id reuse the same file name, so leftovers would otherwise
                // be overwritten on the next run.
                if (normalizedAudio != null) {
                    try {
                        Files.deleteIfExists(normalizedAudio);
                    } catch (Exception ignored) {
                        // Best-effort cleanup of the temporary audio file.
                    }
                }
            }
        }
        // Returns an unmodifiable copy, so callers cannot change the collected parts.
        return List.copyOf(out);
    }

    /** Streams a normalized audio file through DashScope transcription and keeps the final events. */
    private List<NativeTranscriptPart> transcribeFileWithDashscope(Path normalizedAudio, Duration timeout, String requestSource) throws Exception {
        var events = new ArrayList<cn.norlator.worker.v1.TranscriptEvent>();
        // Event times are made relative to the local clock at which the file started streaming.
        long origin;
        try (var chunks = new PcmFileChunks(normalizedAudio)) {
            // The origin is read before streaming begins, and chunk capture times are origin plus
            // the audio cursor, so final events line up with positions in the file.
            origin = chunks.origin;
            transcribeAudioWithDashscope(chunks, timeout, event -> {
                if (event.getIsFinal()) {
                    events.add(event);
                }
            }, requestSource, "auto");
        }
        return events.stream()
            .map(event -> new NativeTranscriptPart(
                event.getText(),
                Math.max(0, event.getStartedUnixMs() - origin),
                Math.max(event.getStartedUnixMs(), event.getEndedUnixMs()) - origin,
                event.getConfidence(),
                event.getLanguageCode()))
            .toList();
    }

    public record MailInbox(
        List<StudentWorkspaceRepository.ReviewItem> mustAct,
        List<StudentWorkspaceRepository.ReviewItem> review,
        List<StudentWorkspaceRepository.ReviewItem> other
    ) {
        public MailInbox {
            mustAct = List.copyOf(mustAct);
            review = List.copyOf(review);
            other = List.copyOf(other);
        }

        public int total() {
            return mustAct.size() + review.size() + other.size();
        }
    }

    /** DashScope ASR receives only one of two fixed audio-origin values chosen from the file name. */
    static String uploadedRequestSource(String originalName) {
        String name = originalName == null ? "" : originalName.toLowerCase(Locale.ROOT);
        // The match is case-insensitive and looks only at the extension. Null or unknown names
        // count as audio.
        return name.matches(".*\\.(mp4|mkv|mov|avi|wmv|webm|m4v)$")
            ? "uploaded_video" : "uploaded_audio";
    }

    private static final class PcmFileChunks implements Iterator<cn.norlator.worker.v1.AudioChunk>, AutoCloseable {
        private final javax.sound.sampled.AudioInputStream input;
        /**
         * Holds 100 ms of audio: 16,000 samples/s × 2 bytes per sample ÷ 10 = 3,200 bytes per
         * chunk.
         */
        private final byte[] buffer = new byte[16_000 * 2 / 10];
        private final String sessionId = "cloud-file-" + UUID.randomUUID();
        private final long origin = System.currentTimeMillis();
        private cn.norlator.worker.v1.AudioChunk next;
        private long sequence;
        private long cursorMs;
        private boolean ended;

        private PcmFileChunks(Path source) throws Exception {
            this.input = javax.sound.sampled.AudioSystem.getAudioInputStream(source.toFile());
            var format = input.getFormat();
            // Rejects anything but 16 kHz, 16-bit, mono, little-endian audio, because chunk timing
            // and the pcm_s16le payload assume exactly that layout. The stream is closed before
            // throwing, since the caller never gets an object to close.
            if (Math.round(format.getSampleRate()) != 16_000
                || format.getSampleSizeInBits() != 16
                || format.getChannels() != 1
                || format.isBigEndian()) {
                input.close();
                throw new IllegalArgumentException("云端转写需要 16 kHz 单声道 PCM 音频");
            }
        }

        @Override public boolean hasNext() { prepare(); return next != null; }

        @Override public cn.norlator.worker.v1.AudioChunk next() {
            prepare();
            if (next == null) throw new java.util.NoSuchElementException();
            var value = next; next = null; return value;
        }

        private void prepare() {
            // The next chunk is read only when the previous one has been handed out, so repeated
            // hasNext() calls never skip audio.
            if (next != null || ended) return;
            try {
                int read = input.read(buffer);
                var context = cn.norlator.worker.v1.RequestContext.newBuilder()
                    .setRequestId(UUID.randomUUID().toString())
                    .setProduct(cn.norlator.worker.v1.Product.PRODUCT_STUDENT)
                    .setLocale("und")
                    .setDeadlineMs(20 * 60_000L)
                    .setProtocolVersion("1.0")
                    .build();
                // At end of file one last chunk with no PCM and endOfStream set is emitted,
                // stamped at the final cursor; after that hasNext() stays false.
                if (read < 0) {
                    ended = true;
                    next = cn.norlator.worker.v1.AudioChunk.newBuilder()
                        .setContext(context).setSessionId(sessionId).setChannelId("file")
                        .setSequence(sequence++).setSampleRateHz(16_000)
                        .setCapturedUnixMs(origin + cursorMs).setEndOfStream(true).build();
                } else {
                    next = cn.norlator.worker.v1.AudioChunk.newBuilder()
                        .setContext(context).setSessionId(sessionId).setChannelId("file")
                        .setSequence(sequence++).setSampleRateHz(16_000)
                        .setCapturedUnixMs(origin + cursorMs)
                        .setPcmS16Le(com.google.protobuf.ByteString.copyFrom(buffer, 0, read))
                        .build();
                    // Advances the clock by bytes read ÷ 32,000 bytes per second; a full
                    // 3,200-byte chunk adds 100 ms. At least 1 ms is added so no two data chunks
                    // share a timestamp, even for a tiny tail read.
                    cursorMs += Math.max(1, read * 1_000L / 32_000L);
                }
            } catch (java.io.IOException failure) {
                // Iterator methods cannot throw checked exceptions, so read failures surface as
                // UncheckedIOException.
                throw new java.io.UncheckedIOException(failure);
            }
        }

        @Override public void close() throws Exception { input.close(); }
    }
    /** Shortens a transcript segment to its first sentence, at most 90 characters. */
    static String conciseChapterTitle(String text) {
        if (text == null || text.isBlank()) {
            return "未命名片段";
        }
        String clean = text.replaceAll("\\s+", " ").strip();
        int end = -1;
        // Cuts after the earliest sentence mark of any kind, ASCII or full-width, keeping the mark
        // itself.
        for (char mark : new char[]{'.', '?', '!', '。', '？', '！'}) {
            int index = clean.indexOf(mark);
            if (index >= 0 && (end < 0 || index < end)) {
                end = index + 1;
            }
        }
        int limit = end > 0 ? Math.min(end, 90) : Math.min(clean.length(), 90);
        // An ellipsis is added only when no sentence mark was found and the text was cut at 90
        // characters. For example, a 120-character run with no punctuation becomes 90 characters
        // plus "…".
        return clean.substring(0, limit) + (end < 0 && limit < clean.length() ? "…" : "");
    }

    private Path normalizeAudio(Path stagedInput, String stagedInputId) throws Exception {
        Path outputRoot = productRoot.resolve("cache/native-audio").toAbsolutePath().normalize();
        Files.createDirectories(outputRoot);
        // The id must be exactly 48 lowercase hex characters before it becomes a file name, so it
        // cannot carry separators or "..".
        if (stagedInputId == null || !stagedInputId.matches("[a-f0-9]{48}")) {
            throw new IllegalArgumentException("invalid staged input id");
        }
        Path output = outputRoot.resolve(stagedInputId + ".wav").normalize();
        // Second guard: the resolved output path must stay inside the cache directory.
        if (!output.startsWith(outputRoot)) {
            throw new SecurityException("normalized audio escaped cache root");
        }
        // Commercial builds decode through the Windows audio decoder instead of FFmpeg.
        if (commercialEdition()) {
            return WindowsAudioDecoder.decode(stagedInput.toAbsolutePath().normalize(), output);
        }
        String ffmpeg = discoverFfmpegExecutable();
        var builder = new ProcessBuilder(
            ffmpeg,
            "-hide_banner",
            "-loglevel",
            "error",
            "-i",
            stagedInput.toString(),
            "-vn",
            "-ac",
            "1",
            "-ar",
            "16000",
            "-c:a",
            "pcm_s16le",
            "-y",
            output.toString());
        // Output is merged and discarded so a full pipe cannot block FFmpeg while we wait.
        builder.redirectErrorStream(true);
        builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        Process conversion = builder.start();
        // A conversion still running after 10 minutes is killed forcibly and treated as a failure.
        if (!conversion.waitFor(10, TimeUnit.MINUTES)) {
            conversion.destroyForcibly();
            throw new IllegalStateException("音视频音轨提取超时");
        }
        // The output must exist and be larger than 44 bytes, the size of a bare WAV header; a
        // header-only file means no audio was extracted.
        if (conversion.exitValue() != 0 || !Files.isRegularFile(output) || Files.size(output) <= 44) {
            throw new IllegalStateException("音视频音轨提取失败");
        }
        return output;
    }

    /** Throws, rather than searching PATH, when no configured, packaged or WinGet FFmpeg exists. */
    static String discoverFfmpegExecutable() {
        Path resolved = optionalNativeTool("ffmpeg.exe");
        if (resolved != null) {
            return resolved.toString();
        }
        throw new IllegalStateException("未找到随包 FFmpeg，且本机也没有可用的 FFmpeg；不会从 PATH 或已停用的 E 盘加载");
    }

    /** Returns null, rather than searching PATH, when no configured, packaged or WinGet FFprobe exists. */
    static Path discoverFfprobeExecutable() {
        return optionalNativeTool("ffprobe.exe");
    }

    private static Path optionalNativeTool(String executable) {
        String property = executable.startsWith("ffprobe")
            ? "academic.ffprobe.executable" : "academic.ffmpeg.executable";
        // An explicitly configured path wins, and it fails loudly if it is missing instead of
        // falling back to another lookup.
        String configured = System.getProperty(property, "").strip();
        if (!configured.isBlank()) {
            Path candidate = ReliableStoragePolicy.requireAllowed(Path.of(configured), executable);
            if (!Files.isRegularFile(candidate)) {
                throw new IllegalArgumentException("配置的 " + executable + " 不存在: " + candidate);
            }
            return candidate;
        }
        // With the clean-machine flag set, the packaged and WinGet lookups are skipped.
        if (cleanMachineSimulation()) {
            return null;
        }
        Path packaged = packagedNativeTool(executable);
        return packaged != null ? packaged : wingetNativeTool(executable);
    }

    /** Simulates a machine without packaged or WinGet tools; only explicitly configured tools are used. */
    private static boolean cleanMachineSimulation() {
        return Boolean.getBoolean("academic.native.tools.cleanMachine");
    }

    private static Path wingetNativeTool(String executable) {
        String localAppData = System.getenv("LOCALAPPDATA");
        if (localAppData == null || localAppData.isBlank()) {
            return null;
        }
        Path candidate = ReliableStoragePolicy.requireAllowed(
            Path.of(localAppData, "Microsoft", "WinGet", "Links", executable), executable);
        return Files.isRegularFile(candidate) ? candidate : null;
    }

    /**
     * Lookup order is the configured tools root, then the packaged app directory, then a
     * development runtime found by walking up from the working directory.
     */
    private static Path packagedNativeTool(String executable) {
        String configuredRoot = System.getProperty("academic.native.tools", "").strip();
        if (!configuredRoot.isBlank()) {
            Path candidate = ReliableStoragePolicy
                .requireAllowed(Path.of(configuredRoot), "随包原生工具").resolve(executable);
            if (Files.isRegularFile(candidate)) {
                return candidate;
            }
        }
        Path base = packagedBaseDirectory();
        if (base != null) {
            Path candidate = base.resolve("runtime").resolve("native").resolve("tools").resolve(executable);
            if (Files.isRegularFile(candidate)) {
                return candidate;
            }
        }
        Path development = developmentRuntimeRoot();
        if (development != null) {
            Path candidate = development.resolve("native").resolve("tools").resolve(executable);
            if (Files.isRegularFile(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    private static Path packagedRuntimeRoot() {
        String configured = System.getProperty("academic.worker.runtime", "").strip();
        if (!configured.isBlank()) {
            Path candidate = ReliableStoragePolicy.requireAllowed(Path.of(configured), "随包 Python 运行时");
            if (Files.isRegularFile(candidate.resolve("python").resolve("python.exe"))) {
                return candidate;
            }
        }
        Path base = packagedBaseDirectory();
        if (base != null) {
            Path candidate = base.resolve("runtime");
            if (Files.isRegularFile(candidate.resolve("python").resolve("python.exe"))) {
                return candidate;
            }
        }
        return developmentRuntimeRoot();
    }

    private static Path packagedBaseDirectory() {
        // The jpackage launcher path is preferred. Otherwise the current process command is used,
        // and "app" next to it marks a packaged install.
        String appPath = System.getProperty("jpackage.app-path", "").strip();
        Path launcher = appPath.isBlank() ? null : Path.of(appPath);
        if (launcher == null) {
            String command = ProcessHandle.current().info().command().orElse("");
            if (command.isBlank()) {
                return null;
            }
            launcher = Path.of(command);
        }
        Path parent = launcher.toAbsolutePath().normalize().getParent();
        if (parent == null) {
            return null;
        }
        Path candidate = parent.resolve("app");
        return Files.isDirectory(candidate) ? candidate : null;
    }

    private static Path developmentRuntimeRoot() {
        Path current = Path.of("").toAbsolutePath().normalize();
        // Checks the working directory and up to five ancestors.
        for (int depth = 0; depth < 6 && current != null; depth++, current = current.getParent()) {
            Path candidate = current.resolve("runtime");
            if (Files.isRegularFile(candidate.resolve("python").resolve("python.exe"))) {
                ReliableStoragePolicy.requireAllowed(candidate, "随包 Python 运行时");
                return candidate;
            }
        }
        return null;
    }

    private void ensureWorkerStarted() throws Exception {
        // Startup is tried at most once per runtime. If Python or the module is missing, the flag
        // stays unset, so a later call tries again. Once start() returns, the flag is set and no
        // retry follows.
        if (workerStartAttempted) {
            return;
        }
        Path python = discoverPython312();
        Path module = discoverWorkerModule();
        if (python == null || module == null) {
            return;
        }
        var config = WorkerLaunchConfig.defaults(python, module, ProductId.STUDENT)
            .withStagingRoot(productRoot.resolve("cache/staged-inputs"));
        worker.start(config);
        workerStartAttempted = true;
    }

}
