/*
 * Builds a JavaFX tutor panel that sends a question to runtime.askTutor on a background task,
 * together with page, course and material context read from suppliers at send time. Controls are
 * disabled while the call runs and re-enabled on the FX thread. That thread then shows either an
 * error in the status line or one card per answer segment. The answer area stays hidden and takes
 * no layout space until the first successful answer.
 */
package cn.norlator.student;

import cn.norlator.core.student.TutorAnswer;
import cn.norlator.core.student.TutorSegment;
import cn.norlator.core.student.TutorSupportKind;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/** Tutor surface for asking about the current scene. */
final class TutorWorkspacePane extends VBox {
	TutorWorkspacePane(StudentRuntime runtime,
			Supplier<String> pageKey,
			Supplier<String> courseId,
			Supplier<String> materialContext,
			boolean gradedByDefault) {
		setSpacing(10);
		setPadding(new Insets(14));
		getStyleClass().addAll("tutor-content", "tutor-workspace");

		Label title = new Label("Tutor");
		title.getStyleClass().add("section-title");
		Label hint = secondary("直接问当前内容；课堂上下文会自动带入。");
		hint.setWrapText(true);

		TextField question = new TextField();
		question.setPromptText("问当前课堂、资料、成绩或作业");
		CheckBox graded = new CheckBox("计分任务");
		graded.setSelected(gradedByDefault);
		Label status = secondary("简单问题简短回答，复杂问题完整讲清。");
		status.setWrapText(true);
		VBox answers = new VBox(8);
		ScrollPane answerScroll = new ScrollPane(answers);
		answerScroll.setFitToWidth(true);
		// Hidden and unmanaged, the empty scroll pane reserves no space until an answer arrives.
		answerScroll.setVisible(false);
		answerScroll.setManaged(false);
		VBox.setVgrow(answerScroll, Priority.ALWAYS);
		Button ask = new Button("发送");
		ask.getStyleClass().add("primary-button");

		// Shared by the send button and the Enter key in the text field.
		Runnable submit = () -> {
			String prompt = question.getText() == null ? "" : question.getText().strip();
			if (prompt.isBlank()) {
				status.setText("请先输入问题");
				question.requestFocus();
				return;
			}
			// The suppliers are read on each send so the current page and course are used, and
			// null or blank values fall back to fixed defaults.
			String page = safe(pageKey.get(), "today");
			String course = safe(courseId.get(), "course-inbox");
			String supporting = safe(materialContext.get(), "");
			boolean mustBeGraded = graded.isSelected();
			// Disabling the inputs blocks a second request while one is pending. The completion
			// handler re-enables them after both success and failure.
			setBusy(question, graded, ask, true);
			status.setText("正在结合当前内容回答…");
			// supplyAsync runs askTutor on the common fork-join pool, and Platform.runLater brings
			// the outcome back to the FX thread before any control is touched.
			CompletableFuture
					.supplyAsync(() -> runtime.askTutor(page, course, prompt, mustBeGraded, supporting))
					.whenComplete((answer, error) -> Platform.runLater(() -> {
						setBusy(question, graded, ask, false);
						if (error != null) {
							// Failures from supplyAsync arrive wrapped in CompletionException, so
							// the cause's message is shown. A missing or blank message is replaced
							// by a fixed settings hint.
							Throwable cause = error instanceof CompletionException
									&& error.getCause() != null ? error.getCause() : error;
							String reason = cause.getMessage();
							status.setText("Tutor 暂时不可用："
									+ (reason == null || reason.isBlank()
											? "请检查百炼设置后重试" : reason));
							return;
						}
						renderAnswer(answers, status, answer);
						answerScroll.setVisible(true);
						answerScroll.setManaged(true);
					}));
		};
		ask.setOnAction(event -> submit.run());
		question.setOnAction(event -> submit.run());

		HBox composer = new HBox(8, question, ask);
		HBox.setHgrow(question, Priority.ALWAYS);
		getChildren().addAll(title, hint, composer, graded, status, answerScroll);
	}

	private static void setBusy(TextField question, CheckBox graded, Button ask, boolean busy) {
		question.setDisable(busy);
		graded.setDisable(busy);
		ask.setDisable(busy);
	}

	private static void renderAnswer(VBox answers, Label status, TutorAnswer answer) {
		// Each answer replaces the previous one instead of stacking below it.
		answers.getChildren().clear();
		for (TutorSegment segment : answer.segments()) {
			Label kind = new Label(kindLabel(segment.kind()));
			kind.getStyleClass().add("field-label");
			Label sentence = new Label(segment.content().sentence());
			sentence.setWrapText(true);
			sentence.setMaxWidth(Double.MAX_VALUE);
			// A switch expression over an enum must cover every constant, so a new citation label
			// will not compile until it is mapped here. The same holds for kindLabel.
			String label = switch (segment.content().citation().label()) {
				case COURSE_REQUIREMENT -> "依据：课程原件";
				case AI_INFERENCE -> "依据：AI 解释";
				case EXTERNAL_SUPPLEMENT -> "依据：外部官方资料";
			};
			Label citation = secondary(label);
			VBox card = new VBox(5, kind, sentence, citation);
			card.getStyleClass().add("inset");
			answers.getChildren().add(card);
		}
		// The status line, which showed progress, now carries the answer's notice.
		status.setText(answer.safeNotice());
	}

	private static String kindLabel(TutorSupportKind kind) {
		return switch (kind) {
			case EXPLANATION -> "解释";
			case SOCRATIC_QUESTION -> "引导问题";
			case SCAFFOLD -> "解题思路";
			case DIFFERENT_EXAMPLE -> "换个例子";
			case CHECKLIST -> "检查清单";
			case TEST_SUGGESTION -> "练习建议";
			case DRAFT_FEEDBACK -> "草稿反馈";
			case SUBMIT_READY_ANSWER -> "完整答案";
		};
	}

	private static Label secondary(String text) {
		Label label = new Label(text);
		label.getStyleClass().add("secondary");
		return label;
	}

	private static String safe(String value, String fallback) {
		return value == null || value.isBlank() ? fallback : value;
	}
}
