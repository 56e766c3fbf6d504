/*
 * A score out of its maximum for one assessment; risk calculation keeps the latest by observedAt.
 */
package cn.norlator.core.student;

import java.math.BigDecimal;
import java.time.Instant;

public record GradeObservation(String id, String assessmentId, BigDecimal score, BigDecimal maximum,
                               Instant observedAt) {}
