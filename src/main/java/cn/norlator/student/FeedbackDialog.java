/*
 * Builds a feedback window with two tabs: free-text feedback backed by a locally saved draft, and
 * a single-choice feature vote that shows counts. Both tabs call StudentRuntime off the JavaFX
 * thread with CompletableFuture.supplyAsync, turn exceptions into result records, and return to
 * the UI thread through Platform.runLater to update a status label. The feedback tab saves the
 * draft before each send, so the text survives a failed send, and clears it only when the send
 * succeeds. The vote tab loads the current counts when the service is ready and passes both that
 * load and every later vote through one shared method that applies the response.
 */
package cn.norlator.student;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * Dialog for user-written content feedback and feature votes.
 */
final class FeedbackDialog {
    /**
     * id is passed to voteFeature and matched against the "id" and "selected" fields of the vote
     * JSON.
     */
    private record Feature(String id, String title, String description) {
    }

    /**
     * sent is true only when sendFeedback returned normally; message holds either its reply or the
     * error text.
     */
    private record Result(boolean sent, String message) {
    }

    /**
     * data is null whenever success is false.
     */
    private record VoteResult(boolean success, JsonNode data, String message) {
    }

    /**
     * Array order sets grid placement: two columns filled left to right, so the six entries form
     * three rows.
     */
    private static final Feature[] FEATURES = {
            new Feature("live-classroom", "实时双语课堂", "字幕、翻译和悬浮课堂窗口"),
            new Feature("recording-study", "录音精读与章节", "逐字稿、章节和课后精读"),
            new Feature("homework-coach", "作业辅导", "图片题、分步提示和错题复习"),
            new Feature("course-library", "课程资料与历史", "资料整理、检索和课堂归档"),
            new Feature("personal-agent", "个人助理", "学习、日程和生活问题的统一入口"),
            new Feature("other", "其他建议", "告诉我们还缺少什么")
    };

    /**
     * Returns at once because show() does not wait for the dialog to close. owner must not be
     * null, since its scene is read to copy stylesheets so the dialog shares the owner's styling.
     */
    static void show(StudentRuntime runtime, Window owner) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle("反馈与共创");
        dialog.setHeaderText("一起把学业助手做得更好");
        dialog.getDialogPane().setId("feedback-dialog");
        dialog.getDialogPane().setPrefSize(720, 620);
        if (owner.getScene() != null) {
            dialog.getDialogPane().getStylesheets().addAll(owner.getScene().getStylesheets());
        }

