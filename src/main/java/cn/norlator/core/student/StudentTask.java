package cn.norlator.core.student;

import java.time.Instant;

/** A plannable unit of study work; higher riskScore means more urgent. */
public record StudentTask(String id, String courseId, String title, String sourceKind, int estimatedMinutes,
                          Instant dueAt, int riskScore, boolean requiresConfirmation, TaskState state,
                          boolean graded) {}
