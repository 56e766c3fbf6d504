/*
 * Checks PageStateCache with capacity 2. Reading a page makes it the most recent, so adding a
 * third page evicts the one read longest ago. Scroll positions above 1 are clamped to 1, and NaN
 * reads back as 0.
 */
package cn.norlator.student;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class PageStateCacheTest {
    @Test
    void evictsTheLeastRecentlyReadPageAndKeepsClampedScroll() {
        PageStateCache<Object> cache = new PageStateCache<>(2);
        Object today = cache.getOrCreate("today", Object::new);
        Object mail = cache.getOrCreate("mail", Object::new);
        assertSame(today, cache.getOrCreate("today", Object::new));
        // Because today was just read, mail is now the least recent and is evicted when grades is
        // added.
        cache.getOrCreate("grades", Object::new);
        assertSame(today, cache.getOrCreate("today", Object::new));
        assertEquals(2, cache.size());
        // mail was evicted, so the factory runs again and returns a new object.
        assertNotSame(mail, cache.getOrCreate("mail", Object::new));

        cache.rememberScroll("mail", 1.7);
        cache.rememberScroll("today", Double.NaN);
        // 1.7 comes back clamped to 1.0, and the NaN stored for today comes back as 0.0.
        assertEquals(1.0, cache.scrollFor("mail"));
        assertEquals(0.0, cache.scrollFor("today"));
    }
}
