/*
 * Exercises LocalDatabase end to end in a temporary directory. A fresh directory initializes to a
 * writable store at schema 20, and preferences saved through two repositories survive closing and
 * reopening. A write whose callback throws leaves no rows behind. A file that is not a database
 * puts the store in a read-only recovery mode that rejects writes. Each case must call
 * initialize() and join it before reading state or writing, and closes the database through
 * try-with-resources, so the reopen sees what the first session committed.
 */
package cn.norlator.store;

import static org.junit.jupiter.api.Assertions.*;

import cn.norlator.core.ProductDefinitions;
import cn.norlator.core.ProductId;
import cn.norlator.core.student.AcademicProfile;
import cn.norlator.core.student.PlanningPreferences;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.concurrent.CompletionException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalDatabaseTest {
    /**
     * JUnit creates an empty directory for each test and removes it afterwards, so the two tests
     * never share database files.
     */
    @TempDir
    Path root;

    @Test
    void newDatabaseOpensWritableAtSchema20AndKeepsSavedPreferencesAcrossReopen() {
        AcademicProfile profile = new AcademicProfile("uni", "Some University", "MSc",
                new java.math.BigDecimal("3.70"), ZoneId.of("Asia/Shanghai"), true);
        PlanningPreferences planning = new PlanningPreferences(ZoneId.of("Europe/London"),
                LocalTime.of(8, 30), LocalTime.of(22, 0));
        try (LocalDatabase database = new LocalDatabase(root.resolve("data"), ProductDefinitions.STUDENT)) {
            // initialize() is asynchronous; join() blocks until it finishes and rethrows any
            // failure as CompletionException, so state() is read only after it.
            LocalDatabase.State state = database.initialize().join();
            assertTrue(state.writable());
            assertEquals(20, database.state().schemaVersion());
            assertEquals("WRITABLE", database.state().mode().name());
            new AcademicProfileRepository(database, ProductId.STUDENT).save(profile);
            new PlanningPreferencesRepository(database, ProductId.STUDENT).save(planning);
            // A failing write rolls back everything it did.
            assertThrows(CompletionException.class, () -> database.write(connection -> {
                // The insert succeeds inside the callback. The SQLException thrown next surfaces
                // through join() as CompletionException, and the COUNT(*) after reopening shows
                // the insert was not kept.
                connection.createStatement().executeUpdate(
                        "INSERT INTO app_metadata(key,value,updated_at) VALUES ('k','v',CURRENT_TIMESTAMP)");
                throw new java.sql.SQLException("boom");
            }).join());
        }
        try (LocalDatabase reopened = new LocalDatabase(root.resolve("data"), ProductDefinitions.STUDENT)) {
            assertTrue(reopened.initialize().join().writable());
            assertEquals(20, reopened.state().schemaVersion());
            // The argument to load is the fallback used when nothing is stored, so equality with
            // the saved profile shows the stored row wins over it.
            assertEquals(profile, new AcademicProfileRepository(reopened, ProductId.STUDENT)
                    .load(AcademicProfile.rochesterMsFinance()));
            assertEquals(planning, new PlanningPreferencesRepository(reopened, ProductId.STUDENT)
                    .load(PlanningPreferences.defaults(ZoneId.of("UTC"))));
            assertEquals(0, (int) reopened.read(connection -> {
                try (var rows = connection.createStatement().executeQuery("SELECT COUNT(*) FROM app_metadata")) {
                    // An empty result set gives -1, so it cannot pass for the expected zero rows.
                    return rows.next() ? rows.getInt(1) : -1;
                }
            }));
        }
    }

    @Test
    void fileThatIsNotADatabaseOpensReadOnlyWithAReasonAndRefusesWrites() throws Exception {
        // 42 characters repeated 40 times gives 1680 bytes of plain text under the file name the
        // database opens in root, so initialize() finds an existing file it cannot use.
        Files.writeString(root.resolve("student.db"), "this is not a sqlite file, only some text ".repeat(40));
        try (LocalDatabase database = new LocalDatabase(root, ProductDefinitions.STUDENT)) {
            assertFalse(database.initialize().join().writable());
            assertEquals("READ_ONLY_RECOVERY", database.state().mode().name());
            assertFalse(database.state().safeReason().isBlank());
            // A callback that never touches the connection still fails, so the refusal does not
            // depend on what the callback does.
            assertThrows(CompletionException.class, () -> database.write(connection -> 1).join());
        }
    }
}
