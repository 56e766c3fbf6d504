package cn.norlator.core.student;

import java.time.LocalDate;
import java.util.List;

/** At most one must-do per day (null when nothing qualifies) plus optional extras. */
public record DailyPlan(LocalDate date, StudentTask mustDo, List<StudentTask> optional) {
    /**
     * Copied so the extras cannot change after the plan is built; mustDo may still be null.
     */
    public DailyPlan { optional = List.copyOf(optional); }
}
