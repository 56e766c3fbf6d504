package cn.norlator.core.student;

/** Title and screen-reader summary of a workspace page. */
public record StudentPageModel(String id, String title, String accessibleSummary) {}
