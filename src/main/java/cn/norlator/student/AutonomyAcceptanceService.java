/*
 * Reports whether the active autonomy run meets its acceptance rule: at least 90 elapsed days, at
 * least 90 checkpoints and zero unexplained gaps. Asking for the status starts or resumes a run
 * through the repository if none is active, and all times come from the injected clock.
 */
package cn.norlator.student;

import cn.norlator.store.AutonomyRepository;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;

public final class AutonomyAcceptanceService {
    private final AutonomyRepository repository; private final Clock clock;
    public AutonomyAcceptanceService(AutonomyRepository repository, Clock clock) { this.repository = repository; this.clock = clock; }
    /**
     * Elapsed days are whole days truncated by toDays and clamped at zero, so 89 days and 23 hours
     * counts as 89 and does not pass.
     */
    public Status status() { var run = repository.active().orElseGet(() -> repository.beginOrResume(Instant.now(clock))); long days = Math.max(0, Duration.between(run.startedAt(), Instant.now(clock)).toDays()); long checks = repository.checkpointCount(run.id()); boolean passed = days >= 90 && run.unexplainedGaps() == 0 && checks >= 90; return new Status(run.id(), days, checks, passed, run.lastCheckpointAt(), run.unexplainedGaps()); }
    public record Status(String runId, long elapsedDays, long checkpoints, boolean passed, Instant lastCheckpointAt, int unexplainedGaps) { }
}
