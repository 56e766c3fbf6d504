package cn.norlator.core.student;

import java.time.LocalTime;
import java.time.ZoneId;

/** Where the student lives and when they are awake; study blocks are planned only in that window. */
public record PlanningPreferences(ZoneId livingZone, LocalTime awakeStart, LocalTime awakeEnd) {
    public static PlanningPreferences defaults(ZoneId livingZone) {
        // The default waking window runs from 07:00 to 23:00 in the given zone.
        return new PlanningPreferences(livingZone, LocalTime.of(7, 0), LocalTime.of(23, 0));
    }
}
