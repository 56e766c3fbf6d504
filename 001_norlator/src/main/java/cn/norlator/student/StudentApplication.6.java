package cn.norlator.student;
import cn.norlator.core.student.AgentProposal;
import cn.norlator.core.student.AgentProposalAction;
import cn.norlator.core.student.Course;
import cn.norlator.core.student.DailyPlan;
import cn.norlator.core.student.StudentTask;
import cn.norlator.core.student.StudyReportView;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

public final class StudentApplication extends Application {
    private StudentRuntime runtime;
    private VBox content;
    private Button agentToggleButton;
    private VBox agentDrawer;

    /**
     * The primary label and the detail text both follow the same three-way choice: a focus task,
     * existing learning assets, or neither. The action receives the same flags so that it matches
     * what the button says.
     */
    private Node homeGateway(DailyPlan plan, TitledPane detailsPane) {
        var focus = plan.mustDo();
        boolean hasLearningAssets = !runtime.learningAssets().isEmpty();
        Runnable openMaterials = () -> renderPage("course-materials");
        var primary = responsiveButton(focus != null ? "开始今天这一件"
                : hasLearningAssets ? "继续今天的学习" : "添加第一份课程资料");
        primary.setId("home-continue-learning");
        primary.getStyleClass().add("primary-button");
        primary.setOnAction(event -> _lambda$homeGateway$107(focus, hasLearningAssets, openMaterials, event));
        String detail = focus != null
                ? focus.title() + " · 约 " + focus.estimatedMinutes() + " 分钟"
                : hasLearningAssets
                ? "从课程资料开始，补懂一个疑点，再用一道题检查理解。"
                : "放入课件或课堂记录，先补懂一个知识点。";
        var focusCard = homeActionCard(
                focus == null ? "今天，从这里开始" : "今天先做这一件", detail, primary);
        focusCard.setId("home-entry-continue");
        focusCard.getStyleClass().add("home-focus-entry");
        var add = responsiveButton("添加资料");
        add.setId("home-put-in");
        add.setOnAction(event -> _lambda$homeGateway$108(event));
        var classroom = responsiveButton("进入课堂");
        classroom.setOnAction(event -> _lambda$homeGateway$109(event));
        var all = responsiveButton("查看全部计划");
        all.setId("home-what-now");
        all.setOnAction(event -> _lambda$homeGateway$110(detailsPane, event));
        // The tile width is only a preference; minWidth 0 lets the tiles reflow below three
        // columns on narrow windows.
        var supporting = new TilePane(12, 12,
                homeShortcutCard(add, "导入课件、笔记或课堂记录"),
                homeShortcutCard(classroom, "录音精读、实时课堂与课后整理"),
                homeShortcutCard(all, "展开今天之后的任务与日程"));
        supporting.setId("home-quick-actions");
        supporting.setPrefColumns(3);
        supporting.setPrefTileWidth(210);
        supporting.setMinWidth(0);
        supporting.setMaxWidth(Double.MAX_VALUE);
        var entries = new VBox(12, focusCard, supporting);
        entries.setId("home-primary-entries");
        return entries;
    }

    /**
     * Moves the button's text into a title label inside its graphic and shows the graphic only.
     * The original text survives only in the accessible text, as "title。detail". This mutates the
     * passed button, so it must be called once per button.
     */
    private Button homeShortcutCard(Button action, String detailText) {
        String titleText = action.getText();
        var title = new Label(titleText); title.getStyleClass().add("home-quick-title");
        var detail = new Label(detailText); detail.setWrapText(true); detail.getStyleClass().add("secondary");
        action.setText(""); action.setGraphic(new VBox(5, title, detail)); action.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        action.setAlignment(Pos.CENTER_LEFT);
        action.setAccessibleText(titleText + "。" + detailText);
        action.getStyleClass().add("home-quick-card"); action.setMaxWidth(Double.MAX_VALUE); return action;
    }

