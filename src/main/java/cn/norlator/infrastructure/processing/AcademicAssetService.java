/*
 * Every import follows one order. The input is encrypted first through a stream that enforces the
 * size limit and cancellation. A decrypted staged copy is made only when a document parser or at
 * least one media operation will read it. Parts are extracted, cancellation is checked again, and
 * the asset is registered. The closed flag and ImportControl.cancelled are shared with other
 * threads and are checked on every read, after extraction and in the failure path. Any failure
 * removes the encrypted original, and the staged copy is always deleted.
 */
package cn.norlator.infrastructure.processing;

import cn.norlator.core.student.LearningAsset;
import cn.norlator.infrastructure.backup.EncryptedAssetStore;
import cn.norlator.processing.ExtractedContent;
import cn.norlator.processing.SafeDocumentProcessor;
import cn.norlator.store.AssetCatalogRepository;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;

/**
 * Imports one course file: the original is encrypted under the asset root first, then a decrypted
 * staged copy is read (documents in-process, images and recordings through the media processor,
 * which StudentRuntime hands to the worker and the speech runtime), and the asset is registered
 * with its parts. Formats it cannot read are kept encrypted but QUARANTINED.
 */
public final class AcademicAssetService implements AutoCloseable {
    /**
     * Operations the media processor may run. Callers can disable some per import, which only
     * removes them from the extension's list.
     */
    public enum Operation { OCR_CPU, KEYFRAMES, TRANSCRIBE }

    /** Lets another thread (the classroom page's cancel) stop a running import. */
    public static final class ImportControl {
        /**
         * Volatile so that a cancel from another thread is seen by the importing thread at its
         * next check.
         */
        private volatile boolean cancelled;

        public void cancel() { cancelled = true; }
    }

    public record Imported(LearningAsset asset) {}

    /** Reads the staged copy named by stagedInputId; must not throw for a failed operation. */
    @FunctionalInterface
    public interface MediaProcessor {
        /**
         * When called, operations is the extension's list minus the disabled ones, and it is never
         * empty.
         */
        List<ExtractedContent.Part> process(String stagedInputId, String originalName, List<Operation> operations);
    }

    /**
     * Extensions parsed in-process. An extension found in neither this set nor MEDIA marks the
     * asset QUARANTINED.
     */
    private static final Set<String> DOCUMENTS = Set.of("pdf", "docx", "pptx", "txt", "md", "markdown", "csv", "eml");
    /**
     * Operations per extension, in run order: images get CPU OCR, video gets keyframes then
     * transcription, audio gets transcription only.
     */
    private static final Map<String, List<Operation>> MEDIA = Map.ofEntries(
            Map.entry("png", List.of(Operation.OCR_CPU)), Map.entry("jpg", List.of(Operation.OCR_CPU)),
            Map.entry("jpeg", List.of(Operation.OCR_CPU)), Map.entry("bmp", List.of(Operation.OCR_CPU)),
            Map.entry("tif", List.of(Operation.OCR_CPU)), Map.entry("tiff", List.of(Operation.OCR_CPU)),
            Map.entry("webp", List.of(Operation.OCR_CPU)),
            Map.entry("mp4", List.of(Operation.KEYFRAMES, Operation.TRANSCRIBE)),
            Map.entry("mov", List.of(Operation.KEYFRAMES, Operation.TRANSCRIBE)),
            Map.entry("mkv", List.of(Operation.KEYFRAMES, Operation.TRANSCRIBE)),
            Map.entry("webm", List.of(Operation.KEYFRAMES, Operation.TRANSCRIBE)),
            Map.entry("wav", List.of(Operation.TRANSCRIBE)), Map.entry("mp3", List.of(Operation.TRANSCRIBE)),
            Map.entry("m4a", List.of(Operation.TRANSCRIBE)), Map.entry("aac", List.of(Operation.TRANSCRIBE)),
            Map.entry("flac", List.of(Operation.TRANSCRIBE)), Map.entry("ogg", List.of(Operation.TRANSCRIBE)));
    /** Originals come up for the retention review one academic year after import. */
    private static final Duration RETENTION = Duration.ofDays(365);

    private final Path assetRoot;
    private final AssetCatalogRepository catalog;
    private final EncryptedAssetStore assets;
    private final StagedInputService staging;
    private final SafeDocumentProcessor documents;
    private final Clock clock;
    private final MediaProcessor media;
    /**
     * Set by close on any thread and read by imports that are running.
     */
    private volatile boolean closed;

    public AcademicAssetService(Path assetRoot, AssetCatalogRepository catalog, EncryptedAssetStore assets,
                                StagedInputService staging, SafeDocumentProcessor documents, Clock clock,
                                MediaProcessor media) {
        this.assetRoot = assetRoot;
        this.catalog = catalog;
        this.assets = assets;
        this.staging = staging;
        this.documents = documents;
        this.clock = clock;
        this.media = media;
    }

    public Imported importFile(String courseId, String sourceKind, String stableId, Path file) throws IOException {
        return importFile(courseId, sourceKind, stableId, file, Set.of(), new ImportControl());
    }

    public Imported importFile(String courseId, String sourceKind, String stableId, Path file,
                               Set<Operation> disabled, ImportControl control) throws IOException {
        String name = file.getFileName().toString();
        // Guessed from the name alone. A null result becomes application/octet-stream.
        String mediaType = URLConnection.guessContentTypeFromName(name);
        try (InputStream in = Files.newInputStream(file)) {
            // Long.MAX_VALUE means a file on disk has no size limit.
            return importStream(courseId, sourceKind, stableId, name,
                    mediaType == null ? "application/octet-stream" : mediaType, in, Long.MAX_VALUE, disabled, control);
        }
    }

