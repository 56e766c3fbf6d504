package cn.norlator.student;
import cn.norlator.core.StudentFeaturePreferences;
import cn.norlator.infrastructure.migration.LegacyDemoMigrationService;
import cn.norlator.infrastructure.windows.WindowsStartupRegistration;
import cn.norlator.store.BlackboardCalendarSubscriptionRepository;
import cn.norlator.store.StudentWorkspaceRepository;
import cn.norlator.ui.ScrollTuning;

import java.awt.AWTException;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.PointerInfo;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

public final class StudentApplication extends Application {
    private StudentRuntime runtime;
    private Label featureStatus;
    private Stage primaryStage;
    private TrayIcon trayIcon;
    private StudentTrayMenu trayMenu;
    private Timeline reminderTimer;
    private String lastNotificationPage = "today";

    private void previewLegacyMigration() {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("选择旧版本资料目录（全程只读）");
        File selectedRoot = chooser.showDialog(primaryStage);
        if (selectedRoot == null) return;
        try {
            List<LegacyDemoMigrationService.Candidate> candidates = runtime.previewLegacyDemo(selectedRoot.toPath());
            Dialog<Void> preview = new Dialog<>();
            preview.setTitle("旧版本资料导入预览");
            styleDialog(preview);
            preview.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
            VBox rows = new VBox(7);
            ArrayList<CheckBox> checks = new ArrayList<>();
            // Only the first 500 candidates get a checkbox, while the banner below still reports
            // the full candidates.size(), so the count shown can exceed the rows listed.
            for (LegacyDemoMigrationService.Candidate candidate : candidates.stream().limit(500).toList()) {
                CheckBox check = new CheckBox(candidate.category() + " · " + candidate.relativePath()
                        + " · " + candidate.size() + " B");
                check.setUserData(candidate);
                checks.add(check);
                rows.getChildren().add(check);
            }
            Button start = new Button("迁移所选项目");
            Label result = new Label("未选中的源码、脚本、.env、Cookie、令牌和旧自动化不会迁移。");
            result.setWrapText(true);
            start.setOnAction(event -> _lambda$previewLegacyMigration$356(checks, start, selectedRoot, result, event));
            // Every checkbox starts unselected, so nothing is migrated unless the user ticks it
            // before pressing the start button.
            VBox box = new VBox(10, statusBanner("发现 " + candidates.size() + " 个允许预览的项目；默认一个也不选择。"), ScrollTuning.install(new ScrollPane(rows)), start, result);
            box.setPadding(new Insets(10));
            box.setPrefSize(760, 560);
            preview.getDialogPane().setContent(box);
            preview.showAndWait();
        } catch (Exception failure) {
            showError("旧版本资料预览失败", safeFailure(failure));
        }
    }

    private void updateFeatureSettings(CheckBox translation, CheckBox mail) {
        runtime.updateSettings(new StudentFeaturePreferences(translation.isSelected(), mail.isSelected()));
        refreshFeatureStatus();
    }

    private void refreshFeatureStatus() {
        if (featureStatus != null) featureStatus.setText("翻译：" + onOff(runtime.settings().translationEnabled())
                + " · 邮件总开关：" + onOff(runtime.settings().mailEnabled())
                + " · schema v" + runtime.schemaVersion());
    }

    private String systemStatus() {
        if (runtime.commercialEdition()) return runtime.learningServiceNotice();
        long enabled = runtime.connectorProfiles().stream().filter(StudentWorkspaceRepository.ConnectorProfile::enabled).count();
        return "本地已保存资料始终可浏览 · " + enabled + " 个连接器启用 · 资料库 "
                + runtime.assetRoot() + " · " + (runtime.backupConfigured() ? "加密备份已配置" : "备份未配置");
    }

    private final HomeworkResultView homeworkResultView = new HomeworkResultView(this::refreshMainScrollExtentAfterLayout);

    void renderCommercialHomeworkAnswer(VBox target, String raw) {
        homeworkResultView.render(target, raw);
    }

    static List<HomeworkResultSection> splitHomeworkResult(String raw) { return HomeworkResultParser.splitHomeworkResult(raw); }

    record HomeworkResultSection(String title, String body) {
    }

