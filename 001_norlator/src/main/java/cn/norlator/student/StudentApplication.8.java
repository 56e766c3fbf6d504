package cn.norlator.student;
import cn.norlator.core.student.Course;
import cn.norlator.core.student.HomeworkTutorMode;
import cn.norlator.core.student.ReviewCardView;
import cn.norlator.core.student.ReviewRating;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public final class StudentApplication extends Application {
    private StudentRuntime runtime;
    private HomeworkTutorService homeworkTutor;
    private String activeTutorSession = "";
    private boolean activeTutorGraded = true;
    private String tutorAttachmentText = "";
    private List<String> tutorAttachmentAssetIds = List.of();
    private List<Path> tutorAttachmentImages = List.of();
    private List<TutorSourceSectioner.Section> tutorSourceSections = List.of();
    private int tutorSourceSectionIndex;
    private String tutorAttemptAttachmentText = "";
    private List<String> tutorAttemptAttachmentAssetIds = List.of();
    private List<Path> tutorAttemptAttachmentImages = List.of();
    private boolean tutorImportBusy;
    private boolean tutorAttemptImportBusy;
    private CompletableFuture<?> activeTutorRequest;
    private volatile StudySelection studySelection = new StudySelection("", List.of(), 0L);

    record StudySelection(String courseId, List<String> allowedAssetIds, long revision) {
        StudySelection {
            courseId = courseId == null ? "" : courseId;
            allowedAssetIds = allowedAssetIds == null ? List.of() : List.copyOf(allowedAssetIds);
        }
    }

    private Node mistakeReviewPane(ComboBox<Course> course) {
        VBox rows = new VBox(10);
        Label hint = secondary(
                "不会 / 模糊 / 掌握对应 1 / 3 / 7 天；连续掌握后扩展到 14 / 30 / 60 天。");
        // The rating buttons are built inside the refresh runnable and need to call it again; the
        // reference is filled once the runnable exists.
        AtomicReference<Runnable> refreshRef = new AtomicReference<>();
        Runnable refresh = () -> {
            rows.getChildren().clear();
            List<ReviewCardView> cards = runtime.mistakeReview().due(selectedCourseId(course));
            if (cards.isEmpty()) {
                rows.getChildren().add(secondary("今天没有到期错题。"));
                return;
            }
            for (ReviewCardView card : cards) {
                Label text = new Label(card.question()
                        + "\n误区：" + card.misconception()
                        + (card.solutionUnlocked()
                        ? "\n正确方法：" + card.correctMethod()
                        : "\n完整原解尚未解锁"));
                text.setWrapText(true);
                HBox.setHgrow(text, Priority.ALWAYS);
                FlowPane actions = actionRow();
                for (ReviewRating rating : ReviewRating.values()) {
                    String label = switch (rating) {
                        case AGAIN -> "不会";
                        case UNCERTAIN -> "模糊";
                        case MASTERED -> "掌握";
                    };
                    Button button = responsiveButton(label);
                    button.setOnAction(event -> _lambda$mistakeReviewPane$158(card, rating, refreshRef, event));
                    actions.getChildren().add(button);
                }
                VBox box = new VBox(8, text, actions);
                box.getStyleClass().add("inset");
                rows.getChildren().add(box);
            }
        };
        // Must be set before the first run so buttons created by that run can refresh the list.
        refreshRef.set(refresh);
        course.setOnAction(event -> _lambda$mistakeReviewPane$160(refresh, event));
        refresh.run();
        return new VBox(12, hint, rows);
    }

    private void refreshTutorSourceSections(HomeworkAttachmentPane.Selection selection, Label state,
            Button previous, Button next, Button ask) {
        ArrayList<TutorSourceSectioner.Section> sections = new ArrayList<>();
        for (String assetId : selection.assetIds()) {
            sections.addAll(TutorSourceSectioner.sections(assetId, runtime.learningAssetParts(assetId)));
        }
        // Rebuilding always returns to the first section, so a stale index cannot point past the
        // new list.
        tutorSourceSections = List.copyOf(sections);
        tutorSourceSectionIndex = 0;
        // With no sections, the whole selection text is used as a single preview; otherwise the
        // current section replaces it in showTutorSourceSection.
        if (tutorSourceSections.isEmpty()) {
            tutorAttachmentText = selection.text();
        }
        showTutorSourceSection(state, previous, next, ask);
    }

    private void showTutorSourceSection(Label state, Button previous, Button next, Button ask) {
        boolean empty = tutorSourceSections.isEmpty();
        if (!empty) {
            TutorSourceSectioner.Section section =
                    tutorSourceSections.get(tutorSourceSectionIndex);
            // The attachment text is only the current section with its locator, so a request sends
            // one page or paragraph, not the whole source.
            tutorAttachmentText = "【当前资料位置：" + section.locatorLabel()
                    + "】\n" + section.text();
            // The index is shown one-based; for example index 0 of 5 sections displays "1 / 5".
            state.setText("当前第 " + (tutorSourceSectionIndex + 1) + " / "
                    + tutorSourceSections.size() + " 段 · " + section.locatorLabel());
        } else if (tutorAttachmentText.isBlank()) {
            state.setText("添加资料后，可按实际页或段逐段使用。");
        } else {
            state.setText("当前资料只有一个可发送预览段。");
        }
        previous.setDisable(empty || tutorSourceSectionIndex == 0);
        // Next is disabled on the last section; with 5 sections that is index 4.
        next.setDisable(empty
                || tutorSourceSectionIndex >= tutorSourceSections.size() - 1);
        // Asking is allowed with no sections as long as there is a non-empty single preview text.
        ask.setDisable(empty && tutorAttachmentText.isBlank());
    }

    static int adaptiveTextRows(String text, int minimum, int maximum, int charactersPerRow) {
        return StudentPresentationRules.adaptiveTextRows(
                text, minimum, maximum, charactersPerRow);
    }

    static double adaptiveResultHeight(String text) {
        return StudentPresentationRules.adaptiveResultHeight(text);
    }

    private enum HomeworkTaskIntent {
        EXPLAIN_MATERIAL,
        UNDERSTAND_QUESTION,
        PRACTICE_FROM_MATERIAL
    }

    private void runHomeworkTutor(
            ComboBox<Course> course,
            ToggleGroup modes,
            Map<RadioButton, HomeworkTutorMode> modeValues,
            TextArea question,
            TextArea draft,
            CheckBox graded,
            TextArea stage2Output,
            TextArea answer,
            Label state,
            Button start,
            Button check,
            Button cancel,
            boolean checking,
            boolean helpCurrent,
            HomeworkTaskIntent intent) {
        // Requests are refused while either import is still reading, since the attachment fields
        // may not yet hold the finished values.
        if (tutorImportBusy || tutorAttemptImportBusy) {
            state.setText("文件还在读取，请稍等。");
            return;
        }
        // At most three distinct question or attempt images go to the vision path.
        List<Path> selectedImages = new ArrayList<>(tutorAttachmentImages);
        if (checking) {
            selectedImages.addAll(tutorAttemptAttachmentImages);
        }
        // Question images come before attempt images, so when both are present the attempt images
        // are the first to be cut by the limit of three.
        List<Path> visionImages = selectedImages.stream().distinct().limit(3).toList();
        String questionText;
        try {
            // A help request inside an existing session overrides the intent and uses a fixed
            // prompt; with no session it falls through to the intent branches.
            if (helpCurrent && !activeTutorSession.isBlank()) {
                questionText = "请基于当前辅导会话先解释必要概念和下一步提示，"
                        + "保留我继续作答的机会；不要给计分原题最终答案。";
            } else if (intent == HomeworkTaskIntent.EXPLAIN_MATERIAL) {
                // Explaining and practising need a source; text or at least one image is enough.
                if (tutorAttachmentText.isBlank() && tutorAttachmentImages.isEmpty()) {
                    throw new IllegalArgumentException("请先添加要讲解的资料");
                }
                questionText = "请仅基于本次预览中实际发送的当前页或当前段讲解："
                        + "先说明核心概念，再讲最需要理解的部分。"
                        + "不要假称已读取未发送的内容。";
            } else if (intent == HomeworkTaskIntent.PRACTICE_FROM_MATERIAL) {
                if (tutorAttachmentText.isBlank() && tutorAttachmentImages.isEmpty()) {
                    throw new IllegalArgumentException("请先添加用于出题的资料");
                }
                questionText = "请只根据我选择的资料生成一道明确练习题，"
                        + "给出作答要求，暂不展示答案。";
            } else {
                questionText = HomeworkTutorService.questionFrom(
                        question.getText(), tutorAttachmentText,
                        runtime.commercialEdition() && !tutorAttachmentImages.isEmpty());
            }
        } catch (IllegalArgumentException missing) {
            state.setText(missing.getMessage());
            question.requestFocus();
            return;
        }
        // Checked after the prompt is built but before prepare, so nothing is sent in strict local
        // mode.
        if (runtime.strictLocalMode()) {
            showError("严格本地模式已开启", "作业辅导需要云端推理；本次没有发送任何内容。");
            return;
        }
        // Help requests are always forced to LEARN; otherwise a toggle must be selected or the
        // mode lookup yields null.
        HomeworkTutorMode mode = helpCurrent
                ? HomeworkTutorMode.LEARN
                : modeValues.get((RadioButton) modes.getSelectedToggle());
        String attemptText = draft.getText().strip();
        // Extracted attempt text is appended after the typed draft, separated by a blank line only
        // when the draft is not empty.
        if (checking && !tutorAttemptAttachmentText.isBlank()) {
            attemptText += (attemptText.isBlank() ? "" : "\n\n")
                    + "【作答材料提取文字】\n" + tutorAttemptAttachmentText;
        }
        // An attempt counts if there is any text, typed or extracted, or at least one attempt
        // image.
        if (checking && attemptText.isBlank() && tutorAttemptAttachmentImages.isEmpty()) {
            state.setText("请填写你的尝试，或添加 PDF、Word、Excel、图片等作答材料。");
            draft.requestFocus();
            return;
        }
        HomeworkTutorService.PreparedRequest prepared;
        try {
            String generationQuestion = questionText;
            HomeworkTutorService.RequestKind kind = checking
                    ? HomeworkTutorService.RequestKind.FEEDBACK
                    : intent == HomeworkTaskIntent.EXPLAIN_MATERIAL
                    ? HomeworkTutorService.RequestKind.MATERIAL_EXPLANATION
                    : intent == HomeworkTaskIntent.PRACTICE_FROM_MATERIAL
                    ? HomeworkTutorService.RequestKind.PRACTICE_GENERATION
                    : HomeworkTutorService.RequestKind.GUIDANCE;
            // The heading template is added only for guidance or feedback, and for guidance only
            // when a question was typed or no source text is present.
            if (runtime.modernLearningUi()
                    && (kind == HomeworkTutorService.RequestKind.GUIDANCE
                    || kind == HomeworkTutorService.RequestKind.FEEDBACK)
                    && (!question.getText().isBlank()
                    || tutorAttachmentText.isBlank()
                    || checking)) {
                // The formatting requirement goes only into the request; the
                // visible question area keeps the student's own text.
                generationQuestion += "\n\n【结果呈现要求】请使用简洁中文并严格按以下标题组织："
                        + (checking
                        ? "【题目理解】【你的作答诊断】【逐步纠错】【参考解答】【易错点】【同类练习】"
                        : "【题目理解】【核心知识】【解题思路】【分步提示】【易错点】【下一步】")
                        + "。每部分避免重复；每个步骤说明怎么做和为什么。"
                        + "计分作业未提交尝试时仍不得给原题最终答案。";
            }
            // Checking and help-me-understand continue the current session.
            String preparedSession = !checking && !helpCurrent ? "" : activeTutorSession;
            // With a blank session a new one is started, so the source text is sent; a continued
            // session already carries it and gets no attachment text.
            String preparedAttachment = preparedSession.isBlank() ? tutorAttachmentText : "";
            // A new session is graded only for an understand-the-question request with the graded
            // box ticked; a continued session keeps the graded flag it was created with.
            boolean preparedGraded = preparedSession.isBlank()
                    ? intent == HomeworkTaskIntent.UNDERSTAND_QUESTION && graded.isSelected()
                    : activeTutorGraded;
            prepared = homeworkTutor.prepare(
                    selectedCourseId(course), mode, generationQuestion,
                    checking ? attemptText : "", preparedAttachment, preparedGraded,
                    preparedSession, false, kind);
        } catch (Exception failure) {
            state.setText(safeFailure(failure));
            return;
        }

        Dialog<ButtonType> confirm = new Dialog<>();
        confirm.setTitle("确认使用云端作业辅导");
        styleDialog(confirm);
        ButtonType send = new ButtonType("确认发送", ButtonBar.ButtonData.OK_DONE);
        confirm.getDialogPane().getButtonTypes().addAll(send, ButtonType.CANCEL);
        TextArea previewArea = readonlyArea(prepared.preview());
        previewArea.setPrefRowCount(14);
        Label uploadNotice = new Label(visionImages.isEmpty()
                ? "只发送下面显示的文字；不会上传原始附件或其他课程资料。"
                : "本次会上传 " + visionImages.size()
                + " 张所选题目或作答图片到学业助手服务器，"
                + "并转交视觉模型处理；不会发送其他附件或课程资料。");
        uploadNotice.setWrapText(true);
        confirm.getDialogPane()
                .setContent(new VBox(10, uploadNotice, previewArea));
        // Closing the dialog or choosing cancel sends nothing and leaves state unchanged.
        if (confirm.showAndWait().filter(send::equals).isEmpty()) {
            return;
        }
        // Snapshot taken after confirmation so the completion handler can compare it against the
        // selection at that time.
        StudySelection requestSelection = studySelection;
        String requestCourseId = selectedCourseId(course);
        // The session and graded flag become active on confirmation, before the response arrives,
        // so they stay set even if generation later fails.
        activeTutorSession = prepared.session().id();
        activeTutorGraded = prepared.declaredGraded();
        // Confirmed assets are attached to the session only after a successful,
        // still-current response.
        List<String> confirmedAssetIds = new ArrayList<>(tutorAttachmentAssetIds);
        if (checking) {
            confirmedAssetIds.addAll(tutorAttemptAttachmentAssetIds);
        }
        // Duplicates are removed so the same asset is not attached twice when it appears in both
        // lists.
        confirmedAssetIds = confirmedAssetIds.stream().distinct().toList();
        List<String> assetsToAttach = confirmedAssetIds;
        start.setDisable(true);
        check.setDisable(true);
        cancel.setDisable(false);
        state.setText("正在生成；可以随时取消……");
        activeTutorRequest = CompletableFuture.supplyAsync(() -> {
            try {
                return visionImages.isEmpty()
                        ? homeworkTutor.generate(prepared, true)
                        : homeworkTutor.generateWithImages(prepared, true, visionImages);
            } catch (Exception failure) {
                // Checked exceptions are wrapped so the future completes exceptionally and the
                // handler below sees the failure.
                throw new RuntimeException(failure);
            }
        }).whenComplete((result, error) -> Platform.runLater(() -> {
            // Buttons stay disabled if an import began while the request was running.
            start.setDisable(tutorImportBusy || tutorAttemptImportBusy);
            check.setDisable(tutorImportBusy || tutorAttemptImportBusy);
            cancel.setDisable(true);
            if (error != null) {
                // Trailing full stops or semicolons are stripped so the appended sentence does not
                // end up with doubled punctuation.
                String detail = safeFailure(error).strip()
                        .replaceFirst("[。；;]+$", "");
                state.setText("生成失败：" + detail
                        + "。题目和附件已保留，请按上面的提示处理。");
                return;
            }
            // The course and study selection are captured before sending; if either changed while
            // the request ran, the late result is dropped so it is not shown against the wrong
            // course or material.
            if (!requestCourseId.equals(selectedCourseId(course))
                    || !studySelectionCurrent(requestSelection)) {
                state.setText(
                        "课程或本次资料已变化，较早的生成结果未显示；"
                                + "请按当前选择重新开始。");
                return;
            }
            // Assets are attached to the session id in the result, and only here, after a
            // successful response that is still current.
            for (String assetId : assetsToAttach) {
                runtime.attachTutorAsset(result.session().id(), assetId);
            }
            if (checking) {
                answer.setText(result.answer());
            } else if (helpCurrent && !stage2Output.getText().isBlank()) {
                stage2Output.appendText("\n\n【先帮我理解】\n" + result.answer());
            } else {
                stage2Output.setText(result.answer());
            }
            state.setText(result.fullSolutionUnlocked()
                    ? "已检查你的尝试并解锁参考解答。"
                    : "第一阶段完成；现在请填写你的尝试。 ");
        }));
    }

}
