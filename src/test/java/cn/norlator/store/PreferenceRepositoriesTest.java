/*
 * Checks that three preference repositories return built-in defaults before anything is stored and
 * the stored values afterwards, all on one database initialized in a per-test temporary directory.
 * Appearance takes its fallback density and flag from the load arguments, the classroom workspace
 * layout has fixed defaults, and feature flags start enabled.
 */
package cn.norlator.store;

import static org.junit.jupiter.api.Assertions.*;

import cn.norlator.core.ProductDefinitions;
import cn.norlator.core.ProductId;
import cn.norlator.core.appearance.AppearancePreferences;
import cn.norlator.core.appearance.DensityMode;
import cn.norlator.core.appearance.ThemeMode;
import cn.norlator.core.student.ClassroomExecutionPolicy.Engine;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreferenceRepositoriesTest {
    @Test
    void defaultsUntilSavedThenStoredValuesWin(@TempDir Path root) {
        try (LocalDatabase database = new LocalDatabase(root, ProductDefinitions.STUDENT)) {
            database.initialize().join();
            var appearance = new AppearancePreferencesRepository(database, ProductId.STUDENT);
            assertEquals(new AppearancePreferences(ThemeMode.SYSTEM, DensityMode.FOCUS, true),
                    appearance.load(DensityMode.FOCUS, true));
            appearance.save(new AppearancePreferences(ThemeMode.DARK, DensityMode.STANDARD, false));
            // The fallback arguments are the same, but the saved DARK theme now wins over the
            // default.
            assertEquals(ThemeMode.DARK, appearance.load(DensityMode.FOCUS, true).themeMode());

            var classroom = new ClassroomWorkspacePreferencesRepository(database, ProductId.STUDENT);
            var defaults = classroom.load();
            // The right pane starts at a width of 320 and collapsed.
            assertEquals(320.0, defaults.rightWidth());
            assertFalse(defaults.rightExpanded());
            var changed = defaults.withRightWidth(280).withRightExpanded(true)
                    .withEngines(false, Engine.CLOUD, true, Engine.LOCAL, true, Engine.CLOUD);
            classroom.save(changed);
            assertEquals(changed, classroom.load());

            var features = new StudentFeaturePreferencesRepository(database);
            // No feature record has been saved, so both flags come from the defaults.
            assertTrue(features.load().translationEnabled() && features.load().mailEnabled());
        }
    }
}
