/*
 * Creates exam sprint plans whose status and focus text come from the exam date, the injected
 * clock and the weak review cards.
 */
package cn.norlator.student;

import cn.norlator.core.student.ReviewCardView;
import cn.norlator.core.student.SprintPlanView;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

public final class ExamSprintService {
    private final Clock clock;
    public ExamSprintService(Clock clock) { this.clock = clock; }
    public SprintPlanView create(String course, String title, LocalDate exam, List<ReviewCardView> weak) {
        LocalDate today = LocalDate.now(clock);
        // An exam dated today still counts as ACTIVE; only earlier dates are ARCHIVED.
        String status = exam.isBefore(today) ? "ARCHIVED" : "ACTIVE";
        // At most the first three weak cards' misconceptions are joined with "、"; with no weak
        // cards a default scope-checking hint is used.
        String focus = weak.isEmpty() ? "先核对考试范围和评分权重"
                : "优先复习：" + weak.stream().limit(3)
                .map(card -> card.misconception()).reduce((a, b) -> a + "、" + b).orElse("");
        Instant now = Instant.now(clock);
        // Creation and update timestamps share one instant, and the id is random on each call.
        return new SprintPlanView("sprint-" + UUID.randomUUID(), course, title,
                exam, status, focus, now, now);
    }
}
