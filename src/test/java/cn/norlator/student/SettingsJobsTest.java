/*
 * Runs the settings page's jobs against a real-mode StudentRuntime, with the credential library
 * built into the shared temp dir and assets rooted there. Preferences, appearance and strict-local
 * mode are saved by one runtime and read back by a second on the same root. Terminology entries
 * are saved, bulk-disabled, exported to CSV, and imported from a CSV holding a quoted multi-line
 * note and an incomplete row. Also checked are backup to a chosen folder, a password-protected
 * recovery package, and a legacy import preview that offers only study notes and imports the
 * ticked ones into the inbox course.
 */
package cn.norlator.student;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.norlator.core.StudentFeaturePreferences;
import cn.norlator.core.appearance.AppearancePreferences;
import cn.norlator.core.appearance.DensityMode;
import cn.norlator.core.appearance.ThemeMode;
import cn.norlator.core.student.LearningAsset;
import cn.norlator.infrastructure.migration.LegacyDemoMigrationService;
import cn.norlator.store.TerminologyRepository;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The settings page's jobs through a real-mode StudentRuntime, as the page calls it. */
class SettingsJobsTest {
    /**
     * Static and shared by all four tests; each uses its own subfolder as runtime root.
     */
    @TempDir static Path dir;

    @BeforeAll
    static void windowsStandIns() throws Exception {
        // Real mode keeps the backup and asset keys in Credential Manager (the advapi32 stand-in).
        assertEquals(0, new ProcessBuilder("bash", "stubs/windows-credentials/build.sh", dir.toString()).inheritIO().start().waitFor());
        // Set JVM-wide so every runtime in this class loads the library built into dir.
        System.setProperty("jna.library.path", dir.toString());
        // Assets land under dir/assets. The property is cleared after all tests so it does not
        // carry over to other classes in this JVM.
        System.setProperty("academic.asset.root", dir.resolve("assets").toString());
    }

    @AfterAll
    static void clear() {
        System.clearProperty("academic.asset.root");
    }

    @Test
    void appearanceFeaturesAndStrictLocalModeAreKeptAcrossARestart() throws Exception {
        Path root = dir.resolve("preferences");
        // The first runtime closes before the second opens on the same root, so the second can
        // only see what was persisted.
        try (StudentRuntime runtime = new StudentRuntime(root)) {
            // "保存设置", and the strict-local box, which applies at once.
            runtime.updateSettings(new StudentFeaturePreferences(false, false));
            runtime.updateAppearance(new AppearancePreferences(ThemeMode.LIGHT, DensityMode.STANDARD, true));
            runtime.setStrictLocalMode(true);
            // With strict-local mode on, asking the agent throws IllegalStateException with this
            // message instead of sending the question.
            assertEquals("严格本地模式已开启；Agent 问题未发送到云端",
                    assertThrows(IllegalStateException.class, () -> runtime.askPersonalAgent("今天先学什么？")).getMessage());
        }
        try (StudentRuntime runtime = new StudentRuntime(root)) {
            // Compared by equals against a new value built with both arguments false.
            assertEquals(new StudentFeaturePreferences(false, false), runtime.settings());
            assertEquals(ThemeMode.LIGHT, runtime.appearance().themeMode());
            assertTrue(runtime.strictLocalMode());
        }
    }

