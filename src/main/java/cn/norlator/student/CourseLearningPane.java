/*
 * Runs a study loop for the current course: it explains one point from the chosen learning
 * sources, poses one question, checks the student's answer, and can queue that question for
 * review. The owner passes in the course, the source selection and a source-lock callback, and the
 * pane reads them again at each use. start and submit each ask for confirmation, then run one
 * service call off the JavaFX thread and apply its result back on that thread through display.
 * courseChanged restores the newest saved session that can be resumed. The fields session and busy
 * are the shared state: each action checks them, and setBusy keeps the buttons and the source lock
 * in step with them.
 */
package cn.norlator.student;

import cn.norlator.core.student.Course;
import cn.norlator.core.student.LearningArtifactView;
import cn.norlator.core.student.ReviewRating;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;

final class CourseLearningPane extends VBox {
  private final StudentRuntime runtime;
  private final Supplier<String> course;
  private final Supplier<List<String>> sources;
  private final Consumer<Boolean> lockSources;
  private final TextField focus = new TextField();
  private final TextArea explanation = readOnly("讲解会出现在这里。");
  private final TextArea question = readOnly("先理解，再独立做一道题。");
  private final TextArea feedback = readOnly("");
  private final TextArea answer = new TextArea();
  private final TextArea evidence = readOnly("");
  private final Label status = new Label("讲解和作答记录保存在本机，可随时回来继续。AI 反馈不等于已经掌握。");
  private final Label selection = new Label();
  private final Button start = new Button("开始补懂"); private final Button submit = new Button("检查我的回答");
  private final Button review = new Button("明天再练一次");
  private final VBox learningContent = new VBox(12);
  private final VBox emptyState = new VBox(8);
  /**
   * session stays null until start, submit or a restore sets it; busy is true only while an async
   * request is in flight.
   */
  private CourseStudyService.LearningSession session; private boolean busy;

  CourseLearningPane(
      StudentRuntime runtime,
      Supplier<String> course,
      Supplier<List<String>> sources,
      Runnable chooseSources,
      Consumer<Boolean> lockSources) {
    super(12);
    this.runtime = runtime; this.course = course; this.sources = sources; this.lockSources = lockSources;
    setId("course-learning-loop");
    focus.setPromptText("哪里没听懂？可不填，先从一个核心知识点开始"); focus.setId("course-learning-focus");
    focus.setAccessibleText("本次学习疑点，可选"); selection.setWrapText(true); status.setWrapText(true);
    var change = new Button("打开资料管理"); change.setId("course-learning-empty-manage");
    change.setOnAction(event -> chooseSources.run());
    var emptyHint = new Label("先选择一份本课程资料，再补懂一个知识点。"); emptyHint.setWrapText(true);
    emptyState.getChildren().addAll(emptyHint, change); emptyState.getStyleClass().add("course-learning-empty");
    start.setId("course-learning-start"); start.getStyleClass().add("primary-button");
    start.setOnAction(event -> start()); explanation.setId("course-learning-explanation");
    question.setId("course-learning-question"); answer.setId("course-learning-answer");
    answer.setPromptText("写下你的答案或思路；没把握也可以先试一步。"); answer.setPrefRowCount(3);
    answer.setWrapText(true); submit.setId("course-learning-submit"); submit.setDisable(true);
    submit.setOnAction(event -> submit()); feedback.setId("course-learning-feedback");
    review.setOnAction(event -> {
      // Acts only on an answered session; the card is created and then rated AGAIN in that order,
      // and a failure in either step is reported through failed.
      if (session == null || !session.answered()) return;
      try {
        var card = runtime.mistakeReview().create(
            session.courseId(), displayText(session.question()), session.studentAnswer(),
            "课程自测：待复习核验", displayText(session.feedback()), true);
        runtime.mistakeReview().rate(card.id(), ReviewRating.AGAIN);
        review.setDisable(true); status.setText("已加入明天的错题复习，可在“作业辅导 → 错题复习”查看。");
      } catch (Exception failure) { failed(failure); }
    });
    var sourcePreview = new TitledPane("核对本次来源", evidence); sourcePreview.setExpanded(false);
    learningContent.getChildren().addAll(new Label("先补懂"), explanation, new Label("独立试一道题"),
        question, answer, submit, feedback, review, sourcePreview);
    // Hidden and unmanaged, so the learning area takes no layout space until display first shows
    // it.
    learningContent.setVisible(false); learningContent.setManaged(false);
    // Each area's height stays between its minimum and maximum row counts, using 48 characters per
    // row as the estimate.
    installAdaptiveRows(explanation, 3, 10, 48);
    installAdaptiveRows(question, 3, 8, 48);
    installAdaptiveRows(answer, 3, 9, 48);
    installAdaptiveRows(feedback, 3, 10, 48);
    getChildren().addAll(emptyState, focus, start, status, learningContent);
    // Re-check the shared source selection whenever the pane becomes visible.
    visibleProperty().addListener((observable, before, after) -> { if (after) refreshSelection(); });
  }

