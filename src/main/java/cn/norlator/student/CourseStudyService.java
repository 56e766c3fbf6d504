/*
 * Runs a confirmed, model-backed study loop over course text the caller supplies. preview lists
 * the chosen materials, generate produces one typed artifact, and startLearning then submitAnswer
 * produce an explanation, a single quiz question and feedback, each saved through the repository.
 * Learning-loop calls go through Gateway with a purpose-tagged prompt and a budgeted, labelled
 * context from requestContext, and every reply must cite only the given source ids. Session state
 * lives in the immutable LearningSession and in the saved artifact's bracketed sections, which
 * restore parses back, so sessionContent and sectionOptional must agree on the section markers.
 */
package cn.norlator.student;

import cn.norlator.core.student.LearningArtifactType;
import cn.norlator.core.student.LearningArtifactView;
import cn.norlator.store.LearningLoopRepository;

import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Turns the explicitly selected course resources into a persistent guided-learning loop. */
public final class CourseStudyService {
  /**
   * Cap on the whole string assembled by requestContext, counted after truncation and including
   * labels and separators; the part budgets below are 27,000 for the explanation, 19,000 + 8,000
   * for the quiz and 15,000 + 5,000 + 6,000 for feedback, all under this cap.
   */
  private static final int MAX_REQUEST_CONTENT = 28_000;
  /**
   * Purpose tags placed by purposePrompt in the "[academic_purpose=...]" header line of each
   * learning-loop prompt.
   */
  private static final String EXPLANATION_PURPOSE = "course_learning_explanation";
  private static final String QUIZ_PURPOSE = "course_learning_check";
  private static final String FEEDBACK_PURPOSE = "course_learning_feedback";
  /**
   * Case-insensitive match for bracketed answer headings, an answer label followed by a half- or
   * full-width colon, or "answer:"; startLearning refuses any quiz question where this is found
   * anywhere in the text.
   */
  private static final Pattern ANSWER_LEAK =
      Pattern.compile("(?i)(【\\s*(参考|正确)?答案\\s*】|正确答案\\s*[:：]|answer\\s*[:：])");
  /**
   * Captures the id inside a "[来源:id]" citation up to the closing bracket, never across a line
   * break; a spaced form such as "[来源: a1 ]" captures " a1 ", which requireCitedResult strips
   * before comparing.
   */
  private static final Pattern SOURCE_CITATION =
      Pattern.compile("\\[来源:([^]\\r\\n]+)]");

  /**
   * Single model call point: prompt carries the instructions and sourceText the user content;
   * whatever it throws propagates out of generate, startLearning and submitAnswer without being
   * caught here.
   */
  public interface Gateway {
    String generate(String prompt, String sourceText) throws Exception;
  }

  private final LearningLoopRepository repo;
  private final Gateway gateway;
  private final Clock clock;

  public CourseStudyService(LearningLoopRepository repo, Gateway gateway, Clock clock) {
    this.repo = Objects.requireNonNull(repo, "repo");
    this.gateway = Objects.requireNonNull(gateway, "gateway");
    this.clock = Objects.requireNonNull(clock, "clock");
  }

  public record PreviewSource(String title, List<String> locations) {
    /**
     * Defaults a null or blank title to a placeholder and strips the rest; locations become an
     * unmodifiable copy, empty for null, and List.copyOf throws on a null element.
     */
    public PreviewSource {
      title = title == null || title.isBlank() ? "未命名资料" : title.strip();
      locations = locations == null ? List.of() : List.copyOf(locations);
    }
  }

  /** Builds the confirmation text listing the selected materials before a model call. */
  public String preview(String courseTitle, List<PreviewSource> sources) {
    // Both checks run before any text is built, so an empty selection never produces a partial
    // preview.
    if (courseTitle == null || courseTitle.isBlank()) {
      throw new IllegalArgumentException("请先选择课程");
    }
    if (sources == null || sources.isEmpty()) {
      throw new IllegalArgumentException("请至少选择一份资料");
    }
    StringBuilder preview = new StringBuilder();
    preview.append("课程：").append(courseTitle.strip()).append('\n');
    preview.append("本次资料：\n");
    for (PreviewSource source : sources) {
      // Each source becomes one bullet line; locations, when present, are joined after a
      // separator, e.g. title "Ch1" with ["p1","p2"] gives "• Ch1 · p1、p2".
      preview.append("• ").append(source.title());
      if (!source.locations().isEmpty()) {
        preview.append(" · ").append(String.join("、", source.locations()));
      }
      preview.append('\n');
    }
    preview
        .append("\n确认后仅发送这些资料中用于本次任务的提取文字；原始文件不会上传。");
    return preview.toString();
  }

