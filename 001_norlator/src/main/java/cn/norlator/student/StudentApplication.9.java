package cn.norlator.student;
import cn.norlator.core.student.Course;
import cn.norlator.core.student.HomeworkTutorMode;
import cn.norlator.core.student.TutorSessionView;
import cn.norlator.store.StudentWorkspaceRepository;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

public final class StudentApplication extends Application {
  private StudentRuntime runtime;
  private String currentPage = "today";
  private HomeworkTutorService homeworkTutor;
  private String activeTutorSession = "";
  private boolean activeTutorGraded = true;
  private boolean tutorImportBusy;
  private boolean tutorAttemptImportBusy;
  private CompletableFuture<?> activeTutorRequest;

  enum PageChange { PLANNING, MAIL, MATERIALS, GPA, SETTINGS, BLACKBOARD }

  private enum HomeworkTaskIntent { EXPLAIN_MATERIAL, UNDERSTAND_QUESTION, PRACTICE_FROM_MATERIAL }

  record HomeworkIntentCopy(
      String title,
      String description,
      String stepOneTitle,
      String stepOneDescription,
      String questionPrompt,
      String stepTwoTitle,
      String stepTwoDescription,
      String startButton) {}

  private void runHomeworkFollowUp(
      ComboBox<Course> course,
      TextField followUp,
      TextArea answer,
      Label state,
      Button start,
      Button check,
      Button cancel,
      Button sendButton) {
    final HomeworkTutorService.PreparedRequest prepared;
    // An IllegalArgumentException from preparation is a validation message for the user; focus
    // returns to the follow-up field and no dialog is shown.
    try {
      prepared = homeworkTutor.prepareFollowUp(
          selectedCourseId(course), activeTutorSession, followUp.getText(), activeTutorGraded);
    } catch (IllegalArgumentException failure) {
      state.setText(failure.getMessage());
      followUp.requestFocus();
      return;
    }
    Dialog<ButtonType> confirm = new Dialog<>();
    confirm.setTitle("确认发送本次追问");
    styleDialog(confirm);
    ButtonType send = new ButtonType("确认发送", ButtonBar.ButtonData.OK_DONE);
    confirm.getDialogPane().getButtonTypes().addAll(send, ButtonType.CANCEL);
    confirm.getDialogPane().setContent(new VBox(10,
        secondary("会发送当前追问和回答所需的本次辅导上下文，不会发送其他课程内容。"),
        readonlyArea(prepared.preview())));
    // Closing the dialog or pressing cancel yields an empty or non-send result; either way nothing
    // is sent.
    if (confirm.showAndWait().filter(send::equals).isEmpty()) return;
    // The question is captured before the async call so the appended transcript shows what was
    // sent even if the field changes meanwhile.
    String asked = followUp.getText().strip();
    start.setDisable(true); check.setDisable(true); sendButton.setDisable(true);
    cancel.setDisable(false);
    state.setText("正在回答追问……");
    // The request runs off the FX thread; completion hops back with Platform.runLater because the
    // controls can only be touched there. Checked exceptions from generate are wrapped so the
    // future completes exceptionally.
    activeTutorRequest = CompletableFuture
        .supplyAsync(() -> {
          try { return homeworkTutor.generate(prepared, true); }
          catch (Exception failure) { throw new RuntimeException(failure); }
        })
        .whenComplete((result, failure) -> Platform.runLater(() -> {
          // Start and check stay disabled while either import is still busy, so finishing a
          // follow-up does not re-enable them early.
          start.setDisable(tutorImportBusy || tutorAttemptImportBusy);
          check.setDisable(tutorImportBusy || tutorAttemptImportBusy);
          cancel.setDisable(true); sendButton.setDisable(false);
          if (failure != null) {
            state.setText("追问失败：" + safeFailure(failure));
            return;
          }
          answer.setText(answer.getText().strip()
              + "\n\n【追问】\n" + asked
              + "\n\n【回答】\n" + result.answer());
          followUp.clear();
          state.setText("追问已加入当前辅导。");
        }));
  }

