/*
 * Snapshot of a tutor session: its mode, phase, linked task and whether the solution is unlocked.
 */
package cn.norlator.core.student;

import java.time.Instant;

public record TutorSessionView(String id, String courseId, HomeworkTutorMode mode, TutorPhase phase, String title,
                               String taskId, boolean solutionUnlocked, Instant updatedAt) {}
