package cn.norlator.student;

import cn.norlator.core.student.ClassroomSessionView;
import cn.norlator.core.student.ConnectorPort;
import cn.norlator.core.student.LearningAsset;
import cn.norlator.core.student.StudentPageModel;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;

public final class StudentApplication extends Application {
    private StudentRuntime runtime;
    private VBox content;
    private VBox pageHost;
    private ScrollPane mainScroll;
    private String renderedPage;
    private final PageStateCache<CachedPage> pageCache = new PageStateCache<>(8);
    private final ScrollLayoutGeneration mainScrollLayouts = new ScrollLayoutGeneration();
    private Label featureStatus;

    enum PageChange { PLANNING, MAIL, MATERIALS, GPA, SETTINGS, BLACKBOARD }

    static List<String> affectedPages(PageChange change) {
        return switch (change) {
            case SETTINGS -> List.of("settings");
            case MAIL -> List.of("mail", "today");
            case GPA -> List.of("gpa-risk", "today");
            case MATERIALS -> List.of("course-materials", "today");
            case BLACKBOARD -> List.of("today", "course-materials", "gpa-risk");
            case PLANNING -> List.of("today");
        };
    }
    private String currentPage = "today";
    private final Map<String, Button> navigationButtons = new LinkedHashMap<>();
    private Label shellTitleLabel;
    private ClassroomWorkspaceService classroomWorkspace;
    private ClassroomWorkspacePane classroomWorkspacePane;
    private ImportantRemindersPane importantReminders;
    private Runnable homeworkSelectionRefresh = () -> { };
    private Button agentToggleButton;
    private VBox agentDrawer;
    private String learningCourseId = "";
    private String learningAssetId = "";
    private boolean openMaterialsManagerOnNextRender;
    private volatile StudySelection studySelection = new StudySelection("", List.of(), 0);
    private record CachedPage(VBox root, Label featureStatus, Button agentToggleButton, VBox agentDrawer) { }

    record StudySelection(String courseId, List<String> allowedAssetIds, long revision) {
        StudySelection {
            courseId = courseId == null ? "" : courseId;
            allowedAssetIds = allowedAssetIds == null ? List.of() : List.copyOf(allowedAssetIds);
        }
    }

    private void openDedicatedBlackboardBrowser(Button trigger) {
        trigger.setDisable(true);
        trigger.setText("正在打开…");
        CompletableFuture.supplyAsync(runtime::openBlackboardLogin)
                .whenComplete((receipt, failure) -> Platform.runLater(() -> {
                    trigger.setDisable(false);
                    trigger.setText("打开 Blackboard");
                    if (failure != null) {
                        showError("Blackboard 专用浏览器无法打开",
                                blackboardLaunchFailure(failure));
                    } else {
                        notifyTray("Blackboard 专用浏览器已打开",
                                "日常登录与后台检查会共用这里的登录状态。");
                    }
                }));
    }

