package cn.norlator.core.student;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

/**
 * A GPA range for one course under one rule version: known weight is the graded share (0..1), and
 * the estimate runs from every missing assessment at 0% to every missing one at 100%.
 */
public record RiskScenario(String id, String courseId, String ruleVersionId, BigDecimal knownWeight,
                           BigDecimal estimatedMinimum, BigDecimal estimatedMaximum, String formula,
                           List<String> assumptions, List<String> missingAssessments, String riskMessage,
                           Instant calculatedAt) {
    /**
     * Copied so assumptions and missing names stay fixed; a null list or a null element is
     * rejected.
     */
    public RiskScenario {
        assumptions = List.copyOf(assumptions);
        missingAssessments = List.copyOf(missingAssessments);
    }
}
