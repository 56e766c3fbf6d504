package cn.norlator.student;
import cn.norlator.core.student.Assessment;
import cn.norlator.core.student.Course;
import cn.norlator.core.student.LearningArtifactType;
import cn.norlator.core.student.LearningArtifactView;
import cn.norlator.core.student.LearningAsset;
import cn.norlator.store.AssetCatalogRepository;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

public final class StudentApplication extends Application {
    private StudentRuntime runtime;
    private String learningCourseId = "";
    private String learningAssetId = "";

    enum PageChange {
        PLANNING,
        MAIL,
        MATERIALS,
        GPA,
        SETTINGS,
        BLACKBOARD
    }

    private void showRecordGrade(StudentRuntime.GradingSnapshot snapshot, Assessment assessment) {
        // Sources from the course's own id and from the shared "course-inbox" both qualify, so a
        // grade can cite an original that was imported before it was filed under a course.
        List<AssetCatalogRepository.RuleSourceCandidate> sources = runtime.gradingRuleSources().stream()
                .filter(source -> source.courseId().equals(snapshot.course().id())
                        || source.courseId().equals("course-inbox"))
                .toList();
        // A grade cannot be recorded without a source original, so the dialog is never opened when
        // no candidate matches.
        if (sources.isEmpty()) {
            showError("缺少成绩来源", "请先导入 Blackboard 成绩页截图/PDF、教师反馈或成绩邮件原件。");
            return;
        }
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("记录有来源的成绩");
        styleDialog(dialog);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        TextField score = new TextField();
        score.setPromptText("得分");
        TextField maximum = new TextField();
        maximum.setPromptText("满分");
        TextField locator = new TextField();
        locator.setPromptText("定位，例如 Blackboard Grades > Midterm / 第1页");
        ComboBox<AssetCatalogRepository.RuleSourceCandidate> source = new ComboBox<>();
        source.getItems().setAll(sources);
        source.getSelectionModel().selectFirst();
        source.setPrefWidth(560);
        source.setConverter(new StringConverter<>() {
            @Override
            public String toString(AssetCatalogRepository.RuleSourceCandidate value) {
                // The label shows the first 12 hex characters of the SHA-256. This assumes
                // plaintextSha256 holds at least 12 characters; a shorter value would make
                // substring throw.
                return value == null ? "" : value.title() + " · SHA-256 " + value.plaintextSha256().substring(0, 12) + "…";
            }

            @Override
            public AssetCatalogRepository.RuleSourceCandidate fromString(String value) {
                // The combo box is not editable, so there is never text to convert back and null
                // is enough.
                return null;
            }
        });
        CheckBox confirmed = new CheckBox("我已对照所选原件核对得分、满分和评分项");
        VBox form = new VBox(9, new Label(snapshot.course().courseCode() + " · " + assessment.name()), new HBox(8, score, new Label("/"), maximum),
                new Label("成绩来源原件"), source, new Label("原件内定位"), locator, confirmed,
                secondary("每次观察独立保存；后续更正不会覆盖历史。风险页默认显示最新一次。"));
        form.setPadding(new Insets(10));
        dialog.getDialogPane().setContent(form);
        // Any answer other than a confirmation, including closing the window, leaves without
        // recording anything.
        if (!dialogConfirmed(dialog.showAndWait())) return;
        try {
            // The checkbox is checked after the dialog closes and is reported through the same
            // catch block as a bad number. In either case nothing is recorded and no page is
            // refreshed.
            if (!confirmed.isSelected()) throw new IllegalArgumentException("请先确认已核对成绩原件");
            // Blank or non-numeric score or maximum text makes the BigDecimal constructor throw
            // NumberFormatException, which is shown as "成绩未记录". The locator text is passed as
            // typed, without strip.
            runtime.recordGrade(assessment.id(), new BigDecimal(score.getText().strip()),
                    new BigDecimal(maximum.getText().strip()), source.getValue().assetId(), locator.getText());
            // The GPA page is marked changed before it is rendered, so the new observation appears
            // right away.
            pagesChanged(PageChange.GPA);
            renderPage("gpa-risk");
        } catch (Exception failure) {
            showError("成绩未记录", safeFailure(failure));
        }
    }

