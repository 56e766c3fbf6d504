package cn.norlator.student;
import cn.norlator.core.student.AcademicProfile;
import cn.norlator.core.student.Assessment;
import cn.norlator.core.student.Course;
import cn.norlator.core.student.RiskScenario;
import cn.norlator.store.AssetCatalogRepository;
import cn.norlator.store.StudentDataRepository;
import cn.norlator.ui.ScrollTuning;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javafx.application.Application;
import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

public final class StudentApplication extends Application {
    private StudentRuntime runtime;

    enum PageChange {
        PLANNING,
        MAIL,
        MATERIALS,
        GPA,
        SETTINGS,
        BLACKBOARD
    }
    private VBox riskPane() {
        AcademicProfile profile = runtime.academicProfile();
        Label identity = new Label(profile.institutionName() + " · " + profile.programName());
        identity.setWrapText(true);
        VBox rules = new VBox(10);
        List<StudentRuntime.GradingSnapshot> snapshots = runtime.gradingSnapshots();
        // With no snapshots, only this hint is shown; the buttons below stay available so a course
        // and rule can be created.
        if (snapshots.isEmpty()) {
            rules.getChildren().add(new Label("尚未建立评分规则。先导入 syllabus、Blackboard 成绩页截图/PDF 或教师邮件原件，再从该原件建立规则。"));
        }
        for (StudentRuntime.GradingSnapshot snapshot : snapshots) {
            Label courseTitle = new Label(snapshot.course().courseCode() + " · " + snapshot.course().title());
            courseTitle.getStyleClass().add("section-title");
            courseTitle.setWrapText(true);
            // The hash is cut to at most 16 characters; Math.min keeps a shorter hash from
            // throwing.
            String hash = snapshot.rule().source().contentHash();
            Label ruleSource = secondary("规则 " + snapshot.rule().sourceVersion()
                    + " · 学年 " + snapshot.rule().academicYear()
                    + " · 学分 " + snapshot.rule().credits()
                    + "\n来源 " + snapshot.rule().source().locator()
                    + " · SHA-256 " + hash.substring(0, Math.min(16, hash.length())) + "…");
            ruleSource.setWrapText(true);
            VBox components = new VBox(7);
            for (Assessment assessment : snapshot.assessments()) {
                // Only the latest observation per assessment is shown; a missing entry means no
                // grade has been recorded yet.
                StudentDataRepository.GradeRecord record = snapshot.latestGrades().get(assessment.id());
                String gradeText = record == null
                        ? "尚无成绩"
                        : record.observation().score().stripTrailingZeros().toPlainString()
                        + "/" + record.observation().maximum().stripTrailingZeros().toPlainString()
                        + (record.sourced()
                        ? " · 来源 " + record.sourceTitle() + " · " + record.sourceLocator()
                        : " · 旧记录缺少来源，不计入当前风险估算");
                Label detail = new Label(assessment.name() + " · 权重 "
                        + assessment.weight().multiply(BigDecimal.valueOf(100)).stripTrailingZeros()
                        .toPlainString() + "%\n" + gradeText);
                detail.setWrapText(true);
                HBox.setHgrow(detail, Priority.ALWAYS);
                // The button label shows whether this adds a first sourced grade or appends
                // another observation to the existing history.
                Button recordGrade = new Button(record == null ? "录入有来源成绩" : "追加新观察");
                recordGrade.setOnAction(event -> _lambda$riskPane$182(snapshot, assessment, event));
                HBox row = new HBox(10, detail, recordGrade);
                row.setAlignment(Pos.CENTER_LEFT);
                row.getStyleClass().add("inset");
                components.getChildren().add(row);
            }
            RiskScenario risk = snapshot.risk();
            Label range = statusBanner("当前 4.0 线性规划区间 "
                    + risk.estimatedMinimum() + "–" + risk.estimatedMaximum() + " · 已知权重 "
                    + risk.knownWeight().multiply(BigDecimal.valueOf(100)).stripTrailingZeros()
                    .toPlainString() + "%\n" + risk.riskMessage());
            String missing = risk.missingAssessments().isEmpty()
                    ? "无缺失评分项"
                    : "缺失：" + String.join("、", risk.missingAssessments());
            Label assumptions = secondary(missing + "\n公式：" + risk.formula()
                    + "\n假设：" + String.join("；", risk.assumptions()));
            assumptions.setWrapText(true);
            // The raw policy text is collapsed by default so long policies do not push later
            // course cards down.
            TitledPane policy = new TitledPane("查看原始评分政策文本", new Label(snapshot.rule().gradingPolicy()));
            ((Label) policy.getContent()).setWrapText(true);
            policy.setExpanded(false);
            VBox card = new VBox(9, courseTitle, ruleSource, components, range, assumptions, policy);
            card.getStyleClass().add("card");
            rules.getChildren().add(card);
        }

        Button addCourse = new Button("新建真实课程");
        addCourse.setId("gpa-add-course");
        addCourse.setOnAction(event -> _lambda$riskPane$183(event));
        Button addRule = new Button("从已导入官方资料建立评分规则");
        addRule.setId("gpa-add-rule");
        addRule.setOnAction(event -> _lambda$riskPane$184(event));
        VBox body = new VBox(14,
                section("个人学业目标", identity,
                        statusBanner("目标 GPA " + profile.targetGpa().toPlainString()
                                + " · 内部预警缓冲 " + profile.planningBufferGpa().toPlainString()),
                        secondary("学校时区 " + profile.academicZone().getId()
                                + "；4.0 线性区间只用于提前干预，不是 Rochester 官方换算或毕业保证。")),
                new HBox(10, addCourse, addRule),
                section("真实评分构成与风险", rules));
        body.setId("gpa-risk-page");
        return body;
    }
    private void showCreateCourse() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("新建真实课程");
        styleDialog(dialog);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        TextField code = new TextField();
        code.setId("manual-course-code");
        code.setPromptText("例如 FIN 401");
        TextField title = new TextField();
        title.setId("manual-course-title");
        title.setPromptText("例如 Corporate Finance");
        dialog.getDialogPane().setContent(new VBox(9,
                new Label("只建立真实课程；不会生成模拟成绩或任务。"),
                new Label("课程代码"), code,
                new Label("课程名称"), title));
        Node confirm = dialog.getDialogPane().lookupButton(ButtonType.OK);
        // OK stays disabled while either field is blank, so createCourse only receives non-blank
        // text; whitespace-only input counts as blank.
        confirm.disableProperty().bind(Bindings.createBooleanBinding(
                () -> code.getText().isBlank() || title.getText().isBlank(),
                code.textProperty(), title.textProperty()));
        // Cancel or closing the window returns without touching runtime state.
        if (!dialogConfirmed(dialog.showAndWait())) {
            return;
        }
        try {
            runtime.createCourse(code.getText(), title.getText());
            // The GPA page is marked stale before re-rendering so the new course appears in the
            // rebuilt risk pane.
            pagesChanged(PageChange.GPA);
            renderPage("gpa-risk");
        } catch (Exception failure) {
            showError("课程未建立", safeFailure(failure));
        }
    }

    private void showCreateGradingRule() {
        // The "course-inbox" pseudo-course is left out so a rule can never be attached to it.
        List<Course> courses = runtime.courses().stream()
                .filter(course -> !"course-inbox".equals(course.id())).toList();
        List<AssetCatalogRepository.RuleSourceCandidate> sources = runtime.gradingRuleSources();
        // Collectors.toMap throws IllegalStateException if two candidates share an asset id; this
        // happens before any dialog is shown and is not caught here.
        Map<String, StudentRuntime.GradingRuleCandidate> candidates = runtime.gradingRuleCandidates().stream()
                .collect(Collectors.toMap(StudentRuntime.GradingRuleCandidate::assetId, value -> value));
        // Checked before the dialog opens so the combo boxes always have a first item and
        // course.getValue() and source.getValue() are non-null on OK unless the user clears them.
        if (courses.isEmpty()) {
            showError("缺少课程", "请先建立或从 Blackboard 发现一门真实课程。");
            return;
        }
        if (sources.isEmpty()) {
            showError("缺少来源原件", "请先在课程资料页导入 syllabus、评分政策或官方页面保存件。");
            return;
        }
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("建立有来源的评分规则");
        styleDialog(dialog);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ComboBox<Course> course = new ComboBox<>();
        course.getItems().setAll(courses);
        course.getSelectionModel().selectFirst();
        course.setConverter(new StringConverter<>() {
            @Override
            public String toString(Course value) {
                return value == null ? "" : value.courseCode() + " · " + value.title();
            }

            @Override
            public Course fromString(String value) {
                // Both combo boxes are non-editable, so fromString is never used to turn typed
                // text into a value.
                return null;
            }
        });
        ComboBox<AssetCatalogRepository.RuleSourceCandidate> source = new ComboBox<>();
        source.getItems().setAll(sources);
        source.getSelectionModel().selectFirst();
        source.setPrefWidth(560);
        source.setConverter(new StringConverter<>() {
            @Override
            public String toString(AssetCatalogRepository.RuleSourceCandidate value) {
                // substring(0, 12) assumes the hash has at least 12 characters; a shorter value
                // throws while the list renders.
                return value == null ? "" : value.title() + " · " + value.sourceKind()
                        + " · " + value.plaintextSha256().substring(0, 12) + "…";
            }

            @Override
            public AssetCatalogRepository.RuleSourceCandidate fromString(String value) {
                return null;
            }
        });
        TextField year = new TextField("2026-2027");
        TextField version = new TextField();
        version.setPromptText("来源版本，例如 Syllabus 2026-08-25");
        TextField credits = new TextField("3");
        // Fixed defaults for the academic year and validity window; the user is expected to edit
        // them to match the source.
        DatePicker from = new DatePicker(LocalDate.of(2026, 8, 1));
        DatePicker until = new DatePicker(LocalDate.of(2027, 7, 31));
        TextArea policy = new TextArea();
        policy.setPromptText("从原件核对并粘贴评分政策原文");
        policy.setPrefRowCount(4);
        TextArea components = new TextArea();
        components.setPromptText("每行：评分项|权重百分比；合计必须为100");
        components.setPrefRowCount(6);
        Label candidateStatus = secondary("所选原件没有可安全预填的完整权重表，请逐项对照原文录入。");
        candidateStatus.setWrapText(true);
        // Asset id whose candidate last prefilled the form, so switching to a source without one clears it
        String[] appliedCandidateAsset = {null};
        Runnable applyCandidate = () -> {
            AssetCatalogRepository.RuleSourceCandidate selected = source.getValue();
            StudentRuntime.GradingRuleCandidate candidate = selected == null
                    ? null : candidates.get(selected.assetId());
            if (candidate == null) {
                // Clears the text areas only if a candidate had filled them, so text the user
                // typed by hand survives switching between sources that have no candidate.
                if (appliedCandidateAsset[0] != null) {
                    policy.clear();
                    components.clear();
                    appliedCandidateAsset[0] = null;
                }
                candidateStatus.setText("所选原件没有可安全预填的完整权重表，请逐项对照原文录入。");
                return;
            }
            // Records which asset filled the form, so a later switch to a source without a
            // candidate knows the prefilled text must be removed.
            appliedCandidateAsset[0] = candidate.assetId();
            policy.setText(candidate.policyText());
            components.setText(candidate.components().stream()
                    .map(value -> value.name() + "|"
                            + value.weightPercent().stripTrailingZeros().toPlainString())
                    .collect(Collectors.joining("\n")));
            candidateStatus.setText("已从明确合计 100% 的原文预填 · SHA-256 "
                    + candidate.sourceHash().substring(0, 12) + "… · 定位 "
                    + String.join("、", candidate.sourceLocators())
                    + "。仍需人工逐项确认。");
            // The "course-inbox" placeholder is excluded from the course list, so a candidate tied
            // to it keeps the current course choice instead of selecting nothing.
            if (!"course-inbox".equals(candidate.courseId())) {
                courses.stream().filter(value -> value.id().equals(candidate.courseId()))
                        .findFirst().ifPresent(value -> course.getSelectionModel().select(value));
            }
        };
        source.setOnAction(event -> _lambda$showCreateGradingRule$192(applyCandidate, event));
        // Runs once by hand because selectFirst above happened before the action handler existed,
        // so the initially selected source would otherwise never prefill.
        applyCandidate.run();
        CheckBox confirmed = new CheckBox("我已对照所选官方原件核对课程、权重、学分和有效期");
        VBox form = new VBox(9,
                new Label("课程"), course,
                new Label("官方来源原件"), source,
                new HBox(8, new Label("学年"), year, new Label("来源版本"), version),
                new HBox(8, new Label("学分"), credits, new Label("有效期"), from, until),
                candidateStatus,
                new Label("评分政策原文"), policy,
                new Label("评分构成（名称|百分比）"), components,
                confirmed,
                warningBanner("候选只用于预填。系统保存来源 SHA-256 和规则版本；不会从邮件标题、单个百分比或 AI 猜测权重。"));
        form.setPadding(new Insets(10));
        ScrollPane scroll = ScrollTuning.install(new ScrollPane(form));
        scroll.setFitToWidth(true);
        dialog.getDialogPane().setContent(scroll);
        dialog.getDialogPane().setPrefWidth(700);
        if (!dialogConfirmed(dialog.showAndWait())) {
            return;
        }
        try {
            // The confirmation checkbox is checked only after OK, so leaving it unticked closes
            // the dialog with an error and discards everything typed.
            if (!confirmed.isSelected()) {
                throw new IllegalArgumentException("请先确认已核对官方原件");
            }
            ArrayList<StudentRuntime.GradingComponentInput> parsed = new ArrayList<>();
            // Splits on any line break (\R), so CRLF, LF and lone CR pastes all parse the same;
            // blank lines are skipped rather than rejected.
            for (String line : components.getText().split("\\R")) {
                if (line.isBlank()) {
                    continue;
                }
                // Limit -1 keeps trailing empty fields, so "Exam|" yields two fields and fails in
                // the BigDecimal parse instead of passing the length check with one field; "a|b|c"
                // is rejected because it has three.
                String[] fields = line.split("\\|", -1);
                if (fields.length != 2) {
                    throw new IllegalArgumentException("评分构成每行必须是 名称|权重百分比");
                }
                // The name is passed unstripped while the percentage is stripped; a non-numeric
                // percentage throws NumberFormatException, which the catch below reports like any
                // other failure.
                parsed.add(new StudentRuntime.GradingComponentInput(fields[0],
                        new BigDecimal(fields[1].strip())));
            }
            // Year and version are stripped but the policy text is kept exactly as pasted; credits
            // that are not a number fail here before the rule is created.
            runtime.createGradingRule(course.getValue().id(), source.getValue().assetId(),
                    year.getText().strip(), from.getValue(), until.getValue(), version.getText().strip(),
                    new BigDecimal(credits.getText().strip()), policy.getText(), parsed);
            pagesChanged(PageChange.GPA);
            renderPage("gpa-risk");
        } catch (Exception failure) {
            showError("评分规则未建立", safeFailure(failure));
        }
    }
}
