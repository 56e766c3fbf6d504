package cn.norlator.core.student;

import java.math.BigDecimal;

/** A graded component of a rule version; weight is a fraction, so 40% is 0.40. */
public record Assessment(String id, String ruleVersionId, String name, BigDecimal weight, boolean required) {}
