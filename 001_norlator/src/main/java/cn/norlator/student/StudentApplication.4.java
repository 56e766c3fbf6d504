package cn.norlator.student;
import cn.norlator.core.student.Assignment;
import cn.norlator.core.student.DailyPlan;
import cn.norlator.store.AcademicChangeRepository;
import cn.norlator.store.StudentWorkspaceRepository;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TitledPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

public final class StudentApplication extends Application {
    private StudentRuntime runtime;
    private String sourceChangeNotice;
    private ClassroomWorkspacePane classroomWorkspacePane;
    private ImportantRemindersPane importantReminders;

    /**
     * Kinds of page content that pagesChanged can be told to refresh; only MAIL is used here, by
     * the "mail-changed" reminder action.
     */
    enum PageChange {PLANNING, MAIL, MATERIALS, GPA, SETTINGS, BLACKBOARD}

    /**
     * Builds one collapsible mail lane. The query is compared against lower-cased text with no
     * case folding of its own, so callers must pass it already lower-cased; a blank query matches
     * every item.
     */
    private TitledPane mailLanePane(String title, List<StudentWorkspaceRepository.ReviewItem> items,
                                    String query, boolean expanded) {
        var matches = items.stream()
                .filter(item -> query.isBlank() || (item.title() + "\n" + item.detailsJson()).toLowerCase(Locale.ROOT).contains(query))
                .toList();
        VBox rows = new VBox(8);
        TitledPane pane = new TitledPane(title + " · " + matches.size(), rows);
        // One-element array so the lambda can flip the flag; later expansions reuse the cards
        // already built instead of adding duplicates.
        boolean[] populated = {false};
        // Cards are built only once, the first time the lane is shown.
        Runnable populate = () -> {
            if (populated[0]) return;
            populated[0] = true;
            if (matches.isEmpty()) rows.getChildren().add(secondary(query.isBlank()
                    ? "当前没有此类邮件。" : "没有匹配的邮件。"));
            // At most 40 cards are built per lane; with 55 matches the lane shows 40 cards and a
            // note about the other 15.
            matches.stream().limit(40).map(this::mailWorkspaceCard).forEach(rows.getChildren()::add);
            if (matches.size() > 40) rows.getChildren().add(secondary("另有 "
                    + (matches.size() - 40) + " 个会话；使用上方搜索可快速定位。"));
        };
        pane.expandedProperty().addListener((observable, before, open) -> _lambda$mailLanePane$66(populate, observable, before, open));
        // An initially expanded lane is filled before setExpanded, since the listener only fires
        // on a change and would not fire when the value stays true.
        if (expanded) populate.run();
        pane.setExpanded(expanded);
        pane.setAnimated(false);
        return pane;
    }

    private VBox mailWorkspaceCard(StudentWorkspaceRepository.ReviewItem item) {
        var copy = ReviewCandidateChineseSummary.present(item);
        Label headline = new Label(copy.headline());
        headline.setWrapText(true);
        headline.getStyleClass().add("field-label");
        VBox text = new VBox(3, headline);
        copy.originalTitle().ifPresent(value -> {
            Label original = secondary("原文：" + value);
            original.setWrapText(true);
            text.getChildren().add(original);
        });
        // A stored insight category wins; only when none is stored is the category guessed from
        // the title and details text.
        String category = AcademicMessageInsightService.stored(item.detailsJson())
                .map(AcademicMessageInsightService.StoredInsight::category)
                .orElseGet(() -> ReviewCandidateChineseSummary.category(item.title() + " " + item.detailsJson()));
        boolean reply = ReviewInboxPolicy.likelyNeedsReply(item.title(), item.detailsJson());
        Label meta = secondary((reply ? "需要回复 · " : "") + category + " · " + formatAcademicAndLocal(item.createdAt()));
        meta.setWrapText(true);
        text.getChildren().add(meta);
        Button open = new Button(reply ? "查看并回复" : "查看重点");
        open.getStyleClass().add("primary-button");
        open.setOnAction(event -> _lambda$mailWorkspaceCard$69(item, event));
        Button done = new Button("完成");
        done.setOnAction(event -> _lambda$mailWorkspaceCard$70(item, copy, event));
        MenuButton more = new MenuButton("更多");
        addSnoozeOptions(more, item);
        MenuItem archive = new MenuItem("归档");
        archive.setOnAction(event -> _lambda$mailWorkspaceCard$71(item, event));
        MenuItem ignore = new MenuItem("忽略");
        ignore.setOnAction(event -> _lambda$mailWorkspaceCard$72(item, event));
        more.getItems().addAll(new SeparatorMenuItem(), archive, ignore);
        stylePopupMenu(more);
        VBox card = new VBox(7, text, actionRow(open, done, more));
        card.getStyleClass().add("inset");
        card.setOnMouseClicked(event -> _lambda$mailWorkspaceCard$73(item, event));
        return card;
    }

