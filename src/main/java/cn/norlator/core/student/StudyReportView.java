package cn.norlator.core.student;

import java.time.Instant;
import java.time.LocalDate;

/** aiGenerated is false for reports computed locally from counts. */
public record StudyReportView(String id, String period, LocalDate start, LocalDate end, String metricsJson,
                              String narrative, boolean aiGenerated, Instant createdAt) {}
