/*
 * A misconception noted for a course, with its origin, a summary and when it was recorded.
 */
package cn.norlator.core.student;

import java.time.Instant;

public record Misconception(String id, String courseId, String origin, String summary, Instant recordedAt) {}