    /**
     * Known actions switch pages directly; anything else is handed to the classroom workspace.
     */
    private void runImportantReminderAction(String action) {
        switch (action) {
            case "today" -> navigateToPage("today");
            case "materials" -> navigateToPage("course-materials");
            case "settings" -> navigateToPage("settings");
            case "mail-changed" -> pagesChanged(PageChange.MAIL);
            default -> {
                navigateToPage("classroom");
                // Deferred so the classroom page built by navigateToPage exists before the action
                // runs; both panes may still be null, hence the checks.
                Platform.runLater(() -> {
                    if (classroomWorkspacePane != null) classroomWorkspacePane.runReminderAction(action);
                    if (importantReminders != null) importantReminders.refresh();
                });
            }
        }
    }

    private VBox todayPane() {
        DailyPlan plan = runtime.today();
        VBox body = new VBox(16);
        body.setId("today-page");
        body.getStyleClass().add("today-dashboard");
        // The notice is shown once: it is cleared as soon as it is read, so the next render of
        // this page drops the banner.
        String changeNotice = sourceChangeNotice;
        sourceChangeNotice = null;
        if (changeNotice != null) body.getChildren().add(statusBanner(changeNotice));
        Node sourceChange = sourceChangeCard(plan);
        if (sourceChange != null) body.getChildren().add(sourceChange);
        Node upcoming = upcomingDeadlines();
        if (upcoming != null) body.getChildren().add(upcoming);
        TitledPane detailsPane = new TitledPane("全部计划、待处理与更多信息",
                secondary("展开后加载待处理、完成记录和详细计划。"));
        detailsPane.setId("home-background-details");
        detailsPane.getStyleClass().add("progressive-disclosure");
        detailsPane.setExpanded(false);
        // Details are built at most once, either when the pane is first expanded or by the
        // deferred call below, whichever comes first.
        boolean[] loaded = {false};
        Runnable ensureDetails = () -> {
            if (loaded[0]) return;
            loaded[0] = true;
            detailsPane.setContent(todayDetails(plan));
        };
        detailsPane.expandedProperty().addListener((observable, before, expanded) ->
                _lambda$todayPane$76(ensureDetails, observable, before, expanded));
        body.getChildren().addAll(homeGateway(plan, detailsPane), detailsPane);
        // Loads the details after the visible cards are laid out, so the first paint of the page
        // does not wait on todayDetails.
        Platform.runLater(ensureDetails);
        return body;
    }

