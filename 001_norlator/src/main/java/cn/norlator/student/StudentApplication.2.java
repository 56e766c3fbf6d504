package cn.norlator.student;

import cn.norlator.core.NavigationItem;
import cn.norlator.core.ProductDefinitions;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Student desktop application entry point.
 */
public final class StudentApplication extends Application {
    private volatile boolean stopping;
    private StudentRuntime runtime;
    private VBox content;
    private ScrollPane mainScroll;
    /**
     * This is the page shown first; the top bar title is derived from it.
     */
    private String currentPage = "today";
    private Stage primaryStage;
    private final Map<String, Button> navigationButtons = new LinkedHashMap<>();
    private Label navigationAccountStatus;
    private VBox homeworkSubnavigation;
    private Button homeworkNavigationButton;
    private Label shellContextLabel;
    private Label shellTitleLabel;
    private Button shellAgentButton;
    private ImportantRemindersPane importantReminders;
    private HomeworkTaskIntent homeworkIntent = HomeworkTaskIntent.UNDERSTAND_QUESTION;
    private Runnable homeworkIntentUiRefresh = () -> {};

    private enum HomeworkTaskIntent { EXPLAIN_MATERIAL, UNDERSTAND_QUESTION, PRACTICE_FROM_MATERIAL }

    private void checkCommercialUpdateInBackground() {
        // Nothing is checked when automatic checks are disabled or shutdown has begun.
        if (!CommercialUpdateService.canCheckAutomatically() || stopping) {
            return;
        }
        CommercialUpdateService updater = CommercialUpdateService.packaged(runtime.productRoot());
        CompletableFuture.supplyAsync(() -> {
            try {
                return updater.check();
            } catch (Exception unavailable) {
                StartupDiagnostics.record(unavailable);
                return Optional.<CommercialUpdateService.Manifest>empty();
            }
        }).thenAccept(candidate -> candidate.ifPresent(manifest -> Platform.runLater(() -> {
            // The stopping flag is read again on the FX thread, because shutdown may have begun
            // while the check ran in the background.
            if (!stopping) {
                installCommercialUpdate(updater, manifest);
            }
        })));
    }