    private VBox materialsPane() {
        Label result = new Label();
        result.setWrapText(true);
        ComboBox<Course> course = new ComboBox<>();
        course.getItems().setAll(runtime.courses());
        course.setConverter(new StringConverter<>() {
            @Override
            public String toString(Course value) {
                return value == null ? "" : value.title();
            }

            @Override
            public Course fromString(String value) {
                return null;
            }
        });
        // Starts on the first course as a fallback, then switches to the remembered
        // learningCourseId if that course still exists.
        if (!course.getItems().isEmpty()) course.getSelectionModel().selectFirst();
        course.getItems().stream()
                .filter(item -> item.id().equals(learningCourseId))
                .findFirst()
                .ifPresent(item -> course.getSelectionModel().select(item));
        course.setId("learning-course");
        Button addCourse = responsiveButton("添加课程");
        addCourse.setId("course-materials-add-course");
        addCourse.setOnAction(event -> _lambda$materialsPane$198(course, event));
        Map<String, CheckBox> selectedSources = new LinkedHashMap<>();
        Label selectedSummary = new Label();
        selectedSummary.setWrapText(true);
        selectedSummary.setId("course-materials-source-summary");
        selectedSummary.getStyleClass().add("course-materials-source-summary-text");
        Runnable refreshSelectedSummary = () -> {
            List<String> ids = selectedSources.entrySet().stream()
                    .filter(item -> item.getValue().isSelected())
                    .map(Map.Entry::getKey)
                    .toList();
            // Ids whose asset is no longer found under the current course map to an empty title
            // and are dropped from the summary. The full id list, however, is still passed to
            // updateStudySelection.
            List<String> names = ids.stream()
                    .map(id -> runtime.learningAssets().stream()
                            .filter(asset -> asset.id().equals(id)
                                    && selectedCourseId(course).equals(asset.courseId()))
                            .map(LearningAsset::title)
                            .findFirst()
                            .orElse(""))
                    .filter(name -> !name.isBlank())
                    .toList();
            selectedSummary.setText(names.isEmpty() ? "本课程尚未选择资料"
                    : "本次已选 " + names.size() + " 份：" + String.join("、", names));
            // When updateStudySelection rejects the selection, its message replaces the summary
            // text. The user then sees why the selection was refused instead of the list of names.
            try {
                updateStudySelection(selectedCourseId(course), ids);
            } catch (IllegalArgumentException invalid) {
                selectedSummary.setText(invalid.getMessage());
            }
        };
        VBox rows = new VBox(8); rows.setId("course-materials-source-list");
        Runnable refresh = () -> {
            // Captures the checked ids before the rows are rebuilt, so that switching back to a
            // course or refreshing after an import keeps any earlier choice that is still
            // selectable.
            List<String> previousSelection = selectedSources.entrySet().stream()
                    .filter(item -> item.getValue().isSelected())
                    .map(Map.Entry::getKey)
                    .toList();
            // Rows and checkbox map are cleared together so that selectedSources only ever holds
            // the boxes of the course currently shown.
            rows.getChildren().clear(); selectedSources.clear();
            List<LearningAsset> assets = runtime.learningAssets().stream()
                    .filter(asset -> selectedCourseId(course).equals(asset.courseId()))
                    .toList();
            if (assets.isEmpty()) rows.getChildren().add(new Label("还没有资料。"));
            for (LearningAsset asset : assets) {
                Label row = new Label(asset.title() + "\n" + asset.mediaType() + " · "
                        + chineseState(asset.processingState()) + " · 保留至 " + asset.expiresAt());
                row.setWrapText(true);
                Button open = new Button("用系统应用打开");
                open.setDisable(!asset.available());
                open.setOnAction(event -> _lambda$materialsPane$206(result, asset, event));
                CheckBox selected = new CheckBox();
                selected.setAccessibleText("选择资料 " + asset.title());
                selectedSources.put(asset.id(), selected);
                // Only READY and available assets may be chosen as question or artifact sources.
                // An asset that is only available can still be opened with its button, which is
                // disabled only by available().
                boolean selectable = "READY".equals(asset.processingState()) && asset.available();
                selected.setDisable(!selectable);
                // A box starts checked only if its asset is READY and available and was either
                // checked before the rebuild or is the remembered learningAssetId. Unselectable
                // assets are never pre-checked.
                selected.setSelected(selectable && (previousSelection.contains(asset.id()) || asset.id().equals(learningAssetId)));
                // Every check change recomputes the summary and pushes the new selection, so the
                // summary and the stored selection stay in step with the boxes.
                selected.selectedProperty().addListener((observed, before, after) -> _lambda$materialsPane$207(refreshSelectedSummary, observed, before, after));
                HBox item = new HBox(10, selected, row, open);
                HBox.setHgrow(row, Priority.ALWAYS);
                item.getStyleClass().add("inset");
                rows.getChildren().add(item);
            }
            // If nothing ended up checked, the first READY and available asset of the course is
            // checked, so a course with usable material never starts with an empty selection. A
            // course with no selectable asset stays empty.
            if (selectedSources.values().stream().noneMatch(CheckBox::isSelected)) {
                assets.stream().filter(asset -> asset.available() && "READY".equals(asset.processingState()))
                        .findFirst().ifPresent(asset -> selectedSources.get(asset.id()).setSelected(true));
            }
            // Runs even when the course has no assets, so the summary resets to "本课程尚未选择资料" and an
            // empty selection is pushed.
            refreshSelectedSummary.run();
        };
        course.setOnAction(event -> _lambda$materialsPane$211(refresh, event));
        refresh.run();
        Button importButton = new Button("导入课程资料");
        importButton.setId("learning-material-import");
        importButton.setOnAction(event -> _lambda$materialsPane$215(course, result, importButton, refresh, event));
        TextField search = new TextField(); search.setId("course-materials-search"); search.setPromptText("搜索课程资料中的关键词"); search.setAccessibleText("多模态资料全文搜索");
        VBox searchHits = new VBox(7);
        Button searchButton = new Button("搜索");
        searchButton.setId("course-materials-search-submit");
        Runnable runSearch = () -> {
            searchHits.getChildren().clear();
            // A blank query shows a hint instead of searching. Any failure from the search is
            // shown inline, so the pane never throws.
            if (search.getText().isBlank()) { searchHits.getChildren().add(new Label("输入关键词后可定位到页、幻灯片、单元格、图片区域或音视频时间段。")); return; }
            try {
                List<AssetCatalogRepository.SearchHit> hits = runtime.searchLearningAssets(search.getText());
                if (hits.isEmpty()) searchHits.getChildren().add(new Label("没有命中已完成抽取的资料。"));
                for (AssetCatalogRepository.SearchHit hit : hits) {
                    Label item = new Label(hit.title() + " · " + hit.locatorKind() + " " + hit.locatorValue() + "\n" + hit.snippet());
                    item.setWrapText(true); item.getStyleClass().add("inset"); searchHits.getChildren().add(item);
                }
            } catch (Exception failure) { searchHits.getChildren().add(new Label(safeFailure(failure))); }
        };
        searchButton.setOnAction(event -> _lambda$materialsPane$217(runSearch, event));
        search.setOnAction(event -> _lambda$materialsPane$218(runSearch, event));
        TitledPane safety = new TitledPane("安全与临时副本说明", new VBox(8,
                new Label("未知、脚本和可执行格式只隔离显示，不运行。"),
                secondary("系统应用打开会创建受控临时副本；SSD 无法保证物理擦除。")));
        safety.setId("course-materials-safety"); safety.setExpanded(false);
        VBox sources = new VBox(14, actionRow(addCourse, importButton),
                result, new HBox(8, search, searchButton), searchHits,
                section("课程资料与处理队列", rows), safety);
        TextArea askText = new TextArea(); askText.setPromptText("只针对勾选的当前课程资料提问"); askText.setPrefRowCount(3); TextArea askAnswer = readonlyArea("");
        askAnswer.setId("course-materials-ask-answer"); installAdaptiveTextRows(askAnswer, 3, 10, 48);
        Button ask = responsiveButton("预览并提问"); ask.setOnAction(event -> _lambda$materialsPane$219(course, selectedSources, askText, askAnswer, ask, event));
        VBox questions = new VBox(12, secondary("回答会保留【原始资料】定位，不会搜索其他课程。"), askText, ask, askAnswer);
        ComboBox<LearningArtifactType> artifactType = new ComboBox<>();
        artifactType.setId("learning-artifact-type");
        // CONCEPT_MAP is never offered here, so it cannot be picked from this pane.
        artifactType.getItems().setAll(Arrays.stream(LearningArtifactType.values())
                .filter(type -> type != LearningArtifactType.CONCEPT_MAP).toList());
        artifactType.getSelectionModel().selectFirst();
        artifactType.setConverter(new StringConverter<>() {
            @Override
            public String toString(LearningArtifactType value) {
                return value == null ? "" : artifactTypeLabel(value);
            }

            @Override
            public LearningArtifactType fromString(String value) {
                return null;
            }
        });
        TextField artifactTitle = new TextField(); artifactTitle.setPromptText("学习内容标题");
        TextArea artifactResult = readonlyArea(""); artifactResult.setId("course-materials-artifact-result"); installAdaptiveTextRows(artifactResult, 3, 10, 48); VBox historyRows = new VBox(7);
        Button historyRefresh = responsiveButton("刷新历史");
        Runnable refreshHistory = () -> {
            historyRows.getChildren().clear();
            for (LearningArtifactView item : runtime.courseStudy().history(selectedCourseId(course))) {
                Label row = new Label(artifactTypeLabel(item.type()) + " · " + item.title()
                        + " · 草稿");
                row.setWrapText(true);
                Button view = responsiveButton("查看");
                view.setOnAction(event -> _lambda$materialsPane$221(item, event));
                HBox historyRow = new HBox(10, row, view);
                historyRow.setAlignment(Pos.CENTER_LEFT);
                HBox.setHgrow(row, Priority.ALWAYS);
                historyRow.getStyleClass().add("inset");
                historyRows.getChildren().add(historyRow);
            }
            // Emptiness is checked on the built rows, so the placeholder appears exactly when
            // history returned no items.
            if (historyRows.getChildren().isEmpty()) historyRows.getChildren().add(secondary("还没有学习产物。"));
        };
        Button generate = responsiveButton("预览并生成");
        generate.setId("learning-artifact-generate");
        generate.getStyleClass().add("primary-button");
        generate.setOnAction(event -> _lambda$materialsPane$223(course, selectedSources, artifactTitle, artifactType, artifactResult, generate, refreshHistory, event));
        historyRefresh.setOnAction(event -> _lambda$materialsPane$224(refreshHistory, event));
        refreshHistory.run();
        TitledPane history = new TitledPane("已生成的学习内容", historyRows);
        history.setId("learning-artifact-history");
        history.setExpanded(false);
        VBox artifacts = new VBox(12, secondary("生成后默认保存为草稿。"), new HBox(10, artifactType, artifactTitle), generate, artifactResult, historyRefresh, history);
        TitledPane sourceManager = new TitledPane("资料管理", sources);
        sourceManager.setId("course-materials-manager");
        sourceManager.setAnimated(false);
        sourceManager.setExpanded(false);
        Button manageSources = responsiveButton("管理资料");
        manageSources.setId("course-materials-manage-sources");
        Runnable openSourceManager = () -> {
            sourceManager.setExpanded(true);
            // Defer until the expanded pane has been laid out.
            Platform.runLater(() -> {
                sourceManager.requestFocus();
                refreshMainScrollExtentAfterLayout();
            });
        };
        manageSources.setOnAction(event -> _lambda$materialsPane$227(openSourceManager, event));
        Button practiceWithSources = responsiveButton("用所选资料练习");
        practiceWithSources.setId("course-materials-practice-selected");
        practiceWithSources.setOnAction(event -> _lambda$materialsPane$229(selectedSources, result, openSourceManager, course, event));
        TabPane tabs = new TabPane();
        // The learning pane reads the course and the checked sources on demand rather than copying
        // them. Its busy callback locks course switching, adding a course and the whole source
        // manager while it works.
        CourseLearningPane learning = new CourseLearningPane(runtime, () -> selectedCourseId(course),
                () -> selectedSources.entrySet().stream().filter(item -> item.getValue().isSelected())
                        .map(Map.Entry::getKey).toList(), openSourceManager,
                busy -> { course.setDisable(busy); addCourse.setDisable(busy); sources.setDisable(busy); });
        Tab learnTab = new Tab("补懂一个知识点", learning); learnTab.setId("course-materials-learn-tab");
        Tab askTab = new Tab("向资料提问", questions); askTab.setId("course-materials-ask-tab");
        Tab organizeTab = new Tab("整理复习内容", artifacts); organizeTab.setId("course-materials-organize-tab");
        tabs.getTabs().setAll(learnTab, askTab, organizeTab);
        tabs.getSelectionModel().selectedItemProperty()
                .addListener((observed, before, after) -> _lambda$materialsPane$234(learning, refreshHistory, observed, before, after));
        tabs.setId("course-materials-tabs");
        // Tabs cannot be closed, so the three tasks stay available for the whole session.
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        // Replaces the course handler set on line 191, so a course change reloads the source rows,
        // the artifact history and the learning pane together. Both handlers must stay in this
        // order, because refresh has to exist before the first render on line 192.
        course.setOnAction(event -> _lambda$materialsPane$235(course, refresh, refreshHistory, learning, event));
        // Called once at build time, since the course handler only fires on later changes.
        learning.courseChanged();
        HBox sourceSummary = new HBox(12, selectedSummary, manageSources, practiceWithSources);
        sourceSummary.setAlignment(Pos.CENTER_LEFT); HBox.setHgrow(selectedSummary, Priority.ALWAYS);
        sourceSummary.setId("course-materials-shared-sources");
        sourceSummary.getStyleClass().add("course-materials-source-summary");
        FlowPane courseContext = actionRow(formField("当前课程", course,
                "只使用你选中的本课程资料；发送前可核对。"));
        courseContext.setId("course-materials-context");
        courseContext.getStyleClass().add("course-materials-context-card");
        Label taskHeading = new Label("学习任务");
        taskHeading.getStyleClass().add("section-title");
        taskHeading.setId("course-materials-task-heading");
        VBox page = new VBox(14, courseContext, sourceSummary, sourceManager, taskHeading, tabs);
        page.setId("course-materials-page");
        page.getStyleClass().add("course-materials-page");
        return page;
    }

}
