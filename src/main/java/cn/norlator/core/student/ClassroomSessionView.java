package cn.norlator.core.student;

import java.time.Instant;

/** progress runs 0..1; assetId and sourcePath are empty until known. */
public record ClassroomSessionView(String id, ClassroomInputMode mode, ClassroomSessionState state, String title,
                                   String courseId, Instant startedAt, Instant updatedAt, double progress,
                                   String status, String sourcePath, String assetId) {
    /** A session still holds the workspace (no new class, course or route change) until it settles. */
    public boolean active() {
        return switch (state) {
            case QUEUED, CAPTURING, PAUSED, PROCESSING -> true;
            // READY, IDLE, RECOVERABLE, FAILED and CANCELLED release the workspace; a newly added
            // state lands here unless listed above.
            default -> false;
        };
    }
}
