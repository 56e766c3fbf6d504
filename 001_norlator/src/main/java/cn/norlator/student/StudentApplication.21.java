package cn.norlator.student;
import cn.norlator.core.StudentFeaturePreferences;
import cn.norlator.core.appearance.AppearancePreferences;
import cn.norlator.core.appearance.DensityMode;
import cn.norlator.core.student.ConnectorPort;
import cn.norlator.core.student.LearningArtifactView;
import cn.norlator.processing.LearningArtifactDocxExporter;
import cn.norlator.store.StudentWorkspaceRepository;
import cn.norlator.ui.ThemeController;
import java.awt.Desktop;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BiConsumer;
import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Tab;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

/** JavaFX composition root for the student application. */
public final class StudentApplication extends Application {
    private StudentRuntime runtime;
    private Stage primaryStage;
    private AppearancePreferences appearance;
    private ThemeController theme;
    private String learningCourseId = "";
    private String learningAssetId = "";

    private void saveDashscopeKey(Label dashscopeError, PasswordField dashscopeKey, Button dashscopeSave,
            TextField dashscopeEndpoint, Label dashscopeStatus, ActionEvent e) {
        dashscopeError.setText("");
        // The key is copied out of the field on the FX thread so the worker never reads the
        // control, and so the copy can be zeroed once the worker is done.
        char[] entered = dashscopeKey.getText().toCharArray();
        // An empty field is accepted only when a key is already stored; the save then re-verifies
        // the stored key instead of replacing it.
        if (entered.length == 0 && !runtime.dashscopeSettings().keyStored()) {
            dashscopeError.setText("请先填写百炼 API Key。");
            return;
        }
        // The button stays disabled until the completion handler runs, so a second save cannot
        // start while one is in flight.
        dashscopeSave.setDisable(true);
        CompletableFuture.runAsync(() -> {
            try {
                if (entered.length > 0) {
                    runtime.configureDashscope(entered, dashscopeEndpoint.getText(), "北京");
                } else {
                    runtime.verifyDashscope();
                }
            } catch (Exception failure) {
                throw new RuntimeException(failure);
            } finally {
                // The copy is zeroed whether configuration succeeded or threw.
                Arrays.fill(entered, '\0');
            }
        }).whenComplete((ignored, failure) -> Platform.runLater(() -> {
            dashscopeSave.setDisable(false);
            // The key field is cleared on both success and failure, so a failed key must be typed
            // again.
            dashscopeKey.clear();
            if (failure == null) {
                dashscopeStatus.setText("连接成功。Key 只保存在 Windows 密码保险箱。");
            } else {
                dashscopeError.setText(friendlyFailure(failure,
                        "没有连上百炼。请检查 Key、网络和地址；本地资料不受影响。"));
            }
        }));
    }

    private void saveAiProvider(Label aiProviderError, ComboBox aiProvider, ComboBox aiModel,
            PasswordField aiProviderKey, Button aiProviderSave, Label aiProviderNote, ActionEvent e) {
        aiProviderError.setText("");
        StudentRuntime.AiProviderView selected = (StudentRuntime.AiProviderView) aiProvider.getValue();
        StudentRuntime.AiModelView model = (StudentRuntime.AiModelView) aiModel.getValue();
        // If either the provider or the model is unselected, the save does nothing and shows no
        // message.
        if (selected != null && model != null) {
            char[] entered = aiProviderKey.getText().toCharArray();
            aiProviderSave.setDisable(true);
            CompletableFuture.runAsync(() -> {
                try {
                    if (entered.length > 0) {
                        runtime.configureAiProvider(selected.id(), model.id(), entered);
                    } else {
                        runtime.selectAiProvider(selected.id(), model.id());
                    }
                } catch (Exception failure) {
                    // Checked failures are wrapped so they complete the future exceptionally and
                    // reach the failure branch of the callback.
                    throw new CompletionException(failure);
                } finally {
                    Arrays.fill(entered, '\0');
                }
            }).whenComplete((ignored, failure) -> Platform.runLater(() -> {
                aiProviderSave.setDisable(false);
                aiProviderKey.clear();
                if (failure == null) {
                    aiProviderNote.setText(selected.label() + " · " + model.label()
                            + " 已成为 Agent、辅导和概括的主模型；其他厂商配置仍保留。");
                } else {
                    aiProviderError.setText(friendlyFailure(failure, "连接测试失败；原来的主模型没有改变。"));
                }
            }));
            return;
        }
    }

    private static void chooseGeminiPreset(BiConsumer<String, String> choosePreset, ActionEvent e) {
        choosePreset.accept("gemini", "gemini-3.7-flash");
    }

    private static void chooseDashscopePreset(BiConsumer<String, String> choosePreset, ActionEvent e) {
        choosePreset.accept("dashscope", "qwen3.6-flash-2026-04-16");
    }