    private void installCommercialUpdate(CommercialUpdateService updater, CommercialUpdateService.Manifest manifest) {
        Dialog<ButtonType> progress = new Dialog<>();
        progress.setTitle("学业助手自动更新");
        progress.setHeaderText("正在更新到 " + manifest.version());
        Label detail = secondary("正在连接下载服务……\n完成后软件会自动重启；课程、笔记、登录信息和本地资料不会被覆盖。");
        detail.setWrapText(true);
        ProgressBar indicator = new ProgressBar(-1.0);
        indicator.setMaxWidth(Double.MAX_VALUE);
        ButtonType cancelUpdate = new ButtonType("取消下载", ButtonBar.ButtonData.CANCEL_CLOSE);
        progress.getDialogPane().getButtonTypes().add(cancelUpdate);
        progress.getDialogPane().setContent(new VBox(14, indicator, detail));
        if (primaryStage != null) {
            progress.initOwner(primaryStage);
        }
        styleDialog(progress);
        progress.show();

        AtomicBoolean cancelled = new AtomicBoolean(false);
        // An event filter runs before the dialog's default button handling, so cancel can be
        // intercepted before the dialog closes.
        Button cancelButton = (Button) progress.getDialogPane().lookupButton(cancelUpdate);
        cancelButton.addEventFilter(ActionEvent.ACTION,
                event -> _lambda$installCommercialUpdate$29(cancelled, cancelButton, detail, event));
        progress.setOnCloseRequest(event -> _lambda$installCommercialUpdate$30(cancelButton, event));

        CompletableFuture.supplyAsync(() -> {
            try {
                return updater.prepare(manifest,
                        (phase, completed, total) -> Platform.runLater(() -> {
                            // Progress updates that arrive after cancellation are dropped, so they
                            // cannot overwrite what the cancel handler shows or move the bar
                            // again.
                            if (cancelled.get()) {
                                return;
                            }
                            // A non-positive total means the size is unknown, so the bar goes
                            // indeterminate (-1). Otherwise the ratio is clamped to 0..1; for
                            // example, 5 MiB of 10 MiB gives 0.5 and "5.0 / 10.0 MB（50%）".
                            double ratio = total <= 0
                                    ? -1.0
                                    : Math.max(0.0, Math.min(1.0, completed / (double) total));
                            indicator.setProgress(ratio);
                            String amount = String.format(Locale.ROOT,
                                    "%.1f / %.1f MB（%.0f%%）",
                                    completed / 1_048_576.0,
                                    total / 1_048_576.0,
                                    ratio * 100.0);
                            detail.setText(phase + "：" + amount
                                    + "\n完成后软件会自动重启；课程、笔记、登录信息和本地资料不会被覆盖。");
                        }),
                        cancelled::get);
            } catch (Exception failure) {
                // Checked exceptions are wrapped so they reach whenComplete as the failure
                // argument instead of escaping the supplier.
                throw new CompletionException(failure);
            }
        }).whenComplete((prepared, failure) -> Platform.runLater(() -> {
            // The close-request handler is removed first so this programmatic close is not blocked
            // or redirected by the cancel logic.
            progress.setOnCloseRequest(null);
            progress.close();
            // A cancelled update ends quietly, without an error dialog and without applying
            // anything.
            if (cancelled.get()) {
                return;
            }
            if (failure != null) {
                showError("自动更新未完成", safeFailure(failure)
                        + "\n当前版本没有改变；下次启动会自动重试。");
                return;
            }
            try {
                // The application exits only after the apply-and-restart step has launched; if
                // launching throws, the app keeps running on the current version.
                updater.launchApplyAndRestart(prepared);
                Platform.exit();
            } catch (Exception launchFailure) {
                showError("自动更新未完成",
                        "无法启动更新程序，当前版本没有改变；下次启动会自动重试。");
            }
        }));
    }

    private void adaptShell(double width) {
        importantReminders.adaptToWindowWidth(width);
        // Windows narrower than 1080 px get tighter side padding; the bottom padding is always 0.
        boolean compact = width < 1_080;
        content.setPadding(compact ? new Insets(22, 20, 0, 20) : new Insets(30, 34, 0, 34));
    }

    private HBox createWorkspaceTopbar() {
        shellContextLabel = new Label(runtime.commercialEdition() ? "NorlaTor · 商业内测" : "NorlaTor · 个人工作区");
        shellContextLabel.getStyleClass().add("shell-context");
        shellTitleLabel = new Label(navigationLabel(currentPage));
        shellTitleLabel.getStyleClass().add("shell-title");
        VBox location = new VBox(1, shellContextLabel, shellTitleLabel);
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        shellAgentButton = responsiveButton("问个人助理");
        shellAgentButton.setId("personal-agent-open");
        shellAgentButton.setAccessibleText("展开个人助理");
        shellAgentButton.setOnAction(event -> _lambda$createWorkspaceTopbar$36(event));

        Button tutor = responsiveButton("Tutor");
        tutor.setId("shell-open-tutor");
        tutor.setAccessibleText("展开右侧栏并打开 Tutor");
        tutor.setOnAction(event -> _lambda$createWorkspaceTopbar$37(event));
        
        Button reminders = responsiveButton("提醒");
        reminders.setId("shell-open-reminders");
        reminders.setAccessibleText("展开右侧栏并查看重要提醒");
        reminders.setOnAction(event -> _lambda$createWorkspaceTopbar$38(event));
        
        HBox topbar = new HBox(10, location, spacer, shellAgentButton, tutor, reminders);
        topbar.setAlignment(Pos.CENTER_LEFT);
        topbar.getStyleClass().add("workspace-topbar");
        return topbar;
    }