  void courseChanged() {
    // Ignored while a request runs; start and submit instead drop their result if the course has
    // changed by the time it arrives.
    if (busy) return;
    session = null; explanation.clear(); question.clear(); answer.clear(); feedback.clear();
    evidence.clear(); learningContent.setVisible(false); learningContent.setManaged(false);
    submit.setDisable(true); refreshSelection(); focus.clear();
    // Newest first; at equal times an answered session comes before its unanswered form.
    var ordered = runtime.courseStudy().history(course.get()).stream()
        .filter(artifact -> artifact.id().startsWith("learning-"))
        .sorted(Comparator.comparing(LearningArtifactView::createdAt).reversed()
            .thenComparing(artifact -> !artifact.id().startsWith("learning-answer-"))).toList();
    // Stops at the first artifact that restores. When restore throws, that artifact's text is
    // still shown and the loop moves on, so if every artifact fails, the last one tried stays
    // shown with the unavailable message.
    for (LearningArtifactView artifact : ordered) {
      try {
        var context = runtime.selectedLearningText(course.get(), artifact.sourceAssetIds());
        session = runtime.courseStudy().restore(artifact, context);
        display();
        status.setText("已恢复上次学习。你可以继续作答，也可以用选中的资料开始新的学习。");
        break;
      } catch (Exception unavailable) {
        // Keep the saved content readable even when the session cannot be resumed.
        explanation.setText(displayText(artifact.content()));
        status.setText("上次记录暂不能继续作答（来源不可用或小测未完成）。已保存内容仍可查看；请选择资料开始新的学习。");
      }
    }
  }

  void refreshSelection() {
    var selected = sources.get();
    // Titles follow the order of learningAssets, not the selection; a selected id with no matching
    // asset adds no name.
    var names = runtime.learningAssets().stream().filter(asset -> selected.contains(asset.id()))
        .map(asset -> asset.title()).collect(Collectors.joining("、"));
    selection.setText(selected.isEmpty() ? "先添加一份本课程资料。" : "本次选中：" + names);
    var noSource = selected.isEmpty(); emptyState.setVisible(noSource); emptyState.setManaged(noSource);
    // Start needs both an idle pane and at least one selected source.
    start.setDisable(busy || noSource);
  }

  private void start() {
    if (busy) return;
    refreshSelection(); // Ensure the first request uses the source set visible immediately above.
    // Copies the selection so that changes made after the click cannot alter the request's
    // sources.
    var courseId = course.get(); var selected = List.copyOf(sources.get()); String text; String topic; String preview;
    try {
      text = runtime.selectedLearningText(courseId, selected);
      topic = focus.getText().isBlank() ? "先补懂所选资料中最关键的一个知识点" : focus.getText().strip();
      var title = runtime.courses().stream().filter(value -> value.id().equals(courseId))
          .map(Course::title).findFirst().orElse("当前课程");
      preview = runtime.courseStudy().preview(title,
          runtime.studySelectionPreview(courseId, selected));
    } catch (Exception failure) { status.setText(failure.getMessage()); return; }
    if (!confirm("补懂并生成一道检测题", preview + "\n\n学习疑点：" + topic + "\n\n本次会生成讲解和一道题，使用两次云端请求。")) return;
    setBusy(true); status.setText("正在结合来源整理讲解与一道检测题…");
    // Checked exceptions are wrapped in CompletionException, and completion is handed back to the
    // JavaFX thread with Platform.runLater before any control is touched.
    CompletableFuture.supplyAsync(() -> {
      try { return runtime.courseStudy().startLearning(courseId, selected, text, topic, true); }
      catch (Exception failure) { throw new CompletionException(failure); }
    }).whenComplete((value, failure) -> Platform.runLater(() -> {
      setBusy(false);
      if (failure != null) { failed(failure); return; }
      // Busy is cleared first, so the pane unlocks even when a result for another course is
      // discarded.
      if (!courseId.equals(course.get())) return;
      session = value; display(); status.setText("讲解与题目已保存。先写出你的思路，再检查回答。");
    }));
  }

