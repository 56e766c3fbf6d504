package cn.norlator.student;
import cn.norlator.core.NavigationItem;
import cn.norlator.core.student.AgentProposal;
import cn.norlator.core.student.AgentProposalAction;
import cn.norlator.core.student.SprintPlanView;
import cn.norlator.core.student.StudentTask;
import cn.norlator.store.AcademicChangeRepository;
import cn.norlator.store.LearningLoopRepository;
import cn.norlator.store.RetentionRepository;
import cn.norlator.store.StudentDataRepository;
import cn.norlator.store.StudentWorkspaceRepository;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public final class StudentApplication extends Application {
    private StudentRuntime runtime;
    private VBox content;
    private String currentPage = "today";
    private Stage primaryStage;
    private Scene primaryScene;
    private VBox homeworkSubnavigation;
    private boolean offerBlackboardFirstUse;
    private ImportantRemindersPane importantReminders;
    private String lastProcessedReviewId;
    private String lastProcessedReviewTitle;

    /**
     * The boolean array is a mutable holder shared with lambdas that need to read the flag.
     */
    private void clearSharedSourceSelection(boolean[] applyingSharedSelection, HomeworkAttachmentPane attachments,
                                            ComboBox<Course> course, Label sharedSourceSummary, ActionEvent event) {
        // The flag is raised while the selection is cleared so listeners that watch the shared
        // selection can ignore these programmatic changes; finally always lowers it, even if a
        // step throws.
        applyingSharedSelection[0] = true;
        try {
            attachments.bindExistingAssets(List.of());
            updateStudySelection(selectedCourseId(course), List.of());
            sharedSourceSummary.setText("已清空沿用资料；本机原件仍保留。");
        } finally {
            applyingSharedSelection[0] = false;
        }
    }

    private void renderCommercialAnswerOnChange(VBox commercialAnswer, ObservableValue<? extends String> ignored,
                                                String before, String value) {
        renderCommercialHomeworkAnswer(commercialAnswer, value);
    }

    private static void adjustStage2OutputRows(TextArea stage2Output, ObservableValue<? extends String> ignored,
                                               String before, String value) {
        stage2Output.setPrefRowCount(adaptiveTextRows(value, 4, 9, 48));
    }

    private void onAgentDrawerToggle(ActionEvent e) { toggleAgentDrawer(); }

    private void askProposalFromQuestion(TextArea question, Label state, ActionEvent e) {
        try {
            // A blank question falls back to a default request rather than being rejected, unlike
            // askAgentQuestion.
            String request = question.getText().isBlank()
                    ? "安排下一项事务" : question.getText().strip();
            AgentProposalAction action =
                    runtime.academicAgent().inferProposalAction(request);
            AgentProposal proposal =
                    runtime.academicAgent().propose(action, request, "{}");
            state.setText(reviewAgentProposal(proposal));
        } catch (Exception failure) {
            state.setText(safeFailure(failure));
        }
    }

    private void askAgentQuestion(TextArea question, Label state, Button ask, Button propose, TextArea answer,
                                  ActionEvent e) {
        String prompt = question.getText().strip();
        if (prompt.isBlank()) {
            state.setText("请先输入问题。");
            return;
        }
        // Both buttons stay disabled until the reply arrives, so a second ask or propose cannot
        // overlap one in flight.
        ask.setDisable(true);
        propose.setDisable(true);
        state.setText("Agent 正在思考……");
        String existing = answer.getText();
        // A placeholder reply is shown at once; existing is kept so the final text can be rebuilt
        // from it rather than appended to whatever the area holds by then.
        answer.setText(existing + (existing.isBlank() ? "" : "\n\n")
                + "你：" + prompt + "\n\nAgent：正在回复……");
        question.clear();
        // Runs off the JavaFX thread; checked failures are wrapped in CompletionException so
        // whenComplete receives them as the failure argument instead of the prompt being lost.
        CompletableFuture.supplyAsync(() -> {
            try {
                return runtime.askPersonalAgent(prompt);
            } catch (Exception failure) {
                throw new CompletionException(failure);
            }
        }).whenComplete((result, failure) -> Platform.runLater(() -> {
            ask.setDisable(false);
            propose.setDisable(false);
            if (failure == null) {
                answer.setText(existing + (existing.isBlank() ? "" : "\n\n")
                        + "你：" + prompt + "\n\nAgent：" + result);
                state.setText("回答已保存 · 长期记忆 "
                        + runtime.academicAgent().memories().size() + " 条");
            } else {
                // On failure the transcript goes back to the text captured before the request and
                // the prompt is put back in the input box, so the question is not lost.
                answer.setText(existing);
                question.setText(prompt);
                state.setText(friendlyFailure(failure, "Agent 暂时无法回答，问题没有丢失。"));
            }
        }));
    }

    private void showPermissionSummary(ActionEvent e) {
        Alert dialog = new Alert(Alert.AlertType.INFORMATION,
                runtime.academicAgent().permissionSummary(),
                ButtonType.OK);
        dialog.setTitle("个人助理权限");
        dialog.setHeaderText("日常事务够用，敏感操作有边界");
        styleDialog(dialog);
        dialog.showAndWait();
    }

    private void showLongTermMemories(Label state, ActionEvent e) {
        List<LearningLoopRepository.AgentMemory> saved =
                runtime.academicAgent().memories();
        String details = saved.isEmpty()
                ? "还没有长期记忆。\n\n你可以对 Agent 说：记住：我更喜欢……"
                : saved.stream().map(item -> "• " + item.content())
                .collect(Collectors.joining("\n"));
        Alert dialog = new Alert(Alert.AlertType.CONFIRMATION,
                details + "\n\n选择“清除全部”会停止以后使用这些记忆，"
                        + "但不会删除普通对话。",
                new ButtonType("清除全部"), ButtonType.CLOSE);
        dialog.setTitle("Agent 长期记忆");
        dialog.setHeaderText("已保存 " + saved.size() + " 条");
        styleDialog(dialog);
        // The dialog is shown only when there are memories; with none the message is never
        // displayed and nothing is cleared.
        if (!saved.isEmpty()
                && "清除全部".equals(dialog.showAndWait()
                .orElse(ButtonType.CLOSE).getText())) {
            runtime.academicAgent().forgetAll();
            state.setText("长期记忆已清除；普通对话记录仍保留。");
        }
    }

    private static void generateWeeklyReport(Consumer<String> generate, ActionEvent e) {
        generate.accept("WEEKLY");
    }

    private static void generateDailyReport(Consumer<String> generate, ActionEvent e) {
        generate.accept("DAILY");
    }

    private void createExamSprint(ComboBox<Course> course, TextField title, DatePicker exam, Label output,
                                  ActionEvent e) {
        SprintPlanView plan = runtime.examSprint()
                .create(selectedCourseId(course), title.getText().isBlank()
                                ? "考试冲刺" : title.getText(), exam.getValue(),
                        runtime.mistakeReview().due(selectedCourseId(course)));
        output.setText("今日核心：" + plan.focusSummary()
                + ("ARCHIVED".equals(plan.status())
                ? "\n考试已结束，已转为只读总结。"
                : "\n其余内容会放入“接下来”。"));
    }

    private static void toggleDetailsPane(TitledPane detailsPane, ActionEvent event) {
        detailsPane.setExpanded(!detailsPane.isExpanded());
    }

    private void openClassroomPage(ActionEvent event) { renderPage("classroom"); }

    private void openMaterialsFromGateway(ActionEvent event) { openMaterialsManager(); }

    private void startFocusOrMaterials(StudentTask focus, boolean hasLearningAssets,
                                       Runnable openMaterials, ActionEvent event) {
        if (focus != null) {
            openTaskFlow(focus);
        } else if (hasLearningAssets) {
            openMaterials.run();
        } else {
            openMaterialsManager();
        }
    }

    private void setRetentionPinned(RetentionRepository.Review retentionReview, CheckBox pin,
                                    ActionEvent e) {
        runtime.pinRetention(retentionReview.assetId(), pin.isSelected());
    }

    private void createAssignmentFromToday(ActionEvent e) { createAssignment(); }

    private void undoCompletionAction(StudentDataRepository.RecentCompletion completion, ActionEvent e) {
        if (runtime.undoCompletion(completion.eventId())) renderPage("today");
    }

    private void openReviewSourceOnClick(StudentWorkspaceRepository.ReviewItem item, MouseEvent event) {
        // Clicks on buttons inside the row are skipped so the row handler does not also open the
        // detail when a button's own action runs.
        if (!insideButton(event.getTarget())) showReviewSourceDetail(item);
    }

    private void dismissTodayReview(StudentWorkspaceRepository.ReviewItem item, ActionEvent e) {
        runtime.dismissReview(item.id());
        pagesChanged(PageChange.MAIL);
        renderPage("today");
    }

    private void archiveTodayReview(StudentWorkspaceRepository.ReviewItem item, ActionEvent e) {
        runtime.archiveReview(item.id());
        pagesChanged(PageChange.MAIL);
        renderPage("today");
    }

    private void importReviewSourceAction(Button save, StudentWorkspaceRepository.ReviewItem item,
                                          ActionEvent e) {
        // The button stays disabled during the background import and is enabled again on either
        // outcome.
        save.setDisable(true);
        CompletableFuture.supplyAsync(() -> {
            try {
                return runtime.importReviewSource(item);
            } catch (Exception failure) {
                // Checked failures are wrapped so they reach whenComplete as its failure argument.
                throw new RuntimeException(failure);
            }
        }).whenComplete((count, failure) -> Platform.runLater(() -> {
            save.setDisable(false);
            if (failure == null) {
                pagesChanged(PageChange.MATERIALS);
                renderPage("today");
            } else {
                showError("来源保存失败", safeFailure(failure));
            }
        }));
    }

    private void processTodayReview(StudentWorkspaceRepository.ReviewItem item,
                                    ReviewCandidateChineseSummary.Presentation copy, ActionEvent e) {
        runtime.processReview(item.id());
        // The id and headline are kept so undoReviewAction can reverse this one action later.
        lastProcessedReviewId = item.id();
        lastProcessedReviewTitle = copy.headline();
        pagesChanged(PageChange.MAIL);
        renderPage("today");
    }

    private void showTodayReviewSource(StudentWorkspaceRepository.ReviewItem item, ActionEvent e) {
        showReviewSourceDetail(item);
    }

    private void openGradeOrAssignment(boolean gradePage, StudentWorkspaceRepository.ReviewItem item,
                                       ActionEvent e) {
        if (gradePage) navigateToPage("gpa-risk");
        else createAssignmentFromReview(item);
    }

    private void openMailPage(ActionEvent e) { navigateToPage("mail"); }

    private void undoReviewAction(ActionEvent e) {
        // The state is cleared only when the undo succeeds; a failed undo leaves the last action
        // undoable.
        if (runtime.undoReviewAction(lastProcessedReviewId)) {
            lastProcessedReviewId = null;
            lastProcessedReviewTitle = null;
            pagesChanged(PageChange.MAIL);
            renderPage("today");
        }
    }

    private void openHomeworkPage(ActionEvent event) { navigateToPage("homework"); }

    private void openMaterialsImport(ActionEvent event) {
        navigateToPage("course-materials");
        // The button is looked up on a later pulse so the page just rendered is in the scene
        // before the lookup; if it is absent nothing happens.
        Platform.runLater(() -> {
            Node action = content.lookup("#learning-material-import");
            if (action instanceof Button button) button.fire();
        });
    }

    private void openClassroomPageFromToday(ActionEvent event) { navigateToPage("classroom"); }

    private void dismissBlackboardOffer(ActionEvent event) {
        offerBlackboardFirstUse = false;
        renderPage("today");
    }

    private void openBlackboardBrowserOffer(ActionEvent event) {
        offerBlackboardFirstUse = false;
        // The nav button is looked up before re-rendering and fired afterward, so the offer is
        // gone from the page before the browser opens.
        Button nav = (Button) primaryScene.lookup("#nav-blackboard-browser");
        renderPage("today");
        if (nav != null) nav.fire();
    }

    private void dismissSourceChange(AcademicChangeRepository.ChangeCard card, ActionEvent event) {
        resolveSourceChange(card, "DISMISSED");
    }

    private void acceptSourceChange(AcademicChangeRepository.ChangeCard card, ActionEvent event) {
        resolveSourceChange(card, "ACCEPTED");
    }

    private static void ensureDetailsOnExpand(Runnable ensureDetails, ObservableValue<? extends Boolean> ignored,
                                              Boolean before, Boolean expanded) {
        if (expanded) ensureDetails.run();
    }

    private void openMailReviewOnClick(StudentWorkspaceRepository.ReviewItem item, MouseEvent event) {
        // Clicks on buttons inside the row are skipped so the row handler does not also open the
        // detail when a button's own action runs.
        if (!insideButton(event.getTarget())) showMailReviewDetail(item);
    }

    private void dismissMailReview(StudentWorkspaceRepository.ReviewItem item, ActionEvent e) {
        runtime.dismissReview(item.id());
        pagesChanged(PageChange.MAIL);
        renderPage("mail");
    }

    private void archiveMailReview(StudentWorkspaceRepository.ReviewItem item, ActionEvent e) {
        runtime.archiveReview(item.id());
        pagesChanged(PageChange.MAIL);
        renderPage("mail");
    }

    private void processMailReview(StudentWorkspaceRepository.ReviewItem item,
                                   ReviewCandidateChineseSummary.Presentation copy, ActionEvent e) {
        runtime.processReview(item.id());
        lastProcessedReviewId = item.id();
        lastProcessedReviewTitle = copy.headline();
        pagesChanged(PageChange.MAIL);
        renderPage("mail");
    }

    private void showMailReview(StudentWorkspaceRepository.ReviewItem item, ActionEvent e) {
        showMailReviewDetail(item);
    }

    private static void populateOnOpen(Runnable populate, ObservableValue<? extends Boolean> observable,
                                       Boolean before, Boolean open) {
        if (open) populate.run();
    }

    private void refreshMail(Button refresh, Label refreshState, ActionEvent e) {
        // The button stays disabled during the sync and is enabled again on either outcome.
        refresh.setDisable(true);
        refreshState.setText("正在读取已连接邮箱并整理邮件……");
        CompletableFuture.supplyAsync(() -> {
            try {
                return runtime.syncAllMail();
            } catch (Exception failure) {
                throw new RuntimeException(failure);
            }
        }).whenComplete((count, failure) -> Platform.runLater(() -> {
            refresh.setDisable(false);
            if (failure == null) {
                pagesChanged(PageChange.MAIL);
                // currentPage is set to mail so the re-render and later refreshes target the mail
                // page.
                currentPage = "mail";
                renderPage("mail");
            } else {
                refreshState.setText("检查失败：" + safeFailure(failure));
            }
        }));
    }

    private static void runRebuild(Runnable rebuild, ActionEvent e) { rebuild.run(); }

    private static void rebuildOnChange(Runnable rebuild, ObservableValue<? extends String> obs,
                                        String old, String value) {
        rebuild.run();
    }

    private void toggleAgentDrawerFromPage(ActionEvent ignored) { toggleAgentDrawer(); }

    private void openHomeworkShortcut(String intent, Button shortcut, ActionEvent event) {
        openHomeworkIntent(intent, shortcut);
    }

    private void showFeedback(ActionEvent event) { FeedbackDialog.show(runtime, primaryStage); }

    private void openSettingsFromNavigation(ActionEvent ignored) {
        setHomeworkNavigationExpanded(false);
        navigateToPage("settings");
    }

    private void openBlackboardBrowserFromNav(Button blackboardBrowser, ActionEvent ignored) {
        openDedicatedBlackboardBrowser(blackboardBrowser);
    }

    private void navigateFromHomework(NavigationItem item, ActionEvent ignored) {
        setHomeworkNavigationExpanded(false);
        navigateToPage(item.id());
    }

    private void toggleHomeworkNavigation(NavigationItem item, ActionEvent ignored) {
        // Visibility is read before navigating so the toggle uses the state the user saw, not the
        // state after the page changes.
        boolean expand = !homeworkSubnavigation.isVisible();
        navigateToPage(item.id());
        setHomeworkNavigationExpanded(expand);
    }

    private void openRemindersFromTopbar(ActionEvent event) { importantReminders.openReminders(); }

    private void openTutorFromTopbar(ActionEvent event) { importantReminders.openTutor(); }

    private void toggleAgentFromTopbar(ActionEvent event) { toggleAgentDrawer(); }

    private static void cancelOnDialogClose(Button cancelButton, DialogEvent event) {
        // The close request is consumed and routed through the cancel button, so closing the
        // dialog goes the same way as pressing cancel.
        event.consume();
        cancelButton.fire();
    }

    private static void cancelCommercialDownload(AtomicBoolean cancelled, Button cancelButton,
                                                 Label detail, ActionEvent event) {
        // The event is consumed so the dialog stays open; the flag only asks the running download
        // to stop, and the button is disabled so cancel is not sent twice.
        event.consume();
        cancelled.set(true);
        cancelButton.setDisable(true);
        detail.setText("正在取消下载；当前版本不会改变……");
    }

    private void failOnUiVerificationTimeout(Stage stage, ActionEvent event) {
        finishUiVerification(stage, new AssertionError("packaged UI verification timed out"));
    }

    private void hideToTrayOnClose(Stage stage, WindowEvent event) {
        // Consuming the close request keeps the application running; the window is only hidden and
        // a tray notice is shown.
        event.consume();
        stage.hide();
        notifyTray("学业助手仍在后台运行", "可从托盘打开、暂停同步或彻底退出。");
    }

    private void adaptShellOnWidth(ObservableValue<? extends Number> ignored, Number before, Number width) {
        adaptShell(width.doubleValue());
    }

    private void refreshScrollOnHeightChange(ObservableValue<? extends Bounds> ignored,
                                             Bounds before, Bounds after) {
        // Changes of half a pixel or less are ignored so rounding jitter during layout does not
        // keep re-running the scroll extent refresh.
        if (Math.abs(after.getHeight() - before.getHeight()) > 0.5) {
            refreshMainScrollExtentAfterLayout();
        }
    }

    private static void exitOnStartupFailure(ActionEvent event) { Platform.exit(); }

    private static void exitOnWindowClose(WindowEvent event) {
        // The event is consumed and Platform.exit ends the JavaFX application instead of only
        // closing this window.
        event.consume();
        Platform.exit();
    }

    @FunctionalInterface
    interface RuntimeFactory {
        StudentRuntime open(Path path) throws Exception;
    }
    enum PageChange {
        PLANNING, MAIL, MATERIALS, GPA, SETTINGS, BLACKBOARD
    }

    private record CachedPage(VBox root, Label featureStatus, Button agentToggleButton, VBox agentDrawer) {
    }

    record StudySelection(String courseId, List<String> allowedAssetIds, long revision) {
        /**
         * Normalises input: a null course becomes the empty string and a null asset list becomes
         * empty, and the list is copied into an immutable one.
         */
        StudySelection {
            courseId = courseId == null ? "" : courseId;
            allowedAssetIds = allowedAssetIds == null ? List.of() : List.copyOf(allowedAssetIds);
        }
    }

    /**
     * Tracks layout generations: only one job may be scheduled for the current
     * generation, and jobs for an older generation are rejected.
     */
    static final class ScrollLayoutGeneration {
        private long current;
        /**
         * -1 means nothing is scheduled; advance never yields a negative value, so it cannot clash
         * with a real generation.
         */
        private long scheduled = -1L;
        long advance() { return ++current; }
        long current() { return current; }
        boolean isCurrent(long generation) { return generation == current; }
        boolean schedule(long generation) {
            // Example: with current 3 and scheduled 3, schedule(3) is false; after advance() makes
            // current 4, schedule(3) is false and schedule(4) is true.
            if (!isCurrent(generation) || scheduled == generation) return false;
            scheduled = generation;
            return true;
        }
        /**
         * Returns whether the finished job is still for the current generation, so a caller can
         * drop results from a job that was overtaken by advance().
         */
        boolean finish(long generation) {
            if (scheduled == generation) scheduled = -1L;
            return isCurrent(generation);
        }
    }
    private enum HomeworkTaskIntent { EXPLAIN_MATERIAL, UNDERSTAND_QUESTION, PRACTICE_FROM_MATERIAL }
    record HomeworkIntentCopy(String title, String description, String stepOneTitle,
                              String stepOneDescription, String questionPrompt, String stepTwoTitle,
                              String stepTwoDescription, String startButton) {
    }

    record HomeworkResultSection(String title, String body) {
    }
}
