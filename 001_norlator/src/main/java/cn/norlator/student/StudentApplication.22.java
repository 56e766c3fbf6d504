package cn.norlator.student;
import cn.norlator.core.student.Assessment;
import cn.norlator.core.student.ConnectorPort;
import cn.norlator.core.student.Course;
import cn.norlator.core.student.LearningArtifactType;
import cn.norlator.core.student.LearningArtifactView;
import cn.norlator.core.student.LearningAsset;
import cn.norlator.core.student.ReviewCardView;
import cn.norlator.core.student.ReviewRating;
import cn.norlator.core.student.TutorSessionView;
import cn.norlator.store.StudentDataRepository;
import cn.norlator.store.StudentWorkspaceRepository;
import java.io.File;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * JavaFX entry point for the student workspace. The fields below hold tutor and import state
 * shared by many UI handlers, so they are read and written on the FX application thread.
 */
public final class StudentApplication extends Application {

    enum PageChange { PLANNING, MAIL, MATERIALS, GPA, SETTINGS, BLACKBOARD }

    private enum HomeworkTaskIntent { EXPLAIN_MATERIAL, UNDERSTAND_QUESTION, PRACTICE_FROM_MATERIAL }

    private StudentRuntime runtime;
    private Stage primaryStage;
    /**
     * New homework requests start in UNDERSTAND_QUESTION until selectHomeworkIntent changes it.
     */
    private HomeworkTaskIntent homeworkIntent = HomeworkTaskIntent.UNDERSTAND_QUESTION;
    /**
     * An empty string means no tutor session is open. Switching course resets it to empty.
     */
    private String activeTutorSession = "";
    /**
     * Starts as true and is set back to true whenever a session is reopened or the course changes,
     * so the graded-homework rules stay the default.
     */
    private boolean activeTutorGraded = true;
    private String tutorAttachmentText = "";
    private List<TutorSourceSectioner.Section> tutorSourceSections = List.of();
    private int tutorSourceSectionIndex;
    private boolean tutorImportBusy;
    private boolean tutorAttemptImportBusy;
    /**
     * Stays null until the first tutor request. Busy checks treat null or done as "no request in
     * flight".
     */
    private CompletableFuture<?> activeTutorRequest;
    private String learningAssetId = "";
    private void startPracticeFromSources(
            final Map<String, CheckBox> selectedSources,
            final Label studyRequestResult,
            final Runnable showSourceManager,
            final ComboBox<Course> studyCourse,
            final ActionEvent ignored) {
        // Keeps the iteration order of selectedSources, so the ids passed on follow that map's
        // order.
        final List<String> selectedIds = selectedSources.entrySet().stream()
                .filter(entry -> entry.getValue().isSelected())
                .map(Map.Entry::getKey)
                .toList();
        // With nothing ticked, the source manager opens instead of starting practice with no
        // material.
        if (selectedIds.isEmpty()) {
            studyRequestResult.setText("请先选择至少一份可用的本课程资料。");
            showSourceManager.run();
            return;
        }
        // updateStudySelection may reject the selection with IllegalArgumentException. Its message
        // is shown as is, and the page does not change.
        try {
            updateStudySelection(selectedCourseId(studyCourse), selectedIds);
            // The intent is set before navigating, so the homework page opens already in practice
            // mode.
            selectHomeworkIntent("practice");
            navigateToPage("homework");
            setHomeworkNavigationExpanded(true);
        } catch (IllegalArgumentException invalid) {
            studyRequestResult.setText(invalid.getMessage());
        }
    }

    private static void openSourceManagerAction(
            final Runnable showSourceManager, final ActionEvent event) {
        showSourceManager.run();
    }

    private static void refreshHistoryAction(
            final Runnable loadTutorHistoryView, final ActionEvent e) {
        loadTutorHistoryView.run();
    }

    private void generateArtifactAction(
            final ComboBox<Course> studyCourse,
            final Map<String, CheckBox> selectedSources,
            final TextField customArtifactTitle,
            final ComboBox<LearningArtifactType> artifactType,
            final TextArea studyRequestResult,
            final Button generateArtifact,
            final Runnable loadTutorHistoryView,
            final ActionEvent e) {
        runCourseStudyRequest(
                studyCourse,
                selectedSources,
                customArtifactTitle.getText(),
                artifactType.getValue(),
                studyRequestResult,
                generateArtifact,
                loadTutorHistoryView);
    }

    private void openArtifactAction(
            final LearningArtifactView saved, final ActionEvent e) {
        showLearningArtifact(saved);
    }

