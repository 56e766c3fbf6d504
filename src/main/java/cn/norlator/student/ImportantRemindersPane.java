/*
 * Provides the right-hand rail inside a SplitPane. It switches between an expanded view and a
 * fixed-width collapsed strip. The expanded view has tabs for reminders, tutoring and a lazily
 * created assistant; the collapsed strip shows the reminder count. Reminder cards are rebuilt from
 * ContextualRightRailModel snapshots on construction and on every workspace change until close.
 * The expanded flag and width are written to classroom preferences through the runtime, with width
 * saves debounced by 350 ms. The chosen width is applied by moving the enclosing SplitPane's
 * divider on a later FX pulse.
 */
package cn.norlator.student;

import cn.norlator.store.ClassroomWorkspacePreferencesRepository;
import cn.norlator.ui.ScrollTuning;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

final class ImportantRemindersPane extends StackPane implements AutoCloseable {
    private static final double COLLAPSED_WIDTH = 52;
    /**
     * Expanded widths, both user-dragged and restored, are clamped between these two bounds.
     */
    private static final double MIN_EXPANDED_WIDTH = 280;
    private static final double MAX_EXPANDED_WIDTH = 620;

    private final StudentRuntime runtime;
    private final ContextualRightRailModel model;
    private final Consumer<String> action;
    /**
     * Holds one TitledPane per model section and is rebuilt entirely by refresh.
     */
    private final VBox sections = new VBox(10);
    private final VBox expanded = new VBox(10);
    private final VBox collapsed = new VBox(9);
    private final Label count = new Label("没有待处理提醒");
    /**
     * Its text and tooltip are rewritten by refresh with the current alert count.
     */
    private final Button expand = new Button("提醒\n0");
    private TabPane railTabs;
    private Tab reminderTab;
    private Tab tutorTab;
    private Tab assistantTab;
    /**
     * Makes close idempotent and stops queued workspace callbacks from refreshing after close.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Local copy of the preferences. It is pushed to the runtime by persisting setExpanded calls,
     * by startAtMinimumExpandedWidth, and when the width-save delay finishes.
     */
    private ClassroomWorkspacePreferencesRepository.Preferences preferences;
    private AutoCloseable subscription;
    /**
     * This can be false while preferences still say expanded, because a narrow window collapses
     * the rail without changing the preference.
     */
    private boolean showingExpanded;
    /**
     * Set only in startAtMinimumExpandedWidth after two deferred divider syncs. Until then, width
     * changes are not recorded.
     */
    private boolean widthTrackingEnabled;
    private double expandedWidth;
    private final PauseTransition widthSaveDelay = new PauseTransition(Duration.millis(350));

    ImportantRemindersPane(
        StudentRuntime runtime,
        ClassroomWorkspaceService workspace,
        Consumer<String> action,
        Supplier<String> pageContext,
        Supplier<Node> assistantFactory
    ) {
        this.runtime = runtime;
        this.model = new ContextualRightRailModel(runtime, workspace);
        this.action = action;
        this.preferences = runtime.classroomPreferences();
        // Any saved width is replaced by the minimum and the rail is marked expanded, so each new
        // pane starts at the minimum width.
        this.expandedWidth = MIN_EXPANDED_WIDTH;
        this.preferences = preferences.withRightWidth(MIN_EXPANDED_WIDTH).withRightExpanded(true);

        build(workspace, pageContext, assistantFactory);
        // The timer saves whatever the preferences field holds when it fires, so only the last
        // width in a burst of resizes is stored.
        widthSaveDelay.setOnFinished(event -> runtime.updateClassroomPreferences(preferences));
        // The rail starts collapsed and is expanded later by adaptToWindowWidth or
        // startAtMinimumExpandedWidth.
        showExpanded(false);
        widthProperty().addListener((value, oldWidth, newWidth) -> rememberSplitWidth(newWidth.doubleValue()));
        refresh();
        // Workspace notifications are moved onto the FX thread. The closed check drops any refresh
        // that was queued before close ran.
        subscription = workspace.subscribe(state -> Platform.runLater(() -> {
            if (!closed.get()) {
                refresh();
            }
        }));
    }

