/*
 * Computes a GPA range for one course from its assessments and grade observations, then saves the
 * result as a RiskScenario and returns it. Each assessment uses only its latest observation:
 * graded weights add to the known share and to the earned points, while ungraded weights form an
 * open band that the maximum counts as fully earned. Both ends are scaled to 4.0 and compared with
 * the warning line to pick one of three messages.
 */
package cn.norlator.core.student;

import cn.norlator.store.StudentDataRepository;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/** Turns a rule's weights and the graded observations into a saved GPA range for the course. */
public final class RiskScenarioService {
    private static final BigDecimal GPA_SCALE = new BigDecimal("4.0");
    private static final String FORMULA = "GPA ≈ 4.0 × Σ(权重 × 得分/满分)；缺失评分项按 0% 至 100% 计入区间";

    private final StudentDataRepository data;
    private final Clock clock;

    public RiskScenarioService(StudentDataRepository data, Clock clock) {
        this.data = data;
        this.clock = clock;
    }

    /**
     * Each assessment counts with its latest observation as weight × score/maximum; one without an
     * observation is missing and spans 0 to its full weight. The range is mapped linearly to 4.0 and
     * compared with the warning line gpaBuffer.
     */
    public RiskScenario calculate(String id, CourseRuleVersion rule, List<Assessment> assessments,
                                  List<GradeObservation> observations, List<String> assumptions,
                                  BigDecimal gpaBuffer) {
        // When two observations have the same observedAt, the one met first wins, because the
        // merge keeps a unless b is strictly later.
        Map<String, GradeObservation> latest = observations.stream().collect(Collectors.toMap(
                GradeObservation::assessmentId, Function.identity(),
                (a, b) -> b.observedAt().isAfter(a.observedAt()) ? b : a));
        BigDecimal known = BigDecimal.ZERO;
        BigDecimal earned = BigDecimal.ZERO;
        BigDecimal open = BigDecimal.ZERO;
        List<String> missing = new ArrayList<>();
        for (Assessment assessment : assessments) {
            GradeObservation grade = latest.get(assessment.id());
            if (grade == null) {
                open = open.add(assessment.weight());
                missing.add(assessment.name());
                continue;
            }
            known = known.add(assessment.weight());
            // For example, weight 0.3 with a score of 45 out of 60 adds 0.3 × 45 / 60 = 0.225 to
            // earned; a zero maximum makes the divide throw ArithmeticException.
            earned = earned.add(assessment.weight().multiply(grade.score())
                    .divide(grade.maximum(), 10, RoundingMode.HALF_UP));
        }
        BigDecimal minimum = GPA_SCALE.multiply(earned).setScale(2, RoundingMode.HALF_UP);
        // For example, earned 0.6 and open 0.2 give a minimum of 2.40 and a maximum of 3.20, so a
        // buffer of 3.0 selects the middle message.
        BigDecimal maximum = GPA_SCALE.multiply(earned.add(open)).setScale(2, RoundingMode.HALF_UP);
        String line = gpaBuffer.toPlainString();
        String message = maximum.compareTo(gpaBuffer) < 0
                ? "高风险：即使缺失评分项全部满分，估算仍低于预警线 " + line
                : minimum.compareTo(gpaBuffer) < 0
                ? "需关注：剩余评分项的表现决定是否低于预警线 " + line
                : "稳定：即使剩余评分项记 0 分，估算也不低于预警线 " + line;
        RiskScenario scenario = new RiskScenario(id, rule.courseId(), rule.id(), known, minimum, maximum, FORMULA,
                assumptions, missing, message, clock.instant());
        data.saveRiskScenario(scenario);
        return scenario;
    }
}
