package cn.norlator.student;

import cn.norlator.core.student.AcademicProfile;
import cn.norlator.core.student.ConnectorPort;
import cn.norlator.core.student.PlanningPreferences;
import cn.norlator.infrastructure.windows.WindowsStartupRegistration;
import cn.norlator.store.TerminologyRepository;
import java.math.BigDecimal;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

public final class StudentApplication extends Application {

    private StudentRuntime runtime;
    private Stage primaryStage;
    private MobileCompanionServer mobileCompanion;

    enum PageChange {
        PLANNING,
        MAIL,
        MATERIALS,
        GPA,
        SETTINGS,
        BLACKBOARD
    }

    /**
     * Saves from the form into the entry whose id is held in selectedId[0]. A null id means
     * nothing is selected, so the runtime receives null and must treat it as a new entry. The list
     * is refreshed only after a successful save. Any failure is shown in the result label instead
     * of being thrown to the FX thread.
     */
    private void saveTerminologyEntry(String[] selectedId, TextField source, TextField target,
                                      ComboBox<String> domain, ComboBox<String> status, TextArea note,
                                      Runnable refresh, Label result, ActionEvent ignored) {
        try {
            runtime.saveTerminology(selectedId[0],
                    source.getText(), target.getText(), termDomainCode(domain.getValue()),
                    termStatusCode(status.getValue()), note.getText());
            refresh.run();
            result.setText("术语已保存；下一次翻译后会自动执行术语 QA。");
        } catch (Exception failure) {
            result.setText("没有保存：" + safeFailure(failure));
        }
    }

    /**
     * Resets the shared one-element holder to null so the next save cannot overwrite the
     * previously selected entry. The status goes back to "已确认" as the default for new terms.
     */
    private static void clearTerminologyForm(String[] selectedId, TextField source, TextField target,
                                             TextArea note, ComboBox<String> status,
                                             TableView<TerminologyRepository.Entry> table, Label result,
                                             ActionEvent ignored) {
        selectedId[0] = null;
        source.clear();
        target.clear();
        note.clear();
        status.setValue("已确认");
        // Clearing the selection fires the table's selection listener with a null value.
        // fillTerminologyForm ignores null, so the fields cleared above stay empty.
        table.getSelectionModel().clearSelection();
        result.setText("填写英文和中文后保存。相同领域的英文术语不会重复。 ");
    }

    /**
     * Selection listener for the terminology table. It copies the chosen entry into the form and
     * records its id, so a following save updates that entry instead of adding one.
     */
    private static void fillTerminologyForm(String[] selectedId, TextField source, TextField target,
                                            ComboBox<String> domain, ComboBox<String> status, TextArea note,
                                            Label result, javafx.beans.value.ObservableValue<? extends
                                                    TerminologyRepository.Entry> observable,
                                            TerminologyRepository.Entry old, TerminologyRepository.Entry value) {
        // A null value arrives when the selection is cleared. Returning here keeps whatever the
        // form currently shows.
        if (value == null) {
            return;
        }
        selectedId[0] = value.id();
        source.setText(value.sourceTerm());
        target.setText(value.targetTerm());
        domain.setValue(termDomainLabel(value.domain()));
        status.setValue(termStatusLabel(value.status()));
        note.setText(value.note());
        // The source URL segment is left out when it is blank, so the label never shows an empty "
        // · " separator.
        result.setText("来源：" + value.sourceLabel()
                + (value.sourceUrl().isBlank() ? "" : " · " + value.sourceUrl())
                + " · 命中 " + value.hitCount() + " 次");
    }

    private static void refreshTerminologyList(Runnable refresh, ActionEvent ignored) {
        refresh.run();
    }

    private static void reloadTerminologyList(Runnable refresh, ActionEvent ignored) {
        refresh.run();
    }

    private static void refreshTerminologyOnChange(Runnable refresh, javafx.beans.value.ObservableValue<? extends String> observable,
                                                   String old, String value) {
        refresh.run();
    }
    /**
     * These cell-value factories wrap a fixed snapshot of each field. A cell changes only when the
     * list is refreshed, not when an entry object changes.
     */
    private static javafx.beans.value.ObservableValue<String> sourceTermCell(
            TableColumn.CellDataFeatures<TerminologyRepository.Entry, String> row) {
        return new javafx.beans.property.ReadOnlyStringWrapper(row.getValue().sourceTerm());
    }

    private static javafx.beans.value.ObservableValue<String> targetTermCell(
            TableColumn.CellDataFeatures<TerminologyRepository.Entry, String> row) {
        return new javafx.beans.property.ReadOnlyStringWrapper(row.getValue().targetTerm());
    }

    private static javafx.beans.value.ObservableValue<String> domainCell(
            TableColumn.CellDataFeatures<TerminologyRepository.Entry, String> row) {
        return new javafx.beans.property.ReadOnlyStringWrapper(termDomainLabel(row.getValue().domain()));
    }

