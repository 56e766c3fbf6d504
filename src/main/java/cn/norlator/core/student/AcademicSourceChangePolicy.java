package cn.norlator.core.student;

/** Decides what a new revision from a school source may do to the student's plan. */
public final class AcademicSourceChangePolicy {
    public enum DecisionType { UNCHANGED, RECORD_ONLY, NEEDS_CONFIRMATION, AUTO_APPLY }

    private AcademicSourceChangePolicy() {
    }

    /**
     * Only a complete revision from a trusted source may move a deadline by itself, and only for an
     * assignment that this source manages; anything the student confirmed differently is asked first.
     * Untrusted or partial revisions are kept as evidence but never change a plan.
     */
    public static DecisionType decide(boolean changed, boolean trustedSource, boolean complete,
                                      boolean sourceManaged, boolean dueAtKnown) {
        // Order matters: an unchanged revision is UNCHANGED even when it is untrusted or partial.
        if (!changed) return DecisionType.UNCHANGED;
        if (!trustedSource || !complete) return DecisionType.RECORD_ONLY;
        // Example: trusted, complete and source-managed but with no known due time still asks the
        // student.
        return sourceManaged && dueAtKnown ? DecisionType.AUTO_APPLY : DecisionType.NEEDS_CONFIRMATION;
    }
}
