package cn.norlator.core.student;

import java.time.Instant;

/** Points at the exact source version a rule or citation came from, so it can be re-checked later. */
public record SourceRef(String sourceId, SourceTier tier, String contentHash, String version, String locator,
                        Instant retrievedAt, boolean verified) {}
