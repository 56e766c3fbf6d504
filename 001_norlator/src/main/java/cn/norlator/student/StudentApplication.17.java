package cn.norlator.student;
import cn.norlator.core.student.StudentTask;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import javafx.application.Application;
import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

public final class StudentApplication extends Application {
    private StudentRuntime runtime;

    static int mailDetailColumns(double width) {
        return StudentPresentationRules.mailDetailColumns(width);
    }

    /**
     * A null assessment, or any blank or empty field, produces readable placeholder text instead
     * of an empty value, so all four lines are always present.
     */
    static String mailTrustDecisionDetails(StudentRuntime.MailTrustAssessment trust) {
        var address = trust == null || trust.address().isBlank() ? "邮件头未提供" : trust.address();
        var domain = trust == null || trust.senderDomain().isBlank() ? "无法判断" : trust.senderDomain();
        var replyTo = trust == null || trust.replyToAddress().isBlank() ? "未单独提供" : trust.replyToAddress();
        var links = trust == null || trust.linkDomains().isEmpty()
                ? "未发现"
                : String.join("、", trust.linkDomains());
        return "发件邮箱：" + address
                + "\n发件域名：" + domain
                + "\n回复地址（Reply-To）：" + replyTo
                + "\n链接域名：" + links;
    }

    static String compactMailDisplay(String value) {
        return StudentPresentationRules.compactMailDisplay(value);
    }

    /** A comparison card is meaningful only when it contains a previous value, not a generic update notice. */
    static boolean hasConcreteMailComparison(StudentRuntime.MailReviewDetail detail) {
        // New items and items with an empty change list never get a comparison card. Otherwise at
        // least one change must name both an old value ("由 ") and a new value ("变为 "); null
        // entries are skipped.
        if (detail == null || "NEW".equals(detail.changeKind()) || detail.changes().isEmpty()) {
            return false;
        }
        return detail.changes().stream()
                .anyMatch(change -> change != null && change.contains("由 ") && change.contains("变为 "));
    }

    private static void bindMailTileWidth(TilePane pane) {
        // The tile width is recomputed whenever the width, column count or gap changes. Example: a
        // 900 px width with 2 columns and a 12 px gap gives (900 - 12) / 2 = 444. The result never
        // drops below 240.
        pane.prefTileWidthProperty().bind(Bindings.createDoubleBinding(() -> {
            // The column count is clamped to at least 1, so the division never uses zero or a
            // negative count.
            int columns = Math.max(1, pane.getPrefColumns());
            double available = pane.getWidth();
            // Before the first layout pass the width is 0, so a fixed 410 stands in until a real
            // width is known.
            if (available <= 0) {
                return 410.0;
            }
            return Math.max(240, (available - pane.getHgap() * (columns - 1)) / columns);
        }, pane.widthProperty(), pane.prefColumnsProperty(), pane.hgapProperty()));
    }

    static double mailDetailWidth(double ownerWidth) {
        return StudentPresentationRules.mailDetailWidth(ownerWidth);
    }

    static double mailDetailHeight(double ownerHeight) {
        return StudentPresentationRules.mailDetailHeight(ownerHeight);
    }