    private void renderPage(String pageId) {
        currentPage = pageId;
        String previousPage = renderedPage;
        // The page is "changed" only when it differs from the one last rendered, so re-rendering
        // the active page takes the no-change path below.
        boolean pageChanged = !Objects.equals(previousPage, pageId);
        // The outgoing page's scroll position is saved before anything is rebuilt, so returning to
        // it later restores where the user left off.
        if (previousPage != null && mainScroll != null) {
            pageCache.rememberScroll(previousPage, mainScroll.getVvalue());
        }
        // Advancing the generation makes any scroll restore or extent refresh still queued for an
        // earlier render a no-op.
        long scrollGeneration = mainScrollLayouts.advance();
        double targetScroll = pageCache.scrollFor(pageId);
        if (mainScroll != null) {
            // The saved position is applied at once and clamped to the current range, since the
            // old content's range may not fit the new page.
            mainScroll.setVvalue(clampScroll(targetScroll));
        }
        // Leaving settings clears every password field in the cached settings page, so a later
        // visit never shows a typed secret.
        if (pageChanged && "settings".equals(previousPage) && content != null) {
            clearSensitiveInputs(content);
        }
        // Re-rendering the active page rebuilds it, except homework and classroom, which keep their controls.
        if (!pageChanged && !"homework".equals(pageId) && !"classroom".equals(pageId)) {
            pageCache.invalidate(pageId);
        }
        renderedPage = pageId;
        pageHost.getChildren().clear();
        // A cached page root is reused as is, and only a missing or invalidated entry is rebuilt
        // through buildPage.
        CachedPage page = pageCache.getOrCreate(pageId, () -> buildPage(pageId));
        content = page.root();
        featureStatus = page.featureStatus();
        agentToggleButton = page.agentToggleButton();
        // The agent drawer is resolved from the cached root rather than trusted directly from the
        // cache record.
        agentDrawer = resolveCachedAgentDrawer(page.root(), page.agentDrawer());
        if (shellTitleLabel != null) {
            shellTitleLabel.setText(navigationLabel(pageId));
        }
        if (!"homework".equals(pageId)) {
            setHomeworkNavigationExpanded(false);
        }
        refreshAgentToggleState();
        // A node can have only one parent in JavaFX, so a cached root still attached elsewhere
        // would be silently moved; this fails fast instead.
        if (content.getParent() != null) {
            throw new IllegalStateException("cached page already belongs to another parent: " + pageId);
        }
        pageHost.getChildren().setAll(content);
        if ("homework".equals(pageId)) {
            homeworkSelectionRefresh.run();
        }
        // The pending request from openMaterialsManager is consumed only once the materials page
        // is actually shown, then cleared so it fires one time.
        if ("course-materials".equals(pageId) && openMaterialsManagerOnNextRender) {
            openMaterialsManagerOnNextRender = false;
            Node manager = content == null ? null : content.lookup("#course-materials-manager");
            if (manager instanceof TitledPane pane) {
                pane.setExpanded(true);
                // Focus and the extent refresh wait for the next pulse, after the expanded pane
                // has a scene and a layout; if the page was left meanwhile the pane has no scene
                // and nothing happens.
                Platform.runLater(() -> {
                    if (pane.getScene() == null) {
                        return;
                    }
                    pane.requestFocus();
                    refreshMainScrollExtentAfterLayout();
                });
            }
        }
        // Restoring scroll runs after the page is attached, because the final range is known only
        // after layout.
        restoreMainScrollAfterLayout(pageId, targetScroll, scrollGeneration);
        navigationButtons.values().forEach(button -> button.getStyleClass().remove("active"));
        if (navigationButtons.containsKey(pageId)) {
            navigationButtons.get(pageId).getStyleClass().add("active");
        }
    }

    private void navigateToPage(String pageId) {
        currentPage = pageId;
        if (!Objects.equals(renderedPage, pageId)) {
            renderPage(pageId);
        }
    }

