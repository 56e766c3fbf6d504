/*
 * Keeps at most `capacity` page objects keyed by page id, building missing ones with a
 * caller-supplied factory and dropping the least recently used page once the limit is passed. A
 * separate map holds one scroll fraction per page, clamped to 0..1. Eviction and `invalidate`
 * never touch that map.
 */
package cn.norlator.student;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

final class PageStateCache<T> {

    private final int capacity;

    private final LinkedHashMap<String, T> pages;

    private final Map<String, Double> scrollPositions = new LinkedHashMap<>();

    PageStateCache(int capacity) {
        if (capacity < 1) {
            throw new IllegalArgumentException("capacity must be positive");
        }
        this.capacity = capacity;
        // Access order: the first key is always the least recently used page.
        this.pages = new LinkedHashMap<>(capacity, 0.75F, true);
    }

    /**
     * A hit returns the cached page and, because the map is in access order, marks it as most
     * recently used. A null factory result is rejected, so a stored page is never null and `get`
     * returning null always means a miss.
     */
    T getOrCreate(String pageId, Supplier<T> factory) {
        Objects.requireNonNull(pageId, "pageId");
        Objects.requireNonNull(factory, "factory");
        T cached = pages.get(pageId);
        if (cached != null) {
            return cached;
        }
        T created = Objects.requireNonNull(factory.get(), "factory result");
        pages.put(pageId, created);
        evictOldestIfNeeded();
        return created;
    }

    void invalidate(String pageId) {
        pages.remove(pageId);
    }

    /**
     * NaN and infinite values are ignored. Other values are clamped, so 1.3 is stored as 1.0 and
     * -0.2 as 0.0.
     */
    void rememberScroll(String pageId, double value) {
        if (pageId == null || !Double.isFinite(value)) {
            return;
        }
        scrollPositions.put(pageId, Math.max(0.0, Math.min(1.0, value)));
    }

    double scrollFor(String pageId) {
        return scrollPositions.getOrDefault(pageId, 0.0);
    }

    int size() {
        return pages.size();
    }

    /**
     * With capacity 2, inserting a and b, then reading a, then inserting c evicts b, the first key
     * in access order.
     */
    private void evictOldestIfNeeded() {
        while (pages.size() > capacity) {
            String oldest = pages.keySet().iterator().next();
            pages.remove(oldest);
        }
    }
}
