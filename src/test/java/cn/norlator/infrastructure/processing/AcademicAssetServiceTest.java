/*
 * Drives the asset import service end to end over a real local database, an encrypted asset store
 * and a staging folder, all under a temporary directory. An import is decrypted into staging only
 * while it is read or handed to the media processor. The catalog records searchable parts and a
 * processing state, and cancelled or oversize input leaves no files behind. The media processor is
 * a recording wrapper around the swappable media field, so each test sets what it answers and then
 * checks which operations were requested.
 */
package cn.norlator.infrastructure.processing;

import static org.junit.jupiter.api.Assertions.*;

import cn.norlator.core.ProductDefinitions;
import cn.norlator.core.ProductId;
import cn.norlator.core.security.SecretStore;
import cn.norlator.core.security.SecretStoreHealth;
import cn.norlator.core.security.SecretTarget;
import cn.norlator.core.security.SecretValue;
import cn.norlator.core.student.AssetLocator;
import cn.norlator.infrastructure.backup.EncryptedAssetStore;
import cn.norlator.processing.ExtractedContent;
import cn.norlator.processing.SafeDocumentProcessor;
import cn.norlator.store.AssetCatalogRepository;
import cn.norlator.store.LocalDatabase;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Clock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class AcademicAssetServiceTest {
    @TempDir Path dir;
    private LocalDatabase database;
    private AssetCatalogRepository catalog;
    private AcademicAssetService service;
    private Path assets;
    private Path staging;
    /** The operations of each call to the media processor, which answers what {@code media} answers. */
    private final List<List<AcademicAssetService.Operation>> calls = new ArrayList<>();
    /**
     * Read on every call by the wrapper built in open, so assigning it mid-test changes what later
     * imports receive.
     */
    private AcademicAssetService.MediaProcessor media = (id, name, operations) -> List.of();

    @BeforeEach
    void open() {
        database = new LocalDatabase(dir.resolve("db"), ProductDefinitions.STUDENT);
        database.initialize().join();
        catalog = new AssetCatalogRepository(database);
        // Records every operation list before delegating, which lets tests assert on call order
        // and on there being no calls at all.
        service = newService(database, catalog, dir, (id, name, operations) -> {
            calls.add(operations);
            return media.process(id, name, operations);
        });
        assets = dir.resolve("assets");
        staging = dir.resolve("staging");
    }

    @AfterEach
    void close() { database.close(); }

    /** A service with its asset root and staging root under dir. */
    public static AcademicAssetService newService(LocalDatabase database, AssetCatalogRepository catalog, Path dir,
                                                  AcademicAssetService.MediaProcessor media) {
        SecureRandom random = new SecureRandom();
        var store = new EncryptedAssetStore(dir.resolve("assets"), new MemorySecrets(),
                new SecretTarget("NorlaTor-Test", ProductId.STUDENT, "asset", "master-key"), random);
        return new AcademicAssetService(dir.resolve("assets"), catalog, store,
                new StagedInputService(dir.resolve("staging"), store, random), new SafeDocumentProcessor(),
                Clock.systemUTC(), media);
    }

    @Test
    void documentIsStoredEncryptedAndSearchableAndOversizeOrUnknownInputIsHandled() throws Exception {
        // Two paragraphs split by a blank line, expected to become two searchable parts.
        Path notes = Files.writeString(dir.resolve("week1.txt"), "Midterm covers eigenvalues\n\n期中考试在第三周");
        var asset = service.importFile("c1", "MANUAL_IMPORT", "manual:1", notes).asset();
        assertEquals("READY", asset.processingState());
        assertEquals(List.of(asset.id()), catalog.searchPartsForCourse("c1", "eigenvalues", 5).stream()
                .map(AssetCatalogRepository.SearchHit::assetId).toList());
        assertEquals(2, catalog.parts(asset.id()).size());
        byte[] stored = Files.readAllBytes(assets.resolve(catalog.sourceForOpen(asset.id()).orElseThrow()
                .encryptedRelativePath()));
        // ISO-8859-1 maps every byte to one character, so any stored bytes decode and a plaintext
        // word would show up intact.
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("eigenvalues"));
        assertEquals(List.of(), files(staging), "the decrypted copy is gone after reading");

        // Over the limit: refused, and nothing stays behind.
        assertThrows(IOException.class, () -> service.importStream("c1", "CONNECTOR_GMAIL", "mail:1", "big.txt",
                "text/plain", new ByteArrayInputStream(new byte[101]), 100));
        assertEquals(1, files(assets).size());
        // A format nobody reads is kept encrypted but quarantined, so it is never handed to other programs.
        var unknown = service.importStream("c1", "CONNECTOR_GMAIL", "mail:2", "setup.exe",
                "application/octet-stream", new ByteArrayInputStream(new byte[10]), 100).asset();
        assertEquals("QUARANTINED", unknown.processingState());
        assertTrue(catalog.sourceForOpen(unknown.id()).orElseThrow().quarantined());
        // Neither the text document nor the quarantined file reached the media processor.
        assertEquals(List.of(), calls);
    }

    @Test
    void mediaRunsThroughTheProcessorOnAStagedPlainCopyAndCancelStopsTheImport() throws Exception {
        Path photo = Files.write(dir.resolve("board.png"), new byte[]{1, 2, 3});
        media = (id, name, operations) -> {
            // The processor is given the staged plain copy, checked here while the import is still
            // running.
            assertArrayEquals(new byte[]{1, 2, 3}, read(staging.resolve(id)), "the worker reads <staging>/<id>");
            return List.of(new ExtractedContent.Part("OCR_TEXT", "und", "Fourier series on the board",
                    new AssetLocator.ImageRegion(new AssetLocator.Box(0, 0, 1, 1)), 0.8));
        };
        var board = service.importFile("c1", "CLASSROOM_BOARD_PHOTO", "board:1", photo).asset();
        // One call, asking only for CPU OCR of the board photo.
        assertEquals(List.of(List.of(AcademicAssetService.Operation.OCR_CPU)), calls);
        assertEquals(board.id(), catalog.searchParts("Fourier", 5).getFirst().assetId());

        // A recording without its transcript failed; with transcription switched off it is simply kept.
        Path lecture = Files.write(dir.resolve("lecture.mp4"), new byte[]{4});
        media = (id, name, operations) -> List.of();
        assertEquals("FAILED", service.importFile("c1", "COURSE_VIDEO", "v:1", lecture).asset().processingState());
        assertEquals("READY", service.importFile("c1", "COURSE_VIDEO", "v:2", lecture,
                Set.of(AcademicAssetService.Operation.TRANSCRIBE), new AcademicAssetService.ImportControl())
                .asset().processingState());
        // The first call was the photo; the second asked for keyframes and transcription and the
        // third only for keyframes, so the set passed in removes operations.
        assertEquals(List.of(AcademicAssetService.Operation.KEYFRAMES, AcademicAssetService.Operation.TRANSCRIBE),
                calls.get(1));
        assertEquals(List.of(AcademicAssetService.Operation.KEYFRAMES), calls.get(2));

        var control = new AcademicAssetService.ImportControl();
        media = (id, name, operations) -> {
            // Cancels from inside processing, so the import is interrupted after the original has
            // already been read.
            control.cancel();
            return List.of();
        };
        int stored = files(assets).size();
        assertThrows(CancellationException.class, () -> service.importFile("c1", "RECORDING_IMPORT", "r:1",
                Files.write(dir.resolve("talk.wav"), new byte[]{5}), Set.of(), control));
        // Nothing from the cancelled import remains in assets or staging, and the catalog holds
        // only the three earlier assets, the failed recording included.
        assertEquals(stored, files(assets).size());
        assertEquals(List.of(), files(staging));
        assertEquals(3, catalog.listAssets().size());
        // A control cancelled before the import stops it while the original is read.
        assertThrows(CancellationException.class, () -> service.importFile("c1", "MANUAL_IMPORT", "m:1", photo,
                Set.of(), control));
    }

    private static byte[] read(Path file) {
        try {
            return Files.readAllBytes(file);
        } catch (IOException failure) {
            // Turns the checked IOException into a test failure.
            throw new AssertionError(failure);
        }
    }

    private static List<Path> files(Path root) throws IOException {
        // A root that was never created counts as empty rather than failing the walk.
        if (!Files.isDirectory(root)) return List.of();
        try (Stream<Path> walk = Files.walk(root)) {
            return walk.filter(Files::isRegularFile).toList();
        }
    }

    /**
     * In-memory store keyed by target name, so each service built by newService keeps its key only
     * for its own lifetime.
     */
    static final class MemorySecrets implements SecretStore {
        private final Map<String, char[]> values = new HashMap<>();

        public void write(SecretTarget target, SecretValue value) { values.put(target.targetName(), value.copy()); }

        public Optional<SecretValue> read(SecretTarget target) {
            return Optional.ofNullable(values.get(target.targetName())).map(SecretValue::new);
        }

        public boolean delete(SecretTarget target) { return values.remove(target.targetName()) != null; }

        public SecretStoreHealth health() { return SecretStoreHealth.healthy(); }
    }
}
