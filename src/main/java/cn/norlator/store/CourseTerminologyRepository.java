package cn.norlator.store;

import cn.norlator.core.ProductId;
import java.util.Map;

/** Per-course misheard-to-canonical term aliases that correct classroom transcripts. */
public final class CourseTerminologyRepository {
    private final PreferenceStore store;

    public CourseTerminologyRepository(LocalDatabase database, ProductId product) {
        store = new PreferenceStore(database, product);
    }

    /** Empty until aliases are saved for the course. */
    @SuppressWarnings("unchecked")
    public Map<String, String> load(String courseId) {
        // Keyed per course. Jackson reads the stored object back as a raw map, so the unchecked
        // cast holds only for values that save wrote. A missing entry gives an immutable empty
        // map.
        return store.load("course-terminology:" + courseId, Map.class).orElse(Map.of());
    }

    public void save(String courseId, Map<String, String> aliases) {
        store.save("course-terminology:" + courseId, aliases);
    }
}
