/*
 * Covers three repositories over one student database: part search in the asset catalog, the
 * review-then-purge cycle of retention, and classroom material scopes. register is the shared
 * fixture. It catalogs an asset whose hash and encrypted path come from its id, with one OCR part
 * per given text, numbered from 0 in the order given. Each test opens a fresh database in a new
 * temporary folder and closes it afterwards.
 */
package cn.norlator.store;

import static org.junit.jupiter.api.Assertions.*;

import cn.norlator.core.ProductDefinitions;
import cn.norlator.core.student.AssetLocator;
import cn.norlator.core.student.LearningAsset;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AssetCatalogRepositoryTest {
    private static final Instant NOW = Instant.parse("2026-09-01T12:00:00Z");
    @TempDir Path root;
    private LocalDatabase database;
    private AssetCatalogRepository catalog;

    @BeforeEach
    void open() {
        database = new LocalDatabase(root, ProductDefinitions.STUDENT);
        database.initialize().join();
        catalog = new AssetCatalogRepository(database);
    }

    @AfterEach
    void close() { database.close(); }

    /**
     * With no texts the asset has no parts; the retention and classroom tests register assets this
     * way.
     */
    private void register(String id, String courseId, String kind, Instant expiresAt, String... texts) {
        catalog.register(new LearningAsset(id, courseId, "资料 " + id, kind, "manual:" + id, id + ".pdf",
                        "application/pdf", "READY", true, NOW, expiresAt), "sha-" + id, "assets/" + id + ".enc", false,
                Arrays.stream(texts).map(text -> new AssetCatalogRepository.NewUserPart("OCR_TEXT", "en",
                        text, null, 0.9)).toList());
    }

    @Test
    void searchRanksMatchingTextFirstAndFindsAppendedParts() {
        register("a", "c1", "MANUAL_IMPORT", null, "The exam schedule is posted", "期中考试在第三周");
        register("b", "c2", "MANUAL_IMPORT", null, "exam exam exam: every exam covers the exam topics");
        // Both assets match, and b, which uses the word many more times, ranks ahead of a.
        assertEquals(List.of("b", "a"), catalog.searchParts("exam", 10).stream()
                .map(AssetCatalogRepository.SearchHit::assetId).toList());
        // The course filter leaves only c1's asset as a possible match.
        assertEquals(List.of("a"), catalog.searchPartsForCourse("c1", "exam schedule", 10).stream()
                .map(AssetCatalogRepository.SearchHit::assetId).toList());
        // Two-character Chinese words are below the trigram index and take the substring scan.
        var chinese = catalog.searchParts("期中", 10);
        // Ordinal 1 is a's second text, the Chinese sentence, so the match comes from that part
        // and not from the first.
        assertEquals(1, chinese.getFirst().partOrdinal());
        assertTrue(chinese.getFirst().snippet().contains("期中考试"));

        // The note is added after a's two OCR parts, so it takes the next ordinal.
        var note = catalog.appendUserPart("a", "USER_NOTE", "zh-CN", "老师强调矩阵分解",
                new AssetLocator.MediaRange(1000, 2000, null), 1.0);
        assertEquals(2, note.ordinal());
        var hit = catalog.searchPartsForCourse("c1", "矩阵", 5).getFirst();
        // The locator is written as a start, end and frame string, with an empty frame for null;
        // the evidence key joins the asset hash, locator kind and locator value with bars.
        assertEquals(List.of("USER_NOTE", "MediaRange", "media:start=1000;end=2000;frame=", "sha-a|MediaRange|"
                        + "media:start=1000;end=2000;frame="),
                List.of(hit.partKind(), hit.locatorKind(), hit.locatorValue(), hit.exactEvidenceKey()));
        // Two OCR parts plus the appended note make three.
        assertEquals(3, catalog.parts("a").size());
        assertTrue(catalog.searchParts("矩阵 没有", 5).isEmpty());  // every word must match
    }

    @Test
    void expiredAssetsAreReviewedThenPurgedUnlessPinnedOrHeld() {
        var retention = new RetentionRepository(database);
        Instant expired = NOW.minus(Duration.ofDays(1));
        register("old", "c1", "MANUAL_IMPORT", expired, "retention sample text");
        register("pinned", "c1", "MANUAL_IMPORT", expired);
        register("evidence", "c1", "TASK_COMPLETION_EVIDENCE", expired);
        register("fresh", "c1", "MANUAL_IMPORT", NOW.plus(Duration.ofDays(30)));
        // Held completion evidence is left out of review, and the fresh asset has not expired,
        // which leaves old and pinned pending.
        retention.holdCompletionEvidence("evidence");
        retention.prepareExpiredReviews(NOW);
        retention.prepareExpiredReviews(NOW.plusSeconds(60));  // an open review keeps its deadline
        assertEquals(List.of("old", "pinned"), retention.pendingReviews().stream()
                .map(RetentionRepository.Review::assetId).toList());
        // The review deadline is seven days after the first preparation at NOW.
        assertEquals(NOW.plus(Duration.ofDays(7)), retention.pendingReviews().getFirst().reviewUntil());
        retention.pin("pinned", true);

        // Six days in, the review window is still open, so nothing has become a purge candidate.
        retention.finalizeDue(NOW.plus(Duration.ofDays(6)));
        assertTrue(retention.purgeCandidates().isEmpty());
        // At the deadline the unpinned asset turns into a purge candidate under its encrypted
        // path, while the pinned one stays under review.
        retention.finalizeDue(NOW.plus(Duration.ofDays(7)));
        assertEquals(List.of("assets/old.enc"), retention.purgeCandidates().stream()
                .map(RetentionRepository.PurgeCandidate::encryptedRelativePath).toList());
        var pending = retention.pendingReviews();
        assertEquals(List.of("pinned"), pending.stream().map(RetentionRepository.Review::assetId).toList());
        assertTrue(pending.getFirst().pinned());
        // After finalizing, the catalog no longer offers the purged asset's source for opening.
        assertFalse(catalog.sourceForOpen("old").orElseThrow().available());
        assertTrue(catalog.searchParts("retention", 5).isEmpty());  // a lost original is no evidence
    }

    @Test
    void classroomScopeHoldsOnlyUsableMaterialsOfTheCourse() {
        // Scopes are keyed by a scope id together with a course id.
        var materials = new ClassroomMaterialRepository(database);
        register("slides", "c1", "CLASSROOM_MATERIAL", null);
        register("photo", "c1", "CLASSROOM_BOARD_PHOTO", null);
        register("recording", "c1", "RECORDING_IMPORT", null);
        register("other", "c2", "CLASSROOM_MATERIAL", null);
        // Only c1's CLASSROOM_MATERIAL and CLASSROOM_BOARD_PHOTO assets are attached; the
        // recording and c2's material are left out.
        materials.attachReadyCourseMaterials("s1", "c1");
        assertEquals(List.of("slides", "photo"), materials.allowedAssetIds("s1", "c1"));

        materials.attachSelectedAll("queued", "c1", List.of("photo", "other"));  // other is of another course
        assertEquals(List.of("photo"), materials.allowedAssetIds("queued", "c1"));
        // moveAll takes the listed assets out of one scope and puts them into the other.
        materials.moveAll("queued", "stable", "c1", List.of("photo"));
        assertEquals(List.of(), materials.allowedAssetIds("queued", "c1"));
        assertEquals(List.of("photo"), materials.allowedAssetIds("stable", "c1"));
        // Clearing empties only the named scope.
        materials.clear("s1", "c1");
        assertEquals(List.of(), materials.allowedAssetIds("s1", "c1"));
    }
}
