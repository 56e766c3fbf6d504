package cn.norlator.core.student;

import cn.norlator.store.StudentDataRepository;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

/** Finds the grading rule version a course follows on a given day. */
public final class CourseRuleService {
    private final StudentDataRepository data;

    public CourseRuleService(StudentDataRepository data) {
        this.data = data;
    }

    /** The version of that academic year whose validity covers the date; of several, the newest. */
    public Optional<CourseRuleVersion> effective(String courseId, String academicYear, LocalDate date) {
        // Both bounds are inclusive. reduce keeps the last match, so this is the newest version
        // only if history lists versions oldest first.
        return data.history(courseId).stream()
                .filter(rule -> rule.academicYear().equals(academicYear))
                .filter(rule -> !date.isBefore(rule.validFrom()) && !date.isAfter(rule.validTo()))
                .reduce((older, newer) -> newer);
    }

    public CourseRuleVersion requireEffective(String courseId, String academicYear, LocalDate date) {
        // Use this where planning cannot go on without a rule; the message names the date.
        return effective(courseId, academicYear, date).orElseThrow(() ->
                new IllegalStateException("该课程在 " + date + " 没有生效的评分规则"));
    }

    /**
     * The course is saved before its rule, and the rule is saved with an empty list.
     */
    public void register(Course course, CourseRuleVersion rule) {
        data.save(course);
        data.saveGradingRule(rule, List.of());
    }
}