  private static HomeworkIntentCopy homeworkIntentCopy(HomeworkTaskIntent intent) {
    return switch (intent) {
      case EXPLAIN_MATERIAL -> new HomeworkIntentCopy(
          "讲懂这份资料",
          "选择资料和具体章节，先按页段讲解，再用一道小题检查是否理解。",
          "1 选择资料或章节",
          "添加资料并选定当前页段；也可以补充最想讲懂的概念。",
          "补充想重点讲懂的章节、概念或疑点……",
          "2 分段讲解",
          "先讲清当前发送的页段，再给一道小题检查理解；不会假称读完未发送内容。",
          "开始分段讲解");
      case UNDERSTAND_QUESTION -> new HomeworkIntentCopy(
          "帮我弄懂一道题",
          "给出题目和已有尝试，先拆解解题思路，再由你回答并获得批改。",
          "1 给题目或尝试",
          "粘贴题目或添加附件；有尝试时一并写出，系统会保留你的作答空间。",
          "粘贴题目，并说明卡在哪一步；也可以补充已有尝试……",
          "2 拆解思路",
          "先讲清题意、核心知识和分步提示；计分作业不会直接代做。",
          "开始拆解思路");
      case PRACTICE_FROM_MATERIAL -> new HomeworkIntentCopy(
          "根据资料出题练习",
          "选择资料和练习范围，生成一道题；你回答后再批改和解惑。",
          "1 选择资料或范围",
          "添加资料并指定章节、题型或难度；只使用本次选中的范围。",
          "补充题型、难度、章节范围或练习目标……",
          "2 生成题目",
          "只根据所选资料生成一道明确练习题，暂不展示答案。",
          "生成练习题");
    };
  }

  static List<HomeworkTutorMode> visibleHomeworkTutorModes() {
    return StudentPresentationRules.visibleHomeworkTutorModes();
  }

  static List<String> homeworkCoreSteps() { return StudentPresentationRules.homeworkCoreSteps(); }

  private void refreshTutorHistory(VBox rows, ComboBox<Course> course, TextArea answer, Label state) {
    rows.getChildren().clear();
    List<TutorSessionView> sessions = homeworkTutor.history();
    sessions = sessions.stream()
        .filter(session -> session.courseId().equals(selectedCourseId(course)))
        .toList();
    // Only sessions for the currently selected course are listed; with no course selected that
    // means the course-inbox id.
    if (sessions.isEmpty()) rows.getChildren().add(secondary("还没有辅导记录。")); else for (var session : sessions) {
      Button open = responsiveButton(session.title() + " · " + session.phase().label());
      open.setOnAction(event -> _lambda$refreshTutorHistory$169(session, course, state, answer, event));
      rows.getChildren().add(open);
    }
  }

  private static String selectedCourseId(ComboBox<Course> course) {
    // A null selection is treated as the course-inbox course rather than rejected.
    return course.getValue() == null ? "course-inbox" : course.getValue().id();
  }

  private void createAssignment() {
    Dialog<ButtonType> dialog = new Dialog<>(); dialog.setTitle("新建作业"); styleDialog(dialog);
    dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
    TextField title = new TextField(); title.setPromptText("作业标题");
    DatePicker date = new DatePicker(LocalDate.now().plusDays(1));
    TextField time = new TextField("23:59"); time.setPromptText("HH:mm");
    TextArea instructions = new TextArea(); instructions.setPromptText("题面或说明（图片/PDF 等请随后作为附件导入）"); instructions.setPrefRowCount(3);
    TextArea rubric = new TextArea(); rubric.setPromptText("Rubric"); rubric.setPrefRowCount(3);
    TextField requirements = new TextField(); requirements.setPromptText("提交要求");
    CheckBox graded = new CheckBox("计分作业"); graded.setSelected(true);
    VBox form = new VBox(9, title,
        secondary("截止时间按学校时区 " + runtime.academicProfile().academicZone().getId() + " 解释"),
        new HBox(8, date, time), instructions, rubric, requirements, graded);
    form.setPadding(new Insets(10));
    dialog.getDialogPane().setContent(form);
    Optional<ButtonType> result = dialog.showAndWait();
    // Closing the dialog yields an empty result and counts as cancel.
    if (result.isEmpty() || result.get() != ButtonType.OK) return;
    try {
      // An empty or malformed time, or a missing date, throws here and is shown as an error
      // instead of creating the assignment.
      LocalTime parsed = LocalTime.parse(time.getText().strip());
      // The entered date and time are read in the academic zone, not the machine zone, matching
      // the hint shown in the form; e.g. 23:59 there becomes the Instant of that wall time in that
      // zone.
      Instant due = date.getValue().atTime(parsed).atZone(runtime.academicProfile().academicZone()).toInstant();
      runtime.createAssignment(title.getText(), due, instructions.getText(), rubric.getText(), requirements.getText(), graded.isSelected());
      renderPage("today");
    } catch (Exception failure) { showError("作业信息无效", safeFailure(failure)); }
  }

