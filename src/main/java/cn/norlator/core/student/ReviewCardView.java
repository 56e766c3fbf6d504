package cn.norlator.core.student;

import java.time.Instant;

/** A mistake-review card; count is how often it was reviewed. */
public record ReviewCardView(String id, String course, String question, String wrongAnswer, String misconception,
                             String correctMethod, String source, boolean solutionUnlocked, int count,
                             Instant createdAt, Instant dueAt) {}
