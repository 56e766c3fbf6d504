package cn.norlator.student;
import cn.norlator.core.student.AcademicProfile;
import cn.norlator.core.student.Assignment;
import cn.norlator.core.student.DailyPlan;
import cn.norlator.core.student.PlanningPreferences;
import cn.norlator.core.student.StudentTask;
import cn.norlator.store.RetentionRepository;
import cn.norlator.store.StudentDataRepository;
import cn.norlator.store.StudentWorkspaceRepository;
import java.util.List;
import javafx.application.Application;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public final class StudentApplication extends Application {
    private StudentRuntime runtime;
    private boolean offerBlackboardFirstUse;
    private String lastProcessedReviewId;
    private String lastProcessedReviewTitle;

    /**
     * Builds the Today view: an optional first-use prompt, the load banner, the "do now" card or
     * quick-start actions, suggestions, the review inbox, and a collapsed "more info" pane. Called
     * with the current plan; runtime must already be set.
     */
    private VBox todayDetails(DailyPlan plan) {
        VBox body = new VBox(16);
        body.getStyleClass().add("today-details");
        if (runtime.commercialEdition() && offerBlackboardFirstUse) {
            Button connect = responsiveButton("连接 Blackboard");
            Button later = responsiveButton("以后再说");
            connect.setId("commercial-blackboard-first-use");
            connect.setOnAction(event -> _lambda$todayDetails$79(event));
            later.setOnAction(event -> _lambda$todayDetails$80(event));
            body.getChildren().add(settingsCard(
                    "可选：连接学校课程",
                    "不连接也能开始课堂、导入课件和使用本地资料。需要查看 Blackboard 时再连接。",
                    actionRow(connect, later)));
        }
        VBox moreInfo = new VBox(12);
        AcademicProfile profile = runtime.academicProfile();
        PlanningPreferences planning = runtime.planningPreferences();
        moreInfo.getChildren().add(secondary(profile.institutionName() + " · "
                + profile.programName() + " · 目标 GPA "
                + profile.targetGpa().toPlainString() + " · 截止按 "
                + profile.academicZone().getId() + " · 学习按 "
                + planning.livingZone().getId() + " " + planning.awakeStart()
                + "–" + planning.awakeEnd()));
        List<StudentDataRepository.PlannedStudyBlock> imminent = runtime.imminentStudyBlocks();
        if (!imminent.isEmpty()) {
            VBox rows = new VBox(7);
            // Only the first three imminent blocks are listed. Example: 5 blocks show 3 rows plus
            // a note saying there are 2 more.
            for (StudentDataRepository.PlannedStudyBlock block : imminent.stream().limit(3).toList()) {
                Label row = new Label(block.taskTitle() + " · " + formatAcademicAndLocal(block.plannedStart()));
                row.setWrapText(true); row.getStyleClass().add("inset"); rows.getChildren().add(row);
            }
            if (imminent.size() > 3) {
                rows.getChildren().add(secondary("同一时段另有 " + (imminent.size() - 3) + " 个安排，请在下方自动学习计划查看。"));
            }
            moreInfo.getChildren().add(section("即将开始（前 30 分钟）", rows));
        }
        // A null mustDo adds 0 minutes. Example: a 60-minute must-do plus optional tasks of 30 and
        // 45 gives 135.
        int totalMinutes = (plan.mustDo() == null ? 0 : plan.mustDo().estimatedMinutes())
                + plan.optional().stream().mapToInt(StudentTask::estimatedMinutes).sum();
        // Example: awake 07:00 to 23:00 gives 960 minutes. From 22:00 to 02:00 the difference is
        // -240, which the wrap below turns into 1200. Equal start and end count as a full
        // 1440-minute day.
        long availableMinutes = java.time.Duration.between(planning.awakeStart(), planning.awakeEnd()).toMinutes();
        // An awake window that crosses midnight wraps into the next day
        if (availableMinutes <= 0) availableMinutes += 24 * 60L;
        Label load = totalMinutes > availableMinutes
                ? warningBanner("今日承诺共 " + totalMinutes + " 分钟，超过可安排时段 "
                + availableMinutes + " 分钟；建议把低优先级事项移到明天。")
                : statusBanner("今日承诺共 " + totalMinutes + " 分钟；先完成“现在做”，其余按顺序即可。");
        // The commercial edition hides the load banner when nothing is committed, since its
        // quick-start card stands in for it. Other editions always show the banner.
        if (!runtime.commercialEdition() || totalMinutes > 0) body.getChildren().add(load);
        if (plan.mustDo() == null) {
            if (runtime.commercialEdition()) {
                Button classNow = responsiveButton("开始课堂"); classNow.getStyleClass().add("primary-button");
                classNow.setId("commercial-start-learning");
                classNow.setOnAction(event -> _lambda$todayDetails$81(event));
                Button importNow = responsiveButton("导入一份课件"); importNow.setId("commercial-import-material");
                importNow.setOnAction(event -> _lambda$todayDetails$83(event));
                Button questionNow = responsiveButton("有题目想问");
                questionNow.setOnAction(event -> _lambda$todayDetails$84(event));
                VBox quickStart = settingsCard("现在开始",
                        "选择今天最重要的一步。无需先配置学校或整理课程。",
                        actionRow(classNow, importNow, questionNow));
                quickStart.getStyleClass().add("focus-card"); body.getChildren().add(quickStart);
            } else {
                body.getChildren().add(emptyCard("现在做", "没有已确认任务。新发现会先进入待处理。"));
                body.getChildren().add(emptyCard("今天稍后", "今天暂时没有排在后面的任务。"));
            }
        } else {
            body.getChildren().add(taskCard("现在做", plan.mustDo(), true));
            VBox optional = new VBox(8);
            if (plan.optional().isEmpty()) optional.getChildren().add(secondary("当前没有排在后面的任务。"));
            for (StudentTask task : plan.optional()) optional.getChildren().add(taskCard("稍后", task, false));
            VBox laterSection = section("今天稍后", optional); laterSection.getStyleClass().add("secondary-section");
            body.getChildren().add(laterSection);
        }
        VBox suggested = new VBox(8);
        // Suggestions drop any task already placed as "do now" or "later" today, so a task is
        // never shown twice. Ids are compared with equals, so a task id must not be null.
        List<StudentTask> suggestions = runtime.suggestedTasks().stream()
                .filter(task -> plan.mustDo() == null || !task.id().equals(plan.mustDo().id()))
                .filter(task -> plan.optional().stream().noneMatch(planned -> planned.id().equals(task.id()))).toList();
        if (suggestions.isEmpty()) suggested.getChildren().add(secondary("没有需要你确认的新任务。"));
        for (StudentTask task : suggestions) suggested.getChildren().add(taskCard("建议", task, false));
        VBox suggestedSection = section("建议加入", suggested); suggestedSection.getStyleClass().add("secondary-section");
        body.getChildren().add(suggestedSection);
        VBox reviewRows = new VBox(8);
        StudentRuntime.ReviewInbox inbox = runtime.reviewInbox();
        // The undo row appears only after a review item has been processed. Its title comes from
        // lastProcessedReviewTitle, which is set alongside the id.
        if (lastProcessedReviewId != null) {
            Label message = new Label("已处理：" + lastProcessedReviewTitle);
            HBox.setHgrow(message, Priority.ALWAYS);
            Button undo = new Button("撤销"); undo.setOnAction(event -> _lambda$todayDetails$88(event));
            HBox undoRow = new HBox(10, message, undo); undoRow.setAlignment(Pos.CENTER_LEFT);
            undoRow.getStyleClass().add("status-banner"); reviewRows.getChildren().add(undoRow);
        }
        StudentRuntime.MailInbox mailInbox = runtime.mailInbox();
        if (mailInbox.total() > 0) {
            Label mailSummary = new Label("邮件助理已整理 " + mailInbox.total() + " 个会话");
            mailSummary.getStyleClass().add("field-label");
            Label mailCounts = secondary("必须处理 " + mailInbox.mustAct().size()
                    + " · 建议阅读 " + mailInbox.review().size() + " · 其他 " + mailInbox.other().size());
            Button openMail = new Button("查看邮件工作台");
            openMail.getStyleClass().add("primary-button");
            openMail.setOnAction(event -> _lambda$todayDetails$89(event));
            VBox mailCard = new VBox(7, mailSummary, mailCounts, openMail);
            mailCard.getStyleClass().add("inset");
            reviewRows.getChildren().add(mailCard);
        }
        // Mail candidates are left out of the per-item cards because the mail summary card above
        // already covers them. The empty message appears only when both lists are empty.
        List<StudentWorkspaceRepository.ReviewItem> review = inbox.items().stream()
                .filter(item -> !"MAIL_CANDIDATE".equals(item.kind()))
                .toList();
        if (review.isEmpty() && mailInbox.total() == 0) reviewRows.getChildren()
                .add(new Label("当前没有需要确认的新事项。"));
        for (StudentWorkspaceRepository.ReviewItem item : review) {
            ReviewCandidateChineseSummary.Presentation copy = ReviewCandidateChineseSummary.present(item);
            Label headline = new Label(copy.headline());
            headline.setWrapText(true);
            headline.getStyleClass().add("field-label");
            VBox description = new VBox(3, headline);
            copy.originalTitle().ifPresent(original -> {
                Label sourceTitle = secondary("原文：" + original);
                sourceTitle.setWrapText(true);
                description.getChildren().add(sourceTitle);
            });
            // The filter above removes every MAIL_CANDIDATE item, so replyState and the
            // mail-specific button labels below always take their non-mail branch in this loop.
            String replyState = "MAIL_CANDIDATE".equals(item.kind())
                    && ReviewInboxPolicy.likelyNeedsReply(item.title(), item.detailsJson())
                    ? "可能需要回复 · " : "";
            Label metadata = secondary(replyState + "来源：" + copy.sourceLabel() + " · 收到："
                    + formatAcademicAndLocal(item.createdAt()));
            metadata.setWrapText(true);
            description.getChildren().add(metadata);
            // A grade page cannot become an assignment, so the create button takes the user to the
            // grade and risk check instead, and the save action stays hidden.
            boolean gradePage = "BLACKBOARD_GRADE_PAGE".equals(item.kind());
            Button create = new Button(gradePage ? "前往成绩 / 风险核对" : "建立任务");
            Button detailButton = new Button("MAIL_CANDIDATE".equals(item.kind()) ? "查看 / 回复" : "查看并处理");
            Button done = new Button("完成"); MenuButton more = new MenuButton("更多");
            Button save = new Button("MAIL_CANDIDATE".equals(item.kind()) ? "读取全文并本机保存" : "读取全文 / 保存附件");
            save.setVisible(!gradePage && runtime.canImportReviewSource(item));
            // Setting managed to match visible lets a hidden save button give up its layout space
            // instead of leaving a gap.
            save.setManaged(save.isVisible());
            Button archive = new Button("仅归档");
            Button dismiss = new Button("忽略");
            create.setOnAction(event -> _lambda$todayDetails$92(gradePage, item, event));
            detailButton.setOnAction(event -> _lambda$todayDetails$93(item, event));
            done.setOnAction(event -> _lambda$todayDetails$94(item, copy, event));
            save.setOnAction(event -> _lambda$todayDetails$98(save, item, event));
            archive.setOnAction(event -> _lambda$todayDetails$99(item, event));
            dismiss.setOnAction(event -> _lambda$todayDetails$100(item, event));
            // The overflow menu items reuse the button handlers, so each action behaves the same
            // whether it is triggered from the card or from the menu. The handlers are copied
            // after they are assigned above, so this must stay below the setOnAction calls.
            MenuItem createItem = new MenuItem(create.getText()); createItem.setOnAction(create.getOnAction());
            // The menu entry is disabled exactly when the save button is hidden, because managed
            // mirrors visible.
            MenuItem saveItem = new MenuItem(save.getText()); saveItem.setDisable(!save.isManaged());
            saveItem.setOnAction(save.getOnAction());
            MenuItem archiveItem = new MenuItem("归档"); archiveItem.setOnAction(archive.getOnAction());
            MenuItem dismissItem = new MenuItem("忽略"); dismissItem.setOnAction(dismiss.getOnAction());
            addSnoozeOptions(more, item);
            more.getItems().addAll(new SeparatorMenuItem(), createItem, saveItem,
                    new SeparatorMenuItem(), archiveItem, dismissItem);
            stylePopupMenu(more);
            FlowPane actions = actionRow(detailButton, done, more);
            VBox card = new VBox(7, description);
            if (gradePage) card.getChildren().add(secondary("可见成绩页原件已加密保存；至少一项不能唯一匹配现有评分规则，需要人工核对，不能当作作业建立。"));
            card.getChildren().add(actions); card.getStyleClass().add("inset");
            card.setOnMouseClicked(event -> _lambda$todayDetails$101(item, event));
            reviewRows.getChildren().add(card);
        }
        VBox reviewSection = section("待处理", reviewRows);
        reviewSection.getStyleClass().add("secondary-section");
        body.getChildren().add(reviewSection);
        VBox completedRows = new VBox(7);
        List<StudentDataRepository.RecentCompletion> recent = runtime.recentCompletions();
        if (recent.isEmpty()) completedRows.getChildren().add(secondary("过去 24 小时没有手动完成的任务。"));
        for (StudentDataRepository.RecentCompletion completion : recent) {
            // A FILE completion is labeled as having saved evidence only if its asset id still
            // matches a current learning asset. Otherwise it is marked as no longer available.
            String evidence = switch (completion.evidenceKind()) {
                case "FILE" -> completion.evidenceAssetId() != null && runtime.learningAssets().stream()
                        .anyMatch(asset -> asset.id().equals(completion.evidenceAssetId()))
                        ? " · 已保存成果文件" : " · 证据已不可用";
                case "RECEIPT" -> " · 回执：" + completion.receiptNote();
                default -> "";
            };
            Label done = new Label(completion.taskTitle() + " · "
                    + formatAcademicAndLocal(completion.completedAt()) + evidence);
            done.setWrapText(true); HBox.setHgrow(done, Priority.ALWAYS);
            Button undo = new Button("撤销");
            undo.setOnAction(event -> _lambda$todayDetails$103(completion, event));
            HBox row = new HBox(10, done, undo); row.setAlignment(Pos.CENTER_LEFT);
            completedRows.getChildren().add(row);
        }
        TitledPane completedPane = new TitledPane("最近完成（24 小时）", completedRows);
        completedPane.setExpanded(false);
        moreInfo.getChildren().add(completedPane);

        VBox plannedRows = new VBox(7);
        List<StudentDataRepository.PlannedStudyBlock> planned = runtime.plannedStudyBlocks(java.time.Duration.ofDays(7));
        if (planned.isEmpty()) plannedRows.getChildren().add(new Label("没有固定日程或由真实作业生成的学习块。"));
        // At most six planned blocks from the next seven days are shown. Example: 9 blocks show 6
        // rows plus a note about 3 more.
        for (StudentDataRepository.PlannedStudyBlock block : planned.stream().limit(6).toList()) {
            Label row = new Label(formatAcademicAndLocal(block.plannedStart()) + " · "
                    + block.plannedMinutes() + " 分钟\n" + block.taskTitle());
            row.setWrapText(true); row.getStyleClass().add("inset"); plannedRows.getChildren().add(row);
        }
        if (planned.size() > 6) plannedRows.getChildren().add(secondary("另有 " + (planned.size() - 6) + " 个日程/学习块，按时间自动排列。"));
        moreInfo.getChildren().add(section("自动学习计划", plannedRows));
        VBox calendar = new VBox(7);
        List<Assignment> assignments;
        // Any failure while loading assignments shows an empty schedule instead of failing the
        // whole view.
        try { assignments = runtime.workspace().assignments(); } catch (Exception exception) {
            assignments = List.of();
        }
        if (assignments.isEmpty()) calendar.getChildren().add(new Label("暂无作业日程。"));
        for (Assignment assignment : assignments) calendar.getChildren().add(new Label(
                formatAcademicAndLocal(assignment.dueAt()) + "  ·  " + assignment.title()));
        moreInfo.getChildren().add(section("接下来", calendar));
        Button addAssignment = new Button("新建真实作业");
        addAssignment.setOnAction(event -> _lambda$todayDetails$104(event));
        moreInfo.getChildren().add(addAssignment);
        // The backup banner and onboarding pane are shown only outside the modern learning UI.
        if (!runtime.modernLearningUi()) {
            if (!runtime.backupConfigured()) moreInfo.getChildren().add(warningBanner("资料尚无第二份备份"));
            else moreInfo.getChildren().add(statusBanner("增量加密备份已配置"));
        }
        VBox retention = new VBox(7);
        for (RetentionRepository.Review retentionReview : runtime.retentionReviews()) {
            CheckBox pin = new CheckBox("固定保留"); pin.setSelected(retentionReview.pinned());
            // The handler receives this review together with its checkbox, so a pin toggle applies
            // to that one item.
            pin.setOnAction(event -> _lambda$todayDetails$105(retentionReview, pin, event));
            Label detail = new Label(retentionReview.title() + " · 七天复核截止 "
                    + retentionReview.reviewUntil());
            detail.setWrapText(true);
            retention.getChildren().add(new HBox(10, pin, detail));
        }
        // The seven-day review section is added only when at least one retention review exists.
        if (!retention.getChildren().isEmpty()) {
            moreInfo.getChildren().add(section("到期资料七天复核", retention));
        }
        moreInfo.getChildren().addAll(examSprintPane(), studyReportPane());
        if (!runtime.modernLearningUi()) moreInfo.getChildren().add(onboardingPane());
        TitledPane morePane = new TitledPane("更多信息", moreInfo);
        // Secondary information starts collapsed so the "do now" content stays at the top.
        morePane.setExpanded(false);
        body.getChildren().add(morePane);
        return body;
    }

}
