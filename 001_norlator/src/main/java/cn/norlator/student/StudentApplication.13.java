package cn.norlator.student;
import cn.norlator.core.appearance.AppearancePreferences;
import cn.norlator.core.student.AcademicProfile;
import cn.norlator.core.student.ConnectorPort;
import cn.norlator.core.student.PlanningPreferences;
import cn.norlator.infrastructure.windows.WindowsStartupRegistration;
import cn.norlator.store.StudentWorkspaceRepository;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

public final class StudentApplication extends Application {
    private StudentRuntime runtime;

    private AppearancePreferences appearance;

    private MobileCompanionServer mobileCompanion;

    private VBox settingsPage() {
        ComboBox<String> themeChoice = new ComboBox<>();
        themeChoice.getItems().addAll("深色", "浅色", "跟随系统");
        themeChoice.setValue(themeLabel(appearance.themeMode()));
        FlowPane appearanceRow = actionRow(formField("界面颜色", themeChoice, "选择深色、浅色，或跟随 Windows。"));

        CheckBox translation = new CheckBox("需要时把英文内容翻译成中文");
        CheckBox mail = new CheckBox("自动查看已连接邮箱中的课程消息");
        CheckBox mailSemantic = new CheckBox("让已连接的学习服务自动判断邮件是否需要我行动");
        mailSemantic.setSelected(runtime.automaticMailSemanticAnalysisSelected());
        mailSemantic.setTooltip(new Tooltip("开启后只上传邮件主题、正文或预览和同一联系人已同步的历史；不上传附件，也不发送邮件"));
        CheckBox strictLocal = new CheckBox("严格本地模式（禁止任何内容发送到云端）");
        strictLocal.setSelected(runtime.strictLocalMode());
        Button terminologyLibrary = responsiveButton("管理翻译术语库");
        terminologyLibrary.setOnAction(event -> showTerminologyLibrary());
        translation.setSelected(runtime.settings().translationEnabled());
        mail.setSelected(runtime.settings().mailEnabled());

        Label settingsSaveStatus = secondary("当前显示方式和常用功能已保存。");
        Runnable markSettingsChanged = () -> settingsSaveStatus.setText("有尚未保存的更改。");
        themeChoice.setOnAction(event -> markSettingsChanged.run());
        translation.setOnAction(event -> markSettingsChanged.run());
        mail.setOnAction(event -> markSettingsChanged.run());
        mailSemantic.setOnAction(event -> markSettingsChanged.run());
        // Strict local mode takes precedence: turning it on also unticks automatic mail analysis,
        // because that feature uploads mail content. Turning it off leaves analysis unticked.
        strictLocal.setOnAction(event -> {
            if (strictLocal.isSelected()) {
                mailSemantic.setSelected(false);
            }
            settingsSaveStatus.setText("有尚未保存的更改。");
        });
        Button saveSettings = responsiveButton("保存设置");
        saveSettings.setId("settings-save");
        saveSettings.getStyleClass().add("primary-button");
        saveSettings.setOnAction(event -> {
            try {
                // Runtime settings are written before the theme. If saving the appearance then
                // throws, the runtime settings stay updated while the status line reports a failed
                // save.
                runtime.updateSettings(translation.isSelected(), mail.isSelected(), strictLocal.isSelected());
                String selectedTheme = themeMode(themeChoice.getValue());
                appearance = appearance.withThemeMode(selectedTheme);
                appearancePreferences.save(appearance);
                applyAppearance(appearance);
                settingsSaveStatus.setText("设置已保存。");
                saveSettings.setText("已保存");
                // After 2.2 seconds the button shows its normal label again; the status line keeps
                // the saved message.
                PauseTransition restore = new PauseTransition(Duration.seconds(2.2));
                restore.setOnFinished(ignored -> saveSettings.setText("保存设置"));
                restore.play();
                // statusBar may still be null while the page is being built, so operation status
                // is shown only once it exists.
                if (statusBar != null) {
                    showOperationStatus("设置已保存。", false);
                }
            } catch (RuntimeException saveFailure) {
                settingsSaveStatus.setText("设置没有保存成功；请检查后重新保存。");
                auditFailure("settings-save", saveFailure);
            }
        });

        VBox connectorRows = new VBox(9);
        for (StudentWorkspaceRepository.ConnectorProfile profile : runtime.connectorProfiles()) {
            Label label = new Label(connectorName(profile.kind()) + "："
                    + chinesePermission(profile.permissionState()) + (profile.enabled() ? "，正在使用" : "，目前关闭"));
            label.setWrapText(true);
            // A connector can be switched or synced only while its permission is GRANTED or
            // AUTHORIZING. Any other state shows the setup button and disables these controls.
            boolean canOperate = profile.permissionState().equals(ConnectorPort.PermissionState.GRANTED.name())
                    || profile.permissionState().equals(ConnectorPort.PermissionState.AUTHORIZING.name());
            if (!canOperate) {
                label.setText(label.getText() + "。请先设置这个连接，设置成功后才能开启。");
            }
            Button sync = responsiveButton("现在检查新内容");
            CheckBox enabled = new CheckBox("使用这个连接");
            enabled.setSelected(profile.enabled());
            enabled.setDisable(!canOperate);
            sync.setDisable(!profile.enabled() || !canOperate);
            enabled.setOnAction(event -> {
                try {
                    runtime.setConnectorEnabled(profile.kind(), enabled.isSelected());
                    sync.setDisable(!enabled.isSelected() || !canOperate);
                } catch (RuntimeException connectorFailure) {
                    // On failure the checkbox is flipped back, so it keeps matching the runtime's
                    // actual state.
                    enabled.setSelected(!enabled.isSelected());
                    showOperationStatus("这个连接暂时不能改变使用状态。", true);
                    auditFailure("settings-connector-enable", connectorFailure);
                }
            });
            sync.setOnAction(event -> {
                // The sync runs on the FX thread. Disabling the button first blocks a second click
                // while the sync is in progress.
                sync.setDisable(true);
                Runnable scan = () -> {
                    try {
                        StudentRuntime.SyncReport report = runtime.sync(profile.kind());
                        addEvent("home", connectorName(profile.kind()) + " · " + RuntimeUiText.readable(report.summary()));
                        renderContext(state.page());
                        if (statusBar != null) {
                            showOperationStatus("已完成：" + RuntimeUiText.readable(report.summary()), false);
                        }
                    } catch (RuntimeException syncFailure) {
                        if (statusBar != null) {
                            showOperationStatus(connectorName(profile.kind()) + " 本次没有完成。原有材料没有被删除，请稍后重试。", true);
                        }
                        auditFailure("settings-connector-sync", syncFailure);
                    } finally {
                        sync.setDisable(!enabled.isSelected());
                    }
                };
                scan.run();
            });
            Button disconnect = responsiveButton(profile.kind() == ConnectorPort.Kind.LOCAL_MAIL
                    ? "停止查看这个文件夹" : "停止连接并清除登录信息");
            // There is nothing to disconnect while the connector is NOT_CONFIGURED.
            disconnect.setDisable(profile.permissionState().equals(ConnectorPort.PermissionState.NOT_CONFIGURED.name()));
            disconnect.setOnAction(event -> {
                try {
                    runtime.disconnect(profile.kind(), true);
                    disconnect.setDisable(true);
                    // For local mail, disconnecting also forgets the chosen folder, not just the
                    // credentials.
                    if (profile.kind() == ConnectorPort.Kind.LOCAL_MAIL) {
                        runtime.clearLocalMailFolder();
                    }
                    renderContext(state.page());
                    if (statusBar != null) {
                        showOperationStatus(connectorName(profile.kind()) + " 已停止使用，相关登录信息已清除。原有记录没有被删除。", false);
                    }
                } catch (RuntimeException disconnectFailure) {
                    if (statusBar != null) {
                        showOperationStatus(connectorName(profile.kind()) + " 暂时没有断开。原有记录没有被删除。", true);
                    }
                    auditFailure("settings-connector-disconnect", disconnectFailure);
                }
            });
            Button setup = responsiveButton("设置这个连接");
            setup.setOnAction(event -> chooseService(profile.kind()));
            FlowPane connectorActions = canOperate
                    ? actionRow(enabled, sync, disconnect)
                    : actionRow(setup, enabled, sync, disconnect);
            VBox connectorRow = new VBox(7, label, connectorActions);
            connectorRow.getStyleClass().add("inset");
            connectorRows.getChildren().add(connectorRow);
        }

        Label localMailStatus = statusBanner("连接后会立即扫描，并把最近邮件显示在“今日安排 → 待处理”。");
        Button localMail = responsiveButton("选择保存邮件文件的文件夹");
        localMail.setOnAction(event -> {
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle("选择已导出邮件的文件夹");
            java.io.File selected = chooser.showDialog(stage());
            if (selected == null) {
                return;
            }
            // The folder is stored before scanning. A failed scan therefore still leaves it
            // configured, and the user can retry.
            runtime.setLocalMailFolder(selected.toPath());
            localMail.setDisable(true);
            localMailStatus.setText("正在扫描本地邮件……");
            // The scan runs on its own thread so the folder dialog's handler returns at once. The
            // button stays disabled until runSafely reports success or failure.
            Thread.ofPlatform().name("scan-local-mail").start(() -> {
                try {
                    StudentApplication.this.runSafely(() -> {
                        StudentRuntime.SyncReport report = runtime.sync(ConnectorPort.Kind.LOCAL_MAIL);
                        localMailStatus.setText(RuntimeUiText.readable(report.summary()));
                        localMail.setDisable(false);
                        addEvent("home", "本地邮件 · " + RuntimeUiText.readable(report.summary()));
                        renderContext(state.page());
                    }, () -> {
                        localMail.setDisable(false);
                        localMailStatus.setText("扫描没有完成。请确认文件夹仍然可用后再试。");
                    });
                } catch (RejectedExecutionException stopped) {
                    // The application is shutting down; nothing is left to update.
                }
            });
        });

        TextField imapHost = fullWidth(new TextField());
        imapHost.setPromptText("例如 imap.gmail.com");
        TextField imapUser = fullWidth(new TextField());
        imapUser.setPromptText("例如 student@example.com");
        PasswordField imapCredential = fullWidth(new PasswordField());
        imapCredential.setPromptText("由邮箱提供的应用密码");
        CheckBox imapOauth = new CheckBox("我填的是 OAuth 访问令牌（通常不要勾）");
        imapOauth.setSelected(false);
        Label imapError = inlineError();
        Button imap = responsiveButton("连接这个邮箱");
        imap.setOnAction(event -> {
            showInlineError(imapError, "");
            // All three fields must be non-blank; whitespace-only text counts as blank.
            if (imapHost.getText().isBlank() || imapUser.getText().isBlank() || imapCredential.getText().isBlank()) {
                showInlineError(imapError, "请填写邮箱服务器地址、账号和应用密码。");
                return;
            }
            imap.setDisable(true);
            imap.setText("正在验证……");
            // The secret is copied out and the field emptied before the worker starts, so the text
            // lives only in this array. The finally block below zeroes it whether or not the
            // connection succeeds.
            char[] copy = imapCredential.getText().toCharArray();
            imapCredential.clear();
            // The OAuth flag is read on the FX thread before the worker starts, so a later click
            // does not affect this attempt.
            boolean oauthToken = imapOauth.isSelected();
            Thread.ofPlatform().name("connect-imap").start(() -> {
                StudentApplication.this.runSafely(() -> {
                    try {
                        runtime.connectImap(imapHost.getText(), imapUser.getText(), copy, oauthToken);
                        showInlineError(imapError, "");
                        imap.setText("已连接");
                        addEvent("home", "已连接第三方邮箱；可以立即同步最近邮件。");
                        renderContext(state.page());
                    } finally {
                        // Zeroing runs on both success and failure, so the copied credential never
                        // outlives this attempt.
                        Arrays.fill(copy, '\0');
                        imapCredential.clear();
                    }
                }, () -> {
                    imap.setDisable(false);
                    imap.setText("连接这个邮箱");
                    showInlineError(imapError, "邮箱暂时连接失败。请确认服务器地址、账号和应用密码后再试。");
                });
            });
        });

        PasswordField slackToken = fullWidth(new PasswordField());
        slackToken.setPromptText("粘贴 Slack 提供的访问密钥");
        Label slackScope = secondary("软件只能查看课程频道中的消息，不能替你发送或修改消息。每次最多检查一个频道的 15 条消息。");
        slackScope.setWrapText(true);
        Label slackError = inlineError();
        Button slack = responsiveButton("连接 Slack 课程消息");
        slack.setOnAction(event -> {
            showInlineError(slackError, "");
            if (slackToken.getText().isBlank()) {
                showInlineError(slackError, "请填写 Slack 访问密钥。");
                return;
            }
            slack.setDisable(true);
            slack.setText("正在验证……");
            char[] copy = slackToken.getText().toCharArray();
            slackToken.clear();
            Thread.ofPlatform().name("connect-slack").start(() -> {
                StudentApplication.this.runSafely(() -> {
                    try {
                        runtime.connectSlack(copy);
                        showInlineError(slackError, "");
                        slack.setText("已连接");
                        addEvent("home", "已连接 Slack；可以立即同步最近课程消息。");
                        renderContext(state.page());
                    } finally {
                        Arrays.fill(copy, '\0');
                        slackToken.clear();
                    }
                }, () -> {
                    slack.setDisable(false);
                    slack.setText("连接 Slack 课程消息");
                    showInlineError(slackError, "Slack 暂时连接失败。请确认密钥可用并已允许读取课程频道。");
                });
            });
        });

        StudentRuntime.DashscopeSettings dashscopeCurrent = runtime.dashscopeSettings();
        ComboBox<StudentRuntime.AiProviderView> aiProvider = new ComboBox<>();
        aiProvider.setMaxWidth(Double.MAX_VALUE);
        aiProvider.getItems().setAll(runtime.aiProviders());
        aiProvider.getSelectionModel().select(aiProvider.getItems().stream()
                .filter(StudentRuntime.AiProviderView::selected).findFirst().orElse(aiProvider.getItems().getFirst()));
        ComboBox<StudentRuntime.AiModelView> aiModel = new ComboBox<>();
        aiModel.setMaxWidth(Double.MAX_VALUE);
        PasswordField aiProviderKey = fullWidth(new PasswordField());
        Label aiProviderNote = secondary("");
        aiProviderNote.setWrapText(true);
        Label aiProviderError = inlineError();
        Button aiProviderSave = responsiveButton("测试并设为主模型");
        // Reloads the model list for the chosen provider. The provider's saved model is
        // preselected, or the first model if that id is no longer listed.
        Runnable refreshProviderNote = () -> {
            StudentRuntime.AiProviderView selected = aiProvider.getValue();
            if (selected == null) {
                return;
            }
            aiModel.getItems().setAll(runtime.aiModels(selected.id()));
            String selectedModelId = runtime.selectedAiModelId(selected.id());
            aiModel.getSelectionModel().select(aiModel.getItems().stream()
                    .filter(candidate -> candidate.id().equals(selectedModelId)).findFirst()
                    .orElse(aiModel.getItems().getFirst()));
            aiProviderKey.setPromptText(selected.configured()
                    ? "Key 已安全保存；留空只切换" : "粘贴 " + selected.label() + " API Key");
            StudentRuntime.AiModelView model = aiModel.getValue();
            aiProviderNote.setText((model == null ? "" : model.note()) + (selected.configured() ? " · Key 已保存" : " · 尚未配置"));
        };
        aiProvider.setOnAction(event -> refreshProviderNote.run());
        // Run once so the model list and note are filled before the page is first shown.
        refreshProviderNote.run();
        aiModel.setOnAction(event -> {
            StudentRuntime.AiProviderView selected = aiProvider.getValue();
            StudentRuntime.AiModelView model = aiModel.getValue();
            if (selected == null || model == null) {
                return;
            }
            // Only a provider with a stored key is switched to immediately. For an unconfigured
            // one the choice stays in the UI until its key is saved.
            if (selected.configured()) {
                runtime.selectAiProvider(selected.id(), model.id());
                aiProviderNote.setText(model.note() + " · 已用于下一次问答");
            } else {
                aiProviderNote.setText(model.note() + " · 需要保存该厂商 Key");
            }
        });
        Label aiPresetStatus = secondary("默认建议“平衡”：只需一把百炼 Key，配置最简单。");
        aiPresetStatus.setWrapText(true);
        // Presets refer to provider and model ids. orElseThrow fails loudly if an id is missing
        // from the runtime's lists.
        BiConsumer<String, String> choosePreset = (providerId, modelId) -> {
            StudentRuntime.AiProviderView provider = aiProvider.getItems().stream()
                    .filter(value -> value.id().equals(providerId)).findFirst().orElseThrow();
            // Selecting the provider fires its action handler, which reloads aiModel. That is why
            // the model lookup below sees the new provider's models.
            aiProvider.getSelectionModel().select(provider);
            aiModel.getSelectionModel().select(aiModel.getItems().stream()
                    .filter(value -> value.id().equals(modelId)).findFirst().orElseThrow());
            if (provider.configured()) {
                runtime.selectAiProvider(providerId, modelId);
                aiPresetStatus.setText("已启用：" + provider.label() + " · " + aiModel.getValue().label() + "。其他厂商的接口和 Key 保持不变。");
            } else {
                aiProviderKey.requestFocus();
                aiPresetStatus.setText("已选好 " + provider.label() + " · " + aiModel.getValue().label() + "；填写该厂商 Key 后点击“测试并设为主模型”。");
            }
        };
        Button economyPreset = responsiveButton("选择极致性价比");
        economyPreset.setId("ai-preset-economy");
        economyPreset.setOnAction(event -> choosePreset.accept("dashscope", "deepseek-v4-flash"));
        Button balancedPreset = responsiveButton("选择平衡");
        balancedPreset.setId("ai-preset-balanced");
        balancedPreset.getStyleClass().add("primary-button");
        balancedPreset.setOnAction(event -> choosePreset.accept("dashscope", "qwen3.6-flash"));
        Button higherPreset = responsiveButton("选择更高能力");
        higherPreset.setId("ai-preset-higher");
        higherPreset.setOnAction(event -> choosePreset.accept("vertex-ai", "gemini-3.7-flash"));
        FlowPane aiPresetChoices = new FlowPane(12, 12,
                aiPresetCard("极致性价比", "DeepSeek V4 Flash", "公开调用量高，长上下文，价格最低一档。", economyPreset),
                aiPresetCard("平衡 · 默认推荐", "Qwen3.6 Flash", "中文学习稳定，只需百炼一把 Key；翻译继续用 Qwen MT。", balancedPreset),
                aiPresetCard("更高能力", "Gemini 3.7 Flash", "复杂推理、Agent 和多步任务更强；成本也更高。", higherPreset));
        aiPresetChoices.setMaxWidth(Double.MAX_VALUE);
        aiProviderSave.setOnAction(event -> {
            showInlineError(aiProviderError, "");
            StudentRuntime.AiProviderView provider = aiProvider.getValue();
            StudentRuntime.AiModelView model = aiModel.getValue();
            // The key is copied and the field cleared before validation. An early return therefore
            // leaves the field empty, and the user has to paste the key again.
            char[] copy = aiProviderKey.getText().toCharArray();
            aiProviderKey.clear();
            if (provider == null || model == null) {
                showInlineError(aiProviderError, "请选择 AI 厂商和模型。");
                return;
            }
            // A provider that already has a stored key may be saved with an empty field; only a
            // new provider needs one.
            if (!provider.configured() && copy.length == 0) {
                Arrays.fill(copy, '\0');
                showInlineError(aiProviderError, "这个厂商还没有保存 Key，请先粘贴 API Key。");
                return;
            }
            aiProviderSave.setDisable(true);
            aiProviderSave.setText("正在测试……");
            Thread.ofPlatform().name("validate-ai-provider").start(() -> {
                StudentApplication.this.runSafely(() -> {
                    try {
                        // An empty array here means "keep the stored key and just switch to this
                        // model".
                        runtime.validateAndSetAiProvider(provider.id(), model.id(), copy);
                        showInlineError(aiProviderError, "");
                        aiProviderSave.setText("已设为主模型");
                        aiProviderNote.setText(model.note() + " · 已测试并用于下一次问答");
                        if (statusBar != null) {
                            showOperationStatus(provider.label() + " 已测试通过并成为主模型。", false);
                        }
                    } finally {
                        Arrays.fill(copy, '\0');
                        aiProviderKey.clear();
                    }
                }, () -> {
                    aiProviderSave.setDisable(false);
                    aiProviderSave.setText("测试并设为主模型");
                    showInlineError(aiProviderError, "AI 厂商测试失败。请确认 Key、网络和模型组织权限；旧主模型没有被替换。");
                });
            });
        });

        PasswordField dashscopeKey = fullWidth(new PasswordField());
        dashscopeKey.setPromptText(dashscopeCurrent.keyStored() ? "已安全保存；留空不更改" : "粘贴百炼 API Key");
        TextField dashscopeEndpoint = fullWidth(new TextField(dashscopeCurrent.endpoint()));
        Label dashscopeStatus = secondary(dashscopeCurrent.keyStored()
                ? (dashscopeCurrent.migratedFromLegacy() ? "已从旧版迁移到 Windows 密码保险箱；尚未进行本次连接测试。" : "API Key 已保存在 Windows 密码保险箱。")
                : "尚未保存百炼 API Key。");
        dashscopeStatus.setWrapText(true);
        Label dashscopeError = inlineError();
        Button dashscopeSave = responsiveButton("测试连接并保存");
        dashscopeSave.setOnAction(event -> {
            showInlineError(dashscopeError, "");
            // The same rule as the provider key: an empty field is allowed only when a key is
            // already stored. In that case only the endpoint is updated.
            char[] copy = dashscopeKey.getText().toCharArray();
            dashscopeKey.clear();
            if (copy.length == 0 && !runtime.dashscopeSettings().keyStored()) {
                Arrays.fill(copy, '\0');
                showInlineError(dashscopeError, "请先粘贴百炼 API Key。");
                return;
            }
            dashscopeSave.setDisable(true);
            dashscopeSave.setText("正在测试……");
            Thread.ofPlatform().name("dashscope-save").start(() -> {
                StudentApplication.this.runSafely(() -> {
                    try {
                        // A non-empty copy replaces the stored key together with the endpoint.
                        // Otherwise the stored key stays and only the address changes.
                        if (copy.length > 0) {
                            runtime.replaceDashscopeKey(copy, dashscopeEndpoint.getText());
                        } else {
                            runtime.updateDashscopeEndpoint(dashscopeEndpoint.getText());
                        }
                        showInlineError(dashscopeError, "");
                        dashscopeSave.setText("已测试并保存");
                        dashscopeStatus.setText("百炼已就绪。当前调用 " + runtime.dashscopeEndpointHost() + "；Key 不会写入配置、日志或诊断包。");
                        if (statusBar != null) {
                            showOperationStatus("百炼已测试通过并保存。", false);
                        }
                    } finally {
                        Arrays.fill(copy, '\0');
                        dashscopeKey.clear();
                    }
                }, () -> {
                    dashscopeSave.setDisable(false);
                    dashscopeSave.setText("测试连接并保存");
                    showInlineError(dashscopeError, "百炼没有通过测试。新凭据没有保存；请检查 Key、网络和地区地址。");
                });
            });
        });

        TextField blackboardUrl = fullWidth(new TextField());
        blackboardUrl.setPromptText("https://learn.rochester.edu/");
        runtime.preferredBlackboardBaseUri().ifPresent(uri -> blackboardUrl.setText(uri.toString()));
        // Falls back to the default school address when no preferred URI is stored.
        if (blackboardUrl.getText().isBlank()) {
            blackboardUrl.setText("https://learn.rochester.edu/");
        }
        Label blackboardCredentialNotice = secondary("只有学校允许读取课程网页时才使用登录检查。第一次请自行登录并完成 Duo；学校不允许时，请直接使用下方官方日历订阅。");
        blackboardCredentialNotice.setWrapText(true);
        Label blackboardStatus = secondary(runtime.connectorProfiles().stream()
                .filter(connector -> connector.kind() == ConnectorPort.Kind.BLACKBOARD)
                .findFirst()
                .map(connector -> "当前状态：" + chinesePermission(connector.permissionState()))
                .orElse("当前状态：未配置"));
        blackboardStatus.setWrapText(true);
        PasswordField blackboardCalendarUrl = fullWidth(new PasswordField());
        blackboardCalendarUrl.setPromptText("粘贴 Blackboard 的 Calendar Share 链接");
        Label blackboardCalendarStatus = secondary(blackboardCalendarStatus(runtime.blackboardCalendarSubscriptionState()));
        blackboardCalendarStatus.setWrapText(true);
        Button saveBlackboardCalendar = responsiveButton("保存官方日历订阅");
        saveBlackboardCalendar.setId("settings-blackboard-calendar-save");
        saveBlackboardCalendar.setOnAction(event -> {
            // The calendar link is read as characters, and the field is cleared before the
            // attempt. The finally block zeroes the array on every path, including format errors.
            char[] candidate = blackboardCalendarUrl.getText().toCharArray();
            blackboardCalendarUrl.clear();
            try {
                runtime.attachBlackboardCalendarSubscription(candidate);
                blackboardCalendarStatus.setText(blackboardCalendarStatus(runtime.blackboardCalendarSubscriptionState()));
                putNotice("Blackboard 官方日历订阅已保存。日历链接不会出现在日志或备份中。");
            } catch (IllegalArgumentException formatFailure) {
                putNotice(formatFailure.getMessage());
            } catch (RuntimeException saveFailure) {
                putNotice("Blackboard 日历链接暂时无法保存。当前保存状态未被破坏，请稍后重试。");
            } finally {
                Arrays.fill(candidate, '\0');
            }
        });
        Label blackboardUrlError = inlineError();
        Button blackboard = responsiveButton("打开学校登录页面");
        blackboard.setText("打开 Blackboard");
        blackboard.setId("settings-blackboard-open");
        blackboard.getStyleClass().add("primary-button");
        Button saveBlackboard = responsiveButton("保存 Blackboard 设置");
        saveBlackboard.setId("settings-blackboard-save");
        saveBlackboard.setOnAction(event -> {
            showInlineError(blackboardUrlError, "");
            String candidateUrl = blackboardUrl.getText().trim();
            // The preference is written off the FX thread. Its completion is posted back with
            // Platform.runLater because the handler touches controls.
            CompletableFuture<Void> write = CompletableFuture.runAsync(() -> runtime.preferBlackboard(candidateUrl));
            write.whenComplete((ignored, failure) -> Platform.runLater(() -> {
                if (failure == null) {
                    showInlineError(blackboardUrlError, "");
                    blackboardStatus.setText("网址和授权步骤已保存，尚未登录学校。");
                    renderContext(state.page());
                    if (statusBar != null) {
                        showOperationStatus("网址和授权步骤已保存，尚未登录学校。", false);
                    }
                } else {
                    showInlineError(blackboardUrlError, "网址暂时没有保存，原设置未被改变。");
                    // Failures from a CompletableFuture usually arrive wrapped in a
                    // CompletionException. The cause is unwrapped so the audit records the real
                    // exception. Non-runtime causes are wrapped to fit auditFailure.
                    Throwable cause = failure.getCause() == null ? failure : failure.getCause();
                    auditFailure("blackboard-preference-save", cause instanceof RuntimeException runtimeCause
                            ? runtimeCause : new RuntimeException(cause));
                }
            }));
        });
        Button verifyBlackboard = responsiveButton("我已完成登录，开始检查课程");
        verifyBlackboard.setId("settings-blackboard-verify");
        // Verification starts enabled only if an enabled Blackboard connector already stores a
        // baseUri in its non-secret config.
        verifyBlackboard.setDisable(runtime.connectorProfiles().stream().noneMatch(connector -> connector.kind()
                == ConnectorPort.Kind.BLACKBOARD && connector.enabled()
                && connector.nonSecretConfigJson().contains("baseUri")));
        blackboard.setOnAction(event -> {
            showInlineError(blackboardUrlError, "");
            try {
                java.net.URI parsed = java.net.URI.create(blackboardUrl.getText().trim());
                if (parsed.getScheme() == null || parsed.getHost() == null
                        || !"https".equals(parsed.getScheme())
                                && !("localhost".equals(parsed.getHost()) || "127.0.0.1".equals(parsed.getHost()))) {
                    showInlineError(blackboardUrlError, "网址必须以 https:// 开始，并包含完整服务器地址。");
                    return;
                }
                runtime.openBlackboardForUserLogin(parsed);
                blackboard.setText("登录窗口已打开");
                // Verification stays disabled until the login callback below re-enables it, so a
                // check cannot start before the user has signed in.
                verifyBlackboard.setDisable(true);
                // The callback may run off the FX thread, so the UI update is marshalled through
                // Platform.runLater.
                runtime.bindBlackboardLogin(parsed, () -> Platform.runLater(() -> {
                    verifyBlackboard.setDisable(false);
                    blackboardStatus.setText("登录已确认；下次同步会使用你的学校系统读取课程网页。如果消息出现错误，请回到这里清除连接并重新登录。");
                }));
                if (statusBar != null) {
                    showOperationStatus("浏览器窗口已打开。登录结束后，回到这里继续。", false);
                }
            } catch (IllegalArgumentException formatFailure) {
                showInlineError(blackboardUrlError, "网址格式不正确。请复制学校登录页地址，例如 https://learn.rochester.edu/");
            } catch (RuntimeException openFailure) {
                showInlineError(blackboardUrlError, "浏览器窗口暂时没有打开。请稍后重试；原设置没有被改变。");
            }
        });
        verifyBlackboard.setOnAction(event -> {
            verifyBlackboard.setDisable(true);
            CompletableFuture<StudentRuntime.SyncReport> verification;
            try {
                // syncAsync can throw before returning a future, for example when Blackboard is
                // not configured. That case is handled here, separately from failures inside the
                // future.
                verification = runtime.syncAsync(ConnectorPort.Kind.BLACKBOARD);
            } catch (RuntimeException configurationFailure) {
                verifyBlackboard.setDisable(false);
                blackboardStatus.setText("课程检查没有开始。请先设置「学校 Blackboard」，并打开登录窗口完成官方外部授权。");
                auditFailure("blackboard-user-login-verify", configurationFailure);
                return;
            }
            verification.whenComplete((result, failure) -> Platform.runLater(() -> {
                verifyBlackboard.setDisable(false);
                if (failure == null) {
                    String summary = RuntimeUiText.readable(result.summary());
                    blackboardStatus.setText(summary + "。");
                    renderContext(state.page());
                    if (statusBar != null) {
                        showOperationStatus("学校登录已确认，并完成 " + summary + "。", false);
                    }
                } else {
                    blackboardStatus.setText("学校登录或课程读取没有完成。请重新打开登录窗口；原有学习资料没有被改变。");
                    if (statusBar != null) {
                        showOperationStatus("学校登录检查没有完成。", true);
                    }
                    // The same unwrapping as the preference save, so the audit gets the underlying
                    // failure rather than its wrapper.
                    Throwable cause = failure.getCause() == null ? failure : failure.getCause();
                    auditFailure("blackboard-user-login-verify", cause instanceof RuntimeException runtimeCause
                            ? runtimeCause : new RuntimeException(cause));
                }
            }));
        });

        Button legacy = new Button("查看旧版资料并选择要迁移的内容");
        legacy.setOnAction(event -> {
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle("选择旧版学习资料文件夹");
            java.io.File selected = chooser.showDialog(stage());
            if (selected == null) {
                return;
            }
            StudentRuntime.LegacyImportPlan plan = runtime.planLegacyImport(selected.toPath());
            String preview = "旧版资料导入预览：\n"
                    + "待分析内容：" + plan.analysisItems() + "\n"
                    + "待原样保存：" + plan.rawSnapshots() + "\n"
                    + "跳过安全风险：" + plan.skippedSymbolicLinks() + "\n"
                    + "登录凭据始终不导入。";
            ButtonType all = new ButtonType("全部导入本地数据库");
            ButtonType cloud = new ButtonType("原样保存并分析（可能需要上传）");
            ButtonType cancel = new ButtonType("取消");
            // Cancel leaves everything untouched. "cloud" means import with analysis; "all"
            // imports without it.
            Alert chooserDialog = askDataAccess("确认导入范围", preview, all, cloud, cancel);
            chooserDialog.showAndWait().ifPresent(choice -> {
                if (choice == cancel) {
                    return;
                }
                boolean analyze = choice == cloud;
                // The import runs off the FX thread; runSafely reports its success or failure.
                Thread.ofPlatform().name("import-legacy").start(() -> runSafely(() -> {
                    StudentRuntime.LegacyImportReport report = runtime.importLegacyRoot(selected.toPath(), analyze);
                    addEvent("settings", "旧版资料导入完成，共处理 " + report.analysisItems() + " 项。");
                    renderContext(Page.SETTINGS);
                }, () -> addEvent("settings", "旧版资料导入没有完成。原有资料没有被改变。")));
            });
        });

        Label oauth = secondary("这些连接只允许软件查看课程相关内容，不能发送邮件、修改日历或删除云端内容。首次连接时可能需要学校或服务商提供的授权文件。");
        oauth.setWrapText(true);
        Button gmail = responsiveButton("连接 Gmail 邮箱");
        Button calendarOauth = responsiveButton("连接 Google 日历");
        gmail.setOnAction(event -> startOAuth(ConnectorPort.Kind.MAIL));
        calendarOauth.setOnAction(event -> startOAuth(ConnectorPort.Kind.CALENDAR));
        TextField graphClient = fullWidth(new TextField());
        graphClient.setPromptText("由学校或 Microsoft 应用设置提供");
        TextField graphTenant = fullWidth(new TextField("common"));
        graphTenant.setPromptText("通常保持 common");
        Label graphError = inlineError();
        Button graph = responsiveButton("连接 Microsoft 邮箱");
        graph.setOnAction(event -> {
            showInlineError(graphError, "");
            if (graphClient.getText().isBlank()) {
                showInlineError(graphError, "请填写由学校或 Microsoft 应用设置提供的应用编号。一般不是 Google 客户端编号。");
                return;
            }
            graph.setDisable(true);
            graph.setText("正在打开登录窗口……");
            Thread.ofPlatform().name("connect-graph").start(() -> {
                StudentApplication.this.runSafely(() -> {
                    try {
                        // The authorization callback runs on this worker thread. Opening the
                        // browser is posted to the FX thread, and awaitCallback then blocks this
                        // thread, not the UI.
                        runtime.connectGraph(graphClient.getText(), graphTenant.getText(), authorization -> {
                            Platform.runLater(() -> {
                                Stage host = stage();
                                if (host != null && PlatformBrowser.open(authorization.authorizationUri(), host)) {
                                    graph.setText("请在新窗口完成授权");
                                } else {
                                    showInlineError(graphError, "无法自动打开浏览器。请稍后重试，或检查网络与浏览器设置。");
                                }
                            });
                            try {
                                return authorization.awaitCallback();
                            } catch (IOException callbackFailure) {
                                throw new IllegalArgumentException("授权超时或没有完成。"
                                        + "请重新点击连接；原有资料没有被删除。");
                            }
                        });
                        showInlineError(graphError, "");
                        graph.setText("已连接");
                        addEvent("home", "已连接 Microsoft 邮箱；后台可以按计划检查安全摘要。");
                        renderContext(state.page());
                    } finally {
                        // The button is always re-enabled. The "已连接" text is kept only after a
                        // success; any other outcome restores the original label.
                        graph.setDisable(false);
                        if (!"已连接".equals(graph.getText())) {
                            graph.setText("连接 Microsoft 邮箱");
                        }
                    }
                }, () -> showInlineError(graphError, "Microsoft 授权没有成功。请确认客户端编号后重试；授权密钥不会显示在诊断包中。"));
            });
        });
        CheckBox startup = new CheckBox("登录 Windows 后自动启动学业助手");
        // The command can be unknown, in which case an empty string is passed to the packaged
        // check.
        String command = ProcessHandle.current().info().command().orElse("");
        boolean packaged = packagedLaunch(command);
        // Startup registration needs the launcher path, so the box stays disabled for unpackaged
        // launches.
        startup.setDisable(!packaged);
        if (packaged) {
            WindowsStartupRegistration registration = new WindowsStartupRegistration(Path.of(command));
            startup.setSelected(registration.registered());
            startup.setOnAction(event -> {
                try {
                    registration.setEnabled(startup.isSelected());
                } catch (IOException startupFailure) {
                    // A failed registry change flips the checkbox back to the registration's
                    // actual state.
                    startup.setSelected(!startup.isSelected());
                    auditFailure("windows-startup", new RuntimeException(startupFailure));
                }
            });
        }

        AcademicProfile currentProfile = runtime.academicProfile();
        PlanningPreferences currentPlanning = runtime.planningPreferences();
        TextField institutionName = fullWidth(new TextField(currentProfile.institutionName()));
        TextField programName = fullWidth(new TextField(currentProfile.programName()));
        TextField targetGpa = fullWidth(new TextField(currentProfile.targetGpa().toPlainString()));
        targetGpa.setId("settings-target-gpa");
        ComboBox<String> academicZone = new ComboBox<>();
        academicZone.getItems().addAll("America/New_York", "Asia/Shanghai");
        // The system zone and the saved zone are appended when missing, so setValue always matches
        // an entry in the list.
        if (!academicZone.getItems().contains(ZoneId.systemDefault().getId())) {
            academicZone.getItems().add(ZoneId.systemDefault().getId());
        }
        if (!academicZone.getItems().contains(currentProfile.academicZone().getId())) {
            academicZone.getItems().add(currentProfile.academicZone().getId());
        }
        academicZone.setValue(currentProfile.academicZone().getId());
        ComboBox<String> livingZone = new ComboBox<>();
        livingZone.getItems().addAll("America/New_York", "Asia/Shanghai");
        if (!livingZone.getItems().contains(ZoneId.systemDefault().getId())) {
            livingZone.getItems().add(ZoneId.systemDefault().getId());
        }
        // Same as the academic zone: the saved living zone must be present in the list.
        if (!livingZone.getItems().contains(currentPlanning.livingZone().getId())) {
            livingZone.getItems().add(currentPlanning.livingZone().getId());
        }
        livingZone.setValue(currentPlanning.livingZone().getId());
        TextField awakeStart = new TextField(currentPlanning.awakeStart().toString());
        awakeStart.setPromptText("HH:mm");
        awakeStart.setPrefColumnCount(6);
        TextField awakeEnd = new TextField(currentPlanning.awakeEnd().toString());
        awakeEnd.setPromptText("HH:mm");
        awakeEnd.setPrefColumnCount(6);
        Button saveProfile = responsiveButton("保存我的学业信息");
        saveProfile.setId("settings-profile-save");
        saveProfile.getStyleClass().add("primary-button");
        Label profileError = inlineError();
        saveProfile.setOnAction(event -> {
            showInlineError(profileError, "");
            try {
                AcademicProfile updated = new AcademicProfile(
                        institutionName.getText(), programName.getText(), currentProfile.gradeScale(),
                        new BigDecimal(targetGpa.getText().trim()), ZoneId.of(academicZone.getValue()));
                // The profile is saved before the planning preferences. A bad time therefore still
                // keeps an already saved profile.
                runtime.saveAcademicProfile(updated);
                runtime.savePlanningPreferences(ZoneId.of(livingZone.getValue()),
                        LocalTime.parse(awakeStart.getText().trim()), LocalTime.parse(awakeEnd.getText().trim()));
                renderContext(Page.SETTINGS);
                if (statusBar != null) {
                    showOperationStatus("学习信息和安排时区已保存。", false);
                }
            } catch (IllegalArgumentException | DateTimeException profileFailure) {
                showInlineError(profileError, "请检查目标 GPA、时区和每天时间。时间应像 09:00，目标 GPA 不能小于 0。");
            }
        });

        academicZone.setMaxWidth(Double.MAX_VALUE);
        livingZone.setMaxWidth(Double.MAX_VALUE);
        VBox profileContent = new VBox(10,
                formField("学校", institutionName, "例如 University of Rochester"),
                formField("专业或项目", programName, "例如 MS in Finance"),
                formField("目标 GPA", targetGpa, "软件会根据这个目标提前提醒风险。"),
                formField("学校所在时区", academicZone, "用于理解作业截止时间。"),
                formField("你现在生活的时区", livingZone, "用于安排每天的学习时间。"),
                formField("每天可以安排学习的时间", actionRow(awakeStart, new Label("到"), awakeEnd),
                        "开始和结束时间使用 24 小时格式，例如 08:00 到 23:00。"),
                profileError, saveProfile);

        Label mobileStatus = secondary("默认关闭。仅建议在可信家庭/专用 Wi-Fi 临时使用；公共或访客网络不要开启。配对码单次有效，电脑退出后手机会话失效。");
        mobileStatus.setWrapText(true);
        ImageView mobileQr = new ImageView();
        mobileQr.setFitWidth(220);
        mobileQr.setFitHeight(220);
        mobileQr.setPreserveRatio(true);
        mobileQr.setAccessibleText("手机伴侣局域网地址二维码");
        Label qrNotice = secondary("扫码只打开电脑显示的局域网地址，不包含配对码；仍需在手机输入上方一次性 6 位码。");
        qrNotice.setWrapText(true);
        VBox qrPanel = new VBox(7, mobileQr, qrNotice);
        qrPanel.setAlignment(Pos.CENTER_LEFT);
        qrPanel.setVisible(false);
        qrPanel.setManaged(false);
        Button copyMobileAddress = new Button("复制手机访问地址");
        copyMobileAddress.setDisable(true);
        copyMobileAddress.setOnAction(event -> {
            // The server may have been stopped, so the address is copied only while access info
            // exists.
            MobileCompanionServer.AccessInfo access = mobileCompanion == null ? null : mobileCompanion.accessInfo();
            if (access != null) {
                putClipboard(access.url());
                copyMobileAddress.setText("已复制");
                PauseTransition restore = new PauseTransition(Duration.seconds(1.5));
                restore.setOnFinished(ignored -> copyMobileAddress.setText("复制手机访问地址"));
                restore.play();
            }
        });
        Consumer<MobileCompanionServer.AccessInfo> showMobileAccess = access -> {
            mobileStatus.setText("手机打开 " + access.url() + "　配对码 " + access.pairingCode()
                    + "\n配对码 10 分钟内且仅可使用一次。Windows 防火墙提示只允许专用网络，公共网络必须取消。 ");
            mobileQr.setImage(MobilePairingQr.image(access.url(), 220));
            qrPanel.setVisible(true);
            qrPanel.setManaged(true);
            copyMobileAddress.setDisable(false);
            copyMobileAddress.setText("复制手机访问地址");
        };
        Button mobile = responsiveButton(mobileCompanion != null && mobileCompanion.running()
                ? "停止手机访问" : "让手机临时查看学习计划");
        if (mobileCompanion != null && mobileCompanion.running()) {
            showMobileAccess.accept(mobileCompanion.accessInfo());
        }
        mobile.setOnAction(event -> {
            // The same button toggles. When a server is running it is closed and discarded, and
            // all pairing UI is hidden again.
            if (mobileCompanion != null && mobileCompanion.running()) {
                mobileCompanion.close();
                mobileCompanion = null;
                mobile.setText("让手机临时查看学习计划");
                mobileQr.setImage(null);
                qrPanel.setVisible(false);
                qrPanel.setManaged(false);
                copyMobileAddress.setDisable(true);
                mobileStatus.setText("手机访问已停止，局域网端口和配对码已失效。");
                return;
            }
            try {
                // A new server is created on every start. A failure to bind resets every piece of
                // pairing UI to its stopped state.
                mobileCompanion = new MobileCompanionServer(this, runtime);
                showMobileAccess.accept(mobileCompanion.start());
                putNotice("临时配对码有效期 10 分钟；请确认手机和电脑连接的是同一个专用局域网。");
                mobile.setText("停止手机访问");
            } catch (IOException networkFailure) {
                mobileCompanion = null;
                mobileQr.setImage(null);
                qrPanel.setVisible(false);
                qrPanel.setManaged(false);
                copyMobileAddress.setDisable(true);
                mobileStatus.setText("局域网监听无法启动。请关闭冲突程序后重试；现有学习记录不受影响。");
                auditFailure("mobile-companion-start", new RuntimeException(networkFailure));
            }
        });
        TitledPane mobilePane = new TitledPane("让手机临时查看计划（需要同一个 Wi-Fi）",
                new VBox(9, mobileStatus, qrPanel, actionRow(mobile, copyMobileAddress)));
        mobilePane.setExpanded(false);

        Button backup = responsiveButton(runtime.backupConfigured() ? "现在备份学业资料" : "选择备份位置");
        backup.setOnAction(event -> {
            // The first click asks where to save, then backs up immediately. Later clicks back up
            // straight to the stored path.
            if (!runtime.backupConfigured()) {
                FileChooser chooser = new FileChooser();
                chooser.setTitle("选择加密备份保存位置");
                chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("加密备份", "*.enc"));
                // The suggested file name includes today's date, for example "academic-hub-"
                // followed by the ISO date and ".enc".
                chooser.setInitialFileName("academic-hub-" + LocalDate.now() + ".enc");
                java.io.File file = chooser.showSaveDialog(stage());
                if (file == null) {
                    return;
                }
                runtime.configureBackup(file.toPath());
                backup.setText("现在备份学业资料");
            }
            try {
                runtime.backupNow();
                putNotice("备份文件已更新：" + runtime.backupPath());
            } catch (RuntimeException backupFailure) {
                auditFailure("backup", backupFailure);
            }
        });
        Button recovery = responsiveButton("生成紧急恢复文件");
        recovery.setOnAction(event -> createRecoveryKit());

