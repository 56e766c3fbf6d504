/*
 * Checks migration from an old demo folder. Preview lists only study material, each with a
 * category label and a byte size, and skips credential, secret and script files. importSelected
 * feeds the chosen candidates into the asset service without touching the source. The asset
 * service comes from AcademicAssetServiceTest with a media processor that returns nothing.
 */
package cn.norlator.infrastructure.migration;

import static org.junit.jupiter.api.Assertions.*;

import cn.norlator.core.ProductDefinitions;
import cn.norlator.infrastructure.processing.AcademicAssetServiceTest;
import cn.norlator.store.AssetCatalogRepository;
import cn.norlator.store.LocalDatabase;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LegacyDemoMigrationServiceTest {
    @TempDir Path dir;

    @Test
    void previewOffersOnlyStudyMaterialAndImportLeavesTheOldFolderAlone() throws Exception {
        Path old = dir.resolve("old");
        Path notes = write(old.resolve("notes/week1.txt"), "Lagrange multipliers");
        write(old.resolve("photos/board.png"), "png");
        // Each excluded path looks like a secret, a credential cache or a script, none of which
        // preview may offer.
        for (String excluded : List.of(".env", "config/.secrets/keys.txt", "scripts/sync.py", "cookies.txt",
                "auth/token-cache.txt", "automation/run.ps1")) {
            write(old.resolve(excluded), "x");
        }
        // Captured before the import so the test can show the original file was not modified.
        FileTime modified = Files.getLastModifiedTime(notes);
        var service = new LegacyDemoMigrationService(old);
        var candidates = service.preview();
        // Sizes are byte counts, 20 for the note and 3 for the image; paths are relative and built
        // with Path.of so the separator matches the platform.
        assertEquals(List.of(new LegacyDemoMigrationService.Candidate("课程文档", Path.of("notes/week1.txt").toString(), 20),
                new LegacyDemoMigrationService.Candidate("图片", Path.of("photos/board.png").toString(), 3)), candidates);

        var database = new LocalDatabase(dir.resolve("db"), ProductDefinitions.STUDENT);
        database.initialize().join();
        try {
            var catalog = new AssetCatalogRepository(database);
            var assets = AcademicAssetServiceTest.newService(database, catalog, dir, (id, name, ops) -> List.of());
            assertEquals(1, service.importSelected("course-inbox", List.of(candidates.getFirst()), assets).size());
            // The imported text is searchable under the target course, so it went through the
            // asset pipeline.
            assertEquals(1, catalog.searchPartsForCourse("course-inbox", "Lagrange", 5).size());
            assertEquals("Lagrange multipliers", Files.readString(notes));
            assertEquals(modified, Files.getLastModifiedTime(notes));
            // Only what the preview offered can be imported, whatever the caller passes in.
            assertThrows(IllegalArgumentException.class, () -> service.importSelected("course-inbox",
                    List.of(new LegacyDemoMigrationService.Candidate("课程文档", "cookies.txt", 1)), assets));
        } finally {
            database.close();
        }
    }

    private static Path write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }
}