    private static javafx.beans.value.ObservableValue<String> statusCell(
            TableColumn.CellDataFeatures<TerminologyRepository.Entry, String> row) {
        return new javafx.beans.property.ReadOnlyStringWrapper(
                termStatusLabel(row.getValue().status()));
    }

    private static javafx.beans.value.ObservableValue<String> hitCountCell(
            TableColumn.CellDataFeatures<TerminologyRepository.Entry, String> row) {
        return new javafx.beans.property.ReadOnlyStringWrapper(Long.toString(row.getValue().hitCount()));
    }

    private static javafx.beans.value.ObservableValue<String> sourceLabelCell(
            TableColumn.CellDataFeatures<TerminologyRepository.Entry, String> row) {
        return new javafx.beans.property.ReadOnlyStringWrapper(row.getValue().sourceLabel());
    }

    private void saveNotificationSettings(Label companionResult, CheckBox companionNotificationsEnabled,
                                          ComboBox<Integer> companionDailyLimit, TextField companionQuietStart,
                                          TextField companionQuietEnd, ActionEvent ignored) {
        // Clear any earlier error first, so a successful save does not leave a stale message
        // behind.
        companionResult.setText("");
        try {
            runtime.updateNotificationPreferences(
                    companionNotificationsEnabled.isSelected(),
                    companionDailyLimit.getValue(),
                    companionQuietStart.getText().strip(),
                    companionQuietEnd.getText().strip());
            showSettings();
        } catch (Exception failure) {
            companionResult.setText(friendlyFailure(failure, "请使用 HH:mm 格式填写免打扰时间。"));
        }
    }

    private void runBackgroundSyncCheck(Button checkBackgroundSync, ActionEvent ignored) {
        checkBackgroundSync.setDisable(true);
        runtime.runBackgroundSyncNow();
        // Give the background sync a moment before reloading the settings page.
        PauseTransition refresh = new PauseTransition(Duration.seconds(2));
        refresh.setOnFinished(done -> showSettingsAfterBackgroundCheck(done));
        refresh.play();
    }

    private void showSettingsAfterBackgroundCheck(ActionEvent done) {
        showSettings();
    }

    private void setBackgroundPaused(CheckBox backgroundSyncPaused, ActionEvent ignored) {
        runtime.setBackgroundSyncPaused(backgroundSyncPaused.isSelected());
        showSettings();
    }

    private void createRecoveryPackage(ActionEvent ignored) {
        createRecoveryPackage();
    }

    private void backupToDirectory(Button chooseBackupTarget, ActionEvent ignored) {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("选择另一磁盘或同步目录作为加密备份目标");
        java.io.File selected = chooser.showDialog(primaryStage);
        // A null result means the user closed the chooser without picking a directory, so no
        // backup starts.
        if (selected == null) {
            return;
        }
        chooseBackupTarget.setDisable(true);
        // Checked exceptions are wrapped so the backup can run inside supplyAsync. They reach
        // whenComplete as the failure argument. The button stays disabled until then, which blocks
        // a second concurrent backup.
        CompletableFuture.supplyAsync(() -> {
            try {
                return runtime.configureAndRunBackup(selected.toPath());
            } catch (Exception failure) {
                throw new RuntimeException(failure);
            }
        }).whenComplete((result, failure) -> Platform.runLater(() -> {
            chooseBackupTarget.setDisable(false);
            if (failure == null) {
                notifyTray("学业助手备份完成", "复制 " + result.copied() + " 个，复用 "
                        + result.unchanged() + " 个加密资产");
                showSettings();
            } else {
                showError("备份失败", safeFailure(failure));
            }
        }));
    }

    private void toggleMobileAccess(Button mobile, Label mobileStatus, ImageView mobileQr, VBox qrPanel,
                                    Button copyMobileAddress,
                                    Consumer<MobileCompanionServer.AccessInfo> showMobileAccess,
                                    ActionEvent ignored) {
        try {
            // The button acts as a toggle. A running server is closed and forgotten, and the QR
            // panel is hidden and unmanaged so it takes no layout space.
            if (mobileCompanion != null && mobileCompanion.running()) {
                mobileCompanion.close();
                mobileCompanion = null;
                mobile.setText("让手机临时查看学习计划");
                mobileStatus.setText("已停止：本机不再监听，之前配对的手机会话已经失效。");
                mobileQr.setImage(null);
                qrPanel.setVisible(false);
                qrPanel.setManaged(false);
                copyMobileAddress.setDisable(true);
                copyMobileAddress.setText("复制手机访问地址");
            } else {
                // The server gets suppliers rather than values. It reads the next seven days of
                // blocks, the living zone and the overview at request time, not when the server
                // starts.
                mobileCompanion = new MobileCompanionServer(
                        () -> runtime.plannedStudyBlocks(java.time.Duration.ofDays(7L)),
                        runtime::completeTask, () -> runtime.planningPreferences().livingZone(),
                        runtime::mobileCompanionOverview);
                MobileCompanionServer.AccessInfo access = mobileCompanion.start();
                mobile.setText("停止手机访问");
                showMobileAccess.accept(access);
            }
        } catch (Exception failure) {
            // start() may fail after the server was constructed. Closing it here releases anything
            // it opened, and resetting the field makes the next click try a fresh start instead of
            // a stop.
            if (mobileCompanion != null) {
                mobileCompanion.close();
            }
            mobileCompanion = null;
            mobile.setText("让手机临时查看学习计划");
            showError("手机暂时无法连接", friendlyFailure(failure,
                    "电脑上的资料不会受到影响。请确认电脑连接的是可信 Wi-Fi 后再试。"));
        }
    }

