package cn.norlator.core.student;

/** PENDING tasks still wait for the student's confirmation before they are planned as firm work. */
public enum TaskState { PENDING, CONFIRMED }
