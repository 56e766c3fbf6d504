/*
 * Builds a JavaFX account card through which a user logs in, registers with an invitation code,
 * checks service status and quota, or logs out, all through a StudentRuntime. Each action works
 * the same way. The handler checks input on the JavaFX thread and disables the whole card. It then
 * runs the blocking runtime call with CompletableFuture.supplyAsync and hops back with
 * Platform.runLater to re-enable the card and show the resulting message. A successful login or
 * any logout runs the accountChanged callback so the host view can refresh. Login and registration
 * stay disabled unless the service configuration reports it is enabled.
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
    CommercialAccountPane(StudentRuntime runtime) {
        // Passes a no-op callback for hosts that do not need to react to account changes.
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
        Label invitationNote = new Label(
                "已有账号直接登录。首次注册需要邀请码和 6 至 128 位密码。邮箱目前仅作登录名。");
        invitationNote.setWrapText(true);
        Button register = new Button("使用邀请码开通");
        register.setId("commercial-register");
        register.setAccessibleText("首次使用邀请码创建账号");
        TitledPane firstUse = new TitledPane("首次使用？用邀请码开通",
                new VBox(8, invitationNote, invite, register));
        firstUse.setId("commercial-first-use");
        firstUse.setExpanded(false);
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
        Label help = new Label(
                """
                无需额外配置。学习内容仅在相关操作确认后发送处理。
                支持两个登录会话；新登录会替换最早的会话。忘记密码请联系邀请人，勿在反馈中填写密码。
                电脑退出账号不会删除已有课程和笔记。""");
        help.setWrapText(true);
        getChildren().addAll(title, status, new Label("邮箱"), email, new Label("密码"), password,
                firstUse, actions, help);

        // The enabled flag is read once here, and the refresh handler below checks this captured
        // value rather than reloading the configuration.
        boolean enabled = CommercialServiceConfig.load().enabled();
        login.setDisable(!enabled);
        register.setDisable(!enabled);
        refresh.setTooltip(new Tooltip(enabled
                ? "未登录时会告诉你下一步怎么做"
                : "当前程序未启用在线学习服务"));
        // Logout is usable only while the runtime holds a non-blank email, which this card treats
        // as signed in.
        logout.setDisable(runtime.commercialEmail().isBlank());
        // Argument is true for a first-time registration with an invitation code, false for a plain login.
        java.util.function.Consumer<Boolean> submit = firstRegistration -> {
            String address = email.getText().strip();
            // The password is copied into a char array so that each early return below can
            // overwrite it with zero characters before leaving.
            char[] entered = password.getText().toCharArray();
            // A plain login sends an empty invitation string, so the runtime receives an
            // invitation only from the registration path.
            String invitation = firstRegistration ? invite.getText().strip() : "";
            if (address.isBlank() || entered.length == 0) {
                java.util.Arrays.fill(entered, '\0');
                status.setText("请填写邮箱和密码。");
                return;
            }
            if (!address.contains("@") || address.chars().anyMatch(Character::isWhitespace)) {
                java.util.Arrays.fill(entered, '\0');
                status.setText("请填写有效邮箱。");
                return;
            }
            // The 128-character maximum applies to both paths, but the 6-character minimum below
            // applies only to registration, so a 5-character password can still be used to log in.
            if (entered.length > 128) {
                java.util.Arrays.fill(entered, '\0');
                status.setText("密码不能超过 128 位。");
                return;
            }
            if (firstRegistration && entered.length < 6) {
                java.util.Arrays.fill(entered, '\0');
                status.setText("首次开通密码至少需要 6 位。");
                return;
            }
            if (firstRegistration && invitation.isBlank()) {
                java.util.Arrays.fill(entered, '\0');
                status.setText("首次开通请填写邀请码。");
                return;
            }
            // Both secret fields are emptied before the background call starts, so after a failed
            // attempt the user must type them again; validation failures above leave the fields
            // untouched.
            password.clear();
            invite.clear();
            Button workingButton = firstRegistration ? register : login;
            String normalText = firstRegistration ? "使用邀请码开通" : "登录";
            // Disabling the VBox disables every child control, which blocks a second submit or a
            // logout while the request is in flight.
            setDisable(true);
            workingButton.setText(firstRegistration ? "正在开通…" : "正在登录…");
            status.setText(firstRegistration ? "正在开通账号…" : "正在登录…");
            CompletableFuture.supplyAsync(() -> {
                try {
                    runtime.commercialLogin(address, entered, invitation);
                    // The success message is the account summary fetched right after login, so if
                    // fetching that summary throws, the whole attempt is reported as a failure.
                    return new AccountResult(true, runtime.commercialAccountSummary());
                } catch (Exception failure) {
                    return new AccountResult(false, failure.getMessage());
                }
            }).thenAccept(result -> Platform.runLater(() -> {
                setDisable(false);
                status.setText(result.message());
                // The logout state is recomputed from the runtime after both success and failure,
                // because the runtime's stored email decides it.
                logout.setDisable(runtime.commercialEmail().isBlank());
                if (result.succeeded()) {
                    accountChanged.run();
                    // Shows a check-mark label, and temporarySuccess restores the normal caption
                    // after two seconds.
                    temporarySuccess(workingButton,
                            firstRegistration ? "已开通 ✓" : "已登录 ✓", normalText);
                } else {
                    workingButton.setText(normalText);
                }
            }));
        };
        login.setOnAction(event -> submit.accept(false));
        register.setOnAction(event -> submit.accept(true));
        refresh.setOnAction(event -> {
            // Tells the user how to open a build with the service enabled, since this card cannot
            // log in without it.
            if (!enabled) {
                status.setText("这个程序版本没有启用在线学习服务；请从“学业助手-商业版”桌面快捷方式打开最新版。");
                return;
            }
            // Without a ready session, no request is sent and the user is told to log in first.
            if (!runtime.learningServiceReady()) {
                status.setText("请先登录，再查看当前服务状态和剩余额度。本地课程和笔记不受影响。");
                return;
            }
            setDisable(true);
            refresh.setText("正在查看…");
            status.setText("正在核验服务状态…");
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
        // A logout that throws is still treated as a local logout, so both outcomes disable logout
        // and run the callback; only the message differs.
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
     * Carries the login outcome and its display text from the background task to the JavaFX
     * thread.
     */
    private record AccountResult(boolean succeeded, String message) {}

    /**
     * Sets the success text now and uses a two-second PauseTransition, played on the JavaFX
     * timeline, to put normalText back.
     */
    private static void temporarySuccess(Button button, String successText, String normalText) {
        button.setText(successText);
        PauseTransition reset = new PauseTransition(Duration.seconds(2));
        reset.setOnFinished(event -> button.setText(normalText));
        reset.play();
    }
}