    private VBox createNavigation() {
        Label mark = new Label("A");
        mark.getStyleClass().add("brand-mark");
        // The mark is mouse-transparent, so clicks pass through to whatever lies beneath it.
        mark.setMouseTransparent(true);
        Label brand = new Label("NorlaTor");
        brand.getStyleClass().add("brand");
        Label sub = new Label("学习任务台");
        sub.getStyleClass().add("sidebar-meta");
        VBox brandCopy = new VBox(0, brand, sub);
        HBox brandRow = new HBox(10, mark, brandCopy);
        brandRow.setAlignment(Pos.CENTER_LEFT);

        Label sectionLabel = new Label("学习工作区");
        sectionLabel.getStyleClass().add("sidebar-section-label");

        VBox navigation = new VBox(7, brandRow, sectionLabel);
        navigation.setPadding(new Insets(20, 14, 18, 14));
        navigation.setId("main-navigation");
        // Min, pref and max are all 212, so the sidebar never resizes with the window.
        navigation.setMinWidth(212);
        navigation.setPrefWidth(212);
        navigation.setMaxWidth(212);
        navigation.getStyleClass().add("sidebar");
        for (NavigationItem item : mainNavigationItems()) {
            Button button = new Button(navigationLabel(item.id()));
            button.setId("nav-" + item.id());
            button.setMaxWidth(Double.MAX_VALUE);
            button.setAlignment(Pos.CENTER_LEFT);
            button.setFocusTraversable(true);
            button.getStyleClass().add("nav-button");
            button.setAccessibleText(item.label() + " 主入口");
            navigationButtons.put(item.id(), button);
            // Only the modern layout gets the expandable homework group; otherwise homework is a
            // plain button and the subnavigation stays null.
            if ("homework".equals(item.id()) && runtime.modernLearningUi()) {
                homeworkNavigationButton = button;
                homeworkSubnavigation = new VBox(2,
                        homeworkShortcut("讲懂这份资料", "explain"),
                        homeworkShortcut("帮我弄懂一道题", "understand"),
                        homeworkShortcut("根据资料出题练习", "practice"));
                homeworkSubnavigation.setId("homework-navigation-shortcuts");
                homeworkSubnavigation.getStyleClass().add("homework-subnavigation");
                // The shortcuts start collapsed and take no layout space until expanded.
                setHomeworkNavigationExpanded(false);
                button.setOnAction(event -> _lambda$createNavigation$39(item, event));
                VBox group = new VBox(2, button, homeworkSubnavigation);
                group.getStyleClass().add("navigation-group");
                navigation.getChildren().add(group);
            } else {
                button.setOnAction(event -> _lambda$createNavigation$40(item, event));
                navigation.getChildren().add(button);
            }
        }

        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);

        Button blackboardBrowser = new Button("打开 Blackboard");
        blackboardBrowser.setId("nav-blackboard-browser");
        blackboardBrowser.setMaxWidth(Double.MAX_VALUE);
        blackboardBrowser.setAlignment(Pos.CENTER_LEFT);
        blackboardBrowser.setFocusTraversable(true);
        blackboardBrowser.setAccessibleText("使用学业助手专用浏览器打开 Blackboard");
        blackboardBrowser.getStyleClass().add("nav-button");
        blackboardBrowser.setOnAction(event -> _lambda$createNavigation$41(blackboardBrowser, event));