  private void addSnoozeOptions(MenuButton button, StudentWorkspaceRepository.ReviewItem item) {
    // Snooze times use the living zone, while due dates use the academic zone.
    ZoneId zone = runtime.planningPreferences().livingZone();
    ZonedDateTime now = Instant.now().atZone(zone);
    ZonedDateTime tonight = now.withHour(20).withMinute(0).withSecond(0).withNano(0);
    // Once 20:00 has passed, "tonight" means two hours from now.
    if (!tonight.isAfter(now)) tonight = now.plusHours(2);
    // Tomorrow and next week are both 09:00 local in the living zone, computed from today's date
    // regardless of the current hour.
    ZonedDateTime tomorrow = now.toLocalDate().plusDays(1).atTime(9, 0).atZone(zone);
    ZonedDateTime nextWeek = now.toLocalDate().plusWeeks(1).atTime(9, 0).atZone(zone);
    MenuItem tonightItem = new MenuItem("今晚");
    ZonedDateTime finalTonight = tonight;
    tonightItem.setOnAction(event -> _lambda$addSnoozeOptions$170(item, finalTonight, event));
    MenuItem tomorrowItem = new MenuItem("明天");
    tomorrowItem.setOnAction(event -> _lambda$addSnoozeOptions$171(item, tomorrow, event));
    MenuItem nextWeekItem = new MenuItem("下周");
    nextWeekItem.setOnAction(event -> _lambda$addSnoozeOptions$172(item, nextWeek, event));
    MenuItem custom = new MenuItem("自定义…");
    custom.setOnAction(event -> _lambda$addSnoozeOptions$173(now, item, zone, event));
    button.getItems().setAll(tonightItem, tomorrowItem, nextWeekItem, custom);
    stylePopupMenu(button);
  }

  private static void stylePopupMenu(MenuButton button) {
    String style = "-fx-font-family: 'Microsoft YaHei UI'; -fx-font-size: 16px;";
    button.setStyle(style);
    button.getItems().forEach(item -> item.setStyle(style));
    // Styles are reapplied on every show because the item list can be replaced after this call,
    // and new items would otherwise lack the font.
    button.setOnShowing(event -> button.getItems().forEach(item -> item.setStyle(style)));
  }

  private void snoozeReview(StudentWorkspaceRepository.ReviewItem item, Instant until) {
    try { runtime.snoozeReview(item.id(), until); pagesChanged(PageChange.MAIL);
      // The mail page is re-rendered only when it is the current page; otherwise the view goes to
      // today.
      renderPage("mail".equals(currentPage) ? "mail" : "today"); }
    catch (Exception failure) { showError("无法稍后提醒", safeFailure(failure)); }
  }

