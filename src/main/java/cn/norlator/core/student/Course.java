/*
 * A course's id, institution, course code and title.
 */
package cn.norlator.core.student;

public record Course(String id, String institutionId, String courseCode, String title) {}
