/*
 * Immutable view of a sprint plan: course, title, exam date, status, focus summary and timestamps.
 */
package cn.norlator.core.student;

import java.time.Instant;
import java.time.LocalDate;

public record SprintPlanView(String id, String course, String title, LocalDate exam, String status, String focusSummary,
                             Instant created, Instant updated) {}