    private void copyMobileAddress(Button copyMobileAddress, ActionEvent ignored) {
        // Copying only happens while the server runs; otherwise the click does nothing.
        if (mobileCompanion != null && mobileCompanion.running()) {
            ClipboardContent copied = new ClipboardContent();
            copied.putString(mobileCompanion.accessInfo().url().toString());
            Clipboard.getSystemClipboard().setContent(copied);
            copyMobileAddress.setText("地址已复制");
        }
    }

    private void saveAcademicProfile(Label profileError, AcademicProfile currentProfile, TextField institutionName,
                                     TextField programName, TextField targetGpa, ComboBox<String> academicZone,
                                     ComboBox<String> livingZone, TextField awakeStart, TextField awakeEnd,
                                     ActionEvent ignored) {
        profileError.setText("");
        try {
            // Both objects are built and parsed before anything is saved. A bad GPA, zone or time
            // therefore stops the save before either the profile or the planning preferences
            // change.
            AcademicProfile updatedProfile = new AcademicProfile(currentProfile.institutionId(),
                    institutionName.getText(), programName.getText(), new BigDecimal(targetGpa.getText().strip()),
                    ZoneId.of(academicZone.getValue()), true);
            PlanningPreferences updatedPlanning = new PlanningPreferences(ZoneId.of(livingZone.getValue()),
                    LocalTime.parse(awakeStart.getText().strip()), LocalTime.parse(awakeEnd.getText().strip()));
            runtime.updateAcademicProfile(updatedProfile);
            runtime.updatePlanningPreferences(updatedPlanning);
            // The GPA page is marked changed before the settings page is redrawn, because the
            // target GPA may have changed.
            pagesChanged(PageChange.GPA);
            showSettings();
        } catch (Exception failure) {
            profileError.setText(friendlyFailure(failure,
                    "没有保存。请检查目标 GPA、时区和学习时间是否填写正确。"));
        }
    }

    private void toggleStartupRegistration(WindowsStartupRegistration registration, CheckBox startup,
                                           ActionEvent ignored) {
        try {
            registration.setRegistered(startup.isSelected(), true);
        } catch (Exception failure) {
            // Put the checkbox back so it matches the unchanged registration.
            startup.setSelected(!startup.isSelected());
            showError("开机启动设置失败", failure.getMessage());
        }
    }

    private void authorizeGraph(Label calendarConnectionResult, TextField calendarClientId, TextField calendarTenant, Button connectCalendar, ActionEvent ignored) {
        calendarConnectionResult.setText("");
        String clientId = calendarClientId.getText().strip();
        String tenant = calendarTenant.getText().strip();
        // A blank client id is rejected before the button is disabled, so the user can correct it
        // and retry at once.
        if (clientId.isBlank()) {
            calendarConnectionResult.setText("请先填写 Microsoft 应用编号。");
            return;
        }
        connectCalendar.setDisable(true);
        // Authorization runs off the FX thread and the button stays disabled until it finishes,
        // which prevents overlapping sign-in attempts. On success the settings page is rebuilt to
        // show the new connection.
        CompletableFuture.runAsync(() -> {
            try {
                runtime.authorizeGraph(clientId, tenant);
            } catch (Exception failure) {
                throw new RuntimeException(failure);
            }
        }).whenComplete((ignored_, failure) -> Platform.runLater(() -> {
            connectCalendar.setDisable(false);
            if (failure == null) {
                showSettings();
            } else {
                calendarConnectionResult.setText(friendlyFailure(failure,
                        "没有连上 Microsoft 邮箱。已经保存的资料不会受到影响，请检查应用编号后再试。"));
            }
        }));
    }

    private void authorizeGoogleCalendar(ActionEvent ignored) {
        authorizeGoogle(ConnectorPort.Kind.GOOGLE_CALENDAR);
    }

    private void authorizeGmail(ActionEvent ignored) {
        authorizeGoogle(ConnectorPort.Kind.GMAIL);
    }

