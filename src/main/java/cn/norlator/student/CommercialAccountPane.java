/*
 * A JavaFX card through which a user logs in, registers with an invitation code, resets a password
 * with a one-time recovery code, checks service status and logs out, all through a StudentRuntime.
 * Each button handler first checks the form fields on the FX thread and clears the secret fields.
 * It then disables the whole pane and runs the blocking runtime call with
 * CompletableFuture.supplyAsync. The outcome is posted back with Platform.runLater, which
 * re-enables the pane and writes the status label. Successful account changes, and every logout,
 * run the accountChanged callback so the owner can refresh its own views.
 */
package cn.norlator.student;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

final class CommercialAccountPane extends VBox {

    /**
     * Carries a background call's outcome to the FX thread: succeeded chooses between the success
     * and failure button text, and message goes straight into the status label.
     */
    private record AccountResult(boolean succeeded, String message) {}

    CommercialAccountPane(StudentRuntime runtime) {
        // Uses a no-op callback for callers that need not react to login, reset or logout.
        this(runtime, () -> {});
    }

    CommercialAccountPane(StudentRuntime runtime, Runnable accountChanged) {
        super(10);
        setId("commercial-account");
        getStyleClass().add("card");

        Label title = new Label("账号与服务");
        title.getStyleClass().add("section-title");
        Label status = new Label(runtime.learningServiceNotice());
        status.setWrapText(true);
        status.setId("commercial-service-status");

        TextField email = new TextField(runtime.commercialEmail());
        email.setPromptText("你的邮箱");
        email.setAccessibleText("登录邮箱");
        PasswordField password = new PasswordField();
        password.setPromptText("密码");
        password.setAccessibleText("登录密码");
        PasswordField invite = new PasswordField();
        invite.setPromptText("首次使用填写邀请码");
        invite.setAccessibleText("首次注册邀请码");
        Label invitationNote = new Label("已有账号直接登录。首次注册需要邀请码和 6 至 128 位密码。邮箱目前仅作登录名。");
        invitationNote.setWrapText(true);

        Button register = new Button("使用邀请码开通");
        register.setId("commercial-register");
        register.setAccessibleText("首次使用邀请码创建账号");
        TitledPane firstUse = new TitledPane("首次使用？用邀请码开通",
                new VBox(8, invitationNote, invite, register));
        firstUse.setId("commercial-first-use");
        firstUse.setExpanded(false);

        PasswordField resetCode = new PasswordField();
        resetCode.setPromptText("邀请人提供的一次性恢复码");
        resetCode.setAccessibleText("一次性密码恢复码");
        PasswordField newPassword = new PasswordField();
        newPassword.setPromptText("设置新密码");
        newPassword.setAccessibleText("新密码");
        PasswordField confirmPassword = new PasswordField();
        confirmPassword.setPromptText("再次输入新密码");
        confirmPassword.setAccessibleText("确认新密码");
        Button resetPassword = new Button("设置新密码");
        resetPassword.setId("commercial-reset-password");
        resetPassword.setAccessibleText("使用一次性恢复码设置新密码");
        Label resetNote = new Label("先联系邀请人核验身份并取得恢复码。恢复码只可使用一次，15 分钟后失效；设置成功后所有设备都需要重新登录。");
        resetNote.setWrapText(true);
        TitledPane recovery = new TitledPane("忘记密码？使用恢复码",
                new VBox(8, resetNote, resetCode, newPassword, confirmPassword, resetPassword));
        recovery.setId("commercial-password-recovery");
        recovery.setExpanded(false);

        Button login = new Button("登录");
        login.setId("commercial-login");
        login.getStyleClass().add("primary-button");
        login.setAccessibleText("登录已有账号，不使用邀请码");
        login.setDefaultButton(true);
        Button refresh = new Button("查看服务与额度");
        refresh.setId("commercial-refresh-service");
        refresh.setAccessibleText("查看当前账号状态、课堂次数和剩余额度");
        Button logout = new Button("退出账号");
        HBox actions = new HBox(8, login, refresh, logout);

        Label help = new Label("""
                无需额外配置。学习内容仅在相关操作确认后发送处理。
                支持两个登录会话；新登录会替换最早的会话。忘记密码请联系邀请人，勿在反馈中填写密码。
                电脑退出账号不会删除已有课程和笔记。""");
        help.setWrapText(true);

        getChildren().addAll(title, status, new Label("邮箱"), email, new Label("密码"), password,
                firstUse, recovery, actions, help);

        // Read once at construction. When the service is off, the three submitting buttons stay
        // disabled for the pane's lifetime, while refresh stays clickable so its handler can say
        // why nothing is available.
        boolean enabled = CommercialServiceConfig.load().enabled();
        login.setDisable(!enabled);
        register.setDisable(!enabled);
        resetPassword.setDisable(!enabled);
        refresh.setTooltip(new Tooltip(enabled
                ? "未登录时会告诉你下一步怎么做"
                : "当前程序未启用在线学习服务"));
        // Logout starts enabled only if the runtime already holds a stored email.
        logout.setDisable(runtime.commercialEmail().isBlank());

        // Shared by login (false) and registration (true). The checks run in order and the first
        // failure stops: empty fields, address shape, more than 128 chars, then, for registration
        // only, fewer than 6 chars or a blank invitation. Every early return zeroes the copied
        // password chars; a login passes an empty invitation string.
        Consumer<Boolean> submit = firstRegistration -> {
            String address = email.getText().strip();
            // A char array copy so the rejection paths can overwrite it with zeros; the field
            // itself is cleared separately once the input passes.
            char[] entered = password.getText().toCharArray();
            String invitation = firstRegistration ? invite.getText().strip() : "";
            if (address.isBlank() || entered.length == 0) {
                Arrays.fill(entered, '\0');
                status.setText("请填写邮箱和密码。");
                return;
            }
            // Basic client-side shape check of the address.
            if (!address.contains("@") || address.chars().anyMatch(Character::isWhitespace)) {
                Arrays.fill(entered, '\0');
                status.setText("请填写有效邮箱。");
                return;
            }
            if (entered.length > 128) {
                Arrays.fill(entered, '\0');
                status.setText("密码不能超过 128 位。");
                return;
            }
            // The 6-char minimum applies only to registration, so a login with a 1-char password
            // still reaches the runtime.
            if (firstRegistration && entered.length < 6) {
                Arrays.fill(entered, '\0');
                status.setText("首次开通密码至少需要 6 位。");
                return;
            }
            if (firstRegistration && invitation.isBlank()) {
                Arrays.fill(entered, '\0');
                status.setText("首次开通请填写邀请码。");
                return;
            }
            // Secret fields are emptied before the request starts, so a failed attempt must be
            // retyped; the email stays.
            password.clear();
            invite.clear();
            Button workingButton = firstRegistration ? register : login;
            String normalText = firstRegistration ? "使用邀请码开通" : "登录";
            // Disabling this VBox disables every child control, so no second request can start
            // until the runLater block re-enables it.
            setDisable(true);
            workingButton.setText(firstRegistration ? "正在开通…" : "正在登录…");
            status.setText(firstRegistration ? "正在开通账号…" : "正在登录…");
            // The runtime call blocks on a pool thread, not the FX thread. Any exception becomes a
            // failed AccountResult whose message is shown as is, so thenAccept always receives a
            // result.
            CompletableFuture.supplyAsync(() -> {
                try {
                    runtime.commercialLogin(address, entered, invitation);
                    return new AccountResult(true, runtime.commercialAccountSummary());
                } catch (Exception failure) {
                    return new AccountResult(false, failure.getMessage());
                }
            }).thenAccept(result -> Platform.runLater(() -> {
                setDisable(false);
                status.setText(result.message());
                // Logout follows whether the runtime now holds an email, whichever way the attempt
                // ended.
                logout.setDisable(runtime.commercialEmail().isBlank());
                if (result.succeeded()) {
                    accountChanged.run();
                    // On success the button shows the tick text for two seconds before reverting;
                    // on failure it reverts at once.
                    temporarySuccess(workingButton, firstRegistration ? "已开通 ✓" : "已登录 ✓", normalText);
                } else {
                    workingButton.setText(normalText);
                }
            }));
        };
        login.setOnAction(event -> submit.accept(false));
        register.setOnAction(event -> submit.accept(true));

        // Checks run in order: address, presence of a code, new-password length 6 to 128, then a
        // match with the confirmation. Once they pass, the confirmation copy is zeroed and all
        // three fields cleared, and the code and replacement arrays go to the runtime.
        resetPassword.setOnAction(event -> {
            String address = email.getText().strip();
            char[] code = resetCode.getText().toCharArray();
            char[] replacement = newPassword.getText().toCharArray();
            char[] confirmation = confirmPassword.getText().toCharArray();
            if (address.isBlank() || !address.contains("@") || address.chars().anyMatch(Character::isWhitespace)) {
                Arrays.fill(code, '\0');
                Arrays.fill(replacement, '\0');
                Arrays.fill(confirmation, '\0');
                status.setText("请先填写有效邮箱。");
                return;
            }
            // The code array is empty here, so only the other two arrays need zeroing.
            if (code.length == 0) {
                Arrays.fill(replacement, '\0');
                Arrays.fill(confirmation, '\0');
                status.setText("请填写邀请人提供的一次性恢复码。");
                return;
            }
            if (replacement.length < 6 || replacement.length > 128) {
                Arrays.fill(code, '\0');
                Arrays.fill(replacement, '\0');
                Arrays.fill(confirmation, '\0');
                status.setText("新密码需要 6 至 128 个字符。");
                return;
            }
            // Arrays.equals compares length and contents, so "abc123" against "abc1234" fails.
            if (!Arrays.equals(replacement, confirmation)) {
                Arrays.fill(code, '\0');
                Arrays.fill(replacement, '\0');
                Arrays.fill(confirmation, '\0');
                status.setText("两次输入的新密码不一致。");
                return;
            }
            Arrays.fill(confirmation, '\0');
            resetCode.clear();
            newPassword.clear();
            confirmPassword.clear();
            setDisable(true);
            resetPassword.setText("正在设置…");
            status.setText("正在验证恢复码并设置新密码…");
            CompletableFuture.supplyAsync(() -> {
                try {
                    runtime.commercialResetPassword(address, code, replacement);
                    return new AccountResult(true,
                            "密码已更新，所有旧登录均已失效。请使用新密码登录。");
                } catch (Exception failure) {
                    return new AccountResult(false, failure.getMessage());
                }
            }).thenAccept(result -> Platform.runLater(() -> {
                setDisable(false);
                status.setText(result.message());
                // Logout here depends on learningServiceReady rather than on the stored email.
                logout.setDisable(!runtime.learningServiceReady());
                if (result.succeeded()) {
                    accountChanged.run();
                    // Collapses the recovery section so the spent code's fields are out of view.
                    recovery.setExpanded(false);
                    temporarySuccess(resetPassword, "已更新 ✓", "设置新密码");
                } else {
                    resetPassword.setText("设置新密码");
                }
            }));
        });

        refresh.setOnAction(event -> {
            // enabled is the flag captured at construction, not re-read on each click.
            if (!enabled) {
                status.setText("这个程序版本没有启用在线学习服务；请从“学业助手-商业版”桌面快捷方式打开最新版。");
                return;
            }
            // Without a ready session no background call is made; only the status label changes.
            if (!runtime.learningServiceReady()) {
                status.setText("请先登录，再查看当前服务状态和剩余额度。本地课程和笔记不受影响。");
                return;
            }
            setDisable(true);
            refresh.setText("正在查看…");
            status.setText("正在核验服务状态…");
            // Unlike login, there is no success flag: the button text reverts either way and the
            // summary or error text is shown.
            CompletableFuture.supplyAsync(() -> {
                try {
                    return runtime.commercialAccountSummary();
                } catch (Exception failure) {
                    return failure.getMessage();
                }
            }).thenAccept(message -> Platform.runLater(() -> {
                setDisable(false);
                refresh.setText("查看服务与额度");
                status.setText(message);
            }));
        });

        // Whether the runtime call succeeds or throws, the pane ends logged out locally: logout is
        // disabled and accountChanged runs. Only the status message differs, and on failure it
        // reports that the server did not confirm the revocation.
        logout.setOnAction(event -> {
            setDisable(true);
            CompletableFuture.supplyAsync(() -> {
                try {
                    runtime.commercialLogout();
                    return "已退出账号。本地课程、笔记和反馈草稿仍保留。";
                } catch (Exception failure) {
                    return "本机已退出。服务器未确认撤销；原会话最迟七天失效。";
                }
            }).thenAccept(message -> Platform.runLater(() -> {
                setDisable(false);
                status.setText(message);
                logout.setDisable(true);
                accountChanged.run();
            }));
        });
    }

    /**
     * Callers reach this on the FX thread, and PauseTransition also runs onFinished there, so both
     * text changes happen on the application thread. Each call starts its own two-second
     * transition, with nothing cancelling an earlier one.
     */
    private static void temporarySuccess(Button button, String successText, String normalText) {
        button.setText(successText);
        PauseTransition reset = new PauseTransition(Duration.seconds(2));
        reset.setOnFinished(event -> button.setText(normalText));
        reset.play();
    }
}