    static String continuationPageWithoutFocus(boolean hasLearningAssets) {
        return StudentPresentationRules.continuationPageWithoutFocus(hasLearningAssets);
    }

    private void openTaskFlow(StudentTask task) {
        runtime.studyRoutineGuide(task.id()).ifPresentOrElse(
                guide -> navigateToPage(guide.pageId()),
                () -> showTaskDetail(task));
    }

    private VBox homeActionCard(String titleText, String detailText, Button action) {
        var title = new Label(titleText); title.getStyleClass().add("home-entry-title");
        var detail = new Label(detailText); detail.setWrapText(true); detail.getStyleClass().add("secondary");
        // The spacer absorbs extra height so the action button stays pinned to the bottom of the
        // 210-pixel card.
        var spacer = new Region(); VBox.setVgrow(spacer, Priority.ALWAYS);
        var card = new VBox(10, title, detail, spacer, action); card.getStyleClass().addAll("card", "home-entry-card");
        card.setMinHeight(210); action.setMaxWidth(Double.MAX_VALUE);
        return card;
    }

    private TitledPane examSprintPane() {
        var course = new ComboBox<Course>(); course.getItems().setAll(runtime.courses());
        // The converter is display-only. fromString returns null because the combo box is not
        // editable.
        course.setConverter(new StringConverter<>() { public String toString(Course value) { return value == null ? "" : value.title(); } public Course fromString(String value) { return null; } });
        // With no courses nothing is selected, so the sprint action sees a null course.
        if (!course.getItems().isEmpty()) course.getSelectionModel().selectFirst();
        var exam = new DatePicker(LocalDate.now().plusWeeks(2)); var title = new TextField(); title.setPromptText("考试名称");
        var output = secondary("根据日期和到期错题，每天只突出一个核心任务。"); output.setWrapText(true);
        var create = responsiveButton("生成冲刺建议");
        create.setOnAction(event -> _lambda$examSprintPane$113(course, title, exam, output, event));
        var pane = new TitledPane("考试冲刺", new VBox(10, new HBox(8, course, title, exam), create, output));
        pane.setExpanded(false); return pane;
    }

    private TitledPane studyReportPane() {
        var output = secondary("统计默认全部在本地生成。"); output.setWrapText(true);
        var daily = responsiveButton("生成日报"); var weekly = responsiveButton("生成周报");
        // Each report uses counts of recent completions, due mistakes for "course-inbox", and
        // review-inbox items, all read when the button is clicked.
        Consumer<String> generate = period -> {
            StudyReportView report = runtime.studyReports().local(period, runtime.recentCompletions().size(),
                    runtime.mistakeReview().due("course-inbox").size(), runtime.reviewInbox().items().size());
            output.setText(report.narrative() + "\n次日重点：先处理到期错题和一个核心任务。");
        };
        daily.setOnAction(event -> _lambda$studyReportPane$115(generate, event));
        weekly.setOnAction(event -> _lambda$studyReportPane$116(generate, event));
        var pane = new TitledPane("学习报告", new VBox(10, actionRow(daily, weekly), output));
        pane.setExpanded(false); return pane;
    }

    private TitledPane onboardingPane() {
        var items = new VBox(8);
        for (var item : List.of("课程摸底", "英语听力适应", "学术写作", "签证／到校行动项", "心理准备")) {
            items.getChildren().add(new CheckBox(item));
        }
        var pane = new TitledPane("阶段计划 · 入学准备", new VBox(8,
                secondary("入学阶段结束后会自动归入历史。"), items));
        pane.setId("onboarding-stage-plan"); pane.setExpanded(false); return pane;
    }