    private void build(ClassroomWorkspaceService workspace, Supplier<String> pageContext, Supplier<Node> assistantFactory) {
        expanded.setId("important-reminders-expanded");
        expanded.getStyleClass().add("context-rail");
        expanded.setPadding(new Insets(14));
        expanded.setMinWidth(MIN_EXPANDED_WIDTH);
        // The constructor has already reset the preferred width to the minimum, so this is 280 at
        // build time.
        expanded.setPrefWidth(preferences.rightWidth());
        expanded.setMaxWidth(MAX_EXPANDED_WIDTH);

        Label title = new Label("重要提醒");
        title.setWrapText(true);
        title.getStyleClass().add("section-title");
        count.setWrapText(true);
        count.setAccessibleText("需要你处理的提醒数量");
        FlowPane header = new FlowPane(8, 8, title, count);
        header.getStyleClass().add("rail-header");
        header.setAlignment(Pos.CENTER_LEFT);
        ScrollPane scroll = ScrollTuning.install(new ScrollPane(sections));
        scroll.setFitToWidth(true);
        scroll.setPannable(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        VBox.setVgrow(scroll, Priority.ALWAYS);

        VBox reminders = new VBox(10, header, scroll);
        VBox.setVgrow(scroll, Priority.ALWAYS);
        TutorWorkspacePane tutor = new TutorWorkspacePane(
            runtime,
            pageContext,
            workspace::selectedCourseId,
            workspace::tutorContext,
            false
        );
        VBox.setVgrow(tutor, Priority.ALWAYS);
        reminderTab = new Tab("提醒", reminders);
        tutorTab = new Tab("辅导", tutor);
        VBox assistantPlaceholder = new VBox(8, secondary("打开后加载个人助理会话与权限。"));
        assistantPlaceholder.setId("right-rail-assistant-placeholder");
        assistantTab = new Tab("助理", assistantPlaceholder);
        reminderTab.setClosable(false);
        tutorTab.setClosable(false);
        assistantTab.setClosable(false);
        railTabs = new TabPane(reminderTab, tutorTab, assistantTab);
        railTabs.setId("right-rail-tabs");
        // The assistant is created on the first selection of its tab. Checking for the placeholder
        // ensures the factory is called only once, even if the tab is selected again.
        assistantTab.selectedProperty().addListener((value, oldValue, selected) -> {
            if (selected && assistantTab.getContent() == assistantPlaceholder) {
                Node assistant = assistantFactory.get();
                VBox.setVgrow(assistant, Priority.ALWAYS);
                assistantTab.setContent(assistant);
            }
        });
        VBox.setVgrow(railTabs, Priority.ALWAYS);
        Button collapseRail = new Button("收起 ›");
        collapseRail.setId("right-rail-collapse");
        collapseRail.getStyleClass().add("rail-compact-toggle");
        collapseRail.setAccessibleText("收起右侧栏");
        // Collapsing here is persisted, unlike the automatic collapse done by adaptToWindowWidth.
        collapseRail.setOnAction(event -> setExpanded(false, true));
        Region toolbarSpacer = new Region();
        HBox.setHgrow(toolbarSpacer, Priority.ALWAYS);
        HBox toolbar = new HBox(toolbarSpacer, collapseRail);
        toolbar.getStyleClass().add("rail-toolbar");
        toolbar.setAlignment(Pos.CENTER_RIGHT);
        expanded.getChildren().addAll(toolbar, railTabs);

        collapsed.setId("important-reminders-collapsed");
        collapsed.getStyleClass().add("context-rail-collapsed");
        collapsed.setAccessibleText("提醒、辅导与助理侧栏，已收起");
        collapsed.setPadding(new Insets(7, 2, 7, 2));
        collapsed.setAlignment(Pos.TOP_CENTER);
        collapsed.setMinWidth(COLLAPSED_WIDTH);
        collapsed.setPrefWidth(COLLAPSED_WIDTH);
        collapsed.setMaxWidth(COLLAPSED_WIDTH);
        Button expandRail = new Button("‹");
        expandRail.setId("right-rail-expand");
        expandRail.getStyleClass().add("rail-compact-toggle");
        expandRail.setMaxWidth(Double.MAX_VALUE);
        expandRail.setAccessibleText("展开提醒、辅导与助理侧栏");
        expandRail.setOnAction(event -> setExpanded(true, true));
        expand.setWrapText(true);
        expand.setMaxWidth(Double.MAX_VALUE);
        expand.getStyleClass().add("rail-expand-button");
        expand.setAccessibleText("展开提醒、辅导与助理侧栏");
        expand.setOnAction(event -> setExpanded(true, true));
        // Both buttons in the collapsed strip expand the rail and persist that choice.
        collapsed.getChildren().addAll(expandRail, expand);
    }

    /**
     * Expands and persists before selecting, so the chosen tab is visible even if the rail was
     * collapsed.
     */
    void openReminders() {
        setExpanded(true, true);
        railTabs.getSelectionModel().select(reminderTab);
    }

    void openTutor() {
        setExpanded(true, true);
        railTabs.getSelectionModel().select(tutorTab);
    }

    /**
     * Below 1320px the rail collapses without touching the stored preference. At 1320px or more it
     * re-expands only if the preference still says expanded. For example, resizing to 1200
     * collapses it, and returning to 1400 restores it unless the user had collapsed it.
     */
    void adaptToWindowWidth(double width) {
        if (width < 1320 && showingExpanded) {
            showExpanded(false);
        } else if (width >= 1320 && !showingExpanded && preferences.rightExpanded()) {
            showExpanded(true);
        }
    }

    /**
     * Resets and persists the minimum width with the rail marked expanded, but shows it expanded
     * only if the window is at least 1320px wide. The divider is synced on two successive FX
     * pulses, and width tracking starts only after the second sync, so sizes seen during start-up
     * are not saved as the user's width.
     */
    void startAtMinimumExpandedWidth(double windowWidth) {
        expandedWidth = MIN_EXPANDED_WIDTH;
        preferences = runtime.classroomPreferences().withRightWidth(MIN_EXPANDED_WIDTH).withRightExpanded(true);
        runtime.updateClassroomPreferences(preferences);
        boolean expand = initiallyExpanded(windowWidth);
        double initialWidth = expand ? MIN_EXPANDED_WIDTH : COLLAPSED_WIDTH;
        showExpanded(expand);
        Platform.runLater(() -> {
            syncSplitDividerNow(initialWidth);
            Platform.runLater(() -> {
                syncSplitDividerNow(initialWidth);
                widthTrackingEnabled = true;
            });
        });
    }

    /**
     * Uses the same 1320px threshold as adaptToWindowWidth.
     */
    static boolean initiallyExpanded(double windowWidth) {
        return windowWidth >= 1320;
    }

    void refresh() {
        ContextualRightRailModel.Snapshot snapshot = model.snapshot();
        // A count of 0 shows the "no reminders" text with the "success" class; any other count
        // shows "N 条待处理" with "danger". setAll replaces any earlier badge classes.
        count.setText(snapshot.alertCount() == 0 ? "没有待处理提醒" : snapshot.alertCount() + " 条待处理");
        count.getStyleClass().setAll("alert-badge", snapshot.alertCount() > 0 ? "danger" : "success");
        expand.setText("提醒\n" + snapshot.alertCount());
        expand.setTooltip(new Tooltip("展开提醒（" + snapshot.alertCount() + " 项）"));
        expand.setAccessibleText("展开重要提醒，共 " + snapshot.alertCount() + " 项需要处理");
        // Sections are recreated on every refresh, so each pane's expanded state returns to the
        // model's default.
        sections.getChildren().clear();
        for (ContextualRightRailModel.Section section : snapshot.sections()) {
            VBox items = new VBox(7);
            for (ContextualRightRailModel.Item item : section.visible()) {
                items.getChildren().add(itemCard(item));
            }
            // Items beyond the section's visible list are summarised as a count rather than shown.
            if (section.hiddenCount() > 0) {
                Label hidden = secondary("还有 " + section.hiddenCount() + " 项，请进入对应页面查看全部。");
                hidden.setWrapText(true);
                items.getChildren().add(hidden);
            }
            TitledPane pane = new TitledPane(section.title(), items);
            pane.setExpanded(section.expandedByDefault());
            sections.getChildren().add(pane);
        }
    }

    /**
     * Archive actions get a button. Any other action id that is non-blank and not "none" makes the
     * whole card focusable and clickable, and Enter or Space also triggers it. Cards without an
     * action are display-only.
     */
    private Node itemCard(ContextualRightRailModel.Item item) {
        Label title = new Label(item.title());
        title.setWrapText(true);
        if ("danger".equals(item.level())) {
            title.getStyleClass().add("danger");
        }
        Label detail = secondary(item.detail());
        detail.setWrapText(true);
        VBox card = new VBox(5, title, detail);
        card.getStyleClass().add("rail-card");
        boolean actionable = item.actionId() != null
            && !item.actionId().isBlank()
            && !"none".equals(item.actionId());
        if (item.actionId() != null && item.actionId().startsWith("archive-announcement:")) {
            Button archive = new Button("标为已读并收起");
            archive.setWrapText(true);
            archive.setOnAction(event -> run(item.actionId()));
            card.getChildren().add(archive);
        } else if (actionable) {
            card.setFocusTraversable(true);
            card.setAccessibleText(item.title() + "。" + item.detail());
            card.setOnMouseClicked(event -> run(item.actionId()));
            card.setOnKeyPressed(event -> {
                if (event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.SPACE) {
                    run(item.actionId());
                }
            });
        }
        return card;
    }

    /**
     * Archive ids are handled here: the text after the prefix goes to archiveReview, the rail
     * refreshes at once, and the consumer receives "mail-changed" instead of the raw id. For
     * example, "archive-announcement:42" archives "42". Every other id is passed straight to the
     * consumer.
     */
    private void run(String actionId) {
        if (actionId.startsWith("archive-announcement:")) {
            runtime.archiveReview(actionId.substring("archive-announcement:".length()));
            refresh();
            action.accept("mail-changed");
            return;
        }
        action.accept(actionId);
    }

    /**
     * Starts from the runtime's current preferences rather than the local copy, then changes only
     * the expanded flag.
     */
    private void setExpanded(boolean value, boolean persist) {
        preferences = runtime.classroomPreferences().withRightExpanded(value);
        showExpanded(value);
        if (persist) {
            runtime.updateClassroomPreferences(preferences);
        }
    }

    /**
     * Changes only what is displayed, not the preferences. It swaps the single child, sets
     * matching min, preferred and max widths, and schedules the divider move.
     */
    private void showExpanded(boolean value) {
        showingExpanded = value;
        if (value) {
            setMinWidth(MIN_EXPANDED_WIDTH);
            setPrefWidth(expandedWidth);
            setMaxWidth(MAX_EXPANDED_WIDTH);
            getChildren().setAll(expanded);
        } else {
            setMinWidth(COLLAPSED_WIDTH);
            setPrefWidth(COLLAPSED_WIDTH);
            setMaxWidth(COLLAPSED_WIDTH);
            getChildren().setAll(collapsed);
        }
        syncSplitDivider(value ? expandedWidth : COLLAPSED_WIDTH);
    }

    /**
     * Ignores changes before tracking starts, while collapsed, or below 279px, which are transient
     * layout sizes. Larger widths are clamped, so 700 becomes 620. Changes under 1px are dropped,
     * and any other change restarts the save delay.
     */
    private void rememberSplitWidth(double width) {
        if (!widthTrackingEnabled || !showingExpanded || width < MIN_EXPANDED_WIDTH - 1) {
            return;
        }
        double next = Math.max(MIN_EXPANDED_WIDTH, Math.min(width, MAX_EXPANDED_WIDTH));
        if (Math.abs(next - expandedWidth) < 1) {
            return;
        }
        expandedWidth = next;
        preferences = runtime.classroomPreferences().withRightWidth(expandedWidth);
        widthSaveDelay.playFromStart();
    }

    /**
     * Deferred so the divider moves after the current layout pass has settled the split pane's
     * width.
     */
    private void syncSplitDivider(double targetWidth) {
        Platform.runLater(() -> syncSplitDividerNow(targetWidth));
    }

    /**
     * Searches the ancestors for a SplitPane and skips the move if there is none or it has no
     * width yet. The position puts the divider targetWidth pixels from the right edge, clamped to
     * 0.15–0.96. For example, a 1400px split with a 280px target gives (1400-280)/1400 = 0.8.
     */
    private void syncSplitDividerNow(double targetWidth) {
        Parent parent = getParent();
        while (parent != null && !(parent instanceof SplitPane)) {
            parent = parent.getParent();
        }
        if (!(parent instanceof SplitPane split) || split.getWidth() <= 0) {
            return;
        }
        double position = (split.getWidth() - targetWidth) / split.getWidth();
        split.setDividerPositions(Math.max(0.15, Math.min(position, 0.96)));
    }

    /**
     * A null text becomes an empty label rather than reaching the Label constructor.
     */
    private static Label secondary(String text) {
        Label label = new Label(text == null ? "" : text);
        label.getStyleClass().add("secondary");
        return label;
    }

    /**
     * Only the first call does any work. Errors from closing the subscription are swallowed, so
     * close never throws.
     */
    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        widthSaveDelay.stop();
        if (subscription != null) {
            try {
                subscription.close();
            } catch (Exception ignored) {
            }
        }
    }
}
