package cn.norlator.core.student;

import cn.norlator.core.NavigationItem;
import cn.norlator.core.ProductDefinitions;

import java.util.List;
import java.util.Map;

/** The workspace pages of the student product, with the text a screen reader announces for each. */
public final class StudentPageService {
    /**
     * A page id with no entry here falls back to its navigation label as the summary text.
     */
    private static final Map<String, String> PURPOSES = Map.of(
            "today", "今天最重要的一件事、任务和学习时段",
            "classroom", "课堂录音、原文、翻译和概括",
            "course-materials", "课程资料的搜索、预览和学习内容",
            "homework", "作业辅导：先学会方法，再检查你的尝试",
            "gpa-risk", "有来源的成绩、评分规则和风险情景");

    /**
     * Pages come from the student product definition, and page() looks ids up in this same list.
     */
    public List<NavigationItem> navigation() {
        return ProductDefinitions.STUDENT.navigation();
    }

    /** Throws IllegalArgumentException for an id that is not a navigation page. */
    public StudentPageModel page(String id) {
        NavigationItem item = navigation().stream().filter(page -> page.id().equals(id)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("unknown page: " + id));
        // The summary is the label, "页面：", then the page purpose, e.g. id "today" gets its purpose
        // text after the label.
        return new StudentPageModel(item.id(), item.label(),
                item.label() + "页面：" + PURPOSES.getOrDefault(item.id(), item.label()));
    }
}
