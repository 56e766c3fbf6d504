package cn.norlator.supervisor;

import cn.norlator.core.ProductId;

import java.nio.file.Path;
import java.time.Duration;

/**
 * How the Python worker is started: the interpreter, the directory holding the worker module, the
 * product it serves and the root under which staged input ids resolve (null until set).
 */
public record WorkerLaunchConfig(Path python, Path module, ProductId product, Path stagingRoot,
                                 Duration startupTimeout) {

    /**
     * Leaves the staging root unset, so launch passes no --staging-root argument, and allows 30
     * seconds for the worker's port to answer.
     */
    public static WorkerLaunchConfig defaults(Path python, Path module, ProductId product) {
        return new WorkerLaunchConfig(python, module, product, null, Duration.ofSeconds(30));
    }

    public WorkerLaunchConfig withStagingRoot(Path root) {
        return new WorkerLaunchConfig(python, module, product, root, startupTimeout);
    }
}