        Button settings = new Button("设置");
        settings.setId("nav-settings");
        settings.setMaxWidth(Double.MAX_VALUE);
        settings.setAlignment(Pos.CENTER_LEFT);
        settings.setFocusTraversable(true);
        settings.setAccessibleText("设置主入口");
        settings.getStyleClass().add("nav-button");
        settings.setOnAction(event -> _lambda$createNavigation$42(event));
        // Settings is registered under its own key so it can be looked up like the main pages,
        // although it is not in mainNavigationItems.
        navigationButtons.put("settings", settings);
        Label privacy = new Label("本机工作区 · 只读连接");
        privacy.getStyleClass().add("sidebar-meta");
        privacy.setWrapText(true);
        Button feedback = new Button("反馈与帮助");
        feedback.setId("commercial-feedback");
        feedback.setAccessibleText("反馈问题、提出建议或保存反馈草稿");
        feedback.setMaxWidth(Double.MAX_VALUE);
        feedback.setAlignment(Pos.CENTER_LEFT);
        feedback.getStyleClass().add("nav-button");
        feedback.setOnAction(event -> _lambda$createNavigation$43(event));

        VBox utility = new VBox(5);
        utility.getStyleClass().add("sidebar-utility");
        if (runtime.commercialEdition()) {
            settings.setText("账号与设置");
            navigationAccountStatus = new Label("");
            navigationAccountStatus.setId("commercial-account-sidebar");
            navigationAccountStatus.setWrapText(true);
            navigationAccountStatus.getStyleClass().add("sidebar-meta");
            // The label is filled immediately so the sidebar never shows the empty placeholder
            // text.
            refreshNavigationAccountStatus();
            utility.getChildren().addAll(
                    navigationAccountStatus,
                    blackboardBrowser,
                    settings,
                    feedback,
                    privacy);
        } else {
            utility.getChildren().addAll(blackboardBrowser, settings, feedback, privacy);
        }
        navigation.getChildren().addAll(spacer, utility);
        return navigation;
    }

    private Button homeworkShortcut(String label, String intent) {
        Button shortcut = new Button(label);
        shortcut.setId("homework-shortcut-" + intent);
        shortcut.setMaxWidth(Double.MAX_VALUE);
        shortcut.setAlignment(Pos.CENTER_LEFT);
        shortcut.setFocusTraversable(true);
        shortcut.setAccessibleText(label + "，打开作业辅导并选择此模式");
        shortcut.getStyleClass().add("homework-subnav-button");
        shortcut.setOnAction(event -> _lambda$homeworkShortcut$44(intent, shortcut, event));
        return shortcut;
    }

    private void openHomeworkIntent(String intent, Button selectedShortcut) {
        navigateToPage("homework");
        setHomeworkNavigationExpanded(true);
        if (homeworkSubnavigation != null) {
            // The clicked button is highlighted first; selectHomeworkIntent then re-syncs the
            // highlight from the chosen intent.
            homeworkSubnavigation.getChildren().stream()
                    .filter(Button.class::isInstance)
                    .map(Button.class::cast)
                    .forEach(button -> {
                        button.getStyleClass().remove("selected");
                        if (button == selectedShortcut) {
                            button.getStyleClass().add("selected");
                        }
                    });
        }
        selectHomeworkIntent(intent);
        if (mainScroll != null) {
            // The main page scrolls back to the top so the newly chosen mode is visible.
            mainScroll.setVvalue(0);
        }
    }

    private void selectHomeworkIntent(String intent) {
        // A null or unknown intent falls back to UNDERSTAND_QUESTION, which matches the field's
        // initial value.
        homeworkIntent = switch (intent == null ? "" : intent) {
            case "explain" -> HomeworkTaskIntent.EXPLAIN_MATERIAL;
            case "practice" -> HomeworkTaskIntent.PRACTICE_FROM_MATERIAL;
            default -> HomeworkTaskIntent.UNDERSTAND_QUESTION;
        };
        syncHomeworkShortcutSelection();
        // This is a no-op until a page installs its own refresh callback.
        homeworkIntentUiRefresh.run();
    }

    private void syncHomeworkShortcutSelection() {
        if (homeworkSubnavigation == null) {
            return;
        }
        homeworkSubnavigation.getChildren().stream()
                .filter(Button.class::isInstance)
                .map(Button.class::cast)
                .forEach(button -> {
                    button.getStyleClass().remove("selected");
                    // This relies on every child having an id built by homeworkShortcut with the
                    // "homework-shortcut-" prefix; the remainder is the intent key.
                    String intent = button.getId().substring("homework-shortcut-".length());
                    if (homeworkIntentSelected(intent)) {
                        button.getStyleClass().add("selected");
                    }
                });
    }

    boolean homeworkIntentSelected(String intent) {
        // This must stay consistent with the mapping in selectHomeworkIntent, or the highlighted
        // shortcut will disagree with the active intent.
        HomeworkTaskIntent expected = switch (intent == null ? "" : intent) {
            case "explain" -> HomeworkTaskIntent.EXPLAIN_MATERIAL;
            case "practice" -> HomeworkTaskIntent.PRACTICE_FROM_MATERIAL;
            default -> HomeworkTaskIntent.UNDERSTAND_QUESTION;
        };
        return homeworkIntent == expected;
    }

    int homeworkIntentCount() {
        // This reports how many homework modes exist, matching the three shortcuts built in
        // createNavigation.
        return HomeworkTaskIntent.values().length;
    }

    private void setHomeworkNavigationExpanded(boolean expanded) {
        if (homeworkSubnavigation == null) {
            return;
        }
        homeworkSubnavigation.setVisible(expanded);
        // Managed is switched together with visible, so a hidden group leaves no gap in the
        // sidebar.
        homeworkSubnavigation.setManaged(expanded);
        if (expanded) {
            // Selection is re-synced on expand because the intent may have changed while the group
            // was hidden.
            syncHomeworkShortcutSelection();
        }
        if (homeworkNavigationButton != null) {
            homeworkNavigationButton.setText(expanded ? "作业辅导  ▴" : "作业辅导  ▾");
            homeworkNavigationButton.setAccessibleText(
                    "作业辅导主入口，" + (expanded ? "已展开" : "已收起"));
        }
    }

    private static String navigationLabel(String pageId) {
        return switch (pageId) {
            case "today" -> "今天";
            case "mail" -> "邮件";
            case "classroom" -> "课堂";
            case "homework" -> "作业辅导";
            case "course-materials" -> "学习/复习";
            case "gpa-risk" -> "成绩/风险";
            case "settings" -> "设置";
            // Unknown page ids are shown as the raw id rather than failing.
            default -> pageId;
        };
    }

    private List<NavigationItem> mainNavigationItems() {
        if (!runtime.modernLearningUi()) {
            return ProductDefinitions.STUDENT.navigation();
        }
        List<String> order = List.of("today", "classroom", "course-materials", "homework", "mail", "gpa-risk");
        ArrayList<NavigationItem> items = new ArrayList<>(ProductDefinitions.STUDENT.navigation());
        // Mail is appended here, so it appears only in the modern layout.
        items.add(new NavigationItem("mail", "邮件"));
        // Items are ordered by their position in the list above. An id that is missing from it
        // gets index -1 and sorts first, and the stable sort keeps such items in their original
        // order.
        return items.stream()
                .sorted(Comparator.comparingInt(item -> order.indexOf(item.id())))
                .toList();
    }

    private void refreshNavigationAccountStatus() {
        if (navigationAccountStatus == null) {
            return;
        }
        String email = runtime.commercialEmail();
        // A blank email counts as logged out; local data remains available either way.
        navigationAccountStatus.setText(email.isBlank()
                ? "未登录 · 本地资料可用"
                : "已登录 · " + maskedEmail(email));
        navigationAccountStatus.setAccessibleText(email.isBlank()
                ? "商业学习服务尚未登录"
                : "商业学习服务已登录");
    }

    private static String maskedEmail(String email) {
        int at = email.indexOf('@');
        // The address is returned unchanged when there is no '@' (-1), or when the '@' is at index
        // 0 or 1.
        if (at <= 1) {
            return email;
        }
        int visible = Math.min(3, at);
        return email.substring(0, visible) + "***" + email.substring(at);
    }

}
