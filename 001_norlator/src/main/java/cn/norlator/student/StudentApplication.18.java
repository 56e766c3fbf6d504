package cn.norlator.student;
import cn.norlator.core.AppDataDirectories;
import cn.norlator.core.ProductDefinitions;
import cn.norlator.core.ReliableStoragePolicy;
import cn.norlator.core.appearance.ThemeMode;
import cn.norlator.core.student.ConnectorPort;
import cn.norlator.core.student.StudentTask;
import cn.norlator.store.StudentWorkspaceRepository;
import cn.norlator.ui.ThemeController;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.File;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public final class StudentApplication extends Application {
    private final Object startupLock = new Object();
    private StudentRuntime runtime;
    private volatile boolean stopping;
    private Stage primaryStage;
    private TrayIcon trayIcon;
    private StudentTrayMenu trayMenu;
    private SingleInstanceCoordinator singleInstance;
    private Timeline reminderTimer;
    private ThemeController theme;
    private ClassroomWorkspaceService classroomWorkspace;
    private ClassroomWorkspacePane classroomWorkspacePane;
    private MobileCompanionServer mobileCompanion;
    private ImportantRemindersPane importantReminders;

    private static String contactAvatarText(String displayName) {
        String value = displayName == null ? "" : displayName.strip();
        if (value.isBlank()) {
            return "?";
        }
        if (value.contains("@")) {
            // For an email address only the part before the '@' is used, with runs of non-letters
            // and non-digits turned into spaces. For example, "li.wei@…" becomes "li wei", which
            // gives "LW".
            value = value.substring(0, value.indexOf('@')).replaceAll("[^\\p{L}\\p{N}]+", " ").strip();
        }
        String[] parts = value.split("\\s+");
        if (parts.length > 1) {
            return firstCodePoint(parts[0]) + firstCodePoint(parts[parts.length - 1]);
        }
        // Counting code points keeps a surrogate pair whole. A single word gives its first two
        // characters in upper case, for example "anna" gives "AN", and a one-character name gives
        // just that one.
        int count = Math.min(2, value.codePointCount(0, value.length()));
        return value.substring(0, value.offsetByCodePoints(0, count)).toUpperCase(Locale.ROOT);
    }

    private static String firstCodePoint(String value) {
        return value == null || value.isBlank()
                ? ""
                : value.substring(0, value.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
    }

    private void styleDialog(Dialog<?> dialog) {
        if (theme != null) {
            theme.style(dialog);
        }
    }

    static boolean dialogConfirmed(Optional<ButtonType> result) {
        // A null Optional, or any button other than OK, counts as not confirmed.
        return result != null && result.filter(ButtonType.OK::equals).isPresent();
    }

    private static String shortSummary(String page) {
        return switch (page) {
            case "today" -> "先完成一件最重要的事。";
            case "homework" -> "先学会方法，再检查你的尝试。";
            case "course-materials" -> "搜索、预览和处理学习资料。";
            case "classroom" -> "原件、翻译和引用放在一起。";
            case "gpa-risk" -> "只显示有来源的成绩与风险。";
            default -> "";
        };
    }

    private static String themeLabel(ThemeMode mode) {
        return switch (mode) {
        case DARK -> "深色";
        case LIGHT -> "浅色";
        case SYSTEM -> "跟随系统";
        };
    }

    private static ThemeMode themeValue(String label) {
        return switch (label) {
        case "浅色" -> ThemeMode.LIGHT;
        case "跟随系统" -> ThemeMode.SYSTEM;
        // Any label that is not recognised falls back to the dark theme.
        default -> ThemeMode.DARK;
        };
    }

    private static String onOff(boolean value) {
        return value ? "开" : "关";
    }

    private static String mailSyncResult(int count) {
        // The count is shown only when it is positive. A count of zero or less gives the message
        // for a successful scan that found nothing to show.
        return count > 0
                ? "扫描完成，已发现 " + count + " 封最近邮件。请到“今日安排 → 待处理”查看；学业相关邮件会排在前面。"
                : "连接成功并已完成扫描，但近 180 天没有发现可显示的新邮件。可在连接状态中查看上次成功时间。";
    }

    private String formatAcademicAndLocal(Instant value) {
        ZoneId academic = runtime.academicProfile().academicZone();
        ZoneId local = ZoneId.systemDefault();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("M月d日 HH:mm");
        String school = formatter.withZone(academic).format(value);
        // When the school zone and the system zone are the same, the time is shown only once.
        // Otherwise both are shown, each with its own label.
        return academic.equals(local) ? school
                : school + "（学校） / " + formatter.withZone(local).format(value) + "（本地）";
    }

    private String naturalMailTime(String value) {
        try {
            return formatAcademicAndLocal(Instant.parse(value));
        } catch (Exception ignored) {
            // Values that cannot be parsed as an ISO instant are shown as they are. Null or blank
            // values get a placeholder.
            return value == null || value.isBlank() ? "时间不可用" : value;
        }
    }

    private static String chineseState(String value) {
        return switch (value) {
        case "READY" -> "已就绪";
        case "QUEUED" -> "排队中";
        case "PROCESSING" -> "处理中";
        case "QUARANTINED" -> "已隔离";
        case "LEGACY_PENDING_ENCRYPTION" -> "旧数据待加密";
        default -> value;
        };
    }

    private static String chinesePermission(String value) {
        return switch (value) {
        case "NOT_CONFIGURED" -> "未配置";
        case "AUTHORIZING" -> "等待登录确认";
        case "GRANTED" -> "已授权";
        case "EXPIRED" -> "授权已过期";
        case "REVOKED" -> "已断开";
        case "DENIED" -> "权限被拒绝";
        case "ERROR" -> "需要检查";
        default -> value;
        };
    }

    private static String connectorName(ConnectorPort.Kind kind) {
        return switch (kind) {
        case GMAIL -> "Gmail 邮箱";
        case GRAPH -> "Microsoft 邮箱";
        case IMAP -> "其他邮箱";
        case LOCAL_MAIL -> "电脑中的邮件文件夹";
        case BLACKBOARD -> "学校 Blackboard";
        case GOOGLE_CALENDAR -> "Google 日历";
        case SLACK -> "Slack 课程消息";
        };
    }

    // Reports the message of the innermost cause.
    private static String safeFailure(Throwable failure) {
        Throwable cause = failure;
        // Follows getCause down to the last link. For a failure with no cause, the failure itself
        // is used.
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        String message = cause.getMessage();
        return message == null || message.isBlank()
                ? "导入失败，请在诊断中查看安全错误码"
                : message;
    }

    private static String friendlyFailure(Throwable failure, String fallback) {
        String message = safeFailure(failure);
        // Only messages that begin with one of these user-facing prefixes are shown. Any other
        // message, such as an internal code, is replaced by the fallback.
        return message.startsWith("请") || message.startsWith("第一次") || message.startsWith("两次密码")
                ? message
                : fallback;
    }

    private static String buildLabel() {
        return System.getProperty("academic.build.label", "开发测试版");
    }

    private static String blackboardLaunchFailure(Throwable failure) {
        // Known safe codes are mapped to guidance text. Any other innermost message is shown as it
        // is.
        return switch (safeFailure(failure)) {
        case "BLACKBOARD_VISIBLE_BROWSER_NOT_FOUND" -> "没有找到可用的 Google Chrome 或 Microsoft Edge。请先确认浏览器仍安装在本机，再重试。";
        case "BLACKBOARD_VISIBLE_BROWSER_START_FAILED" -> "Chrome/Edge 无法建立 NorlaTor 专用登录档案。请先关闭残留的 NorlaTor Blackboard 浏览器窗口，再重试。";
        case "BLACKBOARD_PAGE_NOT_VISIBLE" -> "浏览器进程已尝试启动，但没有显示有效的 HTTPS 登录页。请检查网络后重试。";
        case "BLACKBOARD_CONNECTOR_NOT_READY" -> "Blackboard 连接器尚未完成配置，请核对官方 HTTPS 地址。";
        default -> safeFailure(failure);
        };
    }

    private static String blackboardSyncFailure(Throwable failure) {
        // The whole cause chain is searched, because the connector code may arrive wrapped in
        // other exceptions. The first matching code wins.
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof ConnectorPort.ConnectorException closedFailure
                    && "BLACKBOARD_BROWSER_CLOSED".equals(closedFailure.safeCode())) {
                return "请先点击左侧“打开 Blackboard”，再检查课程。软件不会自动弹出浏览器，原登录档案仍会保留。";
            }
            if (cause instanceof ConnectorPort.ConnectorException backgroundFailure
                    && "BLACKBOARD_BACKGROUND_PAGE_UNAVAILABLE".equals(backgroundFailure.safeCode())) {
                return "浏览器暂时无法在后台检查课程。请更新 Chrome 或 Edge 后重试；你仍可正常浏览 Blackboard，已有资料和登录档案会保留。";
            }
        }
        return "暂时无法检查课程。请确认学校登录和 Duo 验证都已完成，然后再试一次。已经保存的资料不会受到影响。";
    }

    private void showError(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.ERROR, content, ButtonType.OK);
        alert.setTitle(title);
        alert.setGraphic(null);
        styleDialog(alert);
        alert.showAndWait();
    }

    private Path productRoot() {
        // The data root is chosen in this order: system property, then environment variable, then
        // build channel, then the per-product default. Explicit overrides are still checked by
        // ReliableStoragePolicy.
        String override = System.getProperty("academic.student.root", "");
        if (override.isBlank()) {
            override = System.getenv().getOrDefault("ACADEMIC_HUB_STUDENT_ROOT", "");
        }
        if (!override.isBlank()) {
            return ReliableStoragePolicy.requireAllowed(Path.of(override), "程序资料库");
        }
        String channel = System.getProperty("academic.build.channel", "");
        // The channel is matched without regard to case, and only these two channels use the
        // candidate root.
        if ("candidate".equalsIgnoreCase(channel) || "commercial-beta".equalsIgnoreCase(channel)) {
            return candidateProductRoot();
        }
        return ReliableStoragePolicy.requireAllowed(
                AppDataDirectories.forProduct(ProductDefinitions.STUDENT), "程序资料库");
    }

    @Override
    public void stop() {
        // Only the first call does the shutdown work. The flag is checked and set under
        // startupLock, so a second call (for example from the tray and from the platform) returns
        // at once. Each field is null-checked because stop can run before startup has created it.
        synchronized (startupLock) {
            if (stopping) {
                return;
            }
            stopping = true;
        }
        // The reminder timer is stopped first, so no reminder fires while the other parts are
        // being closed. The runtime is closed last, after every pane and service built on top of
        // it.
        if (reminderTimer != null) {
            reminderTimer.stop();
        }
        if (mobileCompanion != null) {
            mobileCompanion.close();
        }
        if (trayMenu != null) {
            trayMenu.close();
        }
        if (trayIcon != null) {
            SystemTray.getSystemTray().remove(trayIcon);
        }
        if (singleInstance != null) {
            singleInstance.close();
        }
        if (importantReminders != null) {
            importantReminders.close();
        }
        if (classroomWorkspacePane != null) {
            classroomWorkspacePane.close();
        }
        if (classroomWorkspace != null) {
            classroomWorkspace.close();
        }
        if (runtime != null) {
            runtime.close();
        }
    }

    private void onCompleteTaskClicked(StudentTask task, ActionEvent e) {
        showTaskCompletion(task);
    }

    private void onTaskDetailClicked(StudentTask task, ActionEvent e) {
        showTaskDetail(task);
    }

    private void handleCompletionConfirm(ComboBox<String> evidence, File[] selected, Button finishButton,
            Button choose, Label importStatus, StudentTask task, Dialog<ButtonType> dialog, ButtonType finish,
            TextArea receipt, ActionEvent event) {
        try {
            if ("绑定成果文件".equals(evidence.getValue())) {
                // selected is a one-element array that the file chooser handler fills. It is null
                // until the user picks a file.
                if (selected[0] == null) {
                    showError("尚未选择文件", "请选择成果文件，或改为不附证据。");
                    event.consume();
                    return;
                }
                // Keep the dialog open while the file is imported in the background.
                event.consume();
                finishButton.setDisable(true);
                choose.setDisable(true);
                importStatus.setText("正在加密导入成果文件；完成前任务状态不会改变……");
                // The checked exception is wrapped so it can leave the Runnable. whenComplete then
                // receives it wrapped again, and safeFailure digs down to the innermost cause to
                // get the readable message.
                CompletableFuture.runAsync(() -> {
                    try {
                        runtime.completeTaskWithFile(task.id(), task.courseId(), selected[0].toPath());
                    } catch (Exception runError) {
                        throw new RuntimeException(runError);
                    }
                }).whenComplete((unused, asyncFailure) -> Platform.runLater(() -> {
                    if (asyncFailure == null) {
                        dialog.setResult(finish);
                        dialog.close();
                    } else {
                        finishButton.setDisable(false);
                        choose.setDisable(false);
                        importStatus.setText("导入失败，任务仍未完成：" + safeFailure(asyncFailure));
                    }
                }));
                return;
            } else if ("填写提交回执".equals(evidence.getValue())) {
                // A blank receipt is refused and the dialog stays open. Any exception from
                // completing the task also consumes the event, so the dialog never closes after a
                // failure.
                if (!receipt.getText().isBlank()) {
                    runtime.completeTaskWithReceipt(task.id(), receipt.getText());
                } else {
                    showError("回执为空", "请填写提交回执，或改为不附证据。");
                    event.consume();
                    return;
                }
            } else {
                runtime.completeTask(task.id());
            }
        } catch (Exception failure) {
            showError("完成任务失败", safeFailure(failure));
            event.consume();
        }
    }

    private static void updateEvidenceVisibility(ComboBox<String> evidence, Button choose, Label fileName,
            TextArea receipt, ActionEvent e) {
        boolean file = "绑定成果文件".equals(evidence.getValue());
        boolean note = "填写提交回执".equals(evidence.getValue());
        choose.setVisible(file);
        choose.setManaged(file);
        fileName.setVisible(file);
        fileName.setManaged(file);
        receipt.setVisible(note);
        receipt.setManaged(note);
    }

    private void chooseEvidenceFile(File[] selected, Label fileName, ActionEvent e) {
        FileChooser chooser = new FileChooser();
        File file = chooser.showOpenDialog(primaryStage);
        // If the chooser is cancelled it returns null, and the earlier choice and its label are
        // kept.
        if (file != null) {
            selected[0] = file;
            fileName.setText(file.getName());
        }
    }

    private void openGuideFromDetail(Dialog<ButtonType> dialog, StudyRoutineGuide.Guide guide, ActionEvent e) {
        dialog.close();
        navigateToPage(guide.pageId());
    }

    private void openReviewSourceFromDetail(Dialog<ButtonType> dialog, StudentWorkspaceRepository.ReviewItem review,
            ActionEvent event) {
        dialog.close();
        showReviewSourceDetail(review);
    }

    private static void relayoutMailColumns(TilePane bodyColumns, TilePane draftColumns, VBox source, VBox translation,
            ObservableValue<? extends Number> obs, Number old, Number width) {
        int columns = mailDetailColumns(width.doubleValue());
        bodyColumns.setPrefColumns(columns);
        draftColumns.setPrefColumns(columns);
        // With one column the source text comes first and the translation below it. With two or
        // more columns the translation sits on the left.
        if (columns == 1) {
            bodyColumns.getChildren().setAll(source, translation);
        } else {
            bodyColumns.getChildren().setAll(translation, source);
        }
    }

    private void confirmMailSenderAction(StudentWorkspaceRepository.ReviewItem item, Dialog<ButtonType> dialog,
            Label warning, ActionEvent e) {
        try {
            runtime.confirmMailSender(item);
            dialog.close();
            // The detail dialog is reopened only after this one has closed, so it shows the item
            // after the sender is confirmed.
            Platform.runLater(() -> showMailReviewDetail(item));
        } catch (Exception failure) {
            warning.setText("确认失败：" + safeFailure(failure));
        }
    }

    private static void expandQuestionsAndFocus(TitledPane detailQuestions, TextArea detailQuestion, ActionEvent event) {
        detailQuestions.setVisible(true);
        detailQuestions.setManaged(true);
        detailQuestions.setExpanded(true);
        // Focus is requested on a later pulse, once the pane has become managed and expanded and
        // has been laid out.
        Platform.runLater(detailQuestion::requestFocus);
    }
}