  private void submit() {
    if (busy || session == null) return;
    var answerText = answer.getText().strip();
    // Whitespace-only input counts as empty after strip.
    if (answerText.isEmpty()) { status.setText("先写下一点思路，再检查回答。"); answer.requestFocus(); return; }
    // The limit counts String length, meaning UTF-16 code units, after stripping.
    if (answerText.length() > 4000) { status.setText("本次回答请控制在 4000 字以内。"); return; }
    // Captures the session so that the confirmation text, the request and the course check all
    // refer to the same session.
    var current = session;
    if (!confirm("检查本次回答", current.sourceText() + "\n\n讲解：\n" + current.explanation()
        + "\n\n题目：\n" + current.question() + "\n\n我的回答：\n" + answerText)) return;
    setBusy(true); status.setText("正在核对你的思路与来源…");
    CompletableFuture.supplyAsync(() -> {
      try { return runtime.courseStudy().submitAnswer(current, answerText, true); }
      catch (Exception failure) { throw new CompletionException(failure); }
    }).whenComplete((value, failure) -> Platform.runLater(() -> {
      setBusy(false);
      if (failure != null) { failed(failure); return; }
      // Do not apply an older answer request after the user has changed course.
      if (!current.courseId().equals(course.get())) return;
      session = value; display(); status.setText("本次作答与 AI 反馈已保存。一次答对不代表长期掌握；可以修改思路后再试。");
    }));
  }

  private boolean confirm(String title, String preview) {
    // Strict local mode never lets a request be sent.
    if (runtime.strictLocalMode()) {
      status.setText("严格本地模式已开启，本次没有发送。"); return false;
    }
    var dialog = new Dialog<ButtonType>(); dialog.setTitle(title);
    // The dialog gets an owner window only once the pane is attached to a scene.
    if (getScene() != null) dialog.initOwner(getScene().getWindow());
    var ok = new ButtonType("确认发送", ButtonBar.ButtonData.OK_DONE);
    dialog.getDialogPane().getButtonTypes().addAll(ok, ButtonType.CANCEL);
    var view = readOnly(preview); view.setPrefRowCount(16);
    dialog.getDialogPane().setContent(view); dialog.getDialogPane().setPrefWidth(640);
    // True only when the confirm button closes the dialog; cancel or closing the window gives an
    // empty or non-matching result.
    return dialog.showAndWait().filter(ok::equals).isPresent();
  }

  private void display() {
    learningContent.setVisible(true); learningContent.setManaged(true);
    explanation.setText(displayText(session.explanation())); question.setText(displayText(session.question()));
    answer.setText(session.studentAnswer());
    feedback.setText(displayText(session.feedback())); evidence.setText(displayText(session.sourceText()));
    // Feedback and the review button appear only after an answer exists; submit stays disabled
    // while busy.
    submit.setDisable(busy); feedback.setVisible(session.answered()); feedback.setManaged(session.answered());
    review.setVisible(session.answered()); review.setManaged(session.answered());
    // Re-enabled on each display, so each new answer can be queued for review again.
    review.setDisable(false);
  }

  private String displayText(String text) {
    var displayed = text == null ? "" : text;
    // Turns each "[来源:id]" marker, written with an ASCII colon, into the asset's title written
    // with a full-width colon; for example an asset with id a1 and title T produces "[来源：T]". Ids
    // without a matching asset are left unchanged, and null text becomes "".
    for (var asset : runtime.learningAssets()) displayed = displayed.replace(
        "[来源:" + asset.id() + "]", "[来源：" + asset.title() + "]");
    return displayed;
  }

  private void setBusy(boolean value) {
    // Recomputes each control from the current selection and session rather than restoring earlier
    // states; submit stays disabled with no session even after busy ends.
    busy = value; start.setDisable(value || sources.get().isEmpty());
    submit.setDisable(value || session == null); answer.setEditable(!value);
    focus.setDisable(value); lockSources.accept(value);
  }

  private void failed(Throwable failure) {
    // Walks to the innermost cause, so the message is not hidden behind CompletionException
    // wrappers; a null message falls back to the generic reason.
    var cause = failure; while (cause.getCause() != null) cause = cause.getCause();
    var reason = cause.getMessage();
    status.setText("这次未完成：" + (reason == null ? "服务暂时不可用" : reason)
        + "。已显示的内容和你的输入仍保留；不会自动重发，请核对状态后再试。");
  }

  /**
   * The five-row height is only a starting size; installAdaptiveRows replaces it for the four
   * areas it is installed on.
   */
  private static TextArea readOnly(String text) {
    var view = new TextArea(text); view.setEditable(false); view.setWrapText(true);
    view.setPrefRowCount(5); return view;
  }

  /** Sizes the area's row count to its text and keeps it updated as the text changes. */
  private static void installAdaptiveRows(TextArea area, int minimum, int maximum, int charactersPerRow) {
    area.setPrefRowCount(StudentApplication.adaptiveTextRows(
        area.getText(), minimum, maximum, charactersPerRow));
    // Fires on every text change, including setText from display and clear from courseChanged, so
    // the height follows restored content as well as typing.
    area.textProperty().addListener((observable, before, value) ->
        area.setPrefRowCount(StudentApplication.adaptiveTextRows(
            value, minimum, maximum, charactersPerRow)));
  }
}