        VBox blackboardCard = settingsCard("连接学校 Blackboard",
                "优先使用学校官方日历订阅；它不需要网页抓取，也不会替你修改 Blackboard。",
                formField("学校 Blackboard 地址", blackboardUrl, "Rochester 学生通常使用 https://learn.rochester.edu/。"),
                blackboardUrlError, blackboardCredentialNotice,
                actionRow(saveBlackboard, blackboard, verifyBlackboard),
                blackboardStatus,
                formField("官方日历订阅（推荐）", blackboardCalendarUrl,
                        "在 Blackboard 全局日历中选择 Share Calendar，复制链接后只需粘贴一次。链接只保存在 Windows 密码保险箱。"),
                actionRow(saveBlackboardCalendar), blackboardCalendarStatus);
        blackboardCard.setId("settings-blackboard-card");
        VBox appearanceCard = settingsCard("显示方式", "选择看起来最舒服的界面颜色。", appearanceRow);
        VBox commonCard = settingsCard("常用功能", "这些开关只影响软件在这台电脑上的工作方式。", mail, startup);

        StudentWorkspaceRepository.NotificationPreferences notificationPrefs = runtime.notificationPreferences();
        StudentRuntime.BackgroundHealth health = runtime.backgroundHealth();
        // Paused sync is reported only when everything is healthy; otherwise the number of
        // problems takes precedence.
        Label healthState = statusBanner(health.healthy()
                ? (health.syncPaused() ? "后台同步已暂停"
                : "后台运行正常 · 邮件每 " + notificationPrefs.intervalMinutes() + " 分钟检查")
                : "后台有 " + health.problems().size() + " 项需要处理");
        VBox healthDetails = new VBox(5);
        if (!health.healthy()) {
            health.problems().forEach(problem -> healthDetails.getChildren().add(secondary("• " + problem)));
        }
        StudentRuntime.BlackboardStatus blackboardHealth = runtime.blackboardStatus();
        healthDetails.getChildren().add(secondary("Blackboard："
                + chineseBlackboardState(blackboardHealth.state())
                + (blackboardHealth.lastSuccessfulSync() == null
                ? " · 尚无成功抓取"
                : " · 上次抓取 " + naturalMailTime(blackboardHealth.lastSuccessfulSync().toString()))));
        AutonomyAcceptanceService.Status autonomy = runtime.autonomyAcceptance().status();
        healthDetails.getChildren().add(secondary("90 天自主运行：第 " + autonomy.elapsedDays() + " 天 · "
                + autonomy.checkpoints() + " 个每日检查点"
                + (autonomy.passed() ? " · 已达标" : " · 验收中")));
        for (StudentWorkspaceRepository.BackgroundJobStatus job : runtime.backgroundJobs()) {
            healthDetails.getChildren().add(secondary("邮件哨兵：" + job.state()
                    + (job.lastSucceededAt() == null ? " · 尚无成功记录"
                    : " · 上次成功 " + naturalMailTime(job.lastSucceededAt().toString()))
                    + (job.nextRunAt() == null ? "" : " · 下次 " + naturalMailTime(job.nextRunAt().toString()))));
        }
        CheckBox pauseBackground = new CheckBox("暂停后台同步");
        pauseBackground.setSelected(notificationPrefs.syncPaused());
        pauseBackground.setOnAction(event -> {
            try {
                runtime.setSyncPaused(pauseBackground.isSelected());
                showOperationStatus(pauseBackground.isSelected() ? "后台同步已暂停。" : "后台同步已恢复。", false);
            } catch (RuntimeException failure) {
                // The checkbox is flipped back when the runtime rejects the change.
                pauseBackground.setSelected(!pauseBackground.isSelected());
                auditFailure("background-pause", failure);
            }
        });
        Button checkBackground = responsiveButton("立即检查");
        checkBackground.setOnAction(event -> {
            // The check runs synchronously. The button is disabled only while it runs and is
            // always re-enabled in finally.
            checkBackground.setDisable(true);
            try {
                StudentRuntime.BackgroundCheckResult result = runtime.checkNow();
                showOperationStatus("后台检查完成。" + result.checkedSources() + " 个来源，"
                        + result.updates() + " 项更新" + (result.errors() == 0 ? "，没有错误。" : "，" + result.errors() + " 项错误。"), result.errors() > 0);
                renderContext(state.page());
            } catch (RuntimeException failure) {
                auditFailure("background-check-now", failure);
            } finally {
                checkBackground.setDisable(false);
            }
        });
        TitledPane healthDetailPane = new TitledPane(health.healthy() ? "查看运行详情" : "查看问题和恢复操作", healthDetails);
        healthDetailPane.setExpanded(!health.healthy());
        CheckBox sentinelEnabled = new CheckBox("开启邮件哨兵");
        sentinelEnabled.setSelected(notificationPrefs.mailSentinelEnabled());
        ComboBox<Integer> sentinelInterval = new ComboBox<>();
        sentinelInterval.getItems().addAll(5, 15, 30, 60);
        // The stored interval may not be one of 5, 15, 30 or 60; ComboBox still shows it as the
        // value.
        sentinelInterval.setValue(notificationPrefs.intervalMinutes());
        TextField quietStartField = new TextField(notificationPrefs.quietStart());
        quietStartField.setPrefColumnCount(6);
        TextField quietEndField = new TextField(notificationPrefs.quietEnd());
        quietEndField.setPrefColumnCount(6);
        Label sentinelError = inlineError();
        Button saveSentinel = responsiveButton("保存后台设置");
        saveSentinel.setOnAction(event -> {
            try {
                runtime.saveMailSentinelPreferences(sentinelEnabled.isSelected(),
                        sentinelInterval.getValue(), quietStartField.getText(), quietEndField.getText());
                showInlineError(sentinelError, "");
                renderContext(Page.SETTINGS);
                showOperationStatus("邮件后台设置已保存。", false);
            } catch (IllegalArgumentException invalid) {
                showInlineError(sentinelError, "请使用 HH:mm，例如 09:00。免打扰开始和结束时间不能相同。");
            }
        });
        VBox backgroundCard = settingsCard("后台保障", "正常活动保持安静；只有需要你处理时才会通知。"
                + "免打扰时间为 " + notificationPrefs.quietStart() + "–" + notificationPrefs.quietEnd() + "。",
                healthState, actionRow(sentinelEnabled, pauseBackground, checkBackground),
                formField("检查频率（分钟）", sentinelInterval, "默认 15 分钟。"),
                formField("免打扰时间", actionRow(quietStartField, new Label("到"), quietEndField),
                        "安全风险和两小时内截止的事项仍可立即提醒。"),
                sentinelError, saveSentinel, healthDetailPane);
        Label aiState = statusBanner("本地模型：" + runtime.nativeSpeechState() + " · 云端翻译："
                + (runtime.dashscopeSettings().keyStored() ? "已配置" : "未配置") + " · 隐私模式："
                + (runtime.strictLocalMode() ? "严格本地" : "按场景询问"));
        VBox aiPrivacyCard = settingsCard("AI 与隐私",
                "课堂实时翻译云端优先；邮件和低时效资料本地优先。严格本地模式具有最高优先级。",
                aiState, translation, mailSemantic, secondary("自动判断开启时会缓存未变化邮件的结果；失败或不确定的邮件仍留在“需要复核”，不会静默隐藏。"),
                strictLocal, terminologyLibrary);
        VBox profileCard = settingsCard("我的学业信息", "这些信息帮助软件理解截止时间、目标成绩和每天可以学习的时间。", profileContent);
        VBox backupCard = settingsCard("备份和恢复",
                "备份可以在电脑损坏时保护资料。恢复文件需要单独保存，并记住你设置的密码。",
                actionRow(backup, recovery));
        VBox mailCard = settingsCard("连接其他邮箱",
                "只有学校或邮箱服务要求手动设置时才使用这里。软件只能查看内容，不能发送、修改或删除。",
                localMail, localMailStatus, formField("邮箱服务器地址", imapHost, "技术名称是 IMAP 服务器。"),
                formField("邮箱账号", imapUser, "通常是完整邮箱地址。"),
                formField("邮箱应用密码", imapCredential, "不要填写普通密码，除非学校明确要求。"),
                imapOauth, imapError, imap);
        mailCard.setId("settings-mail-card");
        VBox slackCard = settingsCard("连接 Slack 课程消息",
                "只有你已经从 Slack 获得访问密钥时才使用这里。", formField("Slack 访问密钥", slackToken, "技术名称是 token，通常以 xox 开头。"),
                slackScope, slackError, slack);
        slackCard.setId("settings-slack-card");
        VBox cloudCard = settingsCard("连接 Google 或 Microsoft",
                "这些选项需要学校或服务商提供的应用授权信息。", oauth, actionRow(gmail, calendarOauth),
                formField("Microsoft 应用编号", graphClient, "技术名称是 Client ID。"),
                formField("Microsoft 登录范围", graphTenant, "不确定时保持 common。"), graphError, graph);
        cloudCard.setId("settings-cloud-card");
        VBox dashscopeCard = settingsCard("连接通义百炼",
                "有网时用于课堂翻译和概括。云端只接收当前课程的确认逐字稿和最多 6 段相关课件文字，不上传原始课件。",
                formField("百炼 API Key", dashscopeKey, "保存后不会再显示，也不会写入日志或备份。"),
                formField("百炼服务地址", dashscopeEndpoint, "旧版 Key 使用北京地域的兼容地址。"), dashscopeError,
                dashscopeSave, dashscopeStatus);
        dashscopeCard.setId("settings-dashscope-card");
        VBox providerCard = settingsCard("Agent、辅导与概括的主模型",
                "共 6 家厂商。选择已配置厂商可以直接切换；新厂商先填写自己的 API Key。",
                formField("AI 厂商", aiProvider, "Key 分别保存在 Windows 密码保险箱，不会互相覆盖。"),
                formField("模型", aiModel, "每家厂商保留多个适合学习、Agent 和长文本的常用模型。"),
                formField("所选厂商 API Key", aiProviderKey, "只发送给所选厂商的官方兼容接口。"),
                aiProviderNote, aiProviderError, aiProviderSave);
        providerCard.setId("settings-ai-provider-card");
        VBox aiPresetCard = settingsCard("先选推荐组合",
                "不知道怎么配就选“平衡”。选择套餐不会删除其他厂商接口；未配置对应 Key 时只会帮你选好，不会发出请求。",
                aiPresetChoices, aiPresetStatus);
        aiPresetCard.setId("settings-ai-presets");
        VBox advancedContent = new VBox(12, secondary("下面的功能平时不用设置。只有学校或技术支持提供了具体信息时再打开。"),
                mailCard, slackCard, cloudCard,
                settingsCard("从旧版导入资料",
                        "先查看可以迁移的内容，软件不会自动选择任何文件。", legacy),
                warningBanner("邮件正文和回复草稿按你的选择明文保存在本机；邮箱登录凭据仍只保存在 Windows 凭据库。"
                        + "其他学习资料继续加密保存。"));
        TitledPane advancedPane = new TitledPane("高级设置（平时不用打开）", advancedContent);
        advancedPane.setId("settings-advanced");
        advancedPane.setExpanded(false);

