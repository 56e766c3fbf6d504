/*
 * Loads and saves the student's planning preferences as one stored value named "planning". The
 * caller supplies the defaults, which are returned until the first save.
 */
package cn.norlator.store;

import cn.norlator.core.ProductId;
import cn.norlator.core.student.PlanningPreferences;

/** Living zone and awake hours used to place study blocks. */
public final class PlanningPreferencesRepository {
    private final PreferenceStore store;

    public PlanningPreferencesRepository(LocalDatabase database, ProductId product) {
        store = new PreferenceStore(database, product);
    }

    public PlanningPreferences load(PlanningPreferences defaults) {
        // The defaults are not written back here.
        return store.load("planning", PlanningPreferences.class).orElse(defaults);
    }

    public void save(PlanningPreferences preferences) {
        store.save("planning", preferences);
    }
}
