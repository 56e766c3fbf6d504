package cn.norlator.core;

import java.util.List;

/** What differs per product: its id, its data folder and its main pages in sidebar order. */
public enum ProductDefinitions {
    // Mail is not listed: the modern layout appends it itself.
    STUDENT(ProductId.STUDENT, "StudentAssistant", List.of(
            new NavigationItem("today", "今天"),
            new NavigationItem("classroom", "课堂"),
            new NavigationItem("course-materials", "学习/复习"),
            new NavigationItem("homework", "作业辅导"),
            new NavigationItem("gpa-risk", "成绩/风险")));

    /**
     * The list order is the sidebar order; List.of makes it unmodifiable, so callers cannot
     * reorder it.
     */
    private final ProductId id;
    private final String dataFolderName;
    private final List<NavigationItem> navigation;

    ProductDefinitions(ProductId id, String dataFolderName, List<NavigationItem> navigation) {
        this.id = id;
        this.dataFolderName = dataFolderName;
        this.navigation = navigation;
    }

    public ProductId id() { return id; }

    /**
     * Package-private: only code in this package, such as AppDataDirectories, reads the data
     * folder name.
     */
    String dataFolderName() { return dataFolderName; }

    public List<NavigationItem> navigation() { return navigation; }
}