    private void installTray() {
        if (!SystemTray.isSupported()) return;
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new java.awt.Color(25, 72, 145));
        graphics.fillRoundRect(0, 0, 32, 32, 8, 8);
        graphics.setColor(java.awt.Color.WHITE);
        graphics.drawString("学", 9, 21);
        graphics.dispose();
        trayMenu = new StudentTrayMenu(
                () -> Platform.runLater(() -> openFromTray(lastNotificationPage)),
                () -> runtime.notificationPreferences().syncPaused(), runtime::setBackgroundSyncPaused,
                runtime::runBackgroundSyncNow, () -> Platform.runLater(Platform::exit));
        trayIcon = new TrayIcon(image, "学业助手");
        trayIcon.setImageAutoSize(true);
        trayIcon.addMouseListener(new MouseAdapter() {
            @Override public void mouseReleased(java.awt.event.MouseEvent event) {
                if (shouldShowTrayMenu(event.getButton(), event.isPopupTrigger())) {
                    PointerInfo pointer = MouseInfo.getPointerInfo();
                    if (pointer != null) trayMenu.show(pointer.getLocation().x, pointer.getLocation().y);
                }
            }
        });
        trayIcon.addActionListener(event -> Platform.runLater(() -> openFromTray(lastNotificationPage)));
        // If the tray rejects the icon, trayIcon is reset to null, which turns deliverDueReminders
        // and notifyTray into no-ops for the rest of the session.
        try { SystemTray.getSystemTray().add(trayIcon); } catch (AWTException ignored) { trayIcon = null; }
    }

    static boolean shouldShowTrayMenu(int button, boolean popupTrigger) {
        return StudentPresentationRules.shouldShowTrayMenu(button, popupTrigger);
    }

    static Font trayMenuFont() { return StudentTrayMenu.font(); }

    private void startReminderTimer() {
        // The zero-offset frame fires as soon as play() is called, so the first check runs at
        // once, and then once per 15-minute cycle after that.
        reminderTimer = new Timeline(new KeyFrame(Duration.ZERO, event -> _lambda$startReminderTimer$363(event)),
                new KeyFrame(Duration.minutes(15), event -> _lambda$startReminderTimer$364(event)));
        reminderTimer.setCycleCount(Timeline.INDEFINITE);
        reminderTimer.play();
    }

    private void deliverDueReminders() {
        // Nothing is marked delivered while there is no tray icon, so due reminders stay pending
        // instead of being consumed silently.
        if (trayIcon == null) return;
        for (StudentWorkspaceRepository.WindowsReminder reminder : runtime.windowsRemindersDue()) {
            notifyTray("作业将在 24 小时内截止", reminder.title() + " · "
                    + formatAcademicAndLocal(reminder.dueAt()));
            runtime.markWindowsReminderDelivered(reminder.assignmentId());
        }
        List<StudentWorkspaceRepository.ScheduledWindowsReminder> scheduled = runtime.scheduledWindowsRemindersDue();
        // Up to three scheduled reminders each get their own balloon. With more, one summary
        // balloon names the first three and the rest are still marked delivered, e.g. 5 due gives
        // "其余 2 个".
        if (scheduled.size() <= 3) {
            for (StudentWorkspaceRepository.ScheduledWindowsReminder reminder : scheduled) {
                notifyTray(scheduledReminderTitle(reminder.sourceKind()), reminder.title()
                        + " · " + formatAcademicAndLocal(reminder.startsAt()));
                runtime.markScheduledWindowsReminderDelivered(reminder);
            }
        } else {
            String preview = scheduled.stream().limit(3).map(StudentWorkspaceRepository.ScheduledWindowsReminder::title)
                    .collect(Collectors.joining("、"));
            notifyTray("接下来有 " + scheduled.size() + " 个学习安排", preview + "，其余 "
                    + (scheduled.size() - 3) + " 个请在今日计划查看");
            scheduled.forEach(runtime::markScheduledWindowsReminderDelivered);
        }
        StudentWorkspaceRepository.NotificationPreferences preferences = runtime.notificationPreferences();
        // Quiet hours are judged in the living zone from planning preferences, not the system
        // zone, and quietStart/quietEnd must parse as ISO local times such as "22:00".
        LocalTime now = ZonedDateTime.now(runtime.planningPreferences().livingZone()).toLocalTime();
        LocalTime start = LocalTime.parse(preferences.quietStart());
        LocalTime end = LocalTime.parse(preferences.quietEnd());
        // Quiet hours may wrap past midnight.
        boolean quiet = start.isAfter(end) ? !now.isBefore(start) || now.isBefore(end)
                : !now.isBefore(start) && now.isBefore(end);
        List<StudentWorkspaceRepository.MailNotification> deliverable = runtime.mailNotificationsDue().stream()
                .filter(item -> !quiet || urgentMail(item)).toList();
        if (!deliverable.isEmpty()) {
            String preview = deliverable.stream().limit(3).map(StudentWorkspaceRepository.MailNotification::title)
                    .collect(Collectors.joining("、"));
            notifyTray(deliverable.size() == 1 ? "有一封邮件需要处理" : "有 " + deliverable.size() + " 封邮件需要处理",
                    preview, "today");
            // Only the mails actually announced are marked delivered, even though the balloon
            // previews just the first three titles.
            deliverable.forEach(item -> runtime.markMailNotificationDelivered(item.reviewId()));
        }
    }

    private static String scheduledReminderTitle(String sourceKind) {
        return switch (sourceKind) {
            case "CLASS_PREP_PLAN" -> "课前预习即将开始";
            case "CALENDAR_FIXED" -> "课程即将开始";
            case "CLASS_REVIEW_PLAN" -> "课后复习即将开始";
            default -> "学习计划即将开始";
        };
    }

    private static boolean urgentMail(StudentWorkspaceRepository.MailNotification item) {
        // The match is plain substring search over the lowercased title plus the raw details JSON,
        // so keywords inside JSON field values also make a mail urgent.
        String text = (item.title() + " " + item.detailsJson()).toLowerCase(Locale.ROOT);
        return text.contains("security") || text.contains("安全") || text.contains("urgent")
                || text.contains("action required") || text.contains("必须")
                || text.contains("今天") || text.contains("2 hours") || text.contains("两小时");
    }

    private void notifyTray(String title, String message) {
        notifyTray(title, message, "today");
    }

    private void notifyTray(String title, String message, String page) {
        // The page is remembered even when no balloon can be shown, and both tray click handlers
        // open whatever page was stored last.
        lastNotificationPage = page;
        if (trayIcon != null) trayIcon.displayMessage(title, message, TrayIcon.MessageType.INFO);
    }

    private void openFromTray(String page) {
        String targetPage = page == null ? "today" : page;
        primaryStage.show();
        primaryStage.toFront();
        navigateToPage(targetPage);
    }

    private boolean backgroundStartup;

    private static boolean packagedLaunch(String command) {
        // A non-blank jpackage launcher property is enough on its own. The executable-path checks
        // are used only when neither property is set.
        if (!System.getProperty("jpackage.app-path", "").isBlank()) return true;
        if (!System.getProperty("jpackage.app-version", "").isBlank()) return true;
        if (command == null || command.isBlank()) return false;
        // Only commands ending in .exe can count, so a java or javaw launch without the jpackage
        // properties is never treated as packaged.
        if (!command.toLowerCase(Locale.ROOT).endsWith(".exe")) return false;
        java.nio.file.Path executable = java.nio.file.Path.of(command);
        String fileName = executable.getFileName() == null ? ""
                : executable.getFileName().toString().toLowerCase(Locale.ROOT);
        java.nio.file.Path parent = executable.getParent();
        String parentName = parent == null || parent.getFileName() == null ? ""
                : parent.getFileName().toString().toLowerCase(Locale.ROOT);
        // A file named "app" directly above the executable, or one of the two known executable
        // names, marks a packaged launch. The checks are case-insensitive because both names are
        // lowercased.
        return "app".equals(parentName)
                || "academichubcommercial.exe".equals(fileName)
                || "norlator.exe".equals(fileName);
    }

    private void offerPackagedStartupRegistration() {
        // Background launches and the commercial edition never show this prompt.
        if (backgroundStartup || runtime.commercialEdition()) return;
        StudentWorkspaceRepository.NotificationPreferences preferences = runtime.notificationPreferences();
        String command = ProcessHandle.current().info().command().orElse("");
        boolean packaged = packagedLaunch(command);
        if (!packaged || preferences.startupPrompted()) return;
        Alert prompt = new Alert(Alert.AlertType.CONFIRMATION,
                "是否在登录 Windows 后静默启动学业助手？它会留在托盘中，每 15 分钟检查一次。",
                ButtonType.YES, ButtonType.NO);
        prompt.setTitle("开机运行");
        prompt.setHeaderText("让邮件哨兵持续工作");
        styleDialog(prompt);
        try {
            if (prompt.showAndWait().orElse(ButtonType.NO) == ButtonType.YES) {
                // The command path of the running process is what gets registered for startup.
                new WindowsStartupRegistration(java.nio.file.Path.of(command)).setRegistered(true, true);
            }
        } catch (Exception failure) {
            showError("开机启动设置失败", safeFailure(failure));
        } finally {
            // The prompt is recorded in finally, so it is never shown again whether the user
            // agreed, declined, closed it, or registration threw.
            runtime.markStartupPrompted();
        }
    }

    private void showReviewSourceDetail(StudentWorkspaceRepository.ReviewItem item) {
        // Mail candidates and grade pages are routed elsewhere, and only the remaining review
        // kinds get this generic source dialog.
        if ("MAIL_CANDIDATE".equals(item.kind())) { showMailReviewDetail(item); return; }
        if ("BLACKBOARD_GRADE_PAGE".equals(item.kind())) { navigateToPage("gpa-risk"); return; }
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("来源与要求");
        styleDialog(dialog);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        ReviewCandidateChineseSummary.Presentation presentation = ReviewCandidateChineseSummary.present(item);
        ReviewTaskCandidateService.Candidate candidate = new ReviewTaskCandidateService()
                .analyze(item, runtime.academicProfile().academicZone(), Instant.now());
        Label title = new Label(presentation.headline());
        title.setWrapText(true);
        title.getStyleClass().add("page-title");
        Label source = secondary("来源：" + presentation.sourceLabel()
                + " · 记录时间：" + formatAcademicAndLocal(item.createdAt()));
        source.setWrapText(true);
        Label original = secondary("原始标题：" + item.title());
        original.setWrapText(true);
        Label evidence = new Label("截止依据：" + candidate.evidence()
                + "\n要求状态：尚未从该来源确认完整题面、附件与提交要求。");
        evidence.setWrapText(true);
        VBox box = new VBox(10, title, original, source, section("来源证据", evidence),
                warningBanner("请以原始课程平台或来源文件为准；这里不会把推断当作已确认要求。"));
        box.setPadding(new Insets(10));
        dialog.getDialogPane().setContent(box);
        dialog.getDialogPane().setPrefSize(
                mailDetailWidth(primaryStage == null ? 900 : primaryStage.getWidth()),
                mailDetailHeight(primaryStage == null ? 680 : primaryStage.getHeight()));
        dialog.showAndWait();
    }

    private void showMailReviewDetail(StudentWorkspaceRepository.ReviewItem item) {
        // The quick contact context is shown right away, while the full context is computed on a
        // background thread. Its result is not waited for here, and a failure there does not stop
        // the dialog.
        StudentRuntime.MailContactContext contact = runtime.quickMailContactContext(item);
        CompletableFuture.runAsync(() -> runtime.mailContactContext(item));
        showMailReviewDetail(item, contact);
    }

    private String blackboardCalendarStatus(BlackboardCalendarSubscriptionRepository.State state) {
        String verified = state.lastVerifiedAt()
                .map(value -> " · 上次核验 " + naturalMailTime(value.toString())).orElse("");
        // This switch has no default, so a new status constant must be added here or the method
        // stops compiling.
        return switch (state.status()) {
            case NOT_CONFIGURED -> "尚未订阅；不影响已有日程。";
            case CONFIGURED -> "已保存，等待后台首次核验。";
            case ACTIVE -> "官方日历订阅正常" + verified;
            case STALE -> "暂时无法核验，正在保留上次日程" + verified + "。";
            case ACTION_REQUIRED -> "日历分享链接已失效或学校已撤权；请重新复制一次。旧日程已保留" + verified + "。";
        };
    }
}