    private static void chooseDeepSeekPreset(BiConsumer<String, String> choosePreset, ActionEvent e) {
        choosePreset.accept("deepseek", "deepseek-v4-flash");
    }

    private static void refreshProviderNote(ComboBox aiProvider, ComboBox aiModel, Label aiProviderNote,
            ActionEvent e) {
        StudentRuntime.AiProviderView selected = (StudentRuntime.AiProviderView) aiProvider.getValue();
        StudentRuntime.AiModelView model = (StudentRuntime.AiModelView) aiModel.getValue();
        if (selected != null && model != null) {
            aiProviderNote.setText(model.note()
                    + (selected.configured() ? " · Key 已保存" : " · 尚未配置"));
        }
    }

    private static void runProviderNoteRefresh(Runnable refreshProviderNote, ActionEvent e) {
        refreshProviderNote.run();
    }

    private void saveSlackToken(Label slackError, PasswordField slackToken, Button slack, ActionEvent e) {
        slackError.setText("");
        if (slackToken.getText().isBlank()) {
            slackError.setText("请先粘贴 Slack 访问密钥。");
            return;
        }
        // The token is copied and the field cleared before the worker starts, so the text leaves
        // the control even if the connection fails.
        char[] credential = slackToken.getText().toCharArray();
        slackToken.clear();
        slack.setDisable(true);
        CompletableFuture.runAsync(() -> {
            try {
                runtime.configureSlack(credential);
            } catch (Exception failure) {
                throw new RuntimeException(failure);
            } finally {
                Arrays.fill(credential, '\0');
            }
        }).whenComplete((ignored, failure) -> Platform.runLater(() -> {
            slack.setDisable(false);
            if (failure == null) {
                // A successful connection rebuilds the settings page so it shows the new connector
                // state.
                showSettings();
            } else {
                slackError.setText(friendlyFailure(failure,
                        "没有连上 Slack。已经保存的资料不会受到影响，请检查访问密钥后再试。"));
            }
        }));
    }

    private void saveImapAccount(Label imapError, TextField imapHost, TextField imapUser,
            PasswordField imapCredential, CheckBox imapOauth, Button imap, ActionEvent e) {
        imapError.setText("");
        if (imapHost.getText().isBlank()) {
            imapError.setText("请先填写邮箱服务器地址。");
            return;
        }
        if (imapUser.getText().isBlank()) {
            imapError.setText("请先填写邮箱账号。");
            return;
        }
        if (imapCredential.getText().isBlank()) {
            imapError.setText("请填写邮箱应用密码。");
            return;
        }
        // Host and user are read and stripped on the FX thread because the worker must not read
        // the controls.
        String host = imapHost.getText().strip(), username = imapUser.getText().strip();
        boolean oauth = imapOauth.isSelected();
        char[] credential = imapCredential.getText().toCharArray();
        imapCredential.clear();
        imap.setDisable(true);
        imapError.setText("正在验证并扫描邮箱；不会标记已读或删除邮件……");
        CompletableFuture.supplyAsync(() -> {
            try {
                // The port is always 993. Verification runs before the sync, so a rejected login
                // never starts a scan. The returned count is what the completion callback
                // receives.
                runtime.verifyAndConfigureImap(host, 993, username, credential, oauth);
                return runtime.syncConnector(ConnectorPort.Kind.IMAP);
            } catch (Exception failure) {
                throw new RuntimeException(failure);
            } finally {
                // The credential copy is zeroed after both the verify and the sync have finished,
                // or after either one fails.
                Arrays.fill(credential, '\0');
            }
        }).whenComplete((count, failure) -> Platform.runLater(() -> {
            imap.setDisable(false);
            if (failure == null) {
                imapError.setText(mailSyncResult(count));
                pagesChanged(PageChange.SETTINGS);
                connectorContentChanged(ConnectorPort.Kind.IMAP);
            } else {
                imapError.setText(friendlyFailure(failure,
                        "没有连上邮箱。原来的连接和资料不会受到影响，请检查应用密码或授权方式。"));
            }
        }));
    }

    private void chooseLocalMailFolder(Button localMail, Label localMailStatus, ActionEvent e) {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("选择要查看的邮件文件夹");
        // If the chooser is cancelled it returns null, and nothing changes.
        File selected = chooser.showDialog(primaryStage);
        if (selected == null) {
            return;
        }
        localMail.setDisable(true);
        localMailStatus.setText("正在扫描邮件；不会修改或删除原文件……");
        CompletableFuture.supplyAsync(() -> {
            // This call sits outside the try, but an unchecked exception from it still completes
            // the future exceptionally and ends up in the failure branch.
            runtime.configureLocalMail(selected.toPath(), true);
            try {
                return runtime.syncConnector(ConnectorPort.Kind.LOCAL_MAIL);
            } catch (Exception failure) {
                throw new RuntimeException(failure);
            }
        }).whenComplete((count, failure) -> Platform.runLater(() -> {
            localMail.setDisable(false);
            if (failure == null) {
                localMailStatus.setText(mailSyncResult(count));
                pagesChanged(PageChange.SETTINGS);
                connectorContentChanged(ConnectorPort.Kind.LOCAL_MAIL);
            } else {
                localMailStatus.setText("扫描失败：" + safeFailure(failure));
            }
        }));
    }