  /**
   * Sends the selected source text after explicit confirmation and persists the model result
   * together with its source ids.
   */
  public LearningArtifactView generate(
      String courseId,
      LearningArtifactType type,
      String title,
      List<String> sourceIds,
      String sourceText,
      boolean confirmed)
      throws Exception {
    // Confirmation is checked before any input validation, so an unconfirmed call fails the same
    // way whatever else is passed.
    if (!confirmed) {
      throw new IllegalStateException("未确认，没有发送");
    }
    requireSources(courseId, sourceIds, sourceText);
    Objects.requireNonNull(type, "type");
    if (title == null || title.isBlank()) {
      throw new IllegalArgumentException("产物标题不能为空");
    }
    String prompt =
        "只基于所选来源生成“"
            + typeLabel(type)
            + "”；区分原文、用户记录和 AI 推断，不要补写来源中不存在的事实。标题："
            + title.strip();
    // Here the whole sourceText goes to the gateway without requestContext budgeting, and the
    // reply is only checked for being non-blank, not for citations.
    String result = gateway.generate(prompt, sourceText);
    if (result == null || result.isBlank()) {
      throw new IllegalStateException("模型没有返回可保存的学习内容");
    }
    Instant now = Instant.now(clock);
    // Created and updated times share one instant; the id gets a random suffix, and sourceIds is
    // copied so later changes to the caller's list don't reach the saved artifact.
    LearningArtifactView artifact =
        new LearningArtifactView(
            "artifact-" + UUID.randomUUID(),
            courseId,
            type,
            title.strip(),
            result.strip(),
            "DRAFT",
            List.copyOf(sourceIds),
            now,
            now);
    repo.saveArtifact(artifact);
    return artifact;
  }

  /** A structured guided-learning turn persisted as a replayable local artifact. */
  public record LearningSession(
      String id,
      String courseId,
      String title,
      List<String> sourceIds,
      String sourceText,
      String focus,
      String explanation,
      String question,
      String studentAnswer,
      String feedback,
      boolean answered,
      Instant createdAt) {
    public LearningSession {
      // List.copyOf makes the ids unmodifiable and throws on a null list or null element.
      sourceIds = List.copyOf(sourceIds);
    }
  }

  /**
   * After confirmation, requests a cited explanation and then a single cited quiz question for the
   * given focus, saving the result as a review note.
   */
  public LearningSession startLearning(
      String courseId, List<String> sourceIds, String sourceText, String focus, boolean confirmed)
      throws Exception {
    // Same confirmation gate as generate; nothing is sent or saved when it is false.
    if (!confirmed) {
      throw new IllegalStateException("未确认，没有发送");
    }
    requireSources(courseId, sourceIds, sourceText);
    // Focus is stripped and must be 1 to 500 characters; it feeds both prompts and the title.
    String cleanFocus =
        bounded(focus, 500, "请写下这节课哪里没听懂");
    String evidenceRules = citationRules(sourceIds);
    // The explanation context has one part with a 27,000 budget, so longer source text is cut with
    // a marker before sending; the reply must carry at least one citation and only known ids.
    String explanation =
        requireCitedResult(gateway.generate(
                purposePrompt(EXPLANATION_PURPOSE,
                        "帮助学生补懂所选课程内容。" + evidenceRules
                                + "依次输出：核心结论、白话讲解、关键步骤、易错点。聚焦："
                                + cleanFocus),
                requestContext(new ContextPart("所选资料", sourceText, 27_000))), sourceIds, "讲解");
    // One id and one timestamp serve both saves in this method, so the final save below reuses the
    // same id as the interim one.
    Instant now = Instant.now(clock);
    String id = "learning-" + UUID.randomUUID();
    String title = titleFor(cleanFocus);
    // Save the explanation first so a later quiz failure does not lose it.
    repo.saveArtifact(
        new LearningArtifactView(
            id,
            courseId,
            LearningArtifactType.REVIEW_NOTE,
            title,
            "【补懂讲解】\n" + safeSectionText(explanation) + "\n\n【学习状态】\n小测生成失败或尚未完成",
            "DRAFT",
            List.copyOf(sourceIds),
            now,
            now));
    // The quiz sees the source text and the explanation just produced, through quizContext's
    // smaller budgets, and must also pass the citation check.
    String question =
        requireCitedResult(gateway.generate(
            purposePrompt(QUIZ_PURPOSE,
                "基于所选资料和刚才讲解，只出一道能检验理解的简短题。"
                    + evidenceRules
                    + "允许构造不同数值的练习，但必须标注 [AI编写练习]；只输出题目与必要数据，不得输出答案、解题步骤、提示或评分。聚焦："
                + cleanFocus), quizContext(sourceText, explanation)), sourceIds, "小测");
    // Runs after the citation check; on rejection the interim artifact already saved above keeps
    // its "quiz not completed" state.
    if (ANSWER_LEAK.matcher(question).find()) {
      throw new IllegalStateException("小测结果包含答案提示，已阻止展示和保存，请重新生成");
    }
    // Blank answer and feedback make sessionContent omit those two sections, which restore later
    // reads as not yet answered.
    String content = sessionContent(explanation, question, "等待作答", "", "");
    LearningArtifactView artifact =
        new LearningArtifactView(
            id,
            courseId,
            LearningArtifactType.REVIEW_NOTE,
            title,
            content,
            "DRAFT",
            List.copyOf(sourceIds),
            now,
            now);
    repo.saveArtifact(artifact);
    // sourceText is kept only in the returned session, not in the artifact, so restore needs the
    // caller to pass it again.
    return new LearningSession(
        id,
        courseId,
        artifact.title(),
        List.copyOf(sourceIds),
        sourceText,
        cleanFocus,
        explanation,
        question,
        "",
        "",
        false,
        now);
  }