    @Test
    void terminologyLibraryAddsSetsStatusAndMovesThroughCsv() throws Exception {
        try (StudentRuntime runtime = new StudentRuntime(dir.resolve("terms"))) {
            // "保存术语" with the English term left out, then two terms.
            assertThrows(IllegalArgumentException.class, () -> runtime.saveTerminology(null, " ", "凸性", "FINANCE", "CONFIRMED", ""));
            runtime.saveTerminology(null, "convexity", "凸性", "FINANCE", "SUGGESTED", "");
            runtime.saveTerminology(null, "office hours", "答疑时间", "CUSTOM", "CONFIRMED", "");
            // "批量禁用" on both.
            runtime.setTerminologyStatus(runtime.searchTerminology("用户维护", null, null).stream()
                    .map(TerminologyRepository.Entry::id).toList(), "DISABLED");
            assertEquals(2, runtime.searchTerminology("用户维护", null, "DISABLED").size());
            // "导出 CSV", then "导入 CSV" of a file with a row that lacks its Chinese and a note that spans two lines.
            runtime.exportTerminologyCsv(dir.resolve("export.csv"));
            // The export uses CRLF line ends, and the row shows DISABLED though the entry was
            // saved as SUGGESTED.
            assertTrue(Files.readString(dir.resolve("export.csv")).contains("\r\nconvexity,凸性,FINANCE,DISABLED,,用户维护,0\r\n"));
            // The quoted note holds a comma and a newline, and the syllabus row has an empty
            // target term.
            Files.writeString(dir.resolve("import.csv"), "source_term,target_term,domain,status,note\n"
                    + "yield to maturity,到期收益率,FINANCE,CONFIRMED,\"债券,\n固定收益\"\nsyllabus,,COURSE_ACADEMIC,CONFIRMED,\n");
            // Two data rows but a count of 1, so the row without a target term is not imported.
            assertEquals(1, runtime.importTerminologyCsv(dir.resolve("import.csv")));
            // The quoted note keeps its comma and its line break exactly.
            assertEquals("债券,\n固定收益", runtime.searchTerminology("yield to maturity", "FINANCE", "CONFIRMED").getFirst().note());
        }
    }

    @Test
    void backupToAFolderAndTheRecoveryPackage() throws Exception {
        try (StudentRuntime runtime = new StudentRuntime(dir.resolve("backup-root"))) {
            // "选择备份位置": the encrypted database goes to the chosen folder, which later backups reuse.
            assertFalse(runtime.backupConfigured());
            runtime.configureAndRunBackup(dir.resolve("backup"));
            assertEquals(dir.resolve("backup"), runtime.configuredBackupTarget());
            try (var copies = Files.list(dir.resolve("backup/database"))) {
                // Every file written to backup/database must end in -v20.db.enc.
                assertTrue(copies.allMatch(copy -> copy.getFileName().toString().endsWith("-v20.db.enc")));
            }
            // "生成紧急恢复文件": a short password is refused.
            assertThrows(IllegalArgumentException.class,
                    () -> runtime.createRecoveryPackage(dir.resolve("short.ahr"), "short".toCharArray()));
            // The five-character password above is refused, and this longer one is accepted. The
            // file is read as ISO-8859-1, which maps every byte to a char, so its leading NTRK1
            // marker can be matched as text.
            Path recovery = runtime.createRecoveryPackage(dir.resolve("NorlaTor-Recovery.ahr"), "recovery-pass-2026".toCharArray());
            assertTrue(Files.readString(recovery, StandardCharsets.ISO_8859_1).startsWith("NTRK1"));
        }
    }

    @Test
    void legacyImportPreviewOffersOnlyStudyFiles() throws Exception {
        // Two study notes go under legacy/notes. The .env, token file and script sit at the top
        // level and must not be offered.
        Path legacy = Files.createDirectories(dir.resolve("legacy/notes"));
        Files.writeString(legacy.resolve("week1.txt"), "Week 1 bond pricing notes");
        Files.writeString(legacy.resolve("lecture2.md"), "# Duration and convexity");
        Files.writeString(dir.resolve("legacy/.env"), "SECRET=1");
        Files.writeString(dir.resolve("legacy/token.txt"), "abc");
        Files.writeString(dir.resolve("legacy/script.py"), "print(1)");
        try (StudentRuntime runtime = new StudentRuntime(dir.resolve("legacy-root"))) {
            List<LegacyDemoMigrationService.Candidate> offered = runtime.previewLegacyDemo(dir.resolve("legacy"));
            // Only the two notes are expected, in this order and as paths relative to the legacy
            // folder.
            assertEquals(List.of("notes/lecture2.md", "notes/week1.txt"),
                    offered.stream().map(LegacyDemoMigrationService.Candidate::relativePath).toList());
            // "迁移所选项目" with nothing ticked, then with one.
            assertEquals(0, runtime.importLegacyDemo(dir.resolve("legacy"), List.of()));
            assertEquals(1, runtime.importLegacyDemo(dir.resolve("legacy"), offered.subList(1, 2)));
            assertEquals(List.of("course-inbox"), runtime.learningAssets().stream().map(LearningAsset::courseId).toList());
        }
    }
}
