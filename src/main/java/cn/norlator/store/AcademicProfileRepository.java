/*
 * Reads and writes the profile through a PreferenceStore for the given database and product, under
 * one key that load and save share.
 */
package cn.norlator.store;

import cn.norlator.core.ProductId;
import cn.norlator.core.student.AcademicProfile;

/** The student's school, programme and target GPA. */
public final class AcademicProfileRepository {
    private final PreferenceStore store;

    public AcademicProfileRepository(LocalDatabase database, ProductId product) {
        store = new PreferenceStore(database, product);
    }

    /**
     * When the load comes back empty, the caller's defaults are returned but not stored.
     */
    public AcademicProfile load(AcademicProfile defaults) {
        return store.load("academic-profile", AcademicProfile.class).orElse(defaults);
    }

    public void save(AcademicProfile profile) {
        store.save("academic-profile", profile);
    }
}
