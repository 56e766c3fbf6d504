package cn.norlator.student;
import cn.norlator.core.student.Course;
import cn.norlator.core.student.HomeworkTutorMode;
import cn.norlator.core.student.LearningAsset;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

public final class StudentApplication extends Application {
    private StudentRuntime runtime;
    private Node homeworkPage;
    private HomeworkTaskIntent homeworkIntent = HomeworkTaskIntent.UNDERSTAND_QUESTION;
    private Runnable homeworkIntentUiRefresh = () -> {
    };
    private Runnable homeworkSelectionRefresh = () -> {
    };
    private String activeTutorSession = "";
    private boolean activeTutorGraded = true;
    private List<String> tutorAttachmentAssetIds = List.of();
    private List<Path> tutorAttachmentImages = List.of();
    private String tutorAttemptAttachmentText = "";
    private List<String> tutorAttemptAttachmentAssetIds = List.of();
    private List<Path> tutorAttemptAttachmentImages = List.of();
    /**
     * Volatile because the selection is replaced as a whole record and may be read from outside
     * the FX thread. Replacing it always bumps the revision so a reader can tell a newer choice
     * from an older one.
     */
    private volatile StudySelection studySelection = new StudySelection("", List.of(), 0);

    /**
     * Null course id becomes "" and a null list becomes empty. The list is copied with
     * List.copyOf, so the record cannot be changed through the caller's list, and a null element
     * in it throws NullPointerException.
     */
    record StudySelection(String courseId, List<String> allowedAssetIds, long revision) {
        StudySelection {
            courseId = courseId == null ? "" : courseId;
            allowedAssetIds = allowedAssetIds == null ? List.of() : List.copyOf(allowedAssetIds);
        }
    }

    record HomeworkIntentCopy(
            String title,
            String description,
            String stepOneTitle,
            String stepOneDescription,
            String questionPrompt,
            String stepTwoTitle,
            String stepTwoDescription,
            String startButton
    ) {
    }

