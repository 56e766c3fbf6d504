/*
 * A learning artifact with its course, type, content, status and source assets; the constructor
 * keeps an unmodifiable copy of the asset list.
 */
package cn.norlator.core.student;

import java.time.Instant;
import java.util.List;

public record LearningArtifactView(String id, String courseId, LearningArtifactType type, String title,
                                   String content, String status, List<String> sourceAssetIds, Instant createdAt,
                                   Instant updatedAt) {
    public LearningArtifactView { sourceAssetIds = List.copyOf(sourceAssetIds); }
}