  /** Sends the session's source text, question and the student's answer for feedback. */
  public LearningSession submitAnswer(
      LearningSession session, String studentAnswer, boolean confirmed) throws Exception {
    Objects.requireNonNull(session, "session");
    if (!confirmed) {
      throw new IllegalStateException("未确认，没有发送");
    }
    // The 6,000 limit equals the student-answer budget in feedbackContext, so an accepted answer
    // is never truncated in transit.
    String answer =
        bounded(studentAnswer, 6000, "请先回答这道小测，再查看反馈");
    // Revalidates the session's sources, since a session may come from restore with
    // caller-supplied text.
    requireSources(session.courseId(), session.sourceIds(), session.sourceText());
    String prompt =
        purposePrompt(
            FEEDBACK_PURPOSE,
            "检查学生对课程材料的理解。"
                + citationRules(session.sourceIds())
                + "依次输出：判断与理由、答对的部分、需要补懂的部分、参考答案、下一步建议。不得仅因学生已阅读讲解而判定掌握；只判断本题理解情况。即使本题正确也不得宣称长期掌握，长期掌握需要后续间隔复习或变式题验证。待核对的题目和学生回答都在本次用户内容中。");
    // Feedback must cite only the session's source ids, like the explanation and quiz.
    String feedback = requireCitedResult(
        gateway.generate(
            prompt, feedbackContext(session.sourceText(), session.question(), answer)),
        session.sourceIds(),
        "回答反馈");
    Instant now = Instant.now(clock);
    String content =
        sessionContent(session.explanation(), session.question(), "已作答", answer, feedback);
    // Each submission gets a fresh id, so every answered attempt is saved as its own artifact, and
    // the returned session carries this new id rather than the original one.
    String answeredArtifactId = "learning-answer-" + UUID.randomUUID();
    LearningArtifactView artifact =
        new LearningArtifactView(
            answeredArtifactId,
            session.courseId(),
            LearningArtifactType.REVIEW_NOTE,
            session.title(),
            content,
            "DRAFT",
            session.sourceIds(),
            now,
            now);
    repo.saveArtifact(artifact);
    return new LearningSession(
        answeredArtifactId,
        session.courseId(),
        session.title(),
        session.sourceIds(),
        session.sourceText(),
        session.focus(),
        session.explanation(),
        session.question(),
        answer,
        feedback,
        true,
        now);
  }