    /**
     * The extension check ignores case and only accepts .msg and .eml. It returns false for a null
     * path and for paths with no file name, such as a filesystem root.
     */
    static boolean isMailFile(Path path) {
        if (path == null || path.getFileName() == null) {
            return false;
        }
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".msg") || name.endsWith(".eml");
    }


    private void showTaskDetail(StudentTask task) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("任务详情");
        styleDialog(dialog);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CLOSE);
        VBox contentBox = new VBox(12);
        Label title = new Label(task.title());
        title.setWrapText(true);
        title.getStyleClass().add("page-title");
        contentBox.getChildren().addAll(
                title,
                new Label("来源：" + naturalSource(task.sourceKind())),
                new Label("截止：" + formatAcademicAndLocal(task.dueAt())),
                new Label("预计用时：" + task.estimatedMinutes() + " 分钟 · 风险：" + task.riskScore() + "/100")
        );
        // The source section appears only when a review source exists. A MAIL_CANDIDATE review
        // gets the "latest mail" label, and opening it does not change the task.
        runtime.reviewSourceForTask(task.id()).ifPresent(review -> {
            boolean newer = "MAIL_CANDIDATE".equals(review.kind());
            Button openSource = new Button(newer ? "查看最新邮件来源与待确认要求" : "查看来源与待确认要求");
            openSource.setId("task-source-open");
            openSource.setAccessibleText(openSource.getText());
            openSource.getStyleClass().add("primary-button");
            openSource.setOnAction(event -> showTaskSourceReviewDialog(dialog, review));
            var notice = secondary("这里会打开最新来源证据；待确认的新内容不会自动改写当前任务。");
            notice.setWrapText(true);
            var sourceSection = section("来源与要求", notice, openSource);
            contentBox.getChildren().add(sourceSection);
        });
        // Steps are numbered from 1 for display. Without a guide, a warning replaces the steps
        // instead of showing guessed content.
        Optional<StudyRoutineGuide.Guide> guide = runtime.studyRoutineGuide(task.id());
        if (guide.isPresent()) {
            var guidance = guide.orElseThrow();
            VBox steps = new VBox(5);
            for (int index = 0; index < guidance.steps().size(); index++) {
                steps.getChildren().add(new Label((index + 1) + ". " + guidance.steps().get(index)));
            }
            contentBox.getChildren().add(section("行动步骤", steps));
            if (!guidance.sourceTitles().isEmpty()) {
                contentBox.getChildren().add(section("可用来源", new Label(String.join("、", guidance.sourceTitles()))));
            }
            Button open = new Button(guidance.actionLabel());
            open.setOnAction(event -> {
                // The detail dialog closes before navigating, so the target page is not covered by
                // the modal dialog.
                dialog.close();
                renderPage(guidance.targetPage());
            });
            contentBox.getChildren().add(open);
        } else {
            contentBox.getChildren().add(warningBanner("尚未生成可靠的分步建议，请先核对任务来源和原始要求。"));
        }
        contentBox.getChildren().add(section("备注", secondary(
                "来源类型：" + naturalSource(task.sourceKind()) + "。这里显示人工确认后的任务信息，不会用推测内容补空。")));
        VBox linkedFiles = new VBox(5);
        var attachments = runtime.taskAttachments(task.id());
        if (attachments.isEmpty()) {
            linkedFiles.getChildren().add(secondary("尚未绑定来源、工作文件或成果文件。"));
        }
        for (var attachment : attachments) {
            linkedFiles.getChildren().add(new Label(attachment.title() + " · "
                    + attachmentPurpose(attachment.purpose()) + " · "
                    + formatAcademicAndLocal(attachment.attachedAt())));
        }
        contentBox.getChildren().add(section("附件与成果", linkedFiles));
        VBox completions = new VBox(5);
        var history = runtime.completionHistory(task.id());
        if (history.isEmpty()) {
            completions.getChildren().add(secondary("还没有完成或撤销记录。"));
        }
        // An undone completion stays in the list with its undo time appended, instead of being
        // removed.
        for (var event : history) {
            completions.getChildren().add(new Label(formatAcademicAndLocal(event.completedAt())
                    + " · 已完成" + (event.undoneAt() == null
                    ? "" : "（随后于 " + formatAcademicAndLocal(event.undoneAt()) + " 撤销）")));
        }
        contentBox.getChildren().add(section("完成历史", completions));
        contentBox.setPadding(new Insets(12));
        dialog.getDialogPane().setContent(contentBox);
        dialog.showAndWait();
    }

    private void showTaskCompletion(StudentTask task) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("完成任务");
        styleDialog(dialog);
        ButtonType finish = new ButtonType("确认完成", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(finish, ButtonType.CANCEL);
        final ComboBox<String> evidence = new ComboBox<>();
        evidence.getItems().addAll("不附证据", "绑定成果文件", "填写提交回执");
        evidence.getSelectionModel().selectFirst();
        final TextArea receipt = new TextArea();
        receipt.setPromptText("例如：已在 Blackboard 提交，确认编号……");
        receipt.setPrefRowCount(3);
        receipt.setVisible(false);
        receipt.setManaged(false);
        final Label fileName = secondary("尚未选择文件");
        // A one-element array lets the chooser lambda store the picked file, because a plain local
        // would have to be effectively final.
        final File[] selected = new File[1];
        Button choose = new Button("选择成果文件");
        choose.setVisible(false);
        choose.setManaged(false);
        choose.setOnAction(event -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("选择完成证据");
            File file = chooser.showOpenDialog(dialog.getDialogPane().getScene().getWindow());
            if (file != null) {
                selected[0] = file;
                fileName.setText(file.getName());
            }
        });
        fileName.setVisible(false);
        fileName.setManaged(false);
        Label importStatus = statusBanner("任务只有在成果文件加密导入成功后才会完成。");
        // Switching evidence type shows only the matching input. Visibility and managed state
        // change together so hidden controls leave no empty gap in the layout.
        evidence.setOnAction(event -> {
            boolean file = "绑定成果文件".equals(evidence.getValue());
            choose.setVisible(file);
            choose.setManaged(file);
            fileName.setVisible(file);
            fileName.setManaged(file);
            receipt.setVisible("填写提交回执".equals(evidence.getValue()));
            receipt.setManaged(receipt.isVisible());
        });
        VBox box = new VBox(10, new Label(task.title()), formField("完成证据（可选）", evidence,
                "证据只用于人工记录，不会触发后台监控或自动完成。"), choose, fileName, receipt, importStatus);
        box.setPadding(new Insets(12));
        dialog.getDialogPane().setContent(box);
        Button finishButton = (Button) dialog.getDialogPane().lookupButton(finish);
        // Consuming ACTION keeps the dialog open while the import runs; without it the dialog
        // would close before the staged completion is known, and a failed import could not
        // re-enable the button for a retry.
        finishButton.addEventFilter(ActionEvent.ACTION, event -> {
            // The dialog stays open until the import has finished.
            event.consume();
            importStatus.setText("正在加密导入成果文件…");
            finishButton.setDisable(true);
            choose.setDisable(true);
            // The work runs off the FX thread. The first lambda stages the completion from the
            // chosen evidence, the second applies it, and the third restores the controls and
            // shows the error so the student can try again.
            runAsync("导入完成证据", () -> {
                StudentRuntime.CompletionStage stage;
                // The evidence choice is read inside the background task, so it uses whatever the
                // combo box holds at that moment; the three strings must match the items added to
                // the combo box exactly.
                if ("绑定成果文件".equals(evidence.getValue())) {
                    // A file evidence choice with no file picked fails here, and the message
                    // reaches the error callback, which re-enables the buttons.
                    if (selected[0] == null) {
                        throw new IllegalArgumentException("请选择成果文件");
                    }
                    // An empty Optional from staging becomes NoSuchElementException through
                    // orElseThrow, so it takes the same error path as any other failure.
                    stage = runtime.importTaskResultForCompletion(task.id(), selected[0].toPath()).orElseThrow();
                } else if ("填写提交回执".equals(evidence.getValue())) {
                    stage = runtime.stageTaskCompletionEvidence(task.id(),
                            "COMPLETION_EVIDENCE",
                            receipt.getText()).orElseThrow();
                } else {
                    stage = runtime.stageTaskCompletion(task.id()).orElseThrow();
                }
                return stage;
            }, stage -> {
                // The success path only sets this status text and then closes the dialog, so the
                // text is shown only briefly.
                importStatus.setText("已加密导入：" + stage.entry().displayName());
                dialog.close();
                // Staging and consuming are separate steps. An empty result means the staged
                // completion was no longer available to consume, and it is reported as taken over
                // by another operation instead of as a success.
                runtime.consumeStagedTaskCompletion(stage).ifPresentOrElse(completed -> {
                    showFeedback("任务已完成",
                            secondary("“" + completed.title() + "”已记录人工完成。"),
                            List.of("查看完成历史", "返回今日"),
                            choice -> {
                                if ("查看完成历史".equals(choice)) {
                                    selectedTaskId = completed.id();
                                    renderPage("tasks");
                                } else {
                                    renderPage("today");
                                }
                            });
                }, () -> showErrorDialog("任务完成已被其他操作接管，请刷新后再试"));
            }, error -> {
                finishButton.setDisable(false);
                choose.setDisable(false);
                showErrorDialog(error);
            });
        });
        // This follow-up only runs if showAndWait reports the finish button. The filter above
        // consumes every finish click, and the success path closes the dialog itself, so in the
        // normal flow the page change comes from the feedback choice.
        dialog.showAndWait().filter(finish::equals).ifPresent(value -> renderPage("today"));
    }

    private static TextArea readonlyArea(String text) {
        TextArea area = new TextArea(text);
        area.setEditable(false);
        area.setWrapText(true);
        area.setPrefRowCount(12);
        area.setMaxWidth(Double.MAX_VALUE);
        return area;
    }

    /**
     * This walks up from the event target through its parents, so a click on a label or graphic
     * inside a button still counts as being inside the button.
     */
    private static boolean insideButton(Object target) {
        if (!(target instanceof javafx.scene.Node node)) {
            return false;
        }
        for (var current = node; current != null; current = current.getParent()) {
            if (current instanceof javafx.scene.control.ButtonBase) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any unrecognised purpose is shown as reference material. A null purpose is not handled here,
     * because switching on a null String throws.
     */
    private static String attachmentPurpose(String purpose) {
        return switch (purpose) {
            case "SOURCE" -> "任务来源";
            case "WORKING_FILE" -> "工作文件";
            case "SUBMISSION" -> "提交文件";
            case "COMPLETION_EVIDENCE" -> "完成证据";
            default -> "参考资料";
        };
    }

    /**
     * A null source is mapped to "" so the switch does not throw. Unknown codes are shown with
     * underscores replaced by spaces, for example "LOCAL_NOTE" becomes "LOCAL NOTE".
     */
    private static String naturalSource(String source) {
        return switch (source == null ? "" : source) {
            case "ASSIGNMENT_PLAN" -> "作业计划";
            case "CLASS_PREP_PLAN" -> "课前准备";
            case "CALENDAR_FIXED" -> "固定日程";
            case "BLACKBOARD" -> "学校课程平台";
            case "EMAIL", "LOCAL_MAIL" -> "课程邮件";
            default -> source == null ? "未知来源" : source.replace('_', ' ');
        };
    }

    private VBox taskCard(String kind, StudentTask task, boolean prominent) {
        Label eyebrow = new Label(kind);
        eyebrow.getStyleClass().add("task-eyebrow");
        Label title = new Label(task.title());
        title.setWrapText(true);
        title.getStyleClass().add("task-title");
        Label meta = secondary(task.estimatedMinutes() + " 分钟 · 截止 " + formatAcademicAndLocal(task.dueAt()));
        meta.setWrapText(true);
        VBox card = new VBox(7, eyebrow, title, meta);
        // Fixed calendar tasks get no detail or complete buttons, because they are recorded as
        // complete automatically after the class ends.
        if ("CALENDAR_FIXED".equals(task.sourceKind())) {
            card.getChildren().add(secondary("固定课堂将在结束后自动记录完成，无需提前勾选。"));
        } else {
            Button detail = new Button("任务详情");
            detail.setOnAction(event -> showTaskDetail(task));
            Button complete = new Button("标记完成");
            if (prominent) {
                complete.getStyleClass().add("primary-button");
            }
            complete.setOnAction(event -> showTaskCompletion(task));
            card.getChildren().add(actionRow(detail, complete));
        }
        // Prominent cards are twice as wide as compact ones, 700 compared with 340.
        card.setPrefWidth(prominent ? 700 : 340);
        card.getStyleClass().addAll("card", prominent ? "focus-task-card" : "compact-task-card");
        return card;
    }
    private static VBox section(String heading, javafx.scene.Node... body) {
        Label label = new Label(heading);
        label.getStyleClass().add("section-title");
        VBox box = new VBox(10);
        box.getChildren().add(label);
        box.getChildren().addAll(body);
        box.getStyleClass().add("card");
        return box;
    }

    private static VBox emptyCard(String title, String body) {
        return section(title, new Label(body));
    }

    private static Label secondary(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("secondary");
        return label;
    }

    private static VBox mailStatCard(String title, String detail, Label value) {
        Label heading = new Label(title);
        heading.getStyleClass().add("section-title");
        Label body = secondary(detail);
        body.setWrapText(true);
        body.setMaxWidth(Double.MAX_VALUE);
        // The minimum height follows the preferred height so wrapped text is not clipped.
        body.setMinHeight(Region.USE_PREF_SIZE);
        body.setPrefWidth(164);
        VBox card = new VBox(5, heading, body, value);
        card.setPadding(new Insets(12));
        card.setMaxWidth(Double.MAX_VALUE);
        card.getStyleClass().addAll("card", "settings-card", "mail-stat-card");
        return card;
    }

    private static VBox settingsCard(String title, String detail, javafx.scene.Node... content) {
        Label heading = new Label(title);
        heading.getStyleClass().add("section-title");
        heading.setWrapText(true);
        Label body = secondary(detail);
        body.setWrapText(true);
        body.setMaxWidth(Double.MAX_VALUE);
        VBox card = new VBox(11, heading, body);
        card.getChildren().addAll(content);
        card.setMaxWidth(Double.MAX_VALUE);
        card.getStyleClass().addAll("card", "settings-card");
        return card;
    }

    private static VBox formField(String label, javafx.scene.Node control, String help) {
        Label title = new Label(label);
        title.setWrapText(true);
        title.getStyleClass().add("field-label");
        Label text = secondary(help);
        text.setWrapText(true);
        text.setMaxWidth(Double.MAX_VALUE);
        VBox field = new VBox(5, title, control, text);
        field.setMaxWidth(Double.MAX_VALUE);
        return field;
    }

    private static VBox aiPresetCard(String title, String modelName, String detail, Button button) {
        Label heading = new Label(title);
        heading.getStyleClass().add("field-label");
        heading.setWrapText(true);
        Label model = new Label(modelName);
        model.setWrapText(true);
        Label description = secondary(detail);
        description.setWrapText(true);
        VBox card = new VBox(7, heading, model, description, button);
        card.setPrefWidth(270);
        card.setMaxWidth(310);
        card.getStyleClass().add("ai-preset-card");
        return card;
    }

    /** Wraps whole actions onto the next line rather than clipping their labels. */
    private static FlowPane actionRow(javafx.scene.Node... buttons) {
        FlowPane row = new FlowPane(10, 8, buttons);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setMaxWidth(Double.MAX_VALUE);
        return row;
    }

    /** Wrapping leaf controls prevent long text from forcing the student window wider. */
    private static Button responsiveButton(String text) {
        Button button = new Button(text);
        button.setWrapText(true);
        button.setMinWidth(0);
        button.setMaxWidth(Double.MAX_VALUE);
        return button;
    }

    /**
     * A minimum width of 0 plus an unbounded maximum lets the field fill the available width
     * without widening its container.
     */
    private static <T extends TextInputControl> T fullWidth(T control) {
        control.setMinWidth(0);
        control.setMaxWidth(Double.MAX_VALUE);
        return control;
    }

    private static Label inlineError() {
        Label label = new Label();
        label.setWrapText(true);
        label.setMaxWidth(Double.MAX_VALUE);
        label.getStyleClass().add("inline-error");
        return label;
    }

    private static Label statusBanner(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        label.setMaxWidth(Double.MAX_VALUE);
        label.getStyleClass().add("status-banner");
        return label;
    }

    private static Label warningBanner(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        label.setMaxWidth(Double.MAX_VALUE);
        label.getStyleClass().add("warning-banner");
        return label;
    }

    /** A fixed-width key beside a wrapping value that takes the remaining width. */
    private static HBox relationshipMemoryRow(String label, String value, boolean prominent) {
        var name = new Label(label);
        name.getStyleClass().add("relationship-memory-key");
        // Setting both the minimum and preferred width to 92 keeps the keys aligned across rows
        // even when the value text is long.
        name.setMinWidth(92);
        name.setPrefWidth(92);
        var content = new Label(value);
        content.setWrapText(true);
        content.setMaxWidth(Double.MAX_VALUE);
        content.getStyleClass().add("relationship-memory-value");
        if (prominent) {
            content.getStyleClass().add("relationship-memory-emphasis");
        }
        HBox.setHgrow(content, Priority.ALWAYS);
        var row = new HBox(14, name, content);
        row.setAlignment(Pos.TOP_LEFT);
        row.getStyleClass().add("relationship-memory-row");
        return row;
    }

    /**
     * Blank values, and values that start with one of the listed "unknown" or "not recorded"
     * phrases, are not treated as useful. Leading whitespace is stripped before the check.
     */
    private static boolean usefulContactMemory(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        var text = value.strip();
        return !(text.startsWith("不确定") || text.startsWith("未发现") || text.startsWith("无法确认")
                || text.startsWith("尚无") || text.startsWith("未写入") || text.startsWith("未采纳"));
    }

}