    /**
     * Builds a page root and also sets the content, featureStatus, agentToggleButton and
     * agentDrawer fields while building, since helper methods read them; renderPage then
     * overwrites them from the returned record.
     */
    private CachedPage buildPage(String pageId) {
        content = new VBox(18);
        content.setPadding(new Insets(30, 34, 0, 34));
        content.setMaxWidth(Double.MAX_VALUE);
        content.getStyleClass().add("page-content");
        featureStatus = null;
        agentToggleButton = null;
        agentDrawer = null;
        if ("settings".equals(pageId)) {
            Label title = new Label("设置");
            title.getStyleClass().add("page-title");
            Label build = statusBanner(runtime.commercialEdition()
                    ? buildLabel() + " · 内测资料与个人版隔离保存。"
                    : buildLabel() + " · 这是测试版本，不会替换你现在使用的正式版。");
            Label summary = secondary("只显示常用设置。平时用不到的连接方式放在页面底部的高级设置中。");
            summary.setWrapText(true);
            content.getChildren().add(title);
            // agentDrawer was just set to null above, so settings and mail pages never include a
            // drawer.
            if (agentDrawer != null) {
                content.getChildren().add(agentDrawer);
            }
            content.getChildren().addAll(build, summary, settingsPage());
            return new CachedPage(content, featureStatus, agentToggleButton, agentDrawer);
        }
        if ("mail".equals(pageId)) {
            Label title = new Label("邮件工作台");
            title.getStyleClass().add("page-title");
            Label summary = secondary("先看必须处理，再看学校消息；普通邮件不会挤占你的注意力。");
            summary.setWrapText(true);
            content.getChildren().add(title);
            if (agentDrawer != null) {
                content.getChildren().add(agentDrawer);
            }
            content.getChildren().addAll(summary, mailPane());
            return new CachedPage(content, featureStatus, agentToggleButton, agentDrawer);
        }
        // Settings and mail return early; every other id goes through the page model and pageBody,
        // which throws for an unknown id.
        StudentPageModel page = runtime.pages().page(pageId);
        Label title = new Label(page.title());
        title.getStyleClass().add("page-title");
        title.setAccessibleText(page.accessibleSummary());
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        if (!runtime.modernLearningUi()) {
            agentToggleButton = responsiveButton("问个人助理");
            agentToggleButton.setId("personal-agent-open");
            agentToggleButton.setAccessibleText("展开个人助理");
            if (!runtime.commercialEdition()) {
                agentToggleButton.getStyleClass().add("primary-button");
            }
            agentToggleButton.setOnAction(this::togglePersonalAgent);
        }
        // In the modern UI there is no toggle button, so the header holds only the title.
        HBox titleRow = runtime.modernLearningUi() ? new HBox(title) : new HBox(16, title, spacer, agentToggleButton);
        titleRow.setAlignment(Pos.CENTER_LEFT);
        titleRow.getStyleClass().add("page-header");
        Label summary = secondary(shortSummary(pageId));
        summary.setWrapText(true);
        if (runtime.modernLearningUi()) {
            summary.setVisible(false);
            summary.setManaged(false);
            Tooltip.install(title, new Tooltip(summary.getText()));
        }
        featureStatus = secondary("");
        refreshFeatureStatus();
        featureStatus.setVisible(!runtime.modernLearningUi());
        featureStatus.setManaged(!runtime.modernLearningUi());
        // The classic UI always gets a hidden, unmanaged placeholder drawer, so there is a node to
        // swap a real drawer into later.
        if (!runtime.modernLearningUi() && agentDrawer == null) {
            agentDrawer = agentDrawerPlaceholder();
        }
        Label systemState = statusBanner(systemStatus());
        if (runtime.modernLearningUi()) {
            systemState.getStyleClass().add("commercial-system-status");
        }
        // The status banner is hidden only in the modern, non-commercial UI, where its text moves
        // into the title tooltip; this tooltip replaces the summary-only one installed above.
        if (runtime.modernLearningUi() && !runtime.commercialEdition()) {
            systemState.setVisible(false);
            systemState.setManaged(false);
            Tooltip.install(title, new Tooltip(summary.getText() + "\n" + systemState.getText()));
        }
        content.getChildren().add(titleRow);
        if (agentDrawer != null) {
            content.getChildren().add(agentDrawer);
        }
        content.getChildren().addAll(summary, systemState, featureStatus, pageBody(pageId));
        return new CachedPage(content, featureStatus, agentToggleButton, agentDrawer);
    }

    private void openMaterialsManager() {
        // The flag is set first so that, if the pane is not on screen now, the next render of the
        // materials page expands it.
        openMaterialsManagerOnNextRender = true;
        if (Objects.equals(renderedPage, "course-materials")) {
            Node manager = content == null ? null : content.lookup("#course-materials-manager");
            if (manager instanceof TitledPane pane) {
                // The pane is already on screen, so the request is handled now and the flag is
                // cleared, so a later render does not expand it again.
                openMaterialsManagerOnNextRender = false;
                pane.setExpanded(true);
                pane.requestFocus();
                refreshMainScrollExtentAfterLayout();
                return;
            }
        }
        navigateToPage("course-materials");
    }

    /**
     * The runtime validates the selection and may throw IllegalArgumentException; only the ids it
     * returns are kept, and each call bumps the revision by one.
     */
    private StudySelection updateStudySelection(String courseId, List<String> assetIds) {
        List<String> validated = runtime.validateStudySelection(courseId, assetIds).stream()
                .map(LearningAsset::id)
                .toList();
        StudySelection previous = studySelection;
        // The revision comes from the previous selection, e.g. revision 4 becomes 5, so a holder
        // of revision 4 is no longer current.
        StudySelection next = new StudySelection(courseId, validated, previous.revision() + 1);
        studySelection = next;
        return next;
    }

