package cn.norlator.core.student;

import java.time.Instant;

/** A plain-text copy of a course file, kept with the hash and version it was imported from. */
public record Material(String id, String courseId, SourceTier tier, String title, String version,
                       String contentHash, Instant importedAt) {}