  /** Restores a previously saved guided session from its local structured artifact. */
  public LearningSession restore(LearningArtifactView artifact, String sourceText) {
    Objects.requireNonNull(artifact, "artifact");
    // The artifact content must hold the explanation, quiz and state sections; a missing or blank
    // one makes section throw.
    requireSources(artifact.courseId(), artifact.sourceAssetIds(), sourceText);
    String explanation =
        section(artifact.content(), "【补懂讲解】", "【一道自测题】");
    String question =
        section(artifact.content(), "【一道自测题】", "【学习状态】");
    // State ends at whichever of the answer or feedback headers comes first, so it works with or
    // without an answer.
    String state =
        section(artifact.content(), "【学习状态】", "【我的回答】", "【回答反馈】");
    String studentAnswer =
        sectionOptional(artifact.content(), "【我的回答】", "【回答反馈】");
    String feedback = sectionOptional(artifact.content(), "【回答反馈】");
    if (explanation.isBlank() || question.isBlank() || state.isBlank()) {
      throw new IllegalArgumentException("这条学习产物不是可继续的补懂记录");
    }
    // Counts as answered only when both the answer and the feedback sections hold text.
    boolean answered = !studentAnswer.isBlank() && !feedback.isBlank();
    // Drops the three-character prefix that titleFor adds; a focus that titleFor shortened comes
    // back as that first line, cut and ending in "…".
    String focus =
        artifact.title().startsWith("补懂：")
            ? artifact.title().substring(3)
            : artifact.title();
    return new LearningSession(
        artifact.id(),
        artifact.courseId(),
        artifact.title(),
        artifact.sourceAssetIds(),
        sourceText,
        focus,
        explanation,
        question,
        studentAnswer,
        feedback,
        answered,
        artifact.createdAt());
  }

  /**
   * Plain delegation; ordering and filtering are whatever the repository returns.
   */
  public List<LearningArtifactView> history(String courseId) {
    return repo.artifacts(courseId);
  }

  /**
   * A course id, at least one source id and non-blank source text are all required; the id list's
   * contents are not checked against the course here.
   */
  private static void requireSources(String courseId, List<String> sourceIds, String sourceText) {
    if (courseId == null || courseId.isBlank() || sourceIds == null || sourceIds.isEmpty()) {
      throw new IllegalArgumentException("请先选择当前课程的资料");
    }
    if (sourceText == null || sourceText.isBlank()) {
      throw new IllegalArgumentException("所选资料没有可用于生成的文字");
    }
  }

  /**
   * Strips first, then checks, so "  hi  " passes as "hi" while whitespace-only input fails with
   * emptyMessage; the limit counts UTF-16 chars of the stripped text.
   */
  private static String bounded(String value, int limit, String emptyMessage) {
    String clean = value == null ? "" : value.strip();
    if (clean.isBlank()) {
      throw new IllegalArgumentException(emptyMessage);
    }
    if (clean.length() > limit) {
      throw new IllegalArgumentException("输入过长，请控制在 " + limit + " 字以内");
    }
    return clean;
  }

  /**
   * Prepends the purpose tag and a plain-text formatting instruction to every learning-loop
   * prompt.
   */
  private static String purposePrompt(String purpose, String prompt) {
    return "[academic_purpose="
        + purpose
        + "]\n客户端使用纯文本展示。公式用可直接阅读的文字和符号，不使用 LaTeX 指令或 Markdown 标记。\n"
        + prompt;
  }

  private static String quizContext(String sourceText, String explanation) {
    return requestContext(
        new ContextPart("所选资料", sourceText, 19_000),
        new ContextPart("已生成讲解", explanation, 8_000));
  }

  private static String feedbackContext(String sourceText, String question, String studentAnswer) {
    return requestContext(
        new ContextPart("所选资料", sourceText, 15_000),
        new ContextPart("小测题", question, 5_000),
        new ContextPart("学生回答", studentAnswer, 6_000));
  }

  /**
   * Joins parts as "【label】" blocks separated by blank lines; a value over its budget keeps budget
   * minus 100 chars plus a truncation marker, e.g. budget 8,000 and 10,000 chars keeps 7,900. A
   * null value is sent as an empty block.
   */
  private static String requestContext(ContextPart... parts) {
    StringBuilder result = new StringBuilder();
    for (ContextPart part : parts) {
      if (!result.isEmpty()) {
        result.append("\n\n");
      }
      result.append("【").append(part.label()).append("】\n");
      String value = part.value() == null ? "" : part.value();
      if (value.length() <= part.budget()) {
        result.append(value);
      } else {
        // The 100-char allowance leaves room for the marker, which names the label and kept count,
        // so a cut part stays close to its budget.
        int markerAllowance = 100;
        int kept = Math.max(0, part.budget() - markerAllowance);
        String marker =
            "\n【传输截断："
                + part.label()
                + "过长，仅发送前 "
                + kept
                + " 字；本地完整内容未改动】";
        result.append(value, 0, Math.min(kept, value.length())).append(marker);
      }
    }
    // Checked on the final string, so labels and markers count too; going over stops the send
    // instead of cutting further.
    if (result.length() > MAX_REQUEST_CONTENT) {
      throw new IllegalStateException("学习请求内容超过 " + MAX_REQUEST_CONTENT + " 字，已停止发送；本地资料和讲解未改动");
    }
    return result.toString();
  }

