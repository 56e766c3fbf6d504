package cn.norlator.supervisor;

/** Lifecycle of the Python worker process; the runtime reports it by name. */
public enum WorkerSupervisorState { STOPPED, STARTING, RUNNING, FAILED, RESTARTS_EXHAUSTED }