    private void toggleAgentDrawer() {
        if (agentDrawer == null) return;
        // The drawer is built lazily. Until the first toggle, agentDrawer holds a placeholder
        // whose id differs from "personal-agent-drawer". After the swap the id matches, so this
        // block runs at most once per loaded drawer.
        if (!"personal-agent-drawer".equals(agentDrawer.getId())) {
            // On first use, swap the placeholder for the real drawer at the same position.
            VBox placeholder = agentDrawer;
            // The new drawer starts hidden and unmanaged so that the toggle below flips it to
            // visible. Otherwise the first click would hide it immediately.
            VBox loaded = createAgentDrawer(); loaded.setVisible(false); loaded.setManaged(false);
            int index = content.getChildren().indexOf(placeholder);
            // If the placeholder is no longer a child of content, nothing is swapped or toggled.
            if (index < 0) return;
            content.getChildren().set(index, loaded);
            agentDrawer = loaded;
        }
        // Visibility and managed are set together so that a hidden drawer also gives up its layout
        // space.
        boolean show = !agentDrawer.isVisible();
        agentDrawer.setVisible(show);
        agentDrawer.setManaged(show);
        refreshAgentToggleState();
    }

    /**
     * Returns the first direct VBox child of root with the drawer id, so a drawer that was already
     * loaded can be reused. Returns fallback when root is null or holds no such child.
     */
    static VBox resolveCachedAgentDrawer(VBox root, VBox fallback) {
        if (root != null) for (Node child : root.getChildren()) {
            if (child instanceof VBox drawer && "personal-agent-drawer".equals(drawer.getId())) return drawer;
        }
        return fallback;
    }

    private void refreshAgentToggleState() {
        // The toggle button's text only changes in the modern UI. The legacy drawer has its own
        // close button, added in createAgentDrawer.
        if (!runtime.modernLearningUi() || agentToggleButton == null) return;
        boolean show = agentDrawer != null && agentDrawer.isVisible();
        agentToggleButton.setText(show ? "收起" : "问个人助理");
        agentToggleButton.setAccessibleText(show ? "收起个人助理" : "展开个人助理");
    }

    private VBox createAgentDrawer() {
        var question = new TextArea();
        question.setPromptText("学习、日程、办事、出行、邮件或生活问题都可以问");
        question.setPrefRowCount(2);
        question.setWrapText(true);
        // History turns whose role is exactly "USER" are shown as "你："; every other role is shown
        // as the agent.
        var previous = runtime.academicAgent().history().stream()
                .map(turn -> ("USER".equals(turn.role()) ? "你：" : "Agent：") + turn.content())
                .collect(Collectors.joining("\n\n"));
        var answer = readonlyArea(previous);
        answer.setPrefRowCount(9);
        var state = secondary("学习与生活助理 · 已保存 " + runtime.academicAgent().memories().size()
                + " 条长期记忆 · 日常操作可逐项授权");
        var ask = responsiveButton("发送");
        var propose = responsiveButton("生成行动提案");
        var permissions = responsiveButton("权限"); permissions.setId("personal-agent-permissions");
        var memory = responsiveButton("记忆");
        memory.setOnAction(event -> _lambda$createAgentDrawer$119(state, event));
        permissions.setOnAction(event -> _lambda$createAgentDrawer$120(event));
        ask.setOnAction(event -> _lambda$createAgentDrawer$124(question, state, ask, propose, answer, event));
        propose.setOnAction(event -> _lambda$createAgentDrawer$125(question, state, event));
        var title = new Label("学习与生活助理"); title.getStyleClass().add("section-title");
        Node drawerTitle = title;
        // The drawer gets its own close button only in the legacy UI. In the modern UI the toolbar
        // toggle shows "收起" instead.
        if (!runtime.modernLearningUi()) {
            var close = responsiveButton("收起");
            close.setId("personal-agent-close");
            close.setOnAction(event -> _lambda$createAgentDrawer$126(event));
            var spacer = new Region(); HBox.setHgrow(spacer, Priority.ALWAYS);
            var row = new HBox(10, title, spacer, close);
            row.setAlignment(Pos.CENTER_LEFT);
            drawerTitle = row;
        }
        var drawer = new VBox(10, drawerTitle, question, actionRow(ask, propose, permissions, memory), state, answer);
        drawer.setId("personal-agent-drawer");
        drawer.getStyleClass().add("card");
        return drawer;
    }

