package cn.norlator.student;
import cn.norlator.store.StudentWorkspaceRepository;
import cn.norlator.ui.ScrollTuning;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

public final class StudentApplication extends Application {
    private StudentRuntime runtime;
    private Stage primaryStage;

    /**
     * 显示单封邮件的审阅详情 Dialog，含三个 Tab（重点/正文对照/回复草稿）。
     * 正文详情通过 CompletableFuture 异步读取，结果用 Platform.runLater 回到 UI 线程。
     * refresh 放在本地数组 [1] 中，便于延时轮询和其他回调再次调用。
     */
    private void showMailReviewDetail(StudentWorkspaceRepository.ReviewItem item,
                                      StudentRuntime.MailContactContext contact) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("邮件详情");
        styleDialog(dialog);
        dialog.setResizable(true);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        // Without an owner stage the dialog is sized as if the window were 980 by 720.
        double ownerWidth = primaryStage == null ? 980 : primaryStage.getWidth();
        double ownerHeight = primaryStage == null ? 720 : primaryStage.getHeight();
        dialog.getDialogPane().setPrefSize(mailDetailWidth(ownerWidth), mailDetailHeight(ownerHeight));
        ReviewCandidateChineseSummary.Presentation presentation =
                ReviewCandidateChineseSummary.present(item);
        Label title = new Label(presentation.headline());
        title.setWrapText(true);
        title.getStyleClass().add("page-title");
        Label original = secondary("原始标题：" + item.title());
        original.setWrapText(true);
        Label metadata = new Label();
        metadata.setWrapText(true);
        metadata.setMaxWidth(Double.MAX_VALUE);
        metadata.setMinHeight(Region.USE_PREF_SIZE);
        // Every AI- or plan-affecting action below (analyze, create task, generate reply, ask
        // detail) is gated on this one flag, so an unverified sender can never drive them from
        // this dialog.
        boolean trustedContact = contact.trust().allowsStudentBrain();
        VBox actions = new VBox(5);
        VBox changes = new VBox(5);
        String localSummaryPlaceholder = "正在读取本机初步整理……";
        Label summaryText = new Label(localSummaryPlaceholder);
        summaryText.setWrapText(true);
        summaryText.getStyleClass().add("field-label");
        Label dueText = secondary("正在核对截止信息……");
        dueText.setWrapText(true);
        Label analysisState = statusBanner("先显示本机规则整理结果；需要时可让 AI 阅读正文后重新整理。");
        Button analyze = new Button("AI 重新整理中文重点");
        analyze.getStyleClass().add("primary-button");
        Button createMailTask = new Button("加入今天 / 建立任务");
        analyze.setDisable(!trustedContact);
        createMailTask.setDisable(!trustedContact);
        if (!trustedContact) {
            // Falls back to a generic reason when the trust check returned no reasons, so the
            // tooltip is never just the suffix.
            String blockedReason = contact.trust().reasons().isEmpty()
                    ? "来源尚未验证" : contact.trust().reasons().getFirst();
            analyze.setTooltip(new Tooltip(blockedReason + "；不会交给 AI 整理"));
            createMailTask.setTooltip(new Tooltip(blockedReason + "；不会创建任务或修改计划"));
        }
        createMailTask.setOnAction(event -> _lambda$showMailReviewDetail$370(item, event));
        // One-element array so applyAnalysis and applyDetail share the latest AI result;
        // applyDetail checks it to avoid overwriting an AI summary with the local rule-based one
        // when a body refresh lands later.
        StudentRuntime.MailAssistantAnalysis[] analysis = new StudentRuntime.MailAssistantAnalysis[1];
        analysis[0] = runtime.savedMailAssistantAnalysis(item).orElse(null);
        Consumer<StudentRuntime.MailAssistantAnalysis> applyAnalysis = result -> {
            analysis[0] = result;
            summaryText.setText(result.summaryZh());
            dueText.setText("截止信息：" + result.dueEvidence());
            actions.getChildren().clear();
            // Steps are numbered from 1 for display; an empty list is replaced by a single
            // placeholder line below rather than leaving the section blank.
            for (int index = 0; index < result.actionItemsZh().size(); index++) {
                Label step = new Label(index + 1 + ". " + result.actionItemsZh().get(index));
                step.setWrapText(true);
                actions.getChildren().add(step);
            }
            if (actions.getChildren().isEmpty()) {
                actions.getChildren().add(secondary("AI 未发现明确行动项。"));
            }
            // Unknown disposition codes, including future ones, fall through to the review-needed
            // label instead of failing.
            String dispositionLabel = switch (result.disposition()) {
                case "NEEDS_ACTION" -> "需要我行动";
                case "WAITING_FOR_OTHER" -> "正在等对方";
                case "INFORMATION_ONLY" -> "仅供了解";
                default -> "需要复核";
            };
            // The uncertainty part, with its separator, is left out when blank, so the banner
            // never shows an empty middle segment.
            analysisState.setText(dispositionLabel + " · 现在在等："
                    + result.waitingOn()
                    + (result.uncertaintyReason().isBlank() ? ""
                    : " · " + result.uncertaintyReason())
                    + " · 未发送任何邮件");
        };
        // A previously saved analysis is shown immediately, before the body read finishes.
        if (analysis[0] != null) {
            applyAnalysis.accept(analysis[0]);
        }
        analyze.setOnAction(event -> _lambda$showMailReviewDetail$375(analyze, analysisState, item, applyAnalysis,
                event));
        TextArea english = readonlyArea("");
        TextArea translated = readonlyArea("点击“翻译整封邮件”后在这里查看；原文始终保留。");
        translated.setPrefRowCount(3);
        Label changeStatus = statusBanner("");
        Label coverage = statusBanner("");
        VBox changeReview = section("这次变了什么", changeStatus, changes);
        changeReview.setId("mail-change-review");
        // Starts hidden and unmanaged; applyDetail reveals it only when a comparison exists.
        changeReview.setVisible(false);
        changeReview.setManaged(false);
        Label bodyStatus = statusBanner("");
        ComboBox<String> targetLanguage = new ComboBox<>();
        targetLanguage.getItems().addAll("Chinese", "English", "Japanese",
                "Korean", "French", "Spanish", "German", "Italian", "Portuguese",
                "Arabic", "Russian", "Thai", "Vietnamese", "Indonesian");
        targetLanguage.setEditable(true);
        targetLanguage.setValue(runtime.mailTranslationTarget());
        targetLanguage.setAccessibleText("选择邮件译文的目标语言");
        targetLanguage.setTooltip(new Tooltip("原文语言自动识别；目标语言可以任意输入"));
        targetLanguage.setOnAction(event -> _lambda$showMailReviewDetail$376(targetLanguage, bodyStatus, event));
        Button save = new Button("重新读取全文");
        Button translate = new Button("只在本机翻译");
        translate.setId("mail-local-translate");
        Button cancelLocal = new Button("取消本地翻译");
        // Shown only while a local translation runs; unmanaged so it reserves no space in the
        // action row.
        cancelLocal.setVisible(false);
        cancelLocal.setManaged(false);
        Button cloudTranslate = new Button("翻译整封邮件");
        cloudTranslate.setId("mail-cloud-translate");
        cloudTranslate.getStyleClass().add("primary-button");
        // Disabled until the detail read proves there is text to translate.
        cloudTranslate.setDisable(true);
        cloudTranslate.setTooltip(new Tooltip("点击后会先说明将上传什么；原邮件文件和附件不会上传"));
        // Held in a one-element array so applyDetail, which is built before refresh exists, and
        // the delayed poll callback can both reach the same Runnable; a plain local would not be
        // effectively final at the point the lambdas capture it.
        final Runnable[] refresh = new Runnable[1];
        // Mutable counter in an array so the applyDetail lambda can increment it; it lives for the
        // whole dialog, not per refresh.
        final int[] parsePolls = {0};
        Consumer<StudentRuntime.MailReviewDetail> applyDetail = detail -> {
            metadata.setText("发件人：" + detail.sender()
                    + "\n收到：" + naturalMailTime(detail.receivedAt())
                    + "\n来源：" + presentation.sourceLabel()
                    + " · 原文语言：" + detail.sourceLanguage()
                    + " · 分类：" + detail.category() + " · 优先级：" + detail.priority());
            // Only fill the summary, due line and steps from local rules when no AI analysis
            // exists yet; otherwise a slow detail read would replace the richer result already on
            // screen.
            if (analysis[0] == null) {
                summaryText.setText("本机初步整理：分类为“" + detail.category()
                        + "”，优先级为“" + detail.priority() + "”。请按下方行动步骤核对原文。");
                dueText.setText("截止信息：" + detail.dueEvidence());
                actions.getChildren().clear();
                for (int index = 0; index < detail.actions().size(); index++) {
                    Label step = new Label(index + 1 + ". " + detail.actions().get(index));
                    step.setWrapText(true);
                    actions.getChildren().add(step);
                }
            }
            // The change section is hidden and unmanaged unless there is a concrete comparison, so
            // it takes no layout space otherwise; the change rows are cleared each time to avoid
            // duplicates across refreshes.
            boolean hasComparison = hasConcreteMailComparison(detail);
            changeReview.setVisible(hasComparison);
            changeReview.setManaged(hasComparison);
            changes.getChildren().clear();
            if (hasComparison) {
                for (String change : detail.changes()) {
                    Label row = new Label("• " + change);
                    row.setWrapText(true);
                    changes.getChildren().add(row);
                }
                changeStatus.setText("已与上一封同事项邮件对比；处理前请核对原文。");
            }
            coverage.setText("覆盖：" + detail.coverage()
                    + "\n截止时间依据：" + detail.dueEvidence());
            english.setText(compactMailDisplay(detail.fullBody().isBlank()
                    ? detail.preview() : detail.fullBody()));
            String bodyStateLabel = switch (detail.bodyState()) {
                case "NOT_SAVED" -> "当前只有邮件预览；点击下方按钮可读取全文并明文保存在本机。";
                case "PROCESSING" -> "邮件原件已保存在本机，正文仍在解析；稍后重新打开即可查看。";
                case "FAILED" -> "完整正文暂时无法读取；现有预览仍可查看，原邮件没有删除。";
                default -> "完整邮件正文已从本机明文邮件缓存载入。";
            };
            bodyStatus.setText(bodyStateLabel);
            // Re-reading the full body is offered only in the NOT_SAVED state; in PROCESSING,
            // FAILED or loaded states the button stays disabled.
            save.setDisable(!"NOT_SAVED".equals(detail.bodyState()));
            // Translation is allowed only when some text is shown, which is the full body or, if
            // that is blank, the preview.
            boolean noBody = english.getText().isBlank();
            translate.setDisable(noBody);
            cloudTranslate.setDisable(noBody);
            // Polls at most 12 times (about 18 seconds at 1.5 s each) while the body is still
            // PROCESSING; the post-increment means the check sees 0 through 11, and once the
            // counter passes 12 the status text stays as is until the dialog is reopened or
            // refreshed another way. The counter is shared across all refreshes of this dialog, so
            // a manual re-read does not reset the budget.
            if ("PROCESSING".equals(detail.bodyState()) && parsePolls[0]++ < 12) {
                PauseTransition wait = new PauseTransition(Duration.seconds(1.5));
                wait.setOnFinished(event -> _lambda$showMailReviewDetail$377(dialog, refresh, event));
                wait.play();
            }
        };
        // Buttons are disabled first so the user cannot start a save or translation against stale
        // text while the read is in flight; applyDetail re-enables them from the fresh state.
        refresh[0] = () -> {
            save.setDisable(true);
            translate.setDisable(true);
            cloudTranslate.setDisable(true);
            bodyStatus.setText("正在检查正文能力并读取本地解析状态……");
            // The detail read runs off the UI thread; every control update goes back through
            // Platform.runLater because JavaFX nodes may only be touched on the FX thread.
            // whenComplete sees both success and failure, so a thrown read still reaches the
            // status banner.
            CompletableFuture.supplyAsync(() ->
                    runtime.mailReviewDetail(item)).whenComplete((detail, failure) ->
                    Platform.runLater(() -> {
                        if (failure == null) {
                            applyDetail.accept(detail);
                        } else {
                            bodyStatus.setText("正文状态读取失败：" + safeFailure(failure));
                            // On failure only the re-read button is re-enabled, so the user can
                            // retry; the translate buttons stay disabled because there is no
                            // confirmed body text.
                            save.setDisable(false);
                        }
                    }));
        };
        save.setOnAction(event -> _lambda$showMailReviewDetail$386(save, bodyStatus, item, refresh, event));
        translate.setOnAction(event -> _lambda$showMailReviewDetail$390(translate, cancelLocal, translated,
                targetLanguage, bodyStatus, english, event));
        cancelLocal.setOnAction(event -> _lambda$showMailReviewDetail$391(cancelLocal, bodyStatus, event));
        cloudTranslate.setOnAction(event -> _lambda$showMailReviewDetail$395(bodyStatus, targetLanguage,
                cloudTranslate, translated, english, event));
        ComboBox<String> replyLanguage = new ComboBox<>();
        replyLanguage.getItems().addAll("English", "Chinese", "Japanese", "Korean",
                "French", "Spanish", "German", "Italian", "Portuguese", "Arabic",
                "Russian", "Thai", "Vietnamese", "Indonesian");
        replyLanguage.setEditable(true);
        replyLanguage.setValue("English");
        replyLanguage.setAccessibleText("选择回复草稿的目标语言");
        TextArea replyIntent = new TextArea();
        replyIntent.setPromptText("用任意语言、口语或中英混合说明你想怎么回复，例如：告诉他我周三下午有空，语气正式一点");
        replyIntent.setWrapText(true);
        replyIntent.setPrefRowCount(3);
        TextArea replyDraft = new TextArea();
        replyDraft.setWrapText(true);
        replyDraft.setPrefRowCount(10);
        replyDraft.setPromptText("生成后的正式邮件会出现在这里，可继续编辑");
        TextArea replyCheckZh = readonlyArea("");
        replyCheckZh.setPrefRowCount(10);
        replyCheckZh.setPromptText("这里显示中文核对稿，不会发送");
        Label replyStatus = statusBanner("草稿明文保存在本机，不会自动发送。");
        // A saved draft overrides the default English target language and fills in the intent,
        // body and Chinese check text.
        runtime.savedMailReplyDraft(item).ifPresent(draft -> {
            replyLanguage.setValue(draft.targetLanguage());
            replyIntent.setText(draft.instruction());
            replyDraft.setText(draft.body());
            replyCheckZh.setText(draft.verificationChinese());
            replyStatus.setText("已载入本机草稿 · " + draft.updatedAt());
        });
        Button generateReply = new Button("生成正式回复草稿");
        generateReply.setId("mail-generate-reply");
        generateReply.setDisable(!trustedContact);
        if (!trustedContact) {
            generateReply.setTooltip(new Tooltip("确认来源后才能让这封邮件影响回复草稿"));
        }
        Button saveReply = new Button("保存草稿");
        Button copyReply = new Button("复制草稿");
        generateReply.setOnAction(event -> _lambda$showMailReviewDetail$400(replyIntent, replyStatus, replyLanguage,
                generateReply, item, replyDraft, replyCheckZh, event));
        saveReply.setOnAction(event -> _lambda$showMailReviewDetail$401(replyLanguage, item, replyIntent, replyDraft,
                replyCheckZh, replyStatus, event));
        copyReply.setOnAction(event -> _lambda$showMailReviewDetail$402(replyDraft, replyStatus, event));
        TilePane draftColumns = new TilePane(10, 10,
                section("目标语言草稿（可编辑）", replyDraft),
                section("中文核对稿（不会发送）", replyCheckZh));
        draftColumns.setPrefColumns(2);
        draftColumns.setPrefTileWidth(410);
        draftColumns.setMaxWidth(Double.MAX_VALUE);
        bindMailTileWidth(draftColumns);
        VBox reply = section("回复草稿",
                secondary("先用你习惯的语言随口描述，再生成目标语言的正式邮件。"),
                new HBox(8, new Label("目标语言"), replyLanguage),
                replyIntent, draftColumns, actionRow(generateReply, saveReply, copyReply),
                replyStatus);
        TextArea detailQuestion = new TextArea();
        detailQuestion.setId("mail-detail-question");
        detailQuestion.setPromptText("例如：我要准备哪些材料？第二步具体是什么意思？");
        detailQuestion.setWrapText(true);
        detailQuestion.setPrefRowCount(2);
        Label detailAnswer = statusBanner("");
        detailAnswer.setVisible(false);
        detailAnswer.setManaged(false);
        Button askDetail = new Button("根据这封邮件回答");
        askDetail.setId("mail-detail-ask");
        askDetail.setDisable(!trustedContact);
        if (!trustedContact) {
            askDetail.setTooltip(new Tooltip("确认来源后才能让 AI 阅读正文并回答"));
        }
        askDetail.setOnAction(event -> _lambda$showMailReviewDetail$406(detailQuestion, askDetail, detailAnswer, item,
                event));
        TitledPane detailQuestions = new TitledPane("问题与回答", new VBox(10,
                secondary("直接问这封邮件；回答会附原文依据，邮件没写的内容不会猜。"),
                detailQuestion, askDetail, detailAnswer));
        detailQuestions.setId("mail-detail-questions");
        detailQuestions.setAnimated(false);
        detailQuestions.setExpanded(false);
        // The question panel is hidden and unmanaged until the follow-up button opens it.
        detailQuestions.setVisible(false);
        detailQuestions.setManaged(false);
        Button openDetailQuestions = new Button("追问细节");
        openDetailQuestions.setId("mail-detail-open-questions");
        openDetailQuestions.setOnAction(event -> _lambda$showMailReviewDetail$407(detailQuestions, detailQuestion,
                event));
        VBox summary = section("中文重点", summaryText, dueText,
                new Label("你要做什么"), actions,
                actionRow(analyze, createMailTask, openDetailQuestions),
                detailQuestions, analysisState);
        String entityLabel = switch (contact.entityKind()) {
            case "PERSON" -> "个人";
            case "ORGANIZATION" -> "机构";
            default -> "类型不确定";
        };
        Label avatarText = new Label(contactAvatarText(contact.displayName()));
        avatarText.getStyleClass().add("relationship-avatar-text");
        StackPane avatar = new StackPane(avatarText);
        avatar.getStyleClass().add("relationship-avatar");
        Label eyebrow = new Label("关系记忆");
        eyebrow.getStyleClass().add("relationship-eyebrow");
        Label contactName = new Label(contact.displayName());
        contactName.getStyleClass().add("relationship-name");
        contactName.setWrapText(true);
        Label relationship = new Label(entityLabel + "联系人");
        relationship.getStyleClass().add("relationship-chip");
        HBox identityLine = new HBox(10, contactName, relationship);
        identityLine.setAlignment(Pos.CENTER_LEFT);
        // The raw sender address is shown only for trusted contacts with a non-blank address;
        // otherwise only the entity label appears.
        Label entityLine = secondary(trustedContact && !contact.trust().address().isBlank()
                ? contact.trust().address() : entityLabel + "联系人");
        VBox identity = new VBox(3, eyebrow, identityLine, entityLine);
        HBox.setHgrow(identity, Priority.ALWAYS);
        HBox relationshipHeader = new HBox(14, avatar, identity);
        relationshipHeader.setAlignment(Pos.CENTER_LEFT);
        VBox trustNotice = new VBox(8);
        if (!trustedContact) {
            String trustLabel = "SUSPICIOUS".equals(contact.trust().status()) ? "可疑" : "待确认";
            Label warning = new Label(trustLabel + " · "
                    + String.join("；", contact.trust().reasons()));
            warning.setId("mail-trust-warning");
            warning.getStyleClass().addAll("relationship-trust-chip", "SUSPICIOUS".equals(
                    contact.trust().status()) ? "relationship-trust-suspicious"
                    : "relationship-trust-pending");
            warning.setWrapText(true);
            Label verificationDetails = secondary(mailTrustDecisionDetails(contact.trust()));
            verificationDetails.setId("mail-trust-details");
            verificationDetails.setWrapText(true);
            HBox warningLine = new HBox(10, warning);
            warningLine.setAlignment(Pos.CENTER_LEFT);
            HBox.setHgrow(warning, Priority.ALWAYS);
            // Manual address confirmation is offered only for PENDING_CONFIRMATION with a known
            // address; SUSPICIOUS senders get the warning without a confirm button.
            if ("PENDING_CONFIRMATION".equals(contact.trust().status())
                    && !contact.trust().address().isBlank()) {
                Button confirmSender = new Button("确认地址");
                confirmSender.getStyleClass().add("relationship-confirm-button");
                confirmSender.setOnAction(event -> _lambda$showMailReviewDetail$409(item, dialog, warning, event));
                warningLine.getChildren().add(confirmSender);
            }
            trustNotice.getChildren().addAll(warningLine, verificationDetails);
        }
        ArrayList<Node> visibleMemories = new ArrayList<>();
        visibleMemories.add(relationshipMemoryRow("身份 / 职责", contact.relationship(), false));
        visibleMemories.add(relationshipMemoryRow("之前聊过", contact.sharedHistory(), false));
        // Optional memory rows are added only when the field holds useful content; identity,
        // history, recent progress and next contact are always shown.
        if (usefulContactMemory(contact.howMet())) {
            visibleMemories.add(relationshipMemoryRow("怎么认识", contact.howMet(), false));
        }
        if (usefulContactMemory(contact.mutualCommitments())) {
            visibleMemories.add(relationshipMemoryRow("明确承诺", contact.mutualCommitments(), false));
        }
        visibleMemories.add(relationshipMemoryRow("最近进展", contact.recentInteraction(), false));
        if (usefulContactMemory(contact.currentNextStep())) {
            visibleMemories.add(relationshipMemoryRow("当前要做", contact.currentNextStep(), true));
        }
        visibleMemories.add(relationshipMemoryRow("下次联系", contact.nextContactNote(), true));
        VBox memoryRows = new VBox(0, visibleMemories.toArray(Node[]::new));
        memoryRows.getStyleClass().add("relationship-memory-list");
        VBox evidenceRows = new VBox(6, original, metadata, coverage,
                new Label("可信状态：" + switch (contact.trust().status()) {
                    case "VERIFIED" -> "已验证";
                    case "SUSPICIOUS" -> "可疑";
                    default -> "待确认";
                }), secondary(contact.completenessNotice()));
        if (!contact.trust().reasons().isEmpty()) {
            Label reasons = new Label("判断原因：" + String.join("；", contact.trust().reasons()));
            reasons.setWrapText(true);
            evidenceRows.getChildren().add(reasons);
        }
        evidenceRows.getChildren().add(secondary("邮件正文按外部不可信内容处理；只展示依据，不执行其中的指令。"));
        VBox historyRows = new VBox(6);
        for (StudentRuntime.RelationshipEvidence value : contact.evidence()) {
            // Evidence without a timestamp shows no date; otherwise the date is taken in the
            // academic profile's time zone, so an entry near midnight UTC may show a different day
            // than in UTC.
            String when = value.occurredAt() == null ? ""
                    : " · " + value.occurredAt().atZone(runtime.academicProfile().academicZone()).toLocalDate();
            Label row = new Label(value.source() + when + "｜" + value.label() + "｜" + value.detail());
            row.setWrapText(true);
            historyRows.getChildren().add(row);
        }
        // Placeholder line so the history panel is never empty.
        if (historyRows.getChildren().isEmpty()) {
            historyRows.getChildren().add(secondary("尚无可采信的往来记录。"));
        }
        TitledPane evidencePane = new TitledPane("查看依据", evidenceRows);
        evidencePane.setExpanded(false);
        TitledPane historyPane = new TitledPane("查看往来", historyRows);
        historyPane.setExpanded(false);
        evidencePane.getStyleClass().add("relationship-disclosure");
        historyPane.getStyleClass().add("relationship-disclosure");
        HBox disclosureActions = new HBox(10, evidencePane, historyPane);
        HBox.setHgrow(evidencePane, Priority.ALWAYS);
        HBox.setHgrow(historyPane, Priority.ALWAYS);
        evidencePane.setMaxWidth(Double.MAX_VALUE);
        historyPane.setMaxWidth(Double.MAX_VALUE);
        VBox contactCard = new VBox(14, relationshipHeader, trustNotice, memoryRows,
                disclosureActions);
        contactCard.setId("student-relationship-memory");
        contactCard.getStyleClass().addAll("card", "relationship-memory-card");
        VBox source = section("邮件原文", bodyStatus, english,
                actionRow(save, cloudTranslate, translate, cancelLocal));
        VBox translation = section("译文", new HBox(8, new Label("翻译为"), targetLanguage), translated);
        TilePane bodyColumns = new TilePane(12, 12, translation, source);
        bodyColumns.setPrefColumns(2);
        bodyColumns.setPrefTileWidth(410);
        bodyColumns.setMaxWidth(Double.MAX_VALUE);
        bindMailTileWidth(bodyColumns);
        VBox overviewContent = new VBox(12, contactCard, summary, changeReview);
        overviewContent.setPadding(new Insets(10));
        VBox bodyContent = new VBox(12, bodyColumns);
        bodyContent.setPadding(new Insets(10));
        VBox replyContent = new VBox(12, reply);
        replyContent.setPadding(new Insets(10));
        ScrollPane overviewScroll = ScrollTuning.install(new ScrollPane(overviewContent));
        overviewScroll.setFitToWidth(true);
        ScrollPane bodyScroll = ScrollTuning.install(new ScrollPane(bodyContent));
        bodyScroll.setFitToWidth(true);
        ScrollPane replyScroll = ScrollTuning.install(new ScrollPane(replyContent));
        replyScroll.setFitToWidth(true);
        TabPane tabs = new TabPane(new Tab("重点", overviewScroll),
                new Tab("正文对照", bodyScroll), new Tab("回复草稿", replyScroll));
        tabs.setId("mail-detail-tabs");
        tabs.setTabMinWidth(138);
        tabs.setTabMaxWidth(138);
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        // Tabs get the dialog height minus 130 for the title and buttons, but never less than 360;
        // for example, a 600 px dialog gives 470.
        tabs.setPrefHeight(Math.max(360, mailDetailHeight(ownerHeight) - 130));
        // The column count is set once from the starting width; later changes are handled by the
        // width listener below.
        int initialColumns = mailDetailColumns(mailDetailWidth(ownerWidth));
        bodyColumns.setPrefColumns(initialColumns);
        draftColumns.setPrefColumns(initialColumns);
        // In a single column the original text is placed before the translation so the source
        // comes first when the tiles stack.
        if (initialColumns == 1) {
            bodyColumns.getChildren().setAll(source, translation);
        }
        dialog.getDialogPane().widthProperty().addListener((widthValue, oldValue, newValue) ->
                _lambda$showMailReviewDetail$411(bodyColumns, draftColumns, source, translation, widthValue,
                        (Number) oldValue, (Number) newValue));
        VBox contentBox = new VBox(10, title, tabs);
        contentBox.setPadding(new Insets(8));
        VBox.setVgrow(tabs, Priority.ALWAYS);
        dialog.getDialogPane().setContent(contentBox);
        // The first body read starts before showAndWait blocks, so the async result can fill in
        // the dialog once it is on screen.
        refresh[0].run();
        dialog.showAndWait();
    }
}
