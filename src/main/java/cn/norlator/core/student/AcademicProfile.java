package cn.norlator.core.student;

import java.math.BigDecimal;
import java.time.ZoneId;

/** Deadlines are read in academicZone (the school's), not the zone the student lives in. */
public record AcademicProfile(String institutionId, String institutionName, String programName,
                              BigDecimal targetGpa, ZoneId academicZone, boolean studentConfirmed) {
    private static final BigDecimal BUFFER = new BigDecimal("0.20");
    private static final BigDecimal MAX_GPA = new BigDecimal("4.00");

    /** Built-in starting profile until the student saves their own (studentConfirmed false). */
    public static AcademicProfile rochesterMsFinance() {
        // studentConfirmed is false, so this profile is known to be a default until the student
        // saves one.
        return new AcademicProfile("rochester", "University of Rochester", "MS in Finance",
                new BigDecimal("3.50"), ZoneId.of("America/New_York"), false);
    }

    /** Warnings fire below target + 0.20 (capped at 4.00), so there is room to act before the target is missed. */
    public BigDecimal planningBufferGpa() {
        // Example: a target of 3.50 gives 3.70; a target of 3.90 gives 4.10, capped to 4.00.
        return targetGpa.add(BUFFER).min(MAX_GPA);
    }
}