    /**
     * A selection is current only when revision, course and asset ids all match the latest one and
     * the runtime still accepts it; a null is never current.
     */
    private boolean studySelectionCurrent(StudySelection expected) {
        if (expected == null
                || studySelection.revision() != expected.revision()
                || !studySelection.courseId().equals(expected.courseId())
                || !studySelection.allowedAssetIds().equals(expected.allowedAssetIds())) {
            return false;
        }
        try {
            runtime.validateStudySelection(expected.courseId(), expected.allowedAssetIds());
            return true;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    private static VBox agentDrawerPlaceholder() {
        VBox placeholder = new VBox();
        placeholder.setVisible(false);
        placeholder.setManaged(false);
        return placeholder;
    }

    /**
     * A restore is dropped when a newer render has advanced the generation.
     */
    private void restoreMainScrollAfterLayout(String pageId, double scrollPosition, long generation) {
        if (mainScroll == null || !mainScrollLayouts.isCurrent(generation)) {
            return;
        }
        // Apply the position now and again after the next layout pass.
        mainScroll.setVvalue(clampScroll(scrollPosition));
        // The deferred pass also checks that the same page is still rendered, since navigation may
        // have happened before it ran.
        Platform.runLater(() -> {
            if (mainScroll == null
                    || !mainScrollLayouts.isCurrent(generation)
                    || !Objects.equals(renderedPage, pageId)) {
                return;
            }
            mainScroll.requestLayout();
            mainScroll.setVvalue(clampScroll(scrollPosition));
        });
    }

    /**
     * The value is kept within the scroll pane's vmin and vmax; mainScroll must be non-null here.
     */
    private double clampScroll(double value) {
        return Math.max(mainScroll.getVmin(), Math.min(mainScroll.getVmax(), value));
    }

    /**
     * Walks the whole node tree recursively and clears every PasswordField it finds, including
     * ones nested inside other controls.
     */
    private static void clearSensitiveInputs(Node root) {
        if (root instanceof PasswordField password) {
            password.clear();
        }
        if (root instanceof Parent parent) {
            parent.getChildrenUnmodifiable().forEach(StudentApplication::clearSensitiveInputs);
        }
    }

    private void pagesChanged(PageChange change) {
        // Dropping the cached pages makes each one rebuild from fresh data on its next render; the
        // page on screen stays as it is until then.
        affectedPages(change).forEach(pageCache::invalidate);
        // Settings changes never touch reminders, so only other changes refresh them.
        if (importantReminders != null && change != PageChange.SETTINGS) {
            importantReminders.refresh();
        }
    }

    private void connectorContentChanged(ConnectorPort.Kind kind) {
        switch (kind) {
            case IMAP, GRAPH, GMAIL, LOCAL_MAIL -> pagesChanged(PageChange.MAIL);
            case BLACKBOARD -> pagesChanged(PageChange.BLACKBOARD);
            case GOOGLE_CALENDAR, SLACK -> pagesChanged(PageChange.PLANNING);
            // Other connector kinds have no page that shows their content, so nothing is
            // invalidated.
            default -> { }
        }
    }

    private void refreshMainScrollExtentAfterLayout() {
        if (mainScroll == null) {
            return;
        }
        long generation = mainScrollLayouts.current();
        // Only one refresh per generation is queued; further calls before it runs return here.
        if (!mainScrollLayouts.schedule(generation)) {
            return;
        }
        // Whether the view sits at the bottom (within 0.001 of vmax) is read now, before the
        // content grows, so it can stay pinned after layout.
        boolean keepBottomVisible = mainScroll.getVvalue() >= mainScroll.getVmax() - 0.001;
        Platform.runLater(() -> {
            // finish rejects a refresh whose generation is no longer current, e.g. after a page
            // change.
            if (!mainScrollLayouts.finish(generation) || mainScroll == null) {
                return;
            }
            if (mainScroll.getContent() instanceof Parent scrollContent) {
                // Relayout the content before the scroll pane so the new height is picked up.
                scrollContent.requestLayout();
            }
            mainScroll.requestLayout();
            if (keepBottomVisible) {
                mainScroll.setVvalue(mainScroll.getVmax());
            }
        });
    }

    private Node pageBody(String page) {
        return switch (page) {
            case "today" -> todayPane();
            case "homework" -> homeworkPane();
            case "course-materials" -> materialsPane();
            case "classroom" -> nativeClassroomPane();
            case "gpa-risk" -> riskPane();
            default -> throw new IllegalArgumentException("unknown page");
        };
    }

    private Node nativeClassroomPane() {
        // The classroom pane is created once and reused across renders, so its state survives
        // navigation.
        if (classroomWorkspacePane == null) {
            classroomWorkspacePane = new ClassroomWorkspacePane(
                    runtime,
                    classroomWorkspace,
                    destination -> {
                        if ("settings".equals(destination)) {
                            showSettings();
                            return;
                        }
                        // Before going to materials, the chosen classroom session becomes the
                        // study selection and the cached materials page is dropped so it rebuilds
                        // around it.
                        if ("course-materials".equals(destination)) {
                            ClassroomSessionView selected = classroomWorkspace.snapshot().current();
                            if (selected != null) {
                                learningCourseId = selected.courseId();
                                learningAssetId = selected.assetId();
                                // When the runtime rejects the session's asset, the selection
                                // falls back to the course alone with no assets.
                                try {
                                    updateStudySelection(
                                            selected.courseId(),
                                            selected.assetId().isBlank() ? List.of() : List.of(selected.assetId()));
                                } catch (IllegalArgumentException invalid) {
                                    updateStudySelection(selected.courseId(), List.of());
                                }
                                pageCache.invalidate("course-materials");
                            }
                        }
                        navigateToPage(destination);
                    },
                    this::notifyTray);
        }
        VBox.setVgrow(classroomWorkspacePane, Priority.ALWAYS);
        return classroomWorkspacePane;
    }

    private Node mailPane() {
        StudentRuntime.MailInbox inbox = runtime.mailInbox();
        Label mustCount = new Label(Integer.toString(inbox.mustAct().size()));
        mustCount.getStyleClass().add("page-title");
        Label reviewCount = new Label(Integer.toString(inbox.review().size()));
        reviewCount.getStyleClass().add("page-title");
        Label otherCount = new Label(Integer.toString(inbox.other().size()));
        otherCount.getStyleClass().add("page-title");
        VBox mustStat = mailStatCard("必须处理", "需要回复、临近截止或涉及关键手续。", mustCount);
        VBox reviewStat = mailStatCard("建议阅读", "课程、学校、活动和职业消息。", reviewCount);
        VBox otherStat = mailStatCard("其他邮件", "保留但默认折叠，不抢占注意力。", otherCount);
        TilePane stats = new TilePane(10, 10, mustStat, reviewStat, otherStat);
        stats.setId("mail-priority-summary");
        stats.setPrefColumns(3);
        stats.setPrefTileWidth(190);
        stats.setPrefTileHeight(-1);

        TextField search = new TextField();
        search.setPromptText("搜索主题、发件人或正文预览");
        search.setAccessibleText("搜索邮件");
        search.setPrefWidth(360);
        search.setMaxWidth(Double.MAX_VALUE);
        ComboBox<String> filter = new ComboBox<>();
        filter.getItems().addAll("全部", "必须处理", "建议阅读", "其他邮件");
        filter.setValue("全部");
        Button refresh = new Button("检查新邮件");
        refresh.setId("mail-refresh");
        refresh.getStyleClass().add("primary-button");
        Label refreshState = secondary("共 " + inbox.total() + " 个邮件会话；相同主题的往来已合并。");
        VBox groups = new VBox(10);
        // Each rebuild recreates the lanes from the same inbox snapshot taken when this pane was
        // built, filtered by query and lane.
        Runnable rebuild = () -> {
            groups.getChildren().clear();
            String query = search.getText().strip().toLowerCase(Locale.ROOT);
            String selected = filter.getValue();
            if ("全部".equals(selected) || "必须处理".equals(selected)) {
                groups.getChildren().add(mailLanePane("必须处理", inbox.mustAct(), query, true));
            }
            if ("全部".equals(selected) || "建议阅读".equals(selected)) {
                groups.getChildren().add(mailLanePane("建议阅读", inbox.review(), query,
                        inbox.mustAct().isEmpty()));
            }
            if ("全部".equals(selected) || "其他邮件".equals(selected)) {
                // Other mail stays collapsed unless a search is typed, so matches in it are
                // visible.
                groups.getChildren().add(mailLanePane("其他邮件", inbox.other(), query, !query.isBlank()));
            }
        };
        search.textProperty().addListener((observable, oldValue, value) ->
                onMailSearchChanged(rebuild, observable, oldValue, value));
        filter.setOnAction(e -> onMailFilterChanged(rebuild, e));
        rebuild.run();
        refresh.setOnAction(e -> refreshMailInbox(refresh, refreshState, e));
        FlowPane mailTools = actionRow(search, filter, refresh);
        mailTools.setId("mail-toolbar");
        VBox body = new VBox(12, stats, mailTools, refreshState, groups);
        body.setId("mail-workbench");
        body.getStyleClass().add("mail-workbench");
        return body;
    }

}