  private void createAssignmentFromReview(StudentWorkspaceRepository.ReviewItem item) {
    ReviewTaskCandidateService.Candidate candidate =
        new ReviewTaskCandidateService().analyze(item, runtime.academicProfile().academicZone(), Instant.now());
    Optional<StudentWorkspaceRepository.LinkedMessageAssignment> linked = runtime.linkedMessageAssignment(item.id());
    Dialog<ButtonType> dialog = new Dialog<>();
    dialog.setTitle("核对并建立真实事项"); styleDialog(dialog);
    ButtonType confirm = new ButtonType(linked.isPresent() ? "确认变化并更新计划" : "建立并自动规划",
        ButtonBar.ButtonData.OK_DONE);
    dialog.getDialogPane().getButtonTypes().addAll(confirm, ButtonType.CANCEL);
    TextField title = new TextField(linked.map(StudentWorkspaceRepository.LinkedMessageAssignment::title)
        .orElse(candidate.title()));
    ComboBox<Course> course = new ComboBox<>();
    course.getItems().addAll(runtime.courses());
    course.setConverter(new StringConverter<>() {
      @Override public String toString(Course value) {
        return value == null ? "" : value.courseCode() + " · " + value.title();
      }
      @Override public Course fromString(String value) { return null; }
    });
    // Course codes are matched after removing everything but ASCII letters and digits, ignoring
    // case, so a hint "CS101" matches a code written "cs-101". With a blank hint or no match, the
    // course-inbox entry is used, or null if it is absent.
    Course selected = course.getItems().stream()
        .filter(value -> !candidate.courseHint().isBlank()
            && value.courseCode().replaceAll("[^A-Za-z0-9]", "").equalsIgnoreCase(candidate.courseHint()))
        .findFirst().orElseGet(() -> course.getItems().stream()
            .filter(value -> value.id().equals("course-inbox")).findFirst().orElse(null));
    // An existing link overrides the hint, but falls back to the hinted course when the linked
    // course id is no longer among the listed courses.
    if (linked.isPresent()) {
      selected = course.getItems().stream().filter(value -> value.id().equals(linked.get().courseId()))
          .findFirst().orElse(selected);
    }
    course.setValue(selected);
    course.setDisable(linked.isPresent());
    // Date and time start empty when the message gave none, so the user must enter them; the
    // receive time is never used as a due date.
    DatePicker date = new DatePicker(candidate.dueDate().orElse(null));
    TextField time = new TextField(candidate.dueTime().map(LocalTime::toString).orElse(""));
    time.setPromptText("HH:mm，必须核对");
    CheckBox graded = new CheckBox("计分事项");
    graded.setSelected(linked.map(StudentWorkspaceRepository.LinkedMessageAssignment::graded)
        .orElse(candidate.graded()));
    graded.setDisable(linked.isPresent());
    // The evidence text explains where the suggested due date came from, so the user can verify it
    // before confirming.
    Label evidence = secondary(candidate.evidence() + "；软件不会把邮件接收时间冒充截止时间。");
    evidence.setWrapText(true);
    Label linkage = linked.map(value -> warningBanner("该消息已关联现有事项："
        + value.title() + "\n原截止：" + formatAcademicAndLocal(value.dueAt())
        + "\n确认后将更新原事项，并重新计算学习计划，不会新建重复作业。")).orElse(null);
    VBox content = new VBox(9);
    if (linkage != null) content.getChildren().add(linkage);
    content.getChildren().addAll(new Label("标题"), title, new Label("课程"), course,
        new Label("截止时间（" + runtime.academicProfile().academicZone().getId() + "）"),
        new HBox(8, date, time), graded, evidence);
    content.setPadding(new Insets(10));
    dialog.getDialogPane().setContent(content);
    Node ok = dialog.getDialogPane().lookupButton(confirm);
    // Confirm stays disabled until title, date, time and course are all present; the time text is
    // only parsed after confirmation, so a malformed time like "9pm" reaches the catch block and
    // is reported instead of blocking the button.
    ok.disableProperty().bind(title.textProperty().isEmpty().or(date.valueProperty().isNull())
        .or(time.textProperty().isEmpty()).or(course.valueProperty().isNull()));
    if (dialog.showAndWait().orElse(ButtonType.CANCEL) != confirm) return;
    try {
      LocalTime dueTime = LocalTime.parse(time.getText().strip());
      Instant due = date.getValue().atTime(dueTime)
          .atZone(runtime.academicProfile().academicZone()).toInstant();
      if (linked.isPresent()) {
        runtime.updateLinkedMessageAssignment(item, title.getText().strip(), due);
      } else {
        // A linked message keeps its original course and graded flag (both controls are disabled),
        // so only the title and due instant are passed on; the update replaces the existing
        // assignment instead of creating a duplicate.
        runtime.acceptReviewAsAssignment(item, course.getValue().id(), title.getText().strip(),
            due, graded.isSelected());
      }
      pagesChanged(PageChange.MAIL); renderPage("today");
    } catch (Exception failure) { showError("无法建立事项", safeFailure(failure)); }
  }

}
