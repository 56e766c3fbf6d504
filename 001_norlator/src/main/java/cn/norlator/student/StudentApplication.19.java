package cn.norlator.student;

import cn.norlator.infrastructure.migration.LegacyDemoMigrationService;
import cn.norlator.store.StudentWorkspaceRepository;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public final class StudentApplication extends Application {
  private StudentRuntime runtime;
  private Stage primaryStage;

  enum PageChange {
    PLANNING,
    MAIL,
    MATERIALS,
    GPA,
    SETTINGS,
    BLACKBOARD
  }

  private void askDetailQuestion(TextArea detailQuestion, Button askDetail, Label detailAnswer,
      StudentWorkspaceRepository.ReviewItem item, ActionEvent event) {
    String question = detailQuestion.getText().strip();
    if (question.isBlank()) {
      detailQuestion.requestFocus();
      return;
    }
    Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION, "回答细节问题需要把当前邮件正文和你的问题发送到学习服务。"
        + "原始邮件文件和附件不会上传。\n\n是否继续？", ButtonType.OK, ButtonType.CANCEL);
    confirmation.setTitle("追问这封邮件");
    confirmation.setHeaderText("根据当前邮件原文回答");
    styleDialog(confirmation);
    // Closing the dialog or pressing Cancel both yield a non-OK result, so only an explicit OK
    // continues.
    if (confirmation.showAndWait().filter(ButtonType.OK::equals).isEmpty()) {
      return;
    }
    // The button stays disabled until the async answer completes, so only one question per button
    // runs at a time.
    askDetail.setDisable(true);
    detailAnswer.setVisible(true);
    detailAnswer.setManaged(true);
    detailAnswer.setText("正在根据当前邮件查找依据……");
    CompletableFuture.supplyAsync(() -> {
      try {
        return runtime.answerMailQuestion(item, question);
      } catch (Exception failure) {
        // Checked exceptions cannot escape the supplier; wrapping lets whenComplete receive them
        // as the failure argument.
        throw new RuntimeException(failure);
      }
    }).whenComplete((answer, failure) -> Platform.runLater(() -> {
      askDetail.setDisable(false);
      detailAnswer.setText(failure == null ? answer : "暂时无法回答：" + safeFailure(failure));
    }));
  }


  private static void copyReplyDraft(TextArea replyDraft, Label replyStatus, ActionEvent e) {
    if (replyDraft.getText().isBlank()) {
      replyStatus.setText("当前没有可复制的草稿。");
      return;
    }
    ClipboardContent clip = new ClipboardContent();
    clip.putString(replyDraft.getText());
    Clipboard.getSystemClipboard().setContent(clip);
    replyStatus.setText("草稿已复制；请粘贴到邮箱并在发送前检查收件人和内容。");
  }


  private void saveReplyDraft(ComboBox replyLanguage, StudentWorkspaceRepository.ReviewItem item,
      TextArea replyIntent, TextArea replyDraft, TextArea replyCheckZh, Label replyStatus, ActionEvent e) {
    try {
      // Typed editor text takes precedence over the selected item; an empty field falls back to
      // the selection and then to "English". generateReplyDraft uses the same order.
      String target = replyLanguage.getEditor().getText().strip();
      if (target.isBlank() && replyLanguage.getValue() != null) {
        target = ((String) replyLanguage.getValue()).strip();
      }
      if (target.isBlank()) {
        target = "English";
      }
      runtime.saveMailReplyDraft(item, target, replyIntent.getText(), replyDraft.getText(),
          replyCheckZh.getText());
      replyStatus.setText("草稿已明文保存在本机，尚未发送。");
    } catch (Exception failure) {
      replyStatus.setText("草稿保存失败：" + safeFailure(failure));
    }
  }


  private void generateReplyDraft(TextArea replyIntent, Label replyStatus, ComboBox replyLanguage,
      Button generateReply, StudentWorkspaceRepository.ReviewItem item, TextArea replyDraft,
      TextArea replyCheckZh, ActionEvent e) {
    String intent = replyIntent.getText().strip();
    if (intent.isBlank()) {
      replyStatus.setText("请先用任意语言说明你想怎么回复。");
      replyIntent.requestFocus();
      return;
    }
    Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION, "生成草稿需要把当前邮件正文和你的回复要求发送到学习服务。"
        + "原始邮件文件和附件不会上传。\n\n是否继续？", ButtonType.OK, ButtonType.CANCEL);
    confirmation.setTitle("生成邮件回复草稿");
    confirmation.setHeaderText("请确认本次云端处理");
    styleDialog(confirmation);
    if (confirmation.showAndWait().filter(ButtonType.OK::equals).isEmpty()) {
      return;
    }
    String target = replyLanguage.getEditor().getText().strip();
    if (target.isBlank() && replyLanguage.getValue() != null) {
      target = ((String) replyLanguage.getValue()).strip();
    }
    if (target.isBlank()) {
      target = "English";
    }
    // The lambda below needs an effectively final copy because target is reassigned above.
    final String requestedLanguage = target;
    generateReply.setDisable(true);
    replyStatus.setText("正在理解来信并生成 " + target + " 正式回复……");
    CompletableFuture.supplyAsync(() -> {
      try {
        return runtime.generateMailReplyDraft(item, intent, requestedLanguage);
      } catch (Exception error) {
        throw new RuntimeException(error);
      }
    }).whenComplete((draft, failure) -> Platform.runLater(() -> {
      generateReply.setDisable(false);
      if (failure == null) {
        replyDraft.setText(draft.body());
        replyCheckZh.setText(draft.verificationChinese());
        replyStatus.setText("草稿已生成并明文保存在本机；请检查后复制到邮箱发送。");
      } else {
        replyStatus.setText("草稿生成失败：" + safeFailure(failure));
      }
    }));
  }


  private void translateMailWithCloud(Label bodyStatus, ComboBox targetLanguage, Button cloudTranslate,
      TextArea translated, TextArea english, ActionEvent e) {
    // Strict local mode is checked before the confirmation dialog, so no upload prompt is ever
    // shown while it is on.
    if (runtime.strictLocalMode()) {
      bodyStatus.setText("严格本地模式已开启；未上传正文。可使用“仅在本机翻译”，或到设置中关闭严格本地模式。");
      return;
    }
    if (!runtime.learningServiceReady()) {
      bodyStatus.setText("云端翻译暂不可用：" + runtime.learningServiceNotice() + "。原文仍在；可使用“仅在本机翻译”。");
      return;
    }
    Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION, "继续后，当前邮件正文将发送到已连接的学习服务进行翻译。\n\n"
        + "原始邮件文件和附件不会上传。是否继续？", ButtonType.OK, ButtonType.CANCEL);
    confirmation.setTitle("确认使用云端翻译");
    confirmation.setHeaderText("需要上传当前英文正文");
    styleDialog(confirmation);
    if (confirmation.showAndWait().filter(ButtonType.OK::equals).isEmpty()) {
      return;
    }
    // The target is read and validated only after the user confirms; an invalid value leaves the
    // button enabled and nothing is sent.
    String target = targetLanguage.getEditor().getText().strip();
    try {
      runtime.setMailTranslationTarget(target);
    } catch (Exception error) {
      bodyStatus.setText("目标语言无效：" + safeFailure(error));
      return;
    }
    cloudTranslate.setDisable(true);
    translated.setPrefRowCount(12);
    translated.setText("正在使用云端翻译……");
    // Unlike the other async calls, this supplier is not wrapped in try/catch, so the translate
    // call must throw only unchecked exceptions.
    CompletableFuture.supplyAsync(() -> runtime.translateMailWithCloud(english.getText(), target))
        .whenComplete((result, translateFailure) -> Platform.runLater(() -> {
          // Re-enabling depends on the current English text, so a blank source keeps the button
          // off after the call returns.
          cloudTranslate.setDisable(english.getText().isBlank());
          // A completed future with no failure may still carry no text; the result's notice is
          // shown instead, and only a thrown failure gets the fixed message.
          translated.setText(
              translateFailure == null && result.text().isPresent()
              ? result.text().get()
              : translateFailure == null
              ? result.notice()
              : "云端翻译调用失败；英文原文已保留。"
          );
          if (translateFailure == null) {
            bodyStatus.setText(result.notice());
          }
        }));
  }


  private void cancelLocalTranslation(Button cancelLocal, Label bodyStatus, ActionEvent e) {
    // Disabling first prevents repeated cancel requests while the local model is being released;
    // the completion handler of the translation restores it.
    cancelLocal.setDisable(true);
    runtime.cancelLocalTranslation();
    bodyStatus.setText("正在取消并释放本地模型资源……");
  }


  private void translateMailLocally(Button translate, Button cancelLocal, TextArea translated,
      ComboBox targetLanguage, Label bodyStatus, TextArea english, ActionEvent e) {
    translate.setDisable(true);
    cancelLocal.setDisable(false);
    cancelLocal.setVisible(true);
    cancelLocal.setManaged(true);
    translated.setPrefRowCount(12);
    translated.setText("正在使用本地模型翻译……");
    // The button is disabled and the cancel control shown before the target is validated, so the
    // failure path below must re-enable translate itself.
    String target = targetLanguage.getEditor().getText().strip();
    try {
      runtime.setMailTranslationTarget(target);
    } catch (Exception error) {
      bodyStatus.setText("目标语言无效：" + safeFailure(error));
      translate.setDisable(false);
      return;
    }
    CompletableFuture.supplyAsync(() -> runtime.translateMailLocally(english.getText(), target))
        .whenComplete((result, localFailure) -> Platform.runLater(() -> {
          translate.setDisable(english.getText().isBlank());
          // The cancel button is re-enabled while hidden so it starts out usable the next time a
          // local translation begins.
          cancelLocal.setDisable(false);
          cancelLocal.setVisible(false);
          cancelLocal.setManaged(false);
          translated.setText(
              localFailure == null && result.text().isPresent()
              ? result.text().get()
              : localFailure == null
              ? result.notice()
              : "本地模型调用失败；英文原文已保留，且未发送到云端。"
          );
          if (localFailure == null) {
            bodyStatus.setText(result.notice());
          }
        }));
  }


  private void importReviewSource(Button save, Label bodyStatus, StudentWorkspaceRepository.ReviewItem item,
      Runnable[] refresh, ActionEvent e) {
    save.setDisable(true);
    bodyStatus.setText("正在读取并保存到本机邮件缓存，请稍候……");
    CompletableFuture.runAsync(() -> {
      try {
        runtime.importReviewSourceForDetail(item);
      } catch (Exception error) {
        throw new RuntimeException(error);
      }
    }).whenComplete((ignored, failure) -> Platform.runLater(() -> {
      if (failure == null) {
        // Materials are marked changed before refreshing so other pages see the newly cached mail.
        pagesChanged(PageChange.MATERIALS);
        refresh[0].run();
      } else {
        bodyStatus.setText("保存失败：" + safeFailure(failure));
        // The save button is re-enabled only on failure; on success the refreshed view replaces
        // it.
        save.setDisable(false);
      }
    }));
  }


  private static void refreshIfShowing(Dialog dialog, Runnable[] refresh, ActionEvent e) {
    // A refresh after the dialog closes would update controls that are no longer shown, so it is
    // skipped.
    if (dialog.isShowing()) {
      refresh[0].run();
    }
  }


  private void applyTranslationTarget(ComboBox targetLanguage, Label bodyStatus, ActionEvent e) {
    try {
      runtime.setMailTranslationTarget(targetLanguage.getEditor().getText());
    } catch (Exception failure) {
      bodyStatus.setText("目标语言无效：" + safeFailure(failure));
    }
  }


  private void analyzeMail(Button analyze, Label analysisState, StudentWorkspaceRepository.ReviewItem item,
      Consumer applyAnalysis, ActionEvent e) {
    Alert confirmation = new Alert(
        Alert.AlertType.CONFIRMATION,
        "AI 整理需要把当前邮件正文发送到学习服务。原始邮件文件和附件不会上传。\n\n是否继续？",
        ButtonType.OK,
        ButtonType.CANCEL
    );
    confirmation.setTitle("整理邮件重点");
    confirmation.setHeaderText("生成中文重点和行动项");
    styleDialog(confirmation);
    if (confirmation.showAndWait().filter(ButtonType.OK::equals).isEmpty()) {
      return;
    }
    analyze.setDisable(true);
    analysisState.setText("正在阅读邮件并提取中文重点、截止时间和行动项……");
    CompletableFuture.supplyAsync(() -> {
      try {
        return runtime.generateMailAssistantAnalysis(item);
      } catch (Exception failure) {
        throw new RuntimeException(failure);
      }
    }).whenComplete((value, failure) -> Platform.runLater(() -> {
      analyze.setDisable(false);
      if (failure == null) {
        applyAnalysis.accept(value);
      } else {
        analysisState.setText("整理失败：" + safeFailure(failure));
      }
    }));
  }

  /**
   * Thin adapter so the shared method can be wired as a button action handler.
   */
  private void createAssignmentFromReviewItem(StudentWorkspaceRepository.ReviewItem item, ActionEvent e) {
    createAssignmentFromReview(item);
  }

  /**
   * Both reminder handlers deliver the same due reminders; each is only an event-signature
   * adapter.
   */
  private void onReminderTimerFired(ActionEvent e) {
    deliverDueReminders();
  }

  private void onReminderTimerFiredAgain(ActionEvent e) {
    deliverDueReminders();
  }

  /**
   * Only selected check boxes contribute; an empty selection still calls the import with an empty
   * list.
   */
  private void startLegacyMigration(ArrayList checks, Button start, File selectedRoot, Label result, ActionEvent e) {
    // Each check box carries its migration candidate as user data
    List<LegacyDemoMigrationService.Candidate> candidates = checks.stream()
        .filter(box -> ((CheckBox) box).isSelected())
        .map((box) -> (LegacyDemoMigrationService.Candidate) ((CheckBox) box).getUserData())
        .toList();
    // The start button stays disabled for the whole migration to prevent a second concurrent
    // import.
    start.setDisable(true);
    CompletableFuture.supplyAsync(() -> {
      try {
        return this.runtime.importLegacyDemo(selectedRoot.toPath(), candidates);
      } catch (Exception failure) {
        throw new RuntimeException(failure);
      }
    }).whenComplete((count, failure) -> Platform.runLater(() -> {
      start.setDisable(false);
      result.setText(failure == null
          ? "已迁移 " + count + " 项；迁移前后源文件哈希和时间戳一致。"
          : safeFailure(failure));
    }));
  }

  private void exportTerminology(Label status, ActionEvent e) {
    FileChooser chooser = new FileChooser();
    chooser.setTitle("导出术语 CSV");
    chooser.setInitialFileName("学业助手术语库.csv");
    chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV 文件", new String[]{"*.csv"}));
    File selected = chooser.showSaveDialog(this.primaryStage);
    // A null file means the chooser was cancelled; nothing is exported and the status is left
    // unchanged.
    if (selected == null) {
      return;
    }
    try {
      this.runtime.exportTerminologyCsv(selected.toPath());
      status.setText("CSV 已导出到 " + selected.getName());
    } catch (Exception failure) {
      status.setText("导出失败：" + safeFailure(failure));
    }
  }

  private void importTerminology(Runnable refresh, Label status, ActionEvent e) {
    FileChooser chooser = new FileChooser();
    chooser.setTitle("导入术语 CSV");
    chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV 文件", new String[]{"*.csv"}));
    File selected = chooser.showOpenDialog(this.primaryStage);
    // Cancelling the chooser leaves the table and status untouched.
    if (selected == null) {
      return;
    }
    try {
      int count = this.runtime.importTerminologyCsv(selected.toPath());
      // The table is refreshed before the count message so the shown rows match the reported
      // import.
      refresh.run();
      status.setText("已导入 " + count + " 条术语。");
    } catch (Exception failure) {
      status.setText("导入失败：" + safeFailure(failure));
    }
  }

  private void disableSelectedTerms(TableView table, Runnable refresh, ActionEvent e) {
    // An empty selection passes an empty id list; the table is refreshed either way.
    this.runtime.setTerminologyStatus(table.getSelectionModel().getSelectedItems().stream()
        .map(term -> ((TerminologyItem) term).id()).toList(), "DISABLED");
    refresh.run();
  }

  private void confirmSelectedTerms(TableView table, Runnable refresh, ActionEvent e) {
    this.runtime.setTerminologyStatus(table.getSelectionModel().getSelectedItems().stream()
        .map(term -> ((TerminologyItem) term).id()).toList(), "CONFIRMED");
    refresh.run();
  }
}