    private void openConnectorSetupAction(StudentWorkspaceRepository.ConnectorProfile profile, ActionEvent e) {
        openConnectorSetup(profile.kind());
    }

    private void confirmDisconnect(StudentWorkspaceRepository.ConnectorProfile profile, Button disconnect,
            ActionEvent e) {
        // The extra notice appears only for Google Calendar; every other kind gets an empty
        // suffix.
        String remoteCalendarNotice = profile.kind() == ConnectorPort.Kind.GOOGLE_CALENDAR
                ? "\nGoogle 中已创建的 NorlaTor 日历不会远程删除。" : "";
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "将立即停止此来源并清除本机保存的访问凭据或专用登录档案。已加密导入的资料不会删除。"
                        + remoteCalendarNotice,
                ButtonType.OK, ButtonType.CANCEL);
        confirm.setTitle("确认" + disconnect.getText());
        styleDialog(confirm);
        // Any result other than OK cancels the disconnect, including closing the dialog.
        if (confirm.showAndWait().filter(ButtonType.OK::equals).isEmpty()) {
            return;
        }
        try {
            // Settings are refreshed before the page is rebuilt, so the rebuilt page reflects the
            // removed connector.
            runtime.disconnectConnector(profile.kind());
            pagesChanged(PageChange.SETTINGS);
            connectorContentChanged(profile.kind());
            showSettings();
        } catch (Exception failure) {
            showError("断开连接失败", safeFailure(failure));
        }
    }

    private void syncConnectorNow(Button sync, StudentWorkspaceRepository.ConnectorProfile profile,
            CheckBox enabled, ActionEvent e) {
        sync.setDisable(true);
        CompletableFuture.supplyAsync(() -> {
            try {
                return runtime.syncConnector(profile.kind());
            } catch (Exception failure) {
                throw new RuntimeException(failure);
            }
        }).whenComplete((count, failure) -> Platform.runLater(() -> {
            // After a sync the button is re-enabled only if the connector is still enabled,
            // because the checkbox may have been cleared while the sync ran.
            sync.setDisable(!enabled.isSelected());
            if (failure == null) {
                sync.setText("发现 " + count + " 项新内容");
                connectorContentChanged(profile.kind());
            } else {
                showError("没有检查到新内容", friendlyFailure(failure,
                        "已经保存的资料不会受到影响。请检查网络或重新登录后再试。"));
            }
        }));
    }

    private void toggleConnectorEnabled(StudentWorkspaceRepository.ConnectorProfile profile, CheckBox enabled,
            Button sync, boolean canOperate, ActionEvent e) {
        try {
            runtime.setConnectorEnabled(profile.kind(), enabled.isSelected());
        } catch (Exception failure) {
            // On failure the checkbox is flipped back so it matches the state that was kept.
            enabled.setSelected(!enabled.isSelected());
            showError("没有更改连接状态", friendlyFailure(failure, "原来的连接状态没有改变，请稍后再试。"));
        }
        // This runs on both success and failure, so the sync button always follows the checkbox as
        // it ends up and the canOperate flag.
        sync.setDisable(!enabled.isSelected() || !canOperate);
    }

    private void saveSettingsAction(CheckBox translation, CheckBox mail, CheckBox strictLocal,
            ComboBox themeChoice, Label settingsSaveStatus, Button saveSettings, ActionEvent e) {
        // Feature preferences and strict-local mode are persisted before the appearance is rebuilt
        // and applied.
        runtime.updateSettings(new StudentFeaturePreferences(translation.isSelected(), mail.isSelected()));
        runtime.setStrictLocalMode(strictLocal.isSelected());
        // Density is always reset to STANDARD here, whatever it was before; only the theme comes
        // from the form.
        appearance = new AppearancePreferences(themeValue((String) themeChoice.getValue()), DensityMode.STANDARD, true);
        runtime.updateAppearance(appearance);
        theme.apply(appearance);
        refreshFeatureStatus();
        settingsSaveStatus.setText("已保存。关闭软件后仍会保留。");
        // The temporary check-mark label appears only in the commercial edition; the status text
        // is set in every edition.
        if (runtime.commercialEdition()) {
            saveSettings.setText("已保存 ✓");
            // After 2 seconds the button text goes back to the default label.
            PauseTransition reset = new PauseTransition(Duration.seconds(2));
            reset.setOnFinished(done -> resetSaveSettingsLabel(saveSettings, done));
            reset.play();
        }
    }

    private static void resetSaveSettingsLabel(Button saveSettings, ActionEvent done) {
        saveSettings.setText("保存设置");
    }

    private void applyStrictLocalMode(CheckBox strictLocal, CheckBox mailSemantic, Label settingsSaveStatus,
            ActionEvent e) {
        // Strict-local mode and mail analysis take effect as soon as they are toggled, without the
        // save button. The status text tells the user that the other changes are still unsaved.
        runtime.setStrictLocalMode(strictLocal.isSelected());
        runtime.setAutomaticMailSemanticAnalysisAllowed(mailSemantic.isSelected());
        settingsSaveStatus.setText(strictLocal.isSelected()
                ? "严格本地模式已立即生效；仍可点击保存以记录其他设置。"
                : "严格本地模式已关闭；云端操作仍会按场景确认。其他更改尚未保存。");
    }

    private static void markSettingsChangedFourth(Runnable markSettingsChanged, ActionEvent e) {
        markSettingsChanged.run();
    }

    private static void markSettingsChangedThird(Runnable markSettingsChanged, ActionEvent e) {
        markSettingsChanged.run();
    }

    private static void markSettingsChangedSecond(Runnable markSettingsChanged, ActionEvent e) {
        markSettingsChanged.run();
    }

    private static void markSettingsChangedFirst(Runnable markSettingsChanged, ActionEvent e) {
        markSettingsChanged.run();
    }

    private void openTerminologyLibrary(ActionEvent e) {
        showTerminologyLibrary();
    }

    /**
     * The exported array is a one-slot holder shared with the export handler; it stays null until
     * an export succeeds, so opening does nothing before then.
     */
    private static void openExportedArtifact(Path[] exported, Label exportStatus, ActionEvent event) {
        if (exported[0] == null) {
            return;
        }
        try {
            // Platforms without desktop support raise an error, and that error is shown in the
            // status line like any other open failure.
            if (!Desktop.isDesktopSupported()) {
                throw new IllegalStateException("当前系统不支持从应用中打开文件");
            }
            Desktop.getDesktop().open(exported[0].toFile());
        } catch (Exception failure) {
            exportStatus.setText("文件已保存，但无法自动打开：" + safeFailure(failure));
        }
    }

    private static void exportLearningArtifact(LearningArtifactView artifact, Dialog dialog, Path[] exported,
            List sources, Label exportStatus, Button open, ActionEvent event) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("导出学习产物");
        // The suggested name comes from the artifact title with the extension added.
        chooser.setInitialFileName(safeExportFileName(artifact.title()) + ".docx");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Word 文档", "*.docx"));
        File chosen = chooser.showSaveDialog(dialog.getDialogPane().getScene().getWindow());
        if (chosen == null) {
            return;
        }
        Path target = chosen.toPath();
        // The extension check ignores case. For example, "notes" becomes "notes.docx", while
        // "Notes.DOCX" is kept as it is.
        if (!target.getFileName().toString().toLowerCase().endsWith(".docx")) {
            target = Path.of(chosen.getAbsolutePath() + ".docx");
        }
        try {
            // The holder stores the path the exporter returns, which is not necessarily the target
            // it was given.
            exported[0] = new LearningArtifactDocxExporter().export(artifact, sources, target);
            exportStatus.setText("已导出：" + exported[0]);
            // The open button is enabled only after a successful export; on failure it keeps its
            // earlier state.
            open.setDisable(false);
        } catch (Exception failure) {
            exportStatus.setText("导出失败：" + safeFailure(failure));
        }
    }

    private static void adjustTextAreaRows(TextArea area, int minimum, int maximum,
            int charactersPerRow, ObservableValue ignored, String before, String value) {
        // The row count is recomputed from the new text on every change and kept between minimum
        // and maximum.
        area.setPrefRowCount(adaptiveTextRows(value, minimum, maximum, charactersPerRow));
    }

    private void selectMaterialsCourse(ComboBox course, Runnable refresh, Runnable refreshHistory,
            CourseLearningPane learning, ActionEvent e) {
        learningCourseId = selectedCourseId(course);
        // Changing the course clears the selected asset, because the old asset id belongs to the
        // previous course.
        learningAssetId = "";
        // The material list is refreshed before the history and the learning pane, so those see
        // the new course id.
        refresh.run();
        refreshHistory.run();
        learning.courseChanged();
    }

    private static void refreshLearningSelection(CourseLearningPane learning, Runnable refreshHistory,
            ObservableValue ignored, Tab before, Tab after) {
        learning.refreshSelection();
        refreshHistory.run();
    }

    enum PageChange { PLANNING, MAIL, MATERIALS, GPA, SETTINGS, BLACKBOARD }

}