        TabPane tabs = new TabPane();
        tabs.setId("feedback-tabs");
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabs.getTabs().addAll(
                new Tab("内容反馈", contentFeedback(runtime)),
                new Tab("功能投票", featureVoting(runtime)));
        dialog.getDialogPane().setContent(tabs);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.CLOSE)).setText("关闭");
        dialog.show();
    }

    private static VBox contentFeedback(StudentRuntime runtime) {
        Label lead = new Label("遇到内容错误、不好用或表达不清楚，直接告诉我们发生在哪一步。");
        lead.setWrapText(true);

        ComboBox<String> category = new ComboBox<>();
        category.getItems().addAll("内容错误", "使用问题", "体验建议", "其他");
        category.setValue("使用问题");
        category.setAccessibleText("内容反馈类型");
        category.setId("feedback-category");

        TextArea content = new TextArea();
        content.setWrapText(true);
        content.setPrefRowCount(9);
        content.setPromptText("你原本想完成什么？在哪一步遇到问题？你希望它怎样改？");
        content.setAccessibleText("内容反馈详情");
        content.setId("feedback-content");
        // Any edit that would push the text past 4000 characters, a large paste included, is
        // rejected whole rather than truncated.
        content.setTextFormatter(new TextFormatter<String>(change ->
                change.getControlNewText().length() <= 4000 ? change : null));

        // Holds the last saved or restored draft, or null, in a holder the lambdas below can
        // reassign.
        AtomicReference<FeedbackDraft> current = new AtomicReference<>();
        runtime.feedbackDraft().ifPresent(draft -> {
            current.set(draft);
            // A stored category that is not in the list leaves the default "使用问题" selected.
            if (category.getItems().contains(draft.category())) {
                category.setValue(draft.category());
            }
            content.setText(draft.content());
        });

        Label count = new Label();
        count.textProperty().bind(content.textProperty().length().asString("%d / 4000 字"));
        // Worked out once at build time from whether a draft was restored.
        Label status = new Label(current.get() == null ? "" : "已恢复本机草稿，尚未发送。");
        status.setWrapText(true);
        status.setId("feedback-status");
        status.setAccessibleText("内容反馈状态");

        Label privacy = new Label("只发送反馈类型、你填写的文字和软件版本；不会自动附带录音、课件或完整日志。"
                + "请勿填写密码、密钥或他人的个人资料。");
        privacy.setWrapText(true);
        TitledPane privacyPane = new TitledPane("发送内容与隐私", privacy);
        privacyPane.setExpanded(false);

        Button saveButton = new Button("保存草稿");
        Button sendButton = new Button("提交内容反馈");
        Button discardButton = new Button("删除草稿");
        saveButton.setId("feedback-save");
        sendButton.setId("feedback-send");
        sendButton.getStyleClass().add("primary-button");
        sendButton.setDefaultButton(true);
        HBox actions = new HBox(10, sendButton, saveButton, discardButton);
        actions.setAlignment(Pos.CENTER_LEFT);

        // Reuses the current draft when nothing changed since it was saved.
        Supplier<FeedbackDraft> capture = () -> {
            FeedbackDraft old = current.get();
            // Trimmed input is compared, so edits that only add leading or trailing whitespace
            // reuse the existing draft.
            if (old != null
                    && old.category().equals(category.getValue())
                    && old.content().equals(content.getText().strip())) {
                return old;
            }
            return FeedbackDraft.create(category.getValue(), content.getText());
        };

        saveButton.setOnAction(event -> {
            try {
                FeedbackDraft draft = capture.get();
                // If saving throws, current keeps the previous draft and only the status shows the
                // error.
                runtime.saveFeedbackDraft(draft);
                current.set(draft);
                status.setText("草稿已保存在本机，尚未发送。");
                temporarySuccess(saveButton, "已保存 ✓", "保存草稿");
            } catch (Exception failure) {
                status.setText(message(failure));
            }
        });
        discardButton.setOnAction(event -> {
            // Clears only the text; the category choice stays as it is.
            runtime.discardFeedbackDraft();
            current.set(null);
            content.clear();
            status.setText("本机草稿已删除。");
        });
        sendButton.setOnAction(event -> {
            // Checked before saving, so nothing is written locally while the service is
            // unavailable.
            if (!runtime.learningServiceReady()) {
                status.setText(runtime.learningServiceNotice() + "。内容已留在输入框中，也可以先保存草稿。");
                return;
            }
            FeedbackDraft draft;
            try {
                draft = capture.get();
                // Saved before the network call so the draft is still stored locally if the send
                // fails.
                runtime.saveFeedbackDraft(draft);
                current.set(draft);
            } catch (Exception failure) {
                status.setText(message(failure));
                return;
            }
            // All three buttons stay disabled until the result arrives, which prevents a second
            // send or a discard during the request.
            setBusy(true, sendButton, saveButton, discardButton);
            sendButton.setText("正在提交…");
            status.setText("正在提交内容反馈…");
            CompletableFuture
                    .supplyAsync(() -> {
                        try {
                            return new Result(true, runtime.sendFeedback(draft));
                        } catch (Exception failure) {
                            return new Result(false, message(failure) + " 草稿仍保留在本机。");
                        }
                    })
                    .thenAccept(result -> Platform.runLater(() -> {
                        setBusy(false, sendButton, saveButton, discardButton);
                        sendButton.setText("提交内容反馈");
                        status.setText(result.message());
                        // On failure the text and current draft stay untouched; the banner style
                        // class is added only once however many sends succeed.
                        if (result.sent()) {
                            current.set(null);
                            content.clear();
                            if (!status.getStyleClass().contains("status-banner")) {
                                status.getStyleClass().add("status-banner");
                            }
                        }
                    }));
        });

        VBox body = new VBox(12, lead, new Label("反馈类型"), category, new Label("具体内容"), content,
                count, actions, status, privacyPane);
        body.setPadding(new Insets(16, 10, 18, 10));
        return body;
    }

    private static VBox featureVoting(StudentRuntime runtime) {
        Label lead = new Label("选择你最希望优先完善的一项。每位用户一票，可以随时回来改选。");
        lead.setWrapText(true);

        ToggleGroup group = new ToggleGroup();
        Map<String, RadioButton> choices = new LinkedHashMap<>();
        Map<String, Label> counts = new LinkedHashMap<>();
        GridPane options = new GridPane();
        options.setHgap(10);
        options.setVgap(8);
        ColumnConstraints left = new ColumnConstraints();
        ColumnConstraints right = new ColumnConstraints();
        left.setPercentWidth(50);
        right.setPercentWidth(50);
        left.setHgrow(Priority.ALWAYS);
        right.setHgrow(Priority.ALWAYS);
        options.getColumnConstraints().addAll(left, right);
        int optionIndex = 0;
        for (Feature feature : FEATURES) {
            RadioButton choice = new RadioButton(feature.title());
            choice.setToggleGroup(group);
            choice.setUserData(feature.id());
            choice.setAccessibleText(feature.title() + "，" + feature.description());
            Label description = new Label(feature.description());
            description.setWrapText(true);
            description.getStyleClass().add("muted");
            VBox copy = new VBox(2, choice, description);
            HBox.setHgrow(copy, Priority.ALWAYS);
            Label count = new Label("— 票");
            count.setMinWidth(64);
            count.setAlignment(Pos.CENTER_RIGHT);
            HBox row = new HBox(12, copy, count);
            row.setAlignment(Pos.CENTER_LEFT);
            row.setPadding(new Insets(9, 12, 9, 12));
            row.setMaxWidth(Double.MAX_VALUE);
            row.getStyleClass().add("feature-vote-option");
            // Column is index % 2 and row is index / 2; for example, index 3 goes to column 1, row
            // 1.
            options.add(row, optionIndex % 2, optionIndex / 2);
            GridPane.setHgrow(row, Priority.ALWAYS);
            optionIndex++;
            choices.put(feature.id(), choice);
            counts.put(feature.id(), count);
        }

        TextArea comment = new TextArea();
        comment.setId("feature-vote-comment");
        comment.setAccessibleText("功能投票补充建议");
        comment.setPromptText("可选：为什么最需要它，或者你希望它具体怎么做？");
        comment.setWrapText(true);
        comment.setPrefRowCount(3);
        // Same whole-edit rejection as the feedback box, with a 1000-character cap.
        comment.setTextFormatter(new TextFormatter<String>(change ->
                change.getControlNewText().length() <= 1000 ? change : null));

        // The status text and the submit button's disabled state are decided once at build time
        // and not re-evaluated later.
        Label status = new Label(runtime.learningServiceReady()
                ? "正在读取当前投票…" : "登录商业学习服务后可以查看票数并投票。");
        status.setId("feature-vote-status");
        status.setWrapText(true);

        Button submit = new Button("投这一票");
        submit.setId("feature-vote-send");
        submit.getStyleClass().add("primary-button");
        submit.setDisable(!runtime.learningServiceReady());

        // Counts load only when the service is ready; otherwise every count label keeps "— 票".
        if (runtime.learningServiceReady()) {
            CompletableFuture
                    .supplyAsync(() -> {
                        try {
                            return new VoteResult(true, runtime.featureVotes(), "");
                        } catch (Exception failure) {
                            return new VoteResult(false, null, message(failure));
                        }
                    })
                    .thenAccept(result -> Platform.runLater(() ->
                            applyVoteResult(result, choices, counts, status)));
        }

        submit.setOnAction(event -> {
            Toggle selected = group.getSelectedToggle();
            if (selected == null) {
                status.setText("请先选择一个希望优先完善的功能。");
                return;
            }
            submit.setDisable(true);
            submit.setText("正在投票…");
            status.setText("正在记录你的选择…");
            // userData was set to the feature id when the options were built.
            String optionId = String.valueOf(selected.getUserData());
            CompletableFuture
                    .supplyAsync(() -> {
                        try {
                            return new VoteResult(true, runtime.voteFeature(optionId, comment.getText()), "");
                        } catch (Exception failure) {
                            return new VoteResult(false, null, message(failure));
                        }
                    })
                    .thenAccept(result -> Platform.runLater(() -> {
                        // Runs after both success and failure, so the button is re-enabled and
                        // labelled as an update either way.
                        submit.setDisable(false);
                        submit.setText("更新我的投票");
                        applyVoteResult(result, choices, counts, status);
                    }));
        });

        VBox body = new VBox(12, lead, options,
                new Label("补充建议（可选）"), comment, submit, status);
        body.setPadding(new Insets(16, 10, 18, 10));
        return body;
    }

    /**
     * On failure or null data only the message is shown and the counts and selection stay as they
     * were.
     */
    private static void applyVoteResult(VoteResult result, Map<String, RadioButton> choices,
                                        Map<String, Label> counts, Label status) {
        if (!result.success() || result.data() == null) {
            status.setText(result.message());
            return;
        }
        JsonNode data = result.data();
        // path() yields a missing node when "options" is absent, so the loop then does nothing.
        // Ids with no matching label are ignored, and options missing from the response keep their
        // earlier text.
        for (JsonNode option : data.path("options")) {
            Label count = counts.get(option.path("id").asText());
            if (count != null) {
                // A missing or non-numeric "votes" value shows as 0.
                int votes = option.path("votes").asInt(0);
                count.setText(votes + " 票");
            }
        }
        // A blank or unknown "selected" id leaves the current radio choice unchanged.
        String selected = data.path("selected").asText("");
        RadioButton choice = choices.get(selected);
        if (choice != null) {
            choice.setSelected(true);
        }
        String response = data.path("message").asText("");
        status.setText(response.isBlank() ? "票数已更新。" : response);
    }

    private static void setBusy(boolean busy, Button... buttons) {
        for (Button button : buttons) {
            button.setDisable(busy);
        }
    }

    private static String message(Throwable failure) {
        Throwable current = failure;
        // Walks down the cause chain while the message is null or blank. For example, a wrapper
        // with no message around an IOException("timeout") yields "timeout". The generic text is
        // used only when the root cause also has no message.
        while (current.getCause() != null && (current.getMessage() == null || current.getMessage().isBlank())) {
            current = current.getCause();
        }
        return current.getMessage() == null || current.getMessage().isBlank()
                ? "操作没有完成，请稍后重试。" : current.getMessage();
    }

    private static void temporarySuccess(Button button, String successText, String normalText) {
        button.setText(successText);
        // The label reverts after two seconds; each call starts its own timer.
        PauseTransition reset = new PauseTransition(Duration.seconds(2));
        reset.setOnFinished(event -> button.setText(normalText));
        reset.play();
    }
}
