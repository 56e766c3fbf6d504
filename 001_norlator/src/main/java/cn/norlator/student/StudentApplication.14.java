package cn.norlator.student;

import cn.norlator.connectors.BlackboardConnector;
import cn.norlator.core.student.ConnectorPort;
import cn.norlator.store.TerminologyRepository;
import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public final class StudentApplication extends Application {

    private StudentRuntime runtime;
    private Stage primaryStage;

    private void showTerminologyLibrary() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("翻译术语库");
        styleDialog(dialog);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        dialog.getDialogPane().setPrefSize(1040, 720);

        TableView<TerminologyRepository.Entry> table = new TableView<>();
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        TableColumn<TerminologyRepository.Entry, String> source = new TableColumn<>("英文术语");
        source.setCellValueFactory(cell -> termSourceValue(cell));
        TableColumn<TerminologyRepository.Entry, String> target = new TableColumn<>("推荐中文");
        target.setCellValueFactory(cell -> termTargetValue(cell));
        TableColumn<TerminologyRepository.Entry, String> domain = new TableColumn<>("分类");
        domain.setCellValueFactory(cell -> termDomainValue(cell));
        TableColumn<TerminologyRepository.Entry, String> status = new TableColumn<>("状态");
        status.setCellValueFactory(cell -> termStateValue(cell));
        TableColumn<TerminologyRepository.Entry, String> hits = new TableColumn<>("命中");
        hits.setCellValueFactory(cell -> termHitsValue(cell));
        TableColumn<TerminologyRepository.Entry, String> sourceInfo = new TableColumn<>("来源");
        sourceInfo.setCellValueFactory(cell -> termSourceInfoValue(cell));
        table.getColumns().addAll(source, target, domain, status, hits, sourceInfo);
        source.setPrefWidth(190); target.setPrefWidth(170); domain.setPrefWidth(110);
        status.setPrefWidth(100); hits.setPrefWidth(65); sourceInfo.setPrefWidth(210);

        TextField search = new TextField(); search.setPromptText("搜索英文、中文、来源或备注");
        ComboBox<String> filterDomain = new ComboBox<>(); filterDomain.getItems().addAll("全部分类", "金融", "学校行政", "签证移民", "课程学业", "自定义"); filterDomain.setValue("全部分类");
        ComboBox<String> filterStatus = new ComboBox<>(); filterStatus.getItems().addAll("全部状态", "建议", "已确认", "禁用", "禁止翻译"); filterStatus.setValue("全部状态");
        // Each refresh queries the runtime again and replaces the table items. It runs on every
        // keystroke and every filter change.
        Runnable refresh = () -> table.setItems(FXCollections.observableArrayList(runtime.searchTerminology(search.getText(), termDomainCode(filterDomain.getValue()), termStatusCode(filterStatus.getValue()))));
        search.textProperty().addListener((observable, oldValue, newValue) -> refresh.run());
        filterDomain.setOnAction(event -> refresh.run());
        filterStatus.setOnAction(event -> refresh.run());

        TextField english = new TextField(); english.setPromptText("English term");
        TextField chinese = new TextField(); chinese.setPromptText("推荐中文");
        ComboBox<String> domainBox = new ComboBox<>(); domainBox.getItems().addAll("金融", "学校行政", "签证移民", "课程学业", "自定义"); domainBox.setValue("自定义");
        ComboBox<String> statusBox = new ComboBox<>(); statusBox.getItems().addAll("建议", "已确认", "禁用", "禁止翻译"); statusBox.setValue("已确认");
        TextArea note = new TextArea(); note.setPromptText("适用范围、例外或核对说明"); note.setPrefRowCount(2);
        // Id of the term being edited; null while a new term is entered.
        String[] selectedId = new String[1];
        Label feedback = secondary("选择已有术语可以修改；新增内容会标记为用户维护。");
        table.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, selected) -> {
            // This listener also fires with null when the selection is cleared. The editor then
            // falls back to an empty form with 自定义 and 已确认.
            selectedId[0] = selected == null ? null : selected.id();
            english.setText(selected == null ? "" : selected.sourceTerm()); chinese.setText(selected == null ? "" : selected.preferredTranslation()); domainBox.setValue(selected == null ? "自定义" : termDomainLabel(selected.domain())); statusBox.setValue(selected == null ? "已确认" : termStatusLabel(selected.status())); note.setText(selected == null ? "" : selected.note());
        });

        Button newTerm = new Button("新建术语");
        newTerm.setOnAction(event -> {
            // The id is cleared directly as well, because the listener does not fire when nothing
            // was selected.
            selectedId[0] = null;
            table.getSelectionModel().clearSelection();
            // The domain is not reset here. It keeps its last value unless clearSelection made the
            // listener reset it.
            english.clear(); chinese.clear(); note.clear(); statusBox.setValue("已确认");
            feedback.setText("正在新增术语；常见品牌机构会在后台按官方名称核对。");
        });
        Button save = new Button("保存术语");
        save.getStyleClass().add("primary-button");
        save.setOnAction(event -> {
            try {
                // A null id saves a new term. Otherwise the term with that id is updated.
                runtime.saveTerminology(selectedId[0], english.getText(), chinese.getText(), termDomainCode(domainBox.getValue()), termStatusCode(statusBox.getValue()), note.getText());
                refresh.run(); feedback.setText("术语已保存，下次翻译会使用最新库。");
            } catch (Exception exception) { showError("术语保存失败", safeFailure(exception)); }
        });
        Button enableSelected = new Button("批量启用");
        enableSelected.setOnAction(event -> {
            // A snapshot of the selection is taken so the loop works on a fixed list, whatever
            // happens to the table's live selection.
            var selected = List.copyOf(table.getSelectionModel().getSelectedItems());
            if (selected.isEmpty()) { return; }
            try {
                // If one update throws, the items before it keep their new status and the refresh
                // is skipped. The table can show stale states until the next refresh.
                for (var item : selected) runtime.setTerminologyStatus(item.id(), "CONFIRMED");
                refresh.run();
            } catch (Exception exception) { showError("批量启用失败", safeFailure(exception)); }
        });
        Button disableSelected = new Button("批量禁用");
        disableSelected.setOnAction(event -> {
            var selected = List.copyOf(table.getSelectionModel().getSelectedItems());
            if (selected.isEmpty()) { return; }
            try {
                for (var item : selected) runtime.setTerminologyStatus(item.id(), "DISABLED");
                refresh.run();
            } catch (Exception exception) { showError("批量禁用失败", safeFailure(exception)); }
        });
        Button importCsv = new Button("导入 CSV");
        importCsv.setOnAction(event -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("导入机构安全术语");
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("机构术语", "*.csv", "*.json"));
            File file = chooser.showOpenDialog(primaryStage);
            // A null file means the chooser was cancelled, so nothing is imported.
            if (file == null) return;
            try {
                // The imported file's name is recorded as the source label of the imported terms.
                // The result counts are shown in the editor feedback.
                TerminologyRepository.ImportResult result = runtime.importOfficialTerminologyFile(file.toPath(), "用户导入：" + file.getName());
                refresh.run();
                feedback.setText("已读取 " + result.total() + " 条，保存 " + result.imported() + " 条，跳过 " + result.skipped() + " 条。");
            } catch (Exception exception) {
                showError("安全术语导入失败", safeFailure(exception));
            }
        });
        Button exportCsv = new Button("导出 CSV");
        exportCsv.setOnAction(event -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("导出安全术语 CSV");
            chooser.setInitialFileName("academic-hub-terminology.csv");
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV", "*.csv"));
            File file = chooser.showSaveDialog(primaryStage);
            // A null file means the save dialog was cancelled, so nothing is exported.
            if (file == null) return;
            try {
                int saved = runtime.exportUserTerminology(file.toPath());
                feedback.setText("已导出 " + saved + " 条；恢复卡、钥匙、图像和 CAPTCHA 不会进入导出文件。");
            } catch (Exception exception) {
                showError("术语导出失败", safeFailure(exception));
            }
        });

        VBox editor = section("新增或修改", formField("英文术语", english, "按邮件原文中出现的写法填写。"), formField("推荐中文", chinese, "“禁止翻译”状态下可填写与英文相同的内容。"), domainBox, statusBox, note, actionRow(newTerm, save), feedback);
        VBox page = new VBox(12, statusBanner("支持金融、学校行政、签证移民、课程学业和自定义分类；用户修改不会被种子更新覆盖。"), actionRow(search, filterDomain, filterStatus, enableSelected, disableSelected, importCsv, exportCsv), table, editor);
        VBox.setVgrow(table, Priority.ALWAYS);
        page.setPadding(new Insets(8));
        dialog.getDialogPane().setContent(page);
        // The table is filled before showAndWait, because showAndWait blocks until the dialog
        // closes.
        refresh.run();
        dialog.showAndWait();
    }

    private static ObservableValue<String> termSourceValue(TableColumn.CellDataFeatures<TerminologyRepository.Entry, String> data) { return new ReadOnlyStringWrapper(data.getValue().sourceTerm()); }
    private static ObservableValue<String> termTargetValue(TableColumn.CellDataFeatures<TerminologyRepository.Entry, String> data) { return new ReadOnlyStringWrapper(data.getValue().preferredTranslation()); }
    private static ObservableValue<String> termDomainValue(TableColumn.CellDataFeatures<TerminologyRepository.Entry, String> data) { return new ReadOnlyStringWrapper(termDomainLabel(data.getValue().domain())); }
    private static ObservableValue<String> termStateValue(TableColumn.CellDataFeatures<TerminologyRepository.Entry, String> data) { return new ReadOnlyStringWrapper(termStatusLabel(data.getValue().status())); }
    /**
     * The hit count is turned into a string so that it fits a string column.
     */
    private static ObservableValue<String> termHitsValue(TableColumn.CellDataFeatures<TerminologyRepository.Entry, String> data) { return new ReadOnlyStringWrapper(String.valueOf(data.getValue().applyCount())); }
    /**
     * The origin "official-seed:X" is shown as "官方：X", the origin "user" is shown as 用户维护, and any
     * other origin is shown unchanged.
     */
    private static ObservableValue<String> termSourceInfoValue(TableColumn.CellDataFeatures<TerminologyRepository.Entry, String> data) { String origin = data.getValue().origin(); return new ReadOnlyStringWrapper(origin.startsWith("official-seed:") ? "官方：" + origin.substring("official-seed:".length()) : ("user".equals(origin) ? "用户维护" : origin)); }

    private static String termDomainLabel(String domain) {
        // Any domain that is not recognised, including CUSTOM, is shown as 自定义.
        return switch (domain) { case "FINANCE" -> "金融"; case "ACADEMIC_ADMIN" -> "学校行政"; case "VISA_IMMIGRATION" -> "签证移民"; case "COURSE_ACADEMIC" -> "课程学业"; default -> "自定义"; };
    }

    /**
     * Labels that have no code, such as the "全部分类" filter entry, map to null, and refresh passes
     * that null to searchTerminology for the filter. "自定义" maps to CUSTOM.
     */
    private static String termDomainCode(String label) {
        return switch (label) { case "金融" -> "FINANCE"; case "学校行政" -> "ACADEMIC_ADMIN"; case "签证移民" -> "VISA_IMMIGRATION"; case "课程学业" -> "COURSE_ACADEMIC"; case "自定义" -> "CUSTOM"; default -> null; };
    }

    private static String termStatusLabel(String status) {
        // Any status code that is not recognised is shown as 建议, so the table never shows a raw
        // code.
        return switch (status) { case "SUGGESTED" -> "建议"; case "CONFIRMED" -> "已确认"; case "DISABLED" -> "禁用"; case "DO_NOT_TRANSLATE" -> "禁止翻译"; default -> "建议"; };
    }

    /**
     * As with domains, "全部状态" and any other unknown label map to null.
     */
    private static String termStatusCode(String label) {
        return switch (label) { case "建议" -> "SUGGESTED"; case "已确认" -> "CONFIRMED"; case "禁用" -> "DISABLED"; case "禁止翻译" -> "DO_NOT_TRANSLATE"; default -> null; };
    }

    private static String chineseBlackboardState(String state) {
        return switch (state) {
            case "STARTING" -> "正在启动";
            case "AUTHENTICATED" -> "已登录";
            case "DUO_REQUIRED" -> "等待 Duo 验证";
            case "CREDENTIAL_REJECTED" -> "账号或密码需要核对";
            case "CREDENTIAL_SUBMITTED" -> "已自动提交账号密码";
            case "SESSION_REUSED" -> "已复用登录会话";
            case "DOM_CHANGED" -> "页面结构已变化";
            case "BACKING_OFF" -> "正在退避重试";
            // Every state without its own case, including ones added later, is shown as an expired
            // session.
            default -> "会话已过期";
        };
    }

    /**
     * Validates and saves the Blackboard address. It returns true only when both runtime calls
     * succeed. Every failure is written to urlError or status, and the method never throws.
     */
    private boolean persistBlackboardSettings(TextField url, Label urlError, Label status) {
        urlError.setText("");
        if (url.getText().isBlank()) { urlError.setText("请先填写学校 Blackboard 地址。"); return false; }
        final URI baseUrl;
        try {
            // The text is stripped before parsing. URI.create throws IllegalArgumentException on
            // malformed syntax, and that is reported as an unrecognised address.
            baseUrl = URI.create(url.getText().strip());
        } catch (Exception invalid) {
            urlError.setText("这个地址无法识别。请填写以 https:// 开头的 Rochester Blackboard 地址。");
            return false;
        }
        // A URI that parses is still refused unless the connector accepts it for stored-credential
        // login.
        if (!BlackboardConnector.supportsStoredCredentialLogin(baseUrl)) {
            urlError.setText("请使用 Rochester 官方 Blackboard 地址，例如 https://learn.rochester.edu/。");
            return false;
        }
        try {
            runtime.configureBlackboard(baseUrl, true);
            // Auto-login is switched off with an empty user name and an empty password array, so
            // no stored credentials stay active after the address is saved.
            runtime.configureBlackboardAutoLogin("", new char[0], false);
            status.setText("Blackboard 地址已保存。专用浏览器会保留登录状态；学业助手不保存账号密码。");
            return true;
        } catch (Exception failure) {
            status.setText(friendlyFailure(failure, "没有保存 Blackboard 设置。已有学业资料不会受到影响。"));
            return false;
        }
    }

    private void createRecoveryPackage() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("生成恢复密钥包");
        styleDialog(dialog);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        PasswordField password = new PasswordField();
        password.setPromptText("至少 12 个字符");
        PasswordField confirm = new PasswordField();
        confirm.setPromptText("再次输入（密码不会保存）");
        Label warning = warningBanner("恢复包必须另行保存。若密码丢失且系统盘损坏，加密资料无法恢复。");
        VBox form = new VBox(10, warning, password, confirm);
        form.setPadding(new Insets(10));
        dialog.getDialogPane().setContent(form);
        Optional<ButtonType> result = dialog.showAndWait();
        // Cancel, or closing the dialog with the window button, leaves the result empty or not OK,
        // so the fields are never read.
        if (result.isEmpty() || result.get() != ButtonType.OK) {
            return;
        }
        // Passwords are copied into char arrays so that the copies handed to the runtime can be
        // overwritten afterwards.
        char[] recoveryPassword = password.getText().toCharArray();
        char[] confirmPassword = confirm.getText().toCharArray();
        try {
            // A mismatch is thrown rather than returned so that showError reports it and the
            // finally block still wipes both arrays.
            if (!Arrays.equals(recoveryPassword, confirmPassword)) {
                throw new IllegalArgumentException("两次密码不一致");
            }
            FileChooser chooser = new FileChooser();
            chooser.setTitle("保存恢复密钥包");
            chooser.setInitialFileName("NorlaTor-Recovery.ahr");
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("NorlaTor 恢复包", "*.ahr"));
            File target = chooser.showSaveDialog(primaryStage);
            // A null target means the save dialog was cancelled. No package is written and no tray
            // notice is shown.
            if (target != null) {
                runtime.createRecoveryPackage(target.toPath(), recoveryPassword);
                notifyTray("恢复密钥包已生成", "请与备份数据分开保存，并妥善记住密码");
            }
        } catch (Exception failure) {
            showError("恢复包生成失败", safeFailure(failure));
        } finally {
            // Both password copies are wiped here on every path: success, a mismatch, a cancelled
            // file chooser or a failure in createRecoveryPackage. Any new early return must stay
            // inside this try so the wipe still runs.
            Arrays.fill(recoveryPassword, '\0');
            Arrays.fill(confirmPassword, '\0');
            password.clear();
            confirm.clear();
        }
    }

    private void authorizeGoogle(ConnectorPort.Kind kind) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("选择 Google Desktop OAuth JSON");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("OAuth JSON", "*.json"));
        File file = chooser.showOpenDialog(primaryStage);
        if (file == null) {
            return;
        }
        // Authorization runs off the UI thread so the window keeps responding while it waits.
        CompletableFuture.runAsync(() -> {
            try {
                runtime.authorizeGoogle(file.toPath(), kind);
            } catch (Exception failure) {
                // Checked failures from authorizeGoogle are wrapped so the future completes
                // exceptionally. whenComplete then receives them, usually wrapped again in a
                // CompletionException, and safeFailure is given that outer exception.
                throw new RuntimeException(failure);
            }
        }).whenComplete((ignored, failure) -> Platform.runLater(() -> {
            if (failure == null) {
                showSettings();
            } else {
                showError("Google 授权失败", safeFailure(failure));
            }
        }));
    }

}