    private void askSourcesAction(
            final ComboBox<Course> studyCourse,
            final Map<String, CheckBox> selectedSources,
            final TextArea studyQuestion,
            final TextArea studyRequestResult,
            final Button askSources,
            final ActionEvent e) {
        runCourseStudyRequest(
                studyCourse,
                selectedSources,
                studyQuestion.getText(),
                null,
                studyRequestResult,
                askSources);
    }

    private static void runSearchAction(
            final Runnable runSearch, final ActionEvent e) {
        runSearch.run();
    }

    private static void runSearchShortcut(
            final Runnable runSearch, final ActionEvent e) {
        runSearch.run();
    }

    private void importMaterialAction(
            final ComboBox<Course> studyCourse,
            final Label importResult,
            final Button importButton,
            final Runnable refreshPane,
            final ActionEvent ignored) {
        final FileChooser chooser = new FileChooser();
        chooser.setTitle("选择资料：原件保真加密保存");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                "常见学业资料（邮件请从设置连接邮箱）",
                "*.pdf", "*.doc", "*.docx", "*.ppt", "*.pptx", "*.xls", "*.xlsx", "*.png", "*.jpg",
                "*.html", "*.ics", "*.zip", "*.wav", "*.m4a", "*.mp4", "*.txt", "*.md"));
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                "所有文件（未知格式将隔离）", "*.*"));
        // Returns null when the dialog is cancelled, and nothing is imported in that case.
        final File chosen = chooser.showOpenDialog(primaryStage);
        if (chosen == null) {
            return;
        }
        // Mail files are routed to the mail connector setup instead of being imported directly.
        if (isMailFile(chosen.toPath())) {
            openConnectorSetup(ConnectorPort.Kind.LOCAL_MAIL);
            return;
        }
        // The course id is read here, on the FX thread, before the async task starts. Changing the
        // course while the import runs does not move the file to a different course.
        final String importCourseId = selectedCourseId(studyCourse);
        importResult.setText("正在保存并整理资料…");
        importButton.setDisable(true);
        // importManualLearningAsset throws checked exceptions, which a Supplier cannot throw. They
        // are wrapped so they reach whenComplete as a failure.
        CompletableFuture.supplyAsync(() -> {
            try {
                return runtime.importManualLearningAsset(chosen.toPath(), importCourseId);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).whenComplete((imported, failure) -> Platform.runLater(() -> {
            importButton.setDisable(false);
            if (failure != null) {
                importResult.setText(safeFailure(failure));
            } else if (imported.scheduledEvents() > 0) {
                importResult.setText("已导入：" + imported.asset().title() + "；已同步 "
                        + imported.scheduledEvents()
                        + " 个固定日程，自动学习会避开这些时间");
            } else if (imported.scheduleReconciled()) {
                importResult.setText("已导入并同步课程表；当前没有需要占用的未来日程");
            } else if (imported.warningCount() > 0) {
                importResult.setText("原件已安全导入；课程表存在无法确认的内容，未覆盖已有日程");
            } else {
                importResult.setText("已导入：" + imported.asset().title());
            }
            // Only a successful import changes the current asset and marks the materials page as
            // changed. refreshPane runs in every case.
            if (failure == null) {
                learningAssetId = imported.asset().id();
                pagesChanged(PageChange.MATERIALS);
            }
            refreshPane.run();
        }));
    }

    private static void refreshOnAction(
            final Runnable refreshPane, final ActionEvent e) {
        refreshPane.run();
    }

    private static void refreshSummaryOnChange(
            final Runnable refreshSelectedSummary,
            final javafx.beans.value.ObservableValue<? extends Boolean> c,
            final Boolean o,
            final Boolean n) {
        refreshSelectedSummary.run();
    }

    private void openOriginalAction(
            final Label result, final LearningAsset asset, final ActionEvent e) {
        final Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "将创建最长保留一小时的受控临时解密副本并交给系统应用。\nSSD 无法保证物理擦除。是否继续？",
                ButtonType.OK, ButtonType.CANCEL);
        confirm.setTitle("确认打开原件");
        styleDialog(confirm);
        // Closing the dialog without a button counts as cancel, so a decrypted copy is only made
        // after an explicit OK.
        if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return;
        }
        try {
            result.setText(runtime.openAssetInSystem(asset.id(), true));
        } catch (final Exception failure) {
            showError("无法打开原件", safeFailure(failure));
        }
    }

    private void addCourseAction(
            final ComboBox<Course> studyCourse, final ActionEvent event) {
        final TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle("添加课程");
        dialog.setHeaderText("输入课程名称，例如：公司金融");
        styleDialog(dialog);
        // Blank input is ignored. The stripped name is used for both createCourse arguments.
        dialog.showAndWait().filter(value -> !value.isBlank()).ifPresent(value -> {
            try {
                final Course created = runtime.createCourse(value.strip(), value.strip());
                // The list is reloaded from the runtime before selecting, so the new course is one
                // of the items in the combo box.
                studyCourse.getItems().setAll(runtime.courses());
                studyCourse.getSelectionModel().select(created);
                pagesChanged(PageChange.MATERIALS);
            } catch (final Exception failure) {
                showError("课程未建立", safeFailure(failure));
            }
        });
    }

    private static void applyCandidateAction(
            final Runnable apply, final ActionEvent e) {
        apply.run();
    }

    private void showCreateGradingRuleAction(
            final ActionEvent e) {
        showCreateGradingRule();
    }

    private void showCreateCourseAction(
            final ActionEvent e) {
        showCreateCourse();
    }

    private void recordGradeAction(
            final StudentRuntime.GradingSnapshot grading,
            final Assessment selected,
            final ActionEvent e) {
        showRecordGrade(grading, selected);
    }

    private void customSnoozeAction(
            final ZonedDateTime now,
            final StudentWorkspaceRepository.ReviewItem item,
            final ZoneId zone,
            final ActionEvent e) {
        final Dialog<ButtonType> picker = new Dialog<>();
        picker.setTitle("自定义提醒时间");
        styleDialog(picker);
        picker.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // The dialog opens set to 09:00 the next day in the caller's zone.
        final DatePicker day = new DatePicker(now.toLocalDate().plusDays(1));
        final TextField time = new TextField("09:00");
        picker.getDialogPane().setContent(new VBox(8, new Label("日期"), day,
                new Label("时间（24 小时）"), time));
        // A time that is not HH:mm makes LocalTime.parse throw, and a cleared date gives a null
        // day. Both are caught below and shown as an invalid reminder time.
        if (picker.showAndWait().filter(ButtonType.OK::equals).isPresent()) {
            try {
                snoozeReview(item, day.getValue()
                        .atTime(LocalTime.parse(time.getText().strip()))
                        .atZone(zone).toInstant());
            } catch (final Exception failure) {
                showError("提醒时间无效", safeFailure(failure));
            }
        }
    }

    private void snoozeNextWeekAction(
            final StudentWorkspaceRepository.ReviewItem item,
            final ZonedDateTime nextWeek,
            final ActionEvent e) {
        snoozeReview(item, nextWeek.toInstant());
    }

    private void snoozeTomorrowAction(
            final StudentWorkspaceRepository.ReviewItem item,
            final ZonedDateTime tomorrow,
            final ActionEvent e) {
        snoozeReview(item, tomorrow.toInstant());
    }

    private void snoozeTonightAction(
            final StudentWorkspaceRepository.ReviewItem item,
            final ZonedDateTime finalTonight,
            final ActionEvent e) {
        snoozeReview(item, finalTonight.toInstant());
    }

    private void openTutorSessionAction(
            final TutorSessionView selected,
            final ComboBox<Course> tutorCourse,
            final Label tutorState,
            final TextArea tutorAnswer,
            final ActionEvent e) {
        // A history entry from another course is not opened. This keeps the session id and the
        // selected course consistent.
        if (!selected.courseId().equals(selectedCourseId(tutorCourse))) {
            tutorState.setText("这条辅导属于另一门课程，未切换当前会话。"); return;
        }
        final List<StudentDataRepository.TutorTurnView> turns = runtime.tutorTurns(selected.id());
        tutorAnswer.setText(turns.stream().map(turn -> ("USER".equals(turn.role())
                ? "你：" : "Tutor：") + turn.content())
                .collect(Collectors.joining("\n\n")));
        activeTutorSession = selected.id();
        // A reopened session is always treated as graded, whatever mode it was created in.
        activeTutorGraded = true;
        tutorState.setText("已打开历史辅导；按计分作业安全规则继续。");
    }

    private static void refreshMistakeAction(
            final Runnable showMistakeReview, final ActionEvent e) {
        showMistakeReview.run();
    }

    private void rateReviewCardAction(
            final ReviewCardView card,
            final ReviewRating rating,
            final AtomicReference<Runnable> showMistakeReview,
            final ActionEvent e) {
        runtime.mistakeReview().rate(card.id(), rating);
        showMistakeReview.get().run();
    }

    private static void updateFollowUpEnabled(
            final TextArea tutorStage2, final TextArea tutorAnswer,
            final TextField tutorFollowUp, final Button continueTutor,
            final javafx.beans.value.ObservableValue<? extends String> c,
            final String o, final String n) {
        // Follow-up stays enabled while either stage 2 or the answer has text. It is disabled only
        // when both are blank.
        final boolean noResult = tutorStage2.getText().isBlank()
                && tutorAnswer.getText().isBlank();
        tutorFollowUp.setDisable(noResult);
        continueTutor.setDisable(noResult);
    }

    private void onCourseChanged(
            final HomeworkAttachmentPane attachmentPane,
            final HomeworkAttachmentPane attemptAttachmentPane,
            final boolean[] syncingCourseSelection,
            final ComboBox<Course> tutorCourse,
            final TextArea tutorStage2, final TextArea tutorAnswer,
            final TextField tutorFollowUp, final Button continueTutor,
            final VBox tutorHistoryRows, final Label tutorState,
            final javafx.beans.value.ObservableValue<? extends Course> c,
            final Course old, final Course selected) {
        // Runs nothing on the first selection (old is null) or when the same course is chosen
        // again. Only a real switch clears the session, the attachments and the tutor output.
        if (old != null && !old.equals(selected)) {
            activeTutorSession = "";
            activeTutorGraded = true;
            attachmentPane.clearSelection();
            attemptAttachmentPane.clearSelection();
            // While the selection is being synced from elsewhere, the study selection is not
            // written back. This avoids a feedback loop between the two course pickers.
            if (!syncingCourseSelection[0]) {
                updateStudySelection(selectedCourseId(tutorCourse), List.of());
            }
            tutorStage2.clear();
            tutorAnswer.clear();
            tutorFollowUp.clear();
            tutorFollowUp.setDisable(true);
            continueTutor.setDisable(true);
            refreshTutorHistory(
                    tutorHistoryRows, tutorCourse, tutorAnswer, tutorState);
            tutorState.setText("已切换课程，请添加对应资料；先前导入的原件仍然保留。");
        }
    }

    private void syncAttemptImportBusy(
            final Button startTutor, final Button processError,
            final javafx.beans.value.ObservableValue<? extends Boolean> c,
            final Boolean o, final Boolean busy) {
        tutorAttemptImportBusy = busy;
        // The start button is disabled while either import is busy or a request is still running.
        // The field is updated first so that syncImportBusy sees the new value.
        startTutor.setDisable(busy || tutorImportBusy
                || activeTutorRequest != null && !activeTutorRequest.isDone());
        // Processing an error is allowed exactly when starting a tutor request is allowed.
        processError.setDisable(startTutor.isDisabled());
    }

    private void syncImportBusy(
            final Button startTutor, final Button processError,
            final javafx.beans.value.ObservableValue<? extends Boolean> c,
            final Boolean o, final Boolean busy) {
        tutorImportBusy = busy;
        // Mirrors syncAttemptImportBusy with the two busy flags reversed. Both must keep the same
        // condition.
        startTutor.setDisable(busy || tutorAttemptImportBusy
                || activeTutorRequest != null && !activeTutorRequest.isDone());
        processError.setDisable(startTutor.isDisabled());
    }

    private void followUpAction(
            final ComboBox<Course> tutorCourse,
            final TextField tutorFollowUp, final TextArea tutorAnswer,
            final Label tutorState, final Button startTutor,
            final Button processError, final Button cancelRequest,
            final Button continueTutor, final ActionEvent e) {
        runHomeworkFollowUp(tutorCourse, tutorFollowUp, tutorAnswer,
                tutorState, startTutor, processError, cancelRequest, continueTutor);
    }

    private void saveMistakeAction(
            final TextArea tutorAnswer, final Label tutorState,
            final TextArea tutorQuestion,
            final ComboBox<Course> tutorCourse,
            final TextArea tutorStage1, final ActionEvent e) {
        if (tutorAnswer.getText().isBlank()) {
            tutorState.setText("完成一次辅导后才能保存错题。"); return;
        }
        // With an empty question box, the attachment text is used as the question instead.
        String questionText = tutorQuestion.getText().isBlank()
                ? tutorAttachmentText : tutorQuestion.getText().strip();
        // The question is capped at 10,000 UTF-16 chars. For example, a 12,000-char attachment is
        // saved as its first 10,000.
        questionText = questionText.substring(0, Math.min(10_000, questionText.length()));
        runtime.saveTutorMisconception(
                selectedCourseId(tutorCourse),
                questionText + "\n" + tutorStage1.getText().strip());
        // The last argument is true only when stage 1 has text.
        runtime.mistakeReview().create(selectedCourseId(tutorCourse),
                questionText, tutorStage1.getText().strip(),
                "根据本次辅导待复习", tutorAnswer.getText().strip(),
                !tutorStage1.getText().isBlank());
        tutorState.setText("已保存为错题，今天进入复习。");
    }

    private static void copyAnswerAction(
            final TextArea tutorAnswer, final TextArea tutorStage2,
            final Label tutorState, final ActionEvent e) {
        // Copies the final answer when there is one, and otherwise the stage 2 text. Nothing is
        // copied if both are blank.
        final String selected = tutorAnswer.getText().isBlank()
                ? tutorStage2.getText() : tutorAnswer.getText();
        if (!selected.isBlank()) {
            Clipboard.getSystemClipboard().setContent(
                    java.util.Map.of(DataFormat.PLAIN_TEXT, selected));
            tutorState.setText("辅导内容已复制。");
        }
    }

    private void cancelGenerationAction(
            final Label tutorState, final ActionEvent e) {
        if (activeTutorRequest != null) {
            // On a CompletableFuture, cancel completes it exceptionally and does not interrupt
            // work that is already running. The message is shown even when no request exists.
            activeTutorRequest.cancel(true);
        }
        tutorState.setText("已取消本次生成；题目和附件仍保存在本机。");
    }

    private void startUnderstandingTutor(
            final ComboBox<Course> tutorCourse,
            final ToggleGroup answerMode,
            final Map modeValues,
            final TextArea tutorQuestion,
            final TextArea tutorAttempt,
            final CheckBox tutorScored,
            final TextArea tutorStage1,
            final TextArea tutorAnswer,
            final Label tutorState,
            final Button startTutor,
            final Button processError,
            final Button cancelRequest,
            final ActionEvent e) {
        // Understanding mode always uses UNDERSTAND_QUESTION, with the two flags set opposite to
        // startTutorWithHomeworkIntent.
        runHomeworkTutor(
                tutorCourse, answerMode, modeValues, tutorQuestion, tutorAttempt,
                tutorScored, tutorStage1, tutorAnswer, tutorState, startTutor,
                processError, cancelRequest, false, true,
                HomeworkTaskIntent.UNDERSTAND_QUESTION);
    }

    private void startTutorWithHomeworkIntent(
            final ComboBox<Course> tutorCourse,
            final ToggleGroup answerMode,
            final Map modeValues,
            final TextArea tutorQuestion,
            final TextArea tutorAttempt,
            final CheckBox tutorScored,
            final TextArea tutorStage1,
            final TextArea tutorAnswer,
            final Label tutorState,
            final Button startTutor,
            final Button processError,
            final Button cancelRequest,
            final ActionEvent e) {
        // Uses whatever intent is currently selected in homeworkIntent.
        runHomeworkTutor(
                tutorCourse, answerMode, modeValues, tutorQuestion, tutorAttempt,
                tutorScored, tutorStage1, tutorAnswer, tutorState, startTutor,
                processError, cancelRequest, true, false, homeworkIntent);
    }

    private static void beginAction(
            final Runnable begin, final ActionEvent e) {
        begin.run();
    }

    private void explainFirstAction(
            final Button beginTutor, final ActionEvent e) {
        // The intent must be set before fire(), because the begin handler reads homeworkIntent.
        selectHomeworkIntent("explain");
        beginTutor.fire();
    }

    private void nextSourceSectionAction(
            final Runnable onSourceSectionChange,
            final Label tutorSourceSection,
            final Button previousSourceSection,
            final Button nextSourceSection,
            final Button askCurrentSection,
            final ActionEvent e) {
        // Runs before the index moves, so the callback still sees the section being left.
        onSourceSectionChange.run();
        // Clamps at the last section, so pressing next on the final section keeps it selected.
        tutorSourceSectionIndex = Math.min(
                tutorSourceSections.size() - 1, tutorSourceSectionIndex + 1);
        showTutorSourceSection(tutorSourceSection,
                previousSourceSection, nextSourceSection, askCurrentSection);
    }

    private void previousSourceSectionAction(
            final Runnable onSourceSectionChange,
            final Label tutorSourceSection,
            final Button previousSourceSection,
            final Button nextSourceSection,
            final Button askCurrentSection,
            final ActionEvent e) {
        onSourceSectionChange.run();
        // Clamps at zero, so pressing previous on the first section keeps it selected.
        tutorSourceSectionIndex = Math.max(0, tutorSourceSectionIndex - 1);
        showTutorSourceSection(tutorSourceSection,
                previousSourceSection, nextSourceSection, askCurrentSection);
    }
}
