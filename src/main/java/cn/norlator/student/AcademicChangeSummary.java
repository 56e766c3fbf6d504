/*
 * Builds a three-line summary of a source-change outcome: what changed, what was kept, and the one
 * next action. AUTO_APPLY outcomes give the old and new deadline when both exist; every other
 * decision reports differing or incomplete requirements.
 */
package cn.norlator.student;

import cn.norlator.core.student.AcademicSourceChangePolicy;
import cn.norlator.core.student.DailyPlan;
import cn.norlator.store.AcademicChangeRepository;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/** User-facing explanation for an academic source change outcome. */
final class AcademicChangeSummary {
    private static final DateTimeFormatter DEADLINE =
            DateTimeFormatter.ofPattern("M月d日 HH:mm");

    private AcademicChangeSummary() {
    }

    /** Returns a three-sentence summary of the outcome and what to do next. */
    static String threeSentence(AcademicChangeRepository.Outcome outcome, DailyPlan plan, ZoneId zone) {
        // All three inputs are required here, unlike the card view, where the plan may be null.
        if (outcome == null || plan == null || zone == null) {
            throw new IllegalArgumentException("summary input is required");
        }
        String first;
        String second;
        if (outcome.decision() == AcademicSourceChangePolicy.DecisionType.AUTO_APPLY) {
            first = outcome.oldDueAt().isPresent() && outcome.newDueAt().isPresent()
                    ? "老师把“" + outcome.title() + "”的截止时间从 "
                    + DEADLINE.format(outcome.oldDueAt().get().atZone(zone))
                    + " 改为 " + DEADLINE.format(outcome.newDueAt().get().atZone(zone)) + "。"
                    : "已从学校来源确认“" + outcome.title() + "”的截止时间。";
            second = "已保留来源版本，只调整这项作业的未确认安排。";
        } else {
            first = "发现“" + outcome.title() + "”存在不同或不完整的要求。";
            second = "已保留来源版本，没有改动已确认任务。";
        }
        // Points the user to checking the change when the decision is NEEDS_CONFIRMATION or the
        // plan has no must-do task; otherwise it names that task, e.g. a 45-minute task ends with
        // its title and "45 分钟".
        String third = outcome.decision() == AcademicSourceChangePolicy.DecisionType.NEEDS_CONFIRMATION
                || plan.mustDo() == null
                ? "现在只需要：核对这条变化。"
                : "今晚只做：" + plan.mustDo().title()
                + "（" + plan.mustDo().estimatedMinutes() + " 分钟）。";
        return first + "\n" + second + "\n" + third;
    }
}