    private Node homeworkPane() {
        // The page is built once and cached. Later calls return the same tree, and
        // homeworkIntentUiRefresh and homeworkSelectionRefresh stay wired to these controls.
        if (homeworkPage != null) {
            return homeworkPage;
        }

        var course = new ComboBox<Course>();
        course.getItems().setAll(runtime.courses());
        course.setConverter(new StringConverter<>() {
            public String toString(Course value) {
                return value == null ? "" : "course-inbox".equals(value.id())
                        ? "暂不归类（直接开始即可）"
                        : value.title() + " · " + value.courseCode();
            }

            public Course fromString(String value) {
                return null;
            }
        });
        // The "course-inbox" entry is preferred as the default. Otherwise the first course is
        // used, or null when there are no courses, in which case the converter shows "".
        course.setValue(course.getItems().stream()
                .filter(item -> "course-inbox".equals(item.id()))
                .findFirst()
                .orElse(course.getItems().isEmpty() ? null : course.getItems().getFirst()));

        var modes = new ToggleGroup();
        var modeRow = new FlowPane(8, 8);
        var modeValues = new LinkedHashMap<RadioButton, HomeworkTutorMode>();
        for (var mode : visibleHomeworkTutorModes()) {
            var button = new RadioButton(mode.label());
            button.setToggleGroup(modes);
            button.setId("homework-mode-" + mode.name().toLowerCase(Locale.ROOT));
            modeValues.put(button, mode);
            modeRow.getChildren().add(button);
        }
        ((RadioButton) modeRow.getChildren().getFirst()).setSelected(true);

        var graded = new CheckBox("这是待交或计分作业");
        graded.setSelected(true);

        var question = fullWidth(new TextArea());
        question.setWrapText(true);
        question.setPrefRowCount(2);
        question.setPromptText("也可以直接粘贴题目，或补充“我不懂哪一步”……");

        var draft = fullWidth(new TextArea());
        draft.setWrapText(true);
        draft.setPrefRowCount(4);
        draft.setId("homework-draft");
        draft.setPromptText("完成初步学习后，把你的计算、文字或代码尝试粘贴到这里");
        var stage2Output = readonlyArea("");
        stage2Output.setPrefRowCount(adaptiveTextRows("", 4, 9, 48));
        stage2Output.setPromptText("题目或讲解会显示在这里");
        stage2Output.textProperty().addListener((obs, oldText, newText) -> {
            stage2Output.setPrefRowCount(adaptiveTextRows(newText, 4, 9, 48));
        });
        stage2Output.setId("homework-stage-2-output");
        var answer = readonlyArea("");
        answer.setPromptText("辅导内容会在这里按步骤显示");
        var commercialAnswer = new VBox(10);
        commercialAnswer.setId("homework-commercial-result");
        commercialAnswer.getStyleClass().add("homework-result-stack");
        Node answerView = answer;
        // In the modern UI the TextArea stays in place but hidden and unmanaged. It remains the
        // text source that copy, mistake saving and the follow-up state read, while the listener
        // re-renders its text into the card stack.
        if (runtime.modernLearningUi()) {
            answer.setManaged(false);
            answer.setVisible(false);
            renderCommercialHomeworkAnswer(commercialAnswer, "");
            answer.textProperty().addListener((obs, oldText, newText) -> renderCommercialHomeworkAnswer(commercialAnswer, newText));
            var resultContainer = new VBox(commercialAnswer);
            resultContainer.getStyleClass().add("homework-result-container");
            answerView = resultContainer;
        }
        answerView.setId("homework-stage-4-feedback");
        var sourceSectionState = secondary("添加资料后，可按实际页或段逐段使用。");
        var sharedSourceSummary = secondary("本次未绑定学习/复习资料；仍可在下方添加题目或附件。");
        sharedSourceSummary.setId("homework-shared-source-summary");
        sharedSourceSummary.setWrapText(true);
        // Single-element arrays let the lambdas below share mutable state. This flag marks changes
        // made by code (binding shared assets or setting the course) so the callbacks and the
        // course listener do not treat them as user edits.
        var applyingSharedSelection = new boolean[] { false };
        // The clear button is created after the attachment pane, but the pane's callback may
        // already run before then. The holder stays null until line 195, and the callback checks
        // for that.
        var clearSharedSourcesRef = new Button[] { null };
        var previousSourceSection = responsiveButton("上一段");
        previousSourceSection.setDisable(true);
        var nextSourceSection = responsiveButton("下一段");
        nextSourceSection.setDisable(true);
        var askThisSection = responsiveButton("问这一段");
        askThisSection.setDisable(true);
        var attachments = new HomeworkAttachmentPane(
                (file, courseId) -> runtime.importTutorAttachment(file, "", courseId),
                () -> selectedCourseId(course),
                attachment -> {
                    tutorAttachmentAssetIds = attachment.assetIds();
                    tutorAttachmentImages = attachment.visionImages();
                    // The attachment's bound assets are written back to the shared selection only
                    // when the user made the change on the selected course and the set actually
                    // differs. This stops a programmatic bind from echoing back and bumping the
                    // revision again.
                    if (!applyingSharedSelection[0]
                            && selectedCourseId(course).equals(studySelection.courseId())
                            && !attachment.boundAssetIds().equals(studySelection.allowedAssetIds())) {
                        try {
                            updateStudySelection(selectedCourseId(course), attachment.boundAssetIds());
                        } catch (IllegalArgumentException ignored) {
                            // If the runtime rejects the new asset set, the selection falls back
                            // to no assets for this course. The revision is still bumped so the
                            // change is visible.
                            studySelection = new StudySelection(
                                    selectedCourseId(course), List.of(), studySelection.revision() + 1);
                        }
                    }
                    sharedSourceSummary.setText(
                            attachment.boundAssetIds().isEmpty()
                                    ? "本次未绑定学习/复习资料；仍可在下方添加题目或附件。"
                                    : "本次沿用 " + attachment.boundAssetIds().size() + " 份已选课程资料；可逐份移除或清空。"
                    );
                    if (clearSharedSourcesRef[0] != null) {
                        clearSharedSourcesRef[0].setVisible(!attachment.boundAssetIds().isEmpty());
                        clearSharedSourcesRef[0].setManaged(!attachment.boundAssetIds().isEmpty());
                    }
                    refreshTutorSourceSections(
                            attachment, sourceSectionState, previousSourceSection, nextSourceSection, askThisSection);
                },
                runtime.commercialEdition());
        var attemptAttachments = new HomeworkAttachmentPane(
                (file, courseId) -> runtime.importTutorAttachment(file, "", courseId),
                () -> selectedCourseId(course),
                attempt -> {
                    tutorAttemptAttachmentText = attempt.text();
                    tutorAttemptAttachmentAssetIds = attempt.assetIds();
                    tutorAttemptAttachmentImages = attempt.visionImages();
                },
                runtime.commercialEdition(),
                "homework-attempt",
                "把你的答案、计算过程或代码材料拖到这里",
                "添加你的作答材料（可多选）");
        var state = statusBanner("选择现在要做的事，再给资料或题目。");
        var clearSharedSources = responsiveButton("清空沿用资料");
        clearSharedSourcesRef[0] = clearSharedSources;
        clearSharedSources.setId("homework-clear-shared-sources");
        clearSharedSources.setVisible(false);
        clearSharedSources.setManaged(false);
        clearSharedSources.setOnAction(event -> {
            // The flag is set around the unbind so the attachment callback skips its write-back.
            // The selection is then replaced once here, and finally clears the flag even if
            // binding throws.
            applyingSharedSelection[0] = true;
            try {
                attachments.bindExistingAssets(List.of());
            } finally {
                applyingSharedSelection[0] = false;
            }
            studySelection = new StudySelection(
                    selectedCourseId(course), List.of(), studySelection.revision() + 1);
            sharedSourceSummary.setText("本次未绑定学习/复习资料；仍可在下方添加题目或附件。");
        });
        var start = responsiveButton("开始处理");
        start.getStyleClass().add("primary-button");
        start.setId("homework-start");
        question.setId("homework-question");
        var check = responsiveButton("提交我的尝试并检查");
        var cancel = responsiveButton("取消生成");
        cancel.setDisable(true);
        var copy = responsiveButton("复制结果");
        var mistake = responsiveButton("保存为错题");
        var followUp = new TextField();
        followUp.setPromptText("哪里还没懂？可以追问这一步为什么这样做");
        followUp.setId("homework-follow-up-input");
        followUp.setDisable(true);
        var continueQuestion = responsiveButton("发送追问");
        continueQuestion.setDisable(true);
        continueQuestion.setId("homework-follow-up-send");
        var needHelp = responsiveButton("我不会，先帮我理解");
        // Moving to another source section starts a fresh tutoring round: the session id, outputs,
        // draft and follow-up are dropped, and graded returns to true.
        Runnable resetForSourceSection = () -> {
            activeTutorSession = "";
            stage2Output.clear();
            answer.clear();
            draft.clear();
            followUp.clear();
            activeTutorGraded = true;
            followUp.setDisable(true);
            continueQuestion.setDisable(true);
        };
        previousSourceSection.setOnAction(event -> {
            resetForSourceSection.run();
            // moveSection returns false when there is no section in that direction. In that case
            // the reset above has still happened, but the view is not refreshed.
            if (attachments.moveSection(-1)) {
                refreshTutorSourceSections(
                        attachments.currentSelection(), sourceSectionState,
                        previousSourceSection, nextSourceSection, askThisSection);
                askThisSection.setDisable(false);
            }
        });
        nextSourceSection.setOnAction(event -> {
            resetForSourceSection.run();
            if (attachments.moveSection(1)) {
                refreshTutorSourceSections(
                        attachments.currentSelection(), sourceSectionState,
                        previousSourceSection, nextSourceSection, askThisSection);
                askThisSection.setDisable(false);
            }
        });
        // Asking about a section goes through the same path as the start button, so intent, mode
        // and busy handling stay identical.
        askThisSection.setOnAction(event -> start.fire());
        Runnable begin = () -> runHomeworkTutor(course, modes, modeValues, question, draft, graded,
                stage2Output, answer, state, start, check, cancel, false, false, homeworkIntent);
        start.setOnAction(event -> begin.run());
        check.setOnAction(event -> runHomeworkTutor(course, modes, modeValues, question, draft, graded,
                stage2Output, answer, state, start, check, cancel, true, false, homeworkIntent));
        needHelp.setOnAction(event -> runHomeworkTutor(course, modes, modeValues, question, draft, graded,
                stage2Output, answer, state, start, check, cancel, false, true, homeworkIntent));
        cancel.setOnAction(event -> runtime.cancelHomeworkTutor(state::setText));
        copy.setOnAction(event -> {
            // Copies the tutoring answer when there is one; otherwise it copies the stage-two
            // text.
            javafx.scene.input.Clipboard.getSystemClipboard().setContent(
                    Map.of(javafx.scene.input.DataFormat.PLAIN_TEXT,
                            answer.getText().isBlank() ? stage2Output.getText() : answer.getText()));
            state.setText("已复制结果");
        });
        mistake.setOnAction(event -> runtime.saveHomeworkMistake(answer.getText(), question.getText(),
                course.getValue() == null ? "" : course.getValue().id(), draft.getText(), state::setText));
        var historyRows = new VBox(7);
        refreshTutorHistory(historyRows, course, answer, state);
        var history = new TitledPane("历史辅导", historyRows);
        history.setExpanded(false);
        history.setId("homework-history");

        var courseContext = formField("课程", course, "已自动选择，不对再改");
        courseContext.setId("homework-course-context");
        courseContext.setMinWidth(230);
        courseContext.setPrefWidth(250);
        courseContext.setMaxWidth(260);
        var tutoringContext = formField("怎么辅导", new VBox(7, modeRow, graded), "默认带你学会");
        tutoringContext.setId("homework-tutoring-context");
        tutoringContext.setMinWidth(230);
        tutoringContext.setPrefWidth(430);
        tutoringContext.setMaxWidth(520);
        var contextFields = new FlowPane(12, 8, courseContext, tutoringContext);
        contextFields.setId("homework-context-fields");
        contextFields.setPrefWrapLength(700);
        contextFields.setMaxWidth(Double.MAX_VALUE);
        var intentDescription = secondary("");
        intentDescription.setId("homework-intent-description");
        var context = section("", intentDescription, contextFields);
        context.setId("homework-context");
        // Relies on section() placing its title Label as the first child. Lines 393 and 399 depend
        // on the same layout.
        var intentTitle = (Label) context.getChildren().getFirst();
        intentTitle.setId("homework-intent-title");
        var attempt = section("3 回答", attemptAttachments, draft, actionRow(check, needHelp));
        attempt.setId("homework-attempt");
        continueQuestion.setOnAction(event -> {
            // Follow-ups are only offered for graded sessions. A practice session has to start
            // over with a new question.
            if (!activeTutorGraded) {
                state.setText("当前为练习辅导，请使用新问题开始下一轮。");
                continueQuestion.setDisable(true);
                return;
            }
            if (followUp.getText().isBlank()) {
                state.setText("先写下你的疑问，或补一步你的尝试。");
                followUp.requestFocus();
                return;
            }
            start.setDisable(true);
            check.setDisable(true);
            cancel.setDisable(false);
            continueQuestion.setDisable(true);
            state.setText("正在检查你的补充尝试……");
            answer.clear();
            // The shared asset ids are read once, before the async call. A selection change made
            // while the call runs does not affect this request.
            var sourceAssets = studySelection.allowedAssetIds();
            runtime.continueHomeworkTutor(activeTutorSession, followUp.getText(),
                            sourceAssets, tutorAttachmentImages)
                    .whenComplete((result, failure) -> Platform.runLater(() -> {
                        start.setDisable(false);
                        check.setDisable(false);
                        cancel.setDisable(true);
                        continueQuestion.setDisable(false);
                        if (failure != null) {
                            state.setText(Objects.toString(failure.getMessage(), "继续辅导失败"));
                        } else if (result.message().isPresent()) {
                            state.setText(result.message().orElse("继续辅导失败"));
                        } else {
                            answer.setText(result.answer());
                            followUp.clear();
                            state.setText("已生成后续指导");
                        }
                    }));
        });
        // The cancel button is visible only while it is enabled, and when hidden it takes no
        // layout space.
        cancel.visibleProperty().bind(cancel.disabledProperty().not());
        cancel.managedProperty().bind(cancel.visibleProperty());
        // Both attachment panes write the same buttons, so whichever pane changes its busy state
        // last decides their disabled state.
        attachments.busyProperty().addListener((ignored, old, busy) -> {
            start.setDisable(busy);
            check.setDisable(busy);
        });
        attemptAttachments.busyProperty().addListener((ignored, old, busy) -> {
            start.setDisable(busy);
            check.setDisable(busy);
        });
        // The course cannot change while either pane is importing, since imports are tied to the
        // selected course id.
        course.disableProperty().bind(attachments.busyProperty().or(attemptAttachments.busyProperty()));
        course.valueProperty().addListener((ignored, old, value) -> {
            attachments.clear();
            attemptAttachments.clear();
            tutorAttemptAttachmentText = "";
            tutorAttemptAttachmentAssetIds = List.of();
            tutorAttemptAttachmentImages = List.of();
            // When the course is set by the shared-selection refresh, the attachments are cleared
            // but the tutoring session and outputs are kept. The refresh then rebinds the shared
            // assets itself.
            if (applyingSharedSelection[0]) {
                return;
            }
            activeTutorSession = "";
            stage2Output.clear();
            answer.clear();
            followUp.clear();
            activeTutorGraded = true;
            followUp.setDisable(true);
            continueQuestion.setDisable(true);
            try {
                refreshTutorHistory(historyRows, course, answer, state);
            } catch (RuntimeException ex) {
                state.setText("历史记录刷新失败");
            }
            // old is null on the first selection, so no reset happens then. A real switch to a
            // different course drops the shared assets. If the runtime rejects that, the previous
            // selection is left unchanged.
            if (old != null
                    && !old.id().equals(course.getValue() == null ? "" : course.getValue().id())) {
                try {
                    updateStudySelection(selectedCourseId(course), List.of());
                } catch (IllegalArgumentException invalid) {
                    // Keep the current selection.
                }
            }
        });
        // The follow-up input opens only for a graded session that already has some output in
        // either stage-two or the answer area.
        ChangeListener<String> updateFollowUpState = (ignored, old, value) -> {
            var hasFirstResponse = !stage2Output.getText().isBlank() || !answer.getText().isBlank();
            followUp.setDisable(!activeTutorGraded || !hasFirstResponse);
            continueQuestion.setDisable(!activeTutorGraded || !hasFirstResponse);
        };
        stage2Output.textProperty().addListener(updateFollowUpState);
        answer.textProperty().addListener(updateFollowUpState);
        var resultActions = actionRow(copy, mistake);

        var steps = homeworkCoreSteps();
        var stepOneDescription = secondary("");
        stepOneDescription.setId("homework-step-1-description");
        var stepOne = section("", stepOneDescription,
                new HBox(10, sharedSourceSummary, clearSharedSources),
                attachments, sourceSectionState, actionRow(previousSourceSection, nextSourceSection, askThisSection), question, actionRow(start, cancel), state);
        stepOne.setId("homework-step-1");
        var stepOneTitle = (Label) stepOne.getChildren().getFirst();
        stepOneTitle.setId("homework-step-1-title");
        var stepTwoDescription = secondary("");
        stepTwoDescription.setId("homework-step-2-description");
        var stepTwo = section("", stepTwoDescription, stage2Output);
        stepTwo.setId("homework-step-2");
        var stepTwoTitle = (Label) stepTwo.getChildren().getFirst();
        stepTwoTitle.setId("homework-step-2-title");
        var page = new VBox(10,
                context,
                stepOne,
                stepTwo,
                attempt,
                section(steps.get(3), answerView, resultActions),
                section(steps.get(4), followUp, continueQuestion),
                history);
        page.setId("homework-simple-page");
        page.setMinHeight(Region.USE_PREF_SIZE);
        page.getStyleClass().add("homework-page");
        // Dropping files on either attachment pane imports them.
        attachments.installDropTarget(attachments);
        attemptAttachments.installDropTarget(attemptAttachments);

        // Tutoring and mistake review as sibling tabs.
        TabPane tabs = new TabPane();
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabs.setMinHeight(Region.USE_PREF_SIZE);
        tabs.setId("homework-tabs");
        tabs.getTabs().addAll(
                new Tab("辅导", page),
                new Tab("错题复习", mistakeReviewPane(course)));
        // Applies the wording for the current intent to the titles, descriptions, prompt and start
        // button. It runs once now and can be called again when the intent changes.
        homeworkIntentUiRefresh = () -> {
            var intentUi = homeworkIntentCopy(homeworkIntent);
            intentTitle.setText(intentUi.title());
            intentDescription.setText(intentUi.description());
            stepOneTitle.setText(intentUi.stepOneTitle());
            stepOneDescription.setText(intentUi.stepOneDescription());
            question.setPromptText(intentUi.questionPrompt());
            stepTwoTitle.setText(intentUi.stepTwoTitle());
            stepTwoDescription.setText(intentUi.stepTwoDescription());
            start.setText(intentUi.startButton());
        };
        homeworkIntentUiRefresh.run();
        homeworkSelectionRefresh = () -> {
            // The volatile field is read once so the whole refresh works from one consistent
            // snapshot, even if another writer replaces it meanwhile.
            var selectedStudy = studySelection;
            applyingSharedSelection[0] = true;
            try {
                // An empty selection only unbinds. The return still passes through finally, so the
                // flag is cleared.
                if (selectedStudy.allowedAssetIds().isEmpty()) {
                    attachments.bindExistingAssets(List.of());
                    sharedSourceSummary.setText("本次未绑定学习/复习资料；仍可在下方添加题目或附件。");
                    return;
                }
                List<LearningAsset> validated = runtime.validateStudySelection(
                        selectedStudy.courseId(), selectedStudy.allowedAssetIds());
                // The validated assets are used only if their course is still in the list.
                // Otherwise the exception goes to the invalid-selection branch below.
                var matchingCourse = course.getItems().stream()
                        .filter(item -> item.id().equals(selectedStudy.courseId()))
                        .findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("所选课程已不可用"));
                // The course is set only when it differs, which avoids firing the course listener
                // and clearing the attachments for no change.
                if (!matchingCourse.equals(course.getValue())) {
                    course.setValue(matchingCourse);
                }
                attachments.bindExistingAssets(validated.stream()
                        .map(asset -> runtime.existingTutorAttachment(selectedStudy.courseId(), asset.id()))
                        .toList());
                sharedSourceSummary.setText("本次沿用 " + validated.size() + " 份已选课程资料；可逐份移除或清空。");
            } catch (IllegalArgumentException invalid) {
                // A rejected selection is replaced by an empty one for the same course, with the
                // revision one above the snapshot, and the user is told to choose again.
                studySelection = new StudySelection(
                        selectedStudy.courseId(), List.of(), selectedStudy.revision() + 1);
                attachments.bindExistingAssets(List.of());
                sharedSourceSummary.setText("先前选择已失效，请回到学习/复习页重新选择。");
            } finally {
                applyingSharedSelection[0] = false;
            }
        };
        homeworkPage = tabs;
        return tabs;
    }

}
