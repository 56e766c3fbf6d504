package cn.norlator.core.student;

import java.math.BigDecimal;
import java.time.LocalDate;

/** One dated version of a course's grading rules, valid from validFrom to validTo inclusive. */
public record CourseRuleVersion(String id, String courseId, String institutionId, String courseCode,
                                String academicYear, LocalDate validFrom, LocalDate validTo, String sourceVersion,
                                BigDecimal credits, String gradingPolicy, SourceRef source) {}
