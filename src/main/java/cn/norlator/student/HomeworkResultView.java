/*
 * Renders tutoring result text into a VBox. Blank text gets a two-line placeholder. Other text is
 * split by HomeworkResultParser into sections, each shown as a TitledPane. Sections whose titles
 * mention "依据" or "来源" start collapsed. After the sections are added, the enclosing TabPane's
 * height is enlarged to fit the selected tab's content, and then the afterLayout callback runs.
 */
package cn.norlator.student;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

final class HomeworkResultView {
    private final Runnable afterLayout;
    HomeworkResultView(Runnable afterLayout) {
        this.afterLayout = afterLayout;
    }

    /**
     * Clearing first means each call replaces the previous result instead of appending to it. The
     * blank path returns early, so it neither resizes the tab pane nor runs afterLayout.
     */
    void render(VBox target, String raw) {
        target.getChildren().clear();
        if (raw == null || raw.isBlank()) {
            Label title = new Label("辅导结果会整理成清晰步骤");
            title.getStyleClass().add("homework-empty-title");
            Label detail = new Label("先显示当前要做什么，再展开推导、错因和同类练习。");
            detail.getStyleClass().add("secondary");
            target.getChildren().add(new VBox(6, title, detail));
            return;
        }
        List<StudentApplication.HomeworkResultSection> sections = HomeworkResultParser.splitHomeworkResult(raw);
        for (StudentApplication.HomeworkResultSection section : sections) {
            Label body = new Label(section.body());
            body.setWrapText(true);
            body.setMaxWidth(Double.MAX_VALUE);
            body.getStyleClass().add("homework-result-body");
            TitledPane pane = new TitledPane(section.title(), new VBox(8, body));
            // A section starts expanded unless its title contains "依据" or "来源". For example,
            // "参考依据" starts collapsed and "解题步骤" starts open.
            pane.setExpanded(!section.title().contains("依据") && !section.title().contains("来源"));
            pane.getStyleClass().add("homework-result-section");
            target.getChildren().add(pane);
        }
        fitHomeworkTabToContent(target);
        afterLayout.run();
    }

    /**
     * Walks up from the result to the nearest TabPane ancestor. It does nothing if there is none,
     * if no tab is selected, or if the selected tab's content is not a Region.
     */
    private static void fitHomeworkTabToContent(Node result) {
        Parent parent = result.getParent();
        while (parent != null && !(parent instanceof TabPane)) {
            parent = parent.getParent();
        }
        if (!(parent instanceof TabPane tabs)) {
            return;
        }
        Tab selected = tabs.getSelectionModel().getSelectedItem();
        if (selected == null || !(selected.getContent() instanceof Region selectedContent)) {
            return;
        }
        // Applying CSS first makes prefHeight account for the style classes just added to the new
        // labels.
        selectedContent.applyCss();
        // Before the first layout the content width can still be 0, so the tab pane's width is
        // used instead, with a floor of 1. For example, content width 0 and tab pane width 400
        // give 400.
        double width = selectedContent.getWidth() > 1 ? selectedContent.getWidth() : Math.max(1, tabs.getWidth());
        double contentHeight = selectedContent.prefHeight(width);
        Node header = tabs.lookup(".tab-header-area");
        // The header height is at least 50, and also 50 when the header node is not found. For
        // example, a 38px header counts as 50, so content with a 600px preferred height needs 650.
        double headerHeight = header == null ? 50 : Math.max(50, header.getBoundsInParent().getHeight());
        double required = contentHeight + headerHeight;
        // Skips NaN, infinite or non-positive totals, so an invalid measurement never becomes the
        // minimum or preferred height.
        if (Double.isFinite(required) && required > 0) {
            tabs.setMinHeight(required);
            tabs.setPrefHeight(required);
            tabs.requestLayout();
        }
    }
}
