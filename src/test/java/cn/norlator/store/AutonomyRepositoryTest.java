/*
 * Checks that an autonomy run is resumed rather than restarted, that checkpoints are kept one per
 * day, and that each break in the daily sequence counts as a single gap.
 */
package cn.norlator.store;

import static org.junit.jupiter.api.Assertions.*;

import cn.norlator.core.ProductDefinitions;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutonomyRepositoryTest {
    @Test
    void runResumesAndEachBreakInDailyCheckpointsIsOneGap(@TempDir Path root) {
        try (LocalDatabase database = new LocalDatabase(root, ProductDefinitions.STUDENT)) {
            database.initialize().join();
            var autonomy = new AutonomyRepository(database);
            Instant start = Instant.parse("2026-09-01T08:00:00Z");
            assertTrue(autonomy.active().isEmpty());
            var run = autonomy.beginOrResume(start);
            // A second call a day later returns the same run instead of starting a new one.
            assertEquals(run, autonomy.beginOrResume(start.plusSeconds(86_400)));

            LocalDate day = LocalDate.of(2026, 9, 1);
            // Day offsets 0, 1, 1, 4, 6 and 7: offset 1 repeats, and offsets 2-3 and 5 are absent,
            // which gives two breaks.
            for (int offset : new int[] {0, 1, 1, 4, 6, 7}) {
                // Each time adds offset seconds on top of offset days, so every checkpoint time is
                // distinct and offset 7 gives the latest.
                autonomy.checkpoint(run.id(), day.plusDays(offset), start.plusSeconds(86_400L * offset + offset),
                        "WRITABLE", "AUTHENTICATED", 0, 0, 0, "{}");
            }
            assertEquals(5, autonomy.checkpointCount(run.id()));  // the repeated day replaces its checkpoint
            var resumed = autonomy.active().orElseThrow();
            assertEquals(2, resumed.unexplainedGaps());  // days 3-4 and day 6 are missing
            assertEquals(start.plusSeconds(86_400L * 7 + 7), resumed.lastCheckpointAt());
            // Resuming keeps the original start time rather than the time of the second call.
            assertEquals(start, resumed.startedAt());
        }
    }
}
