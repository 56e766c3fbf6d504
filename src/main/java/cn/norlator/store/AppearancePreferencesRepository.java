/*
 * Reads and writes appearance preferences through a PreferenceStore for the given database and
 * product, under one key that load and save share.
 */
package cn.norlator.store;

import cn.norlator.core.ProductId;
import cn.norlator.core.appearance.AppearancePreferences;
import cn.norlator.core.appearance.DensityMode;
import cn.norlator.core.appearance.ThemeMode;

/** Theme, density and sidebar state; the theme follows the system until the student picks one. */
public final class AppearancePreferencesRepository {
    private final PreferenceStore store;

    public AppearancePreferencesRepository(LocalDatabase database, ProductId product) {
        store = new PreferenceStore(database, product);
    }

    /**
     * When nothing loads, it builds the SYSTEM theme with the caller's density and sidebar
     * defaults; that fallback is not saved, so each empty load builds it again.
     */
    public AppearancePreferences load(DensityMode defaultDensity, boolean defaultSidebarExpanded) {
        return store.load("appearance", AppearancePreferences.class)
                .orElse(new AppearancePreferences(ThemeMode.SYSTEM, defaultDensity, defaultSidebarExpanded));
    }

    public void save(AppearancePreferences preferences) {
        store.save("appearance", preferences);
    }
}
