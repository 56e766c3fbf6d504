package cn.norlator.core.student;

import java.time.Instant;

/** A stored course material; available is false once retention deleted the original, which it does after expiresAt. */
public record LearningAsset(String id, String courseId, String title, String sourceKind, String stableSourceId,
                            String originalFileName, String mediaType, String processingState, boolean available,
                            Instant importedAt, Instant expiresAt) {}
