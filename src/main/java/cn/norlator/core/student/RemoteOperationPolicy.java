package cn.norlator.core.student;

/** Records whether the student approved a remote call; gates dispatch only approved work. */
public record RemoteOperationPolicy(boolean userApproved) {
    /**
     * A policy that lets FeatureGate start work.
     */
    public static RemoteOperationPolicy approved() { return new RemoteOperationPolicy(true); }
}