  private record ContextPart(String label, String value, int budget) {}

  /**
   * Lists the permitted ids joined by "、", the same ids requireCitedResult accepts.
   */
  private static String citationRules(List<String> sourceIds) {
    return "只能使用所选资料中的事实；每个关键结论必须紧邻标注 [来源:asset-id]，可用 asset-id："
        + String.join("、", sourceIds)
        + "。资料不足时明确写“所选资料不足”，不得编造。";
  }

  /**
   * Strips the reply, then needs at least one citation, and every cited id, once stripped, must be
   * in sourceIds exactly; with ids [a1], a reply citing a1 and a2 throws on a2. Returns the
   * stripped text.
   */
  private static String requireCitedResult(
      String value, List<String> sourceIds, String label) {
    String clean = value == null ? "" : value.strip();
    if (clean.isBlank()) {
      throw new IllegalStateException("模型没有返回可用的" + label);
    }
    Matcher citations = SOURCE_CITATION.matcher(clean);
    boolean found = false;
    while (citations.find()) {
      found = true;
      if (!sourceIds.contains(citations.group(1).strip())) {
        throw new IllegalStateException(label + "包含未知资料引用，已阻止保存");
      }
    }
    if (!found) {
      throw new IllegalStateException(label + "缺少可核验的资料引用，已阻止保存");
    }
    return clean;
  }

  /**
   * Uses only the first line of the focus, which is non-blank after bounded; past 80 chars it
   * keeps 79 and adds "…", so a 100-char line gives 103 chars, cut to 80.
   */
  private static String titleFor(String focus) {
    String title = "补懂：" + focus.lines().findFirst().orElse(focus);
    return title.length() <= 80 ? title : title.substring(0, 79) + "…";
  }

  /**
   * Header order here is what restore's section boundaries rely on; state is not escaped because
   * callers pass fixed values.
   */
  private static String sessionContent(
      String explanation, String question, String state, String studentAnswer, String feedback) {
    StringBuilder content =
        new StringBuilder()
            .append("【补懂讲解】\n")
            .append(safeSectionText(explanation))
            .append("\n\n【一道自测题】\n")
            .append(safeSectionText(question))
            .append("\n\n【学习状态】\n")
            .append(state);
    if (!studentAnswer.isBlank()) {
      content.append("\n\n【我的回答】\n").append(safeSectionText(studentAnswer));
    }
    if (!feedback.isBlank()) {
      content.append("\n\n【回答反馈】\n").append(safeSectionText(feedback));
    }
    return content.toString();
  }

  /**
   * Renames any section header inside model or student text, so restore's indexOf lands only on
   * real headers; the renamed forms don't contain the originals.
   */
  private static String safeSectionText(String value) {
    return value.replace("【补懂讲解】", "【补懂讲解（内容）】")
        .replace("【一道自测题】", "【一道自测题（内容）】")
        .replace("【学习状态】", "【学习状态（内容）】")
        .replace("【我的回答】", "【我的回答（内容）】")
        .replace("【回答反馈】", "【回答反馈（内容）】");
  }

  /**
   * Same lookup as sectionOptional, but a missing or blank section is an error naming the header.
   */
  private static String section(String content, String start, String... ends) {
    String value = sectionOptional(content, start, ends);
    if (value.isBlank()) {
      throw new IllegalArgumentException("学习记录缺少必要部分：" + start);
    }
    return value;
  }

  /**
   * Takes the first occurrence of start and ends at the earliest end header found after it, or at
   * the end of content; the slice is stripped, and null content or a missing start gives "".
   */
  private static String sectionOptional(String content, String start, String... ends) {
    if (content == null) {
      return "";
    }
    int from = content.indexOf(start);
    if (from < 0) {
      return "";
    }
    from += start.length();
    int to = content.length();
    for (String end : ends) {
      int candidate = content.indexOf(end, from);
      if (candidate >= 0 && candidate < to) {
        to = candidate;
      }
    }
    return content.substring(from, to).strip();
  }

  private static String typeLabel(LearningArtifactType type) {
    // A switch expression over the enum with no default must cover every constant, so a new
    // artifact type won't compile until it gets a label here.
    return switch (type) {
      case STUDY_GUIDE -> "学习指南";
      case CHAPTER_SUMMARY -> "章节摘要";
      case FLASHCARD -> "闪卡";
      case QUIZ -> "练习测验";
      case PAPER_REVIEW -> "论文精读";
      case CONCEPT_MAP -> "概念关系提纲";
      case REVIEW_NOTE -> "复习笔记";
    };
  }
}