    private void previewMigration(ActionEvent ignored) {
        previewLegacyMigration();
    }

    private void verifyBlackboardConnection(Button verifyBlackboard, Label blackboardReportResult, ActionEvent ignored) {
        // The button is disabled for the whole sync so that only one Blackboard read runs at a
        // time.
        verifyBlackboard.setDisable(true);
        blackboardReportResult.setText("正在检查课程、作业、成绩和通知。软件不会修改 Blackboard 中的内容……");
        CompletableFuture.supplyAsync(() -> {
            try {
                return runtime.syncConnector(ConnectorPort.Kind.BLACKBOARD);
            } catch (Exception failure) {
                throw new RuntimeException(failure);
            }
        }).whenComplete((count, failure) -> Platform.runLater(() -> {
            verifyBlackboard.setDisable(false);
            if (failure == null) {
                // A zero count still counts as a completed sync, but it gets its own message
                // rather than being reported as a successful read.
                String message = count > 0
                        ? "检查完成，已读到 " + count + " 项课程、作业、成绩或公告内容。"
                        : "登录有效，但这次没有从课程页读到任何条目。请先确认 Blackboard 网页中的 Courses 能看到课程，再重试；软件不会把空结果冒充成功读取。";
                blackboardReportResult.setText(message);
                // Connector content is marked changed only on success.
                connectorContentChanged(ConnectorPort.Kind.BLACKBOARD);
            } else {
                blackboardReportResult.setText(blackboardSyncFailure(failure));
            }
        }));
    }

    private void openBlackboardLogin(TextField blackboardUrl, Label blackboardUrlError, Label blackboardReportResult, Button openBlackboardLogin, Button verifyBlackboard, ActionEvent ignored) {
        try {
            // Settings are persisted first. If validation fails, persistBlackboardSettings returns
            // false and no browser is launched.
            if (persistBlackboardSettings(blackboardUrl, blackboardUrlError, blackboardReportResult)) {
                openBlackboardLogin.setDisable(true);
                // Verification stays disabled while the login page opens. After a launch failure
                // it is not re-enabled, so a check cannot start without a login session.
                verifyBlackboard.setDisable(true);
                blackboardReportResult.setText("正在打开学校登录页面。第一次启动可能需要几秒，请稍等……");
                CompletableFuture.supplyAsync(() -> runtime.openBlackboardLogin())
                        .whenComplete((result, failure) -> Platform.runLater(() -> {
                            openBlackboardLogin.setDisable(false);
                            if (failure == null) {
                                verifyBlackboard.setDisable(false);
                                // navigationComplete decides whether the message reports a loaded
                                // page or asks the user to check the network.
                                blackboardReportResult.setText(result.browserName()
                                        + " 已启动，并显示 " + result.visibleHost()
                                        + (result.navigationComplete() ? "。" : "；页面仍在加载，请先检查网络。")
                                        + "请在学校页面中完成登录。如果出现 Duo，请你亲自确认。完成后回到这里点击“我已完成登录，开始检查课程”。");
                            } else {
                                blackboardReportResult.setText("专用登录网页没有启动成功；不会把普通 Chrome 的 Cookie 偷偷复制进来。");
                                blackboardReportResult.setText(blackboardLaunchFailure(failure)
                                        + " 已经保存的学业资料不会受到影响。");
                            }
                        }));
            }
        } catch (Exception failure) {
            blackboardReportResult.setText(friendlyFailure(failure, "没有打开学校登录页面。已经保存的资料不会受到影响，请检查填写内容后再试。"));
        }
    }

    private void saveBlackboardSettings(TextField blackboardUrl, Label blackboardUrlError, Label blackboardReportResult, ActionEvent ignored) {
        persistBlackboardSettings(blackboardUrl, blackboardUrlError, blackboardReportResult);
    }

    private void saveBlackboardCalendar(PasswordField blackboardCalendarUrl, Label blackboardCalendarReport,
                                        ActionEvent ignored) {
        // The address is handed over as a char array so that this copy can be overwritten once it
        // has been used.
        char[] address = blackboardCalendarUrl.getText().strip().toCharArray();
        try {
            runtime.configureBlackboardCalendarSubscription(address);
            // The field is cleared only after the runtime accepts the address. On failure the text
            // stays, so the user can correct it.
            blackboardCalendarUrl.clear();
            blackboardCalendarReport.setText("日历订阅已安全保存；以后会在后台核对，旧日程不会因失败被删除。");
        } catch (Exception failure) {
            blackboardCalendarReport.setText(friendlyFailure(failure,
                    "没有保存日历订阅；原有日程和原订阅不受影响。"));
        } finally {
            // Wipe the entered subscription address from memory.
            java.util.Arrays.fill(address, '\0');
        }
    }

}