        VBox saveBar = settingsCard("保存设置", "改完显示方式或常用功能后，点击保存。账号连接在各自的卡片中单独保存。",
                actionRow(saveSettings, settingsSaveStatus));
        VBox commonSection = settingsCard("常用", "日常最常改的显示、学业信息和功能开关。",
                saveBar, appearanceCard, commonCard, backgroundCard, profileCard);
        VBox accountSection = settingsCard("账号与来源", "这里显示实际连接状态；断开连接不会删除已导入资料。",
                blackboardCard, settingsCard("已经建立的连接", "可以暂停、检查新内容，或清除登录信息。", connectorRows));
        TitledPane cloudTechnical = new TitledPane("自定义厂商、模型和 Key", new VBox(12, providerCard, dashscopeCard));
        cloudTechnical.setExpanded(false);
        // The commercial edition replaces the provider and key cards with the learning-service
        // notice. The same checkbox instances are reused in whichever section is built.
        VBox aiSection = runtime.commercialEdition()
                ? settingsCard("学习与隐私", "默认使用学业助手提供的学习服务。仅在相关操作确认后上传处理内容。",
                        new Label(runtime.learningServiceNotice()), translation, mailSemantic,
                        secondary("自动判断只在你开启后运行；草稿永远不会自动发送。"), strictLocal, terminologyLibrary)
                : settingsCard("AI 与隐私", "先看真实状态；服务地址和密钥等技术字段放在下方二级区域。",
                        aiPresetCard, aiPrivacyCard, cloudTechnical);
        VBox backupSection = settingsCard("备份与数据", "管理加密备份、恢复文件和临时手机访问。",
                backupCard, mobilePane);
        VBox body;
        // Nodes such as saveBar and appearanceCard are placed in exactly one branch. A JavaFX node
        // can have only one parent.
        if (runtime.commercialEdition()) {
            TitledPane sources = new TitledPane("连接学校和邮箱（可选）", new VBox(12, accountSection, advancedPane));
            sources.setExpanded(false);
            VBox quickSettings = settingsCard("常用设置", "这里只保留日常会改的内容。", saveBar, appearanceCard, commonCard);
            TitledPane planningDetails = new TitledPane("提醒与学业信息（需要时修改）", new VBox(12, backgroundCard, profileCard));
            planningDetails.setExpanded(false);
            TitledPane backupDetails = new TitledPane("备份与数据（需要时修改）", backupSection);
            backupDetails.setExpanded(false);
            body = new VBox(16, new CommercialAccountPane(runtime, this::refreshNavigationAccountStatus), quickSettings, aiSection,
                    planningDetails, backupDetails, sources);
        } else {
            body = new VBox(16, commonSection, accountSection, aiSection, backupSection, advancedPane);
        }
        body.setId("settings-page");
        body.setPadding(new Insets(0, 0, 30, 0));
        body.setMaxWidth(Double.MAX_VALUE);
        return body;
    }
}
