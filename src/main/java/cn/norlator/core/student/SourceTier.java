package cn.norlator.core.student;

/** How authoritative a source is: official institution or instructor notices outrank course materials. */
public enum SourceTier { INSTITUTION_OR_INSTRUCTOR_OFFICIAL, COURSE_MATERIAL }
