package cn.norlator.student;
import cn.norlator.core.student.ConnectorPort;
import cn.norlator.core.student.Course;
import cn.norlator.core.student.LearningArtifactType;
import cn.norlator.core.student.LearningArtifactView;
import cn.norlator.core.student.LearningAsset;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public final class StudentApplication extends Application {
    private StudentRuntime runtime;
    private VBox content;
    private String currentPage = "today";
    private Stage primaryStage;

    /**
     * Null course id becomes empty and the id list is copied immutably, so later checkbox changes
     * cannot alter a recorded selection.
     */
    record StudySelection(String courseId, List<String> allowedAssetIds, long revision) {
        StudySelection {
            courseId = courseId == null ? "" : courseId;
            allowedAssetIds = allowedAssetIds == null ? List.of() : List.copyOf(allowedAssetIds);
        }
    }

    /**
     * Sets the row count now and again on every text change, keeping it between minimum and
     * maximum.
     */
    private static void installAdaptiveTextRows(TextArea area, int minimum, int maximum, int charactersPerRow) {
        area.setPrefRowCount(adaptiveTextRows(area.getText(), minimum, maximum, charactersPerRow));
        area.textProperty().addListener((ignored, before, value) ->
                _lambda$installAdaptiveTextRows$236(area, minimum, maximum, charactersPerRow, ignored, before, value));
    }

    private void runCourseStudyRequest(ComboBox<Course> course, Map<String, CheckBox> selectedSources,
                                       String prompt, LearningArtifactType type, TextArea output,
                                       Button trigger) {
        runCourseStudyRequest(course, selectedSources, prompt, type, output, trigger, () -> {});
    }

    private void runCourseStudyRequest(ComboBox<Course> course, Map<String, CheckBox> selectedSources,
                                       String prompt, LearningArtifactType type, TextArea output,
                                       Button trigger, Runnable afterSuccess) {
        List<String> ids = selectedSources.entrySet().stream()
                .filter(e -> e.getValue().isSelected()).map(Map.Entry::getKey).toList();
        String courseId = selectedCourseId(course);
        final StudySelection requestSelection;
        final String sourceText;
        try {
            // Recording the selection before reading text gives the revision that later decides
            // whether the reply is still current.
            requestSelection = updateStudySelection(courseId, ids);
            sourceText = runtime.selectedLearningText(courseId, requestSelection.allowedAssetIds());
        } catch (Exception failure) {
            output.setText(safeFailure(failure));
            return;
        }
        // Strict local mode stops before the preview and the dialog, so no text leaves the
        // machine.
        if (runtime.strictLocalMode()) {
            showError("严格本地模式已开启", "本次没有发送任何内容。");
            return;
        }
        final String preview;
        try {
            String courseTitle = course.getValue() == null ? "当前课程" : course.getValue().title();
            preview = runtime.courseStudy().preview(courseTitle,
                    runtime.studySelectionPreview(courseId, ids));
        } catch (Exception failure) {
            output.setText(safeFailure(failure));
            return;
        }
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("确认本次云端请求");
        styleDialog(dialog);
        ButtonType send = new ButtonType("确认发送", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(send, ButtonType.CANCEL);
        TextArea area = readonlyArea(preview); area.setPrefRowCount(14);
        dialog.getDialogPane().setContent(new VBox(8, secondary("不上传原始附件，只发送下面的提取文字。"), area));
        // Closing the dialog or choosing cancel sends nothing; only the explicit send button
        // continues.
        if (dialog.showAndWait().filter(send::equals).isEmpty()) return;
        trigger.setDisable(true); output.setText("正在生成……");
        CompletableFuture.supplyAsync(() -> {
            try {
                // A null type means a free-form tutor question; otherwise an artifact is
                // generated, with the type label standing in for a blank prompt.
                return type == null
                        ? runtime.tutorWithDashscope("只基于所选资料回答，逐句标明原始资料或 AI 推断。问题："
                                + prompt, sourceText)
                        : runtime.courseStudy().generate(courseId, type,
                                prompt.isBlank() ? artifactTypeLabel(type) : prompt,
                                ids, sourceText, true).content();
            } catch (Exception generationFailure) {
                // Checked failures are wrapped so supplyAsync can carry them; whenComplete then
                // receives them as the failure argument.
                throw new RuntimeException(generationFailure);
            }
        }).whenComplete((value, failure) -> Platform.runLater(() -> {
            trigger.setDisable(false);
            if (failure == null) {
                // A result is shown only if both the course and the selection revision still match
                // the request, so a slow reply never overwrites output for a newer choice.
                if (!courseId.equals(selectedCourseId(course))
                        || !studySelectionCurrent(requestSelection)) {
                    output.setText("课程或本次资料已变化，较早的生成结果未显示；请按当前选择重新生成。");
                    return;
                }
                output.setText(value);
                afterSuccess.run();
            }
            else output.setText("生成失败：" + safeFailure(failure) + "。可重试。");
        }));
    }
    private void showLearningArtifact(LearningArtifactView artifact) {
        Dialog<ButtonType> dialog = new Dialog<>(); dialog.setTitle(artifact.title());
        styleDialog(dialog);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        Label metadata = secondary(artifactTypeLabel(artifact.type()) + " · 草稿 · "
                + DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault()).format(artifact.createdAt()));
        List<String> sources = learningArtifactSourceLabels(artifact);
        Label sourceLabel = new Label(sources.isEmpty() ? "来源资料：未记录" : "来源资料：" + String.join("、", sources));
        sourceLabel.setWrapText(true);
        TextArea contentArea = readonlyArea(artifact.content());
        contentArea.setAccessibleText("学习产物正文");
        contentArea.setPrefRowCount(18);
        Label exportStatus = secondary("只有点击导出时才会创建 Word 文件。软件不会在桌面后台批量生成文件。");
        exportStatus.setWrapText(true);
        Button exportButton = responsiveButton("导出 Word"); Button open = responsiveButton("打开导出文件");
        // A one-element array lets the export handler hand the written path to the open handler;
        // open stays disabled until something is exported.
        open.setDisable(true); Path[] exported = new Path[1];
        exportButton.setOnAction(event -> _lambda$showLearningArtifact$242(artifact, dialog, exported, sources,
                exportStatus, open, event));
        open.setOnAction(event -> _lambda$showLearningArtifact$243(exported, exportStatus, event));
        VBox box = new VBox(10, metadata, sourceLabel, contentArea, new HBox(10, exportButton, open), exportStatus);
        box.setPrefWidth(720);
        dialog.getDialogPane().setContent(box);
        dialog.showAndWait();
    }

    /**
     * Source ids with no matching asset, for example deleted ones, are shown as the raw id; order
     * follows the artifact's list.
     */
    private List<String> learningArtifactSourceLabels(LearningArtifactView artifact) {
        Map<String, String> titles = new LinkedHashMap<>();
        for (LearningAsset asset : runtime.learningAssets()) {
            titles.put(asset.id(), asset.title());
        }
        return artifact.sourceAssetIds().stream()
                .map(id -> titles.getOrDefault(id, id))
                .toList();
    }

    /**
     * Characters not allowed in Windows file names become underscores; a null or blank title falls
     * back to a fixed default name.
     */
    private static String safeExportFileName(String title) {
        String safe = title == null ? "学习产物" : title.strip().replaceAll("[<>:\"/\\\\|?*]", "_");
        return safe.isBlank() ? "学习产物" : safe;
    }

    private static String artifactTypeLabel(LearningArtifactType type) {
        return switch (type) {
            case STUDY_GUIDE -> "学习指南";
            case CHAPTER_SUMMARY -> "章节摘要";
            case FLASHCARD -> "闪卡";
            case QUIZ -> "练习测验";
            case PAPER_REVIEW -> "论文精读";
            case CONCEPT_MAP -> "概念图";
            case REVIEW_NOTE -> "复习笔记";
        };
    }

    private void showSettings() {
        currentPage = "settings";
        renderPage(currentPage);
    }

    /**
     * Switches to the settings page if needed, then scrolls to and focuses the card for the given
     * connector kind.
     */
    private void openConnectorSetup(ConnectorPort.Kind kind) {
        if (!"settings".equals(currentPage)) {
            showSettings();
        }
        TitledPane advanced = (TitledPane) content.lookup("#settings-advanced");
        // Every card except Blackboard sits inside the advanced pane, which must be expanded
        // before its card can be laid out and found.
        if (kind != ConnectorPort.Kind.BLACKBOARD && advanced != null) {
            advanced.setExpanded(true);
        }
        String targetId = switch (kind) {
            case LOCAL_MAIL, IMAP -> "#settings-mail-card";
            case GRAPH, GMAIL, GOOGLE_CALENDAR -> "#settings-cloud-card";
            case BLACKBOARD -> "#settings-blackboard-card";
            case SLACK -> "#settings-slack-card";
        };
        // Deferred twice so a newly displayed settings page is laid out
        // before the scroll target is measured.
        Platform.runLater(() -> Platform.runLater(() -> {
            Node target = content.lookup(targetId);
            if (target == null || !(primaryStage.getScene().getRoot()
                    instanceof BorderPane pageRoot)
                    || !(pageRoot.getCenter() instanceof ScrollPane scroll)) {
                return;
            }
            // The target's bounds are mapped through scene coordinates into the scroll content's
            // own space, so nesting inside titled panes does not skew the offset.
            Bounds inContent = scroll.getContent()
                    .sceneToLocal(target.localToScene(target.getBoundsInLocal()));
            // Vvalue runs 0..1 over the scrollable travel, not the full height. Example: content
            // 2000 high, viewport 600, card at y=700 gives travel 1400 and vvalue 0.5.
            double travel = scroll.getContent().getBoundsInLocal().getHeight()
                    - scroll.getViewportBounds().getHeight();
            // When the content fits the viewport there is nothing to scroll, and dividing by a
            // zero or negative travel is avoided.
            if (travel > 0) {
                scroll.setVvalue(Math.max(0, Math.min(1, inContent.getMinY() / travel)));
            }
            target.requestFocus();
        }));
    }
}
