package cn.norlator.core.student;

import java.util.List;

/** The model's raw reply, before the integrity and citation policies check it. */
public record TutorModelOutput(List<TutorSegment> segments) {
    /**
     * Copied into a fixed list before the orchestrator iterates it; null elements throw.
     */
    public TutorModelOutput { segments = List.copyOf(segments); }
}
