/*
 * Checks that each navigation entry opens a page titled with its label whose summary begins with
 * that label, and that ids with no page are refused.
 */
package cn.norlator.core.student;

import static org.junit.jupiter.api.Assertions.*;

import cn.norlator.core.NavigationItem;
import org.junit.jupiter.api.Test;

class StudentPageServiceTest {
    @Test
    void everyNavigationPageHasAModelAndUnknownIdsAreRefused() {
        StudentPageService pages = new StudentPageService();
        for (NavigationItem item : pages.navigation()) {
            StudentPageModel page = pages.page(item.id());
            assertEquals(item.label(), page.title());
            assertTrue(page.accessibleSummary().startsWith(item.label()));
        }
        assertTrue(pages.page("homework").accessibleSummary().contains("作业辅导"));
        // Not offered by navigation, so page throws rather than returning a default.
        assertThrows(IllegalArgumentException.class, () -> pages.page("settings"));
    }
}