    /** Card for the latest unresolved source change, or null when there is none or it cannot be read. */
    private Node sourceChangeCard(DailyPlan plan) {
        AcademicChangeRepository.ChangeCard card;
        // A read failure hides the card rather than breaking the whole page.
        try { card = runtime.academicChanges().latestCard().orElse(null); }
        catch (RuntimeException unavailable) { return null; }
        // Already resolved changes get no card, so a change the student has answered does not
        // return.
        if (card == null || card.resolution().isPresent()) return null;
        AcademicChangeCardView.View view = AcademicChangeCardView.of(
                card, plan, runtime.academicProfile().academicZone());
        VBox box = new VBox(7);
        box.setId("source-change-card");
        box.getStyleClass().addAll("card",
                view.tone() == AcademicChangeCardView.Tone.DEGRADED
                        ? "source-change-incomplete" : "source-change-certain");
        Label headline = new Label(view.headline());
        headline.setId("source-change-headline");
        headline.setWrapText(true);
        headline.setMaxWidth(Double.MAX_VALUE);
        headline.getStyleClass().add("section-title");
        box.getChildren().add(headline);
        for (String fact : view.facts()) {
            box.getChildren().add(sourceChangeLine(fact));
        }
        box.getChildren().add(sourceChangeLine(view.impact()));
        if (view.nextStep() != null) {
            box.getChildren().add(sourceChangeLine("现在：" + view.nextStep()));
        }
        // Both buttons appear together when either action is allowed, even if only one of them is.
        if (view.canAccept() || view.canDismiss()) {
            Button accept = responsiveButton(view.acceptLabel());
            accept.setId("source-change-accept");
            accept.setOnAction(event -> _lambda$sourceChangeCard$77(card, event));
            Button dismiss = responsiveButton(view.dismissLabel());
            dismiss.setId("source-change-dismiss");
            dismiss.setOnAction(event -> _lambda$sourceChangeCard$78(card, event));
            box.getChildren().add(actionRow(accept, dismiss));
        }
        TitledPane evidence = new TitledPane("查看依据", sourceChangeEvidence(view));
        evidence.setId("source-change-evidence");
        evidence.setExpanded(false);
        evidence.getStyleClass().add("progressive-disclosure");
        box.getChildren().add(evidence);
        return box;
    }

    private static Node sourceChangeEvidence(AcademicChangeCardView.View view) {
        VBox lines = new VBox(5);
        for (String line : view.evidence()) lines.getChildren().add(sourceChangeLine(line));
        return lines;
    }

    private static Label sourceChangeLine(String text) {
        Label label = secondary(text);
        label.setWrapText(true);
        label.setMaxWidth(Double.MAX_VALUE);
        return label;
    }

    /** Section with the next three deadlines, or null when there are none or they cannot be read. */
    private Node upcomingDeadlines() {
        List<Assignment> due;
        // Any exception, not only runtime ones, hides the section instead of failing the page.
        try { due = nextUpcomingDeadlines(runtime.workspace().assignments(), 3); }
        catch (Exception unavailable) { return null; }
        if (due.isEmpty()) return null;
        VBox rows = new VBox(6);
        for (Assignment assignment : due) {
            rows.getChildren().add(sourceChangeLine(formatAcademicAndLocal(assignment.dueAt())
                    + " · " + assignment.title()));
        }
        VBox box = section("接下来", rows);
        box.setId("home-upcoming");
        return box;
    }

    static List<Assignment> nextUpcomingDeadlines(List<Assignment> assignments, int limit) {
        return StudentPresentationRules.nextUpcomingDeadlines(assignments, limit);
    }

    /**
     * Every outcome ends with a re-render of the today page, which shows the notice stored here
     * once.
     */
    private void resolveSourceChange(AcademicChangeRepository.ChangeCard card, String resolution) {
        AcademicChangeRepository.ResolutionResult result;
        try {
            result = runtime.academicChanges().resolveRevision(
                    card.revisionId(), resolution, Instant.now());
        } catch (RuntimeException failure) {
            // On failure nothing is resolved, and the notice tells the student so.
            sourceChangeNotice = "这次没有改动任何安排：来源状态读取失败，请稍后再试。";
            renderPage("today");
            return;
        }
        String s;
        String subject = card.title();
        s = switch (result.status()) {
            case APPLIED -> "已按来源时间调整：“" + subject + "”的时间已更新。";
            case RECORDED_ONLY -> "已记录来源信息：“" + subject + "”仍按你原来的时间。";
            case DISMISSED -> "已忽略这次变化：“" + subject + "”保持原样。";
            case STALE_CARD -> "这条变化已经过期，已为你重新读取最新状态。";
            case NOT_PENDING -> "这条变化此前已经处理过，已为你重新读取最新状态。";
            case NOT_FOUND -> "没有找到这条来源，已为你重新读取最新状态。";
            // Any other status falls back to a generic notice that asks the student to retry or
            // view the evidence.
            default -> "这条变化无法确认，已为你重新读取最新状态；可以稍后再试或查看依据。";
        };
        sourceChangeNotice = s;
        renderPage("today");
    }
}
