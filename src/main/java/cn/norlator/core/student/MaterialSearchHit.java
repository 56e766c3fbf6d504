package cn.norlator.core.student;

/** Lower rank is a better match (results are sorted ascending). */
public record MaterialSearchHit(String materialId, String courseId, String title, String snippet, double rank) {}