    private String reviewAgentProposal(AgentProposal proposal) {
        boolean localTask = proposal.action() == AgentProposalAction.CREATE_TASK
                || proposal.action() == AgentProposalAction.CREATE_REMINDER;
        var dialog = new Dialog<ButtonType>();
        dialog.setTitle("逐项确认个人助理操作");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        var contentBox = new VBox(9, new Label("操作：" + proposal.action().label()),
                new Label("内容：" + proposal.title()),
                secondary("只授权这一项；取消不会改动任何数据。"));
        DatePicker date = null; TextField time = null;
        if (localTask) {
            var zone = runtime.planningPreferences().livingZone();
            var suggested = suggestedAgentDue(proposal.title(), zone);
            date = new DatePicker(suggested.toLocalDate());
            // Seconds and nanos are dropped so the field shows plain HH:mm, which LocalTime.parse
            // accepts back unchanged.
            time = new TextField(suggested.toLocalTime().withSecond(0).withNano(0).toString());
            time.setPromptText("HH:mm");
            contentBox.getChildren().addAll(new Label("日期"), date,
                    new Label("时间（24 小时）"), time,
                    secondary("确认后会立即创建，并显示在“今天”。"));
        } else {
            contentBox.getChildren().add(secondary("当前版本会保存授权记录；外部执行器未接通时不会假装已经完成。"));
        }
        contentBox.setPadding(new Insets(10));
        dialog.getDialogPane().setContent(contentBox); styleDialog(dialog);
        // Closing the dialog without a button, or pressing Cancel, leaves the Optional empty. Both
        // count as a rejection and are recorded through decide(proposal, false) before returning.
        if (dialog.showAndWait().filter(ButtonType.OK::equals).isEmpty()) {
            runtime.academicAgent().decide(proposal, false); return "已取消，没有改动任何数据。";
        }
        Instant dueAt = null;
        // date and time are only non-null when localTask is true, so this guard is what keeps the
        // parse from dereferencing null. Non-task proposals are confirmed with a null dueAt.
        if (localTask) try {
            var parsed = LocalTime.parse(time.getText().strip());
            dueAt = date.getValue().atTime(parsed).atZone(runtime.planningPreferences().livingZone()).toInstant();
        } catch (RuntimeException invalidTime) {
            runtime.academicAgent().fail(proposal);
            throw new IllegalArgumentException("日期或时间无效，请使用 24 小时格式", invalidTime);
        }
        return runtime.confirmAgentProposal(proposal, dueAt).message();
    }

    /**
     * Picks a default due time from keywords in the request text, in the given zone. Checks run in
     * order, so text that has both "明天" and "今晚" resolves to tomorrow 09:00. A null request is
     * treated as having no keywords.
     */
    private static ZonedDateTime suggestedAgentDue(String request, ZoneId zone) {
        var now = ZonedDateTime.now(zone);
        String text = request == null ? "" : request.toLowerCase(Locale.ROOT);
        if (text.contains("明天") || text.contains("tomorrow")) {
            return now.toLocalDate().plusDays(1).atTime(9, 0).atZone(zone);
        }
        if (text.contains("今晚") || text.contains("晚上") || text.contains("tonight")) {
            var evening = now.toLocalDate().atTime(20, 0).atZone(zone);
            // Once 20:00 today has passed, falls back to two hours ahead truncated to the hour;
            // for example, at 21:40 this gives 23:00. That can land after midnight, on the next
            // day.
            return evening.isAfter(now) ? evening : now.plusHours(2).withMinute(0).withSecond(0).withNano(0);
        }
        // With no keyword the suggestion is the next full hour after now plus one; for example,
        // 14:25 becomes 15:00.
        return now.plusHours(1).withMinute(0).withSecond(0).withNano(0);
    }
}
