package cn.norlator.core.student;

import java.time.Instant;

/** A piece of coursework as the student or a connector recorded it; state is CONFIRMED once accepted. */
public record Assignment(String id, String courseId, String sourceId, String title, String instructions,
                         String rubric, Instant dueAt, String submissionRequirements, String state,
                         boolean graded) {}