    /** A stream longer than maxBytes fails the import; nothing of it is kept. */
    public Imported importStream(String courseId, String sourceKind, String stableId, String fileName,
                                 String mediaType, InputStream in, long maxBytes) throws IOException {
        return importStream(courseId, sourceKind, stableId, fileName, mediaType, in, maxBytes, Set.of(),
                new ImportControl());
    }

    private Imported importStream(String courseId, String sourceKind, String stableId, String fileName,
                                  String mediaType, InputStream in, long maxBytes, Set<Operation> disabled,
                                  ImportControl control) throws IOException {
        if (closed) throw new IllegalStateException("资料服务已关闭");
        // A fresh random id per import, so importing the same file again produces its own
        // encrypted copy.
        String id = "asset-" + UUID.randomUUID();
        String name = fileName.toLowerCase(Locale.ROOT);
        // The text after the last dot. A name with no dot is looked up whole.
        String extension = name.substring(name.lastIndexOf('.') + 1);
        // If every operation of a media extension is disabled, this list is empty. Nothing is then
        // staged, and the asset is registered READY with no parts.
        List<Operation> operations = MEDIA.getOrDefault(extension, List.of()).stream()
                .filter(operation -> !disabled.contains(operation)).toList();
        boolean quarantined = !DOCUMENTS.contains(extension) && !MEDIA.containsKey(extension);
        String staged = null;
        try {
            // Encryption reads through the limiting stream, so an oversize or cancelled input
            // fails here, before any staging.
            EncryptedAssetStore.Stored stored = assets.write(id + ".enc", limited(in, maxBytes, control));
            List<ExtractedContent.Part> parts = List.of();
            String state = quarantined ? "QUARANTINED" : "READY";
            if (DOCUMENTS.contains(extension) || !operations.isEmpty()) {
                // Staged from the stored encrypted original, because the input stream has already
                // been consumed by the encryption.
                staged = staging.stage(stored.encryptedRelativePath());
                if (DOCUMENTS.contains(extension)) {
                    try {
                        parts = documents.process(staging.resolveForJavaParser(staged), fileName).parts();
                    } catch (Exception unreadable) {
                        // The original stays stored; the student sees it as failed and can open it.
                        state = "FAILED";
                    }
                } else {
                    // With TRANSCRIBE disabled, a video that yields only keyframe parts stays
                    // READY. The transcript check applies only when transcription was requested.
                    parts = media.process(staged, fileName, operations);
                    // A recording whose transcription was asked for but gave nothing must be retried.
                    if (operations.contains(Operation.TRANSCRIBE)
                            && parts.stream().noneMatch(part -> "TRANSCRIPT".equals(part.kind()))) state = "FAILED";
                }
            }
            // Checked after the slow extraction and before registration, so a cancel or close
            // during processing leaves no catalog entry. The catch below then deletes the
            // encrypted file.
            if (control.cancelled || closed) throw new CancellationException("导入已取消");
            // Example: an import at time T comes up for the retention review at T plus 365 days.
            Instant now = clock.instant();
            LearningAsset asset = new LearningAsset(id, courseId, fileName, sourceKind, stableId, fileName, mediaType,
                    state, true, now, now.plus(RETENTION));
            // Registration is the last step. If it throws, the catch removes the encrypted
            // original.
            catalog.register(asset, stored.plaintextSha256(), stored.encryptedRelativePath(), quarantined,
                    parts.stream().map(part -> new AssetCatalogRepository.NewUserPart(part.kind(), part.language(),
                            part.text(), part.locator(), part.confidence())).toList());
            return new Imported(asset);
        } catch (IOException | RuntimeException failure) {
            // Runs for every failure, including an oversize stream rejected during encryption.
            Files.deleteIfExists(assetRoot.resolve(id + ".enc"));
            // After a cancel or close, any failure is reported as a cancellation instead of its
            // own cause, for example the InterruptedIOException thrown by the limiting stream.
            if (control.cancelled || closed) throw new CancellationException("导入已取消");
            throw failure;
        } finally {
            // Runs on success and on failure alike, so the decrypted staged copy does not outlive
            // the import.
            if (staged != null) staging.delete(staging.resolveForJavaParser(staged));
        }
    }

    /** Checked on every read, so a cancel stops the encryption of a long recording at once. */
    private InputStream limited(InputStream in, long maxBytes, ImportControl control) {
        return new FilterInputStream(in) {
            // Running total of bytes read. With maxBytes 10, the read that takes the total to 11
            // or more throws.
            private long count;

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                // The store's readNBytes reads through this bulk read, so every chunk of the
                // encryption passes the cancel and size checks.
                if (control.cancelled || closed) throw new InterruptedIOException("导入已取消");
                int n = super.read(buffer, offset, length);
                // Only positive reads are counted. End of stream (-1) is returned unchanged.
                if (n > 0 && (count += n) > maxBytes) throw new IOException("文件超过 " + maxBytes + " 字节的导入上限");
                return n;
            }
        };
    }

    /** Refuses new imports; running ones stop at their next check. */
    @Override
    public void close() {
        // Running imports notice this at their next read, after extraction, or in the failure
        // path.
        closed = true;
    }
}
