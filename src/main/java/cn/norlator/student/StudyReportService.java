/*
 * Turns three counts (completed, due reviews, overdue) into a saved study report covering either
 * the last seven days or only today. The injected clock supplies both dates and the creation time.
 */
package cn.norlator.student;

import cn.norlator.core.student.StudyReportView;
import cn.norlator.store.LearningLoopRepository;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.util.UUID;

/** Builds local study reports from completion counts and saves them. */
public final class StudyReportService {
  private final LearningLoopRepository repo;
  private final Clock clock;
  public StudyReportService(LearningLoopRepository repository, Clock clock) {
    this.repo = repository; this.clock = clock;
  }
  public StudyReportView local(String period, int completed, int dueReviews, int overdue) {
    // WEEKLY spans seven days inclusive: an end on day 10 gives a start on day 4. Any other
    // period, null included, covers only the end day.
    LocalDate end = LocalDate.now(clock), start = "WEEKLY".equals(period) ? end.minusDays(6) : end;
    String metrics = "{\"completed\":" + completed + ",\"dueReviews\":" + dueReviews
        + ",\"overdue\":" + overdue + "}";
    String text = "完成 " + completed + " 项 · 待复习 " + dueReviews + " 项 · 遗漏 " + overdue + " 项";
    var report = new StudyReportView("report-" + UUID.randomUUID(), period, start, end, metrics,
        text, false, Instant.now(clock));
    repo.saveReport(report); return report;
  }
}
