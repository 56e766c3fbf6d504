/*
 * Session states; QUEUED, CAPTURING, PAUSED and PROCESSING count as active.
 */
package cn.norlator.core.student;

public enum ClassroomSessionState { IDLE, QUEUED, CAPTURING, PAUSED, PROCESSING, READY, RECOVERABLE, FAILED, CANCELLED }
