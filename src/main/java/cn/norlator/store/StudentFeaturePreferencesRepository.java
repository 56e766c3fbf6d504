package cn.norlator.store;

import cn.norlator.core.ProductId;
import cn.norlator.core.StudentFeaturePreferences;

/** The translation and mail switches; both are on until the student turns one off. */
public final class StudentFeaturePreferencesRepository {
    private final PreferenceStore store;

    public StudentFeaturePreferencesRepository(LocalDatabase database) {
        store = new PreferenceStore(database, ProductId.STUDENT);
    }

    public StudentFeaturePreferences load() {
        // Nothing saved yet under "features" means both switches are on. save writes the same key,
        // so any saved value replaces these defaults.
        return store.load("features", StudentFeaturePreferences.class)
                .orElse(new StudentFeaturePreferences(true, true));
    }

    public void save(StudentFeaturePreferences preferences) {
        store.save("features", preferences);
    }
}
