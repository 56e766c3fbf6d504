/*
 * Starts the Python worker as a child process on a free loopback port, waits until that port
 * accepts connections, then sends it staged-asset requests over a plaintext gRPC channel. start()
 * stops any earlier worker and calls launch(). launch() picks the port, builds the command line,
 * waits for the worker to be ready and registers an exit hook that leads to exited(). exited()
 * relaunches with the same config up to MAX_RESTARTS times. The process, channel, config and
 * restart count are guarded by the instance lock. state is volatile so it can be read without that
 * lock.
 */
package cn.norlator.supervisor;

import cn.norlator.worker.v1.AssetOperation;
import cn.norlator.worker.v1.AssetProcessingServiceGrpc;
import cn.norlator.worker.v1.Product;
import cn.norlator.worker.v1.RequestContext;
import cn.norlator.worker.v1.StagedAssetRequest;
import cn.norlator.worker.v1.StagedAssetResponse;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Runs the Python academic worker ({@code python -m academic_worker} in the module directory) on a
 * loopback port and calls it over gRPC. A worker that dies while running is started again a few
 * times; after that the supervisor gives up and reports RESTARTS_EXHAUSTED.
 */
public final class WorkerProcessSupervisor implements AutoCloseable {
    static final String WORKER_MODULE = "academic_worker";
    private static final String HOST = "127.0.0.1";
    /**
     * Counts relaunches since the last start(). With 3, unexpected exits at counts 0, 1 and 2
     * relaunch the worker, and the fourth exit sets RESTARTS_EXHAUSTED.
     */
    private static final int MAX_RESTARTS = 3;

    /**
     * Written only inside synchronized methods or inside launch(), which runs only from them.
     */
    private volatile WorkerSupervisorState state = WorkerSupervisorState.STOPPED;
    private WorkerLaunchConfig config;
    private Process process;
    private ManagedChannel channel;
    private int restarts;

    public WorkerSupervisorState state() { return state; }

    public synchronized boolean isRunning() {
        // RUNNING alone is not enough, because the process may have died before its exit hook ran.
        // process is non-null here because launch() assigns it before setting RUNNING, and close()
        // resets state before clearing it.
        return state == WorkerSupervisorState.RUNNING && process.isAlive();
    }

    /** Starts the worker, replacing a running one, and returns once its port answers. */
    public synchronized void start(WorkerLaunchConfig config) throws IOException, InterruptedException {
        // close() sets STOPPED and drops the old process, so that process's exit hook finds a
        // different current process and does not relaunch it.
        close();
        this.config = config;
        // The restart budget is reset only here, so it is spent across all unexpected exits until
        // the next start().
        restarts = 0;
        launch();
    }

    public StagedAssetResponse processAsset(String stagedInputId, String originalName,
                                            List<AssetOperation> operations, Duration timeout) {
        ManagedChannel current;
        Product product;
        synchronized (this) {
            if (!isRunning()) throw new IllegalStateException("资料处理 Worker 未运行");
            current = channel;
            // The ProductId name is mapped to the wire enum by adding a prefix, so a product named
            // X becomes PRODUCT_X. Both sides must use the same names.
            product = Product.valueOf("PRODUCT_" + config.product().name());
        }
        // The lock is not held during the call, so a long OCR run does not block state checks or close().
        var context = RequestContext.newBuilder().setRequestId(UUID.randomUUID().toString())
                .setProduct(product).setLocale("und").setDeadlineMs(timeout.toMillis()).setProtocolVersion("1.0");
        // The same timeout is sent twice: inside the request context via setDeadlineMs for the
        // worker to read, and as the gRPC call deadline below.
        var request = StagedAssetRequest.newBuilder().setContext(context).setStagedInputId(stagedInputId)
                .setOriginalName(originalName).addAllOperations(operations).build();
        // The call uses the channel captured under the lock. If close() or a relaunch shuts that
        // channel down meanwhile, the call ends with a gRPC status error instead of reaching a new
        // worker.
        return AssetProcessingServiceGrpc.newBlockingStub(current)
                .withDeadlineAfter(timeout.toMillis(), TimeUnit.MILLISECONDS).process(request);
    }

    private void launch() throws IOException, InterruptedException {
        state = WorkerSupervisorState.STARTING;
        try {
            int port;
            // Binding port 0 on loopback lets the OS pick a free port. The socket closes at the
            // end of this block so the worker can bind that port itself.
            try (var probe = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
                port = probe.getLocalPort();
            }
            var command = new ArrayList<>(List.of(config.python().toString(), "-m", WORKER_MODULE,
                    "--port", String.valueOf(port), "--product", config.product().name()));
            if (config.stagingRoot() != null) {
                // Made absolute because the worker runs with the module directory as its working
                // directory, where a relative path would resolve differently.
                command.addAll(List.of("--staging-root", config.stagingRoot().toAbsolutePath().toString()));
            }
            // Inheriting stdout and stderr sends the worker's output to this JVM's console. No
            // pipe is left for this process to drain.
            Process started = new ProcessBuilder(command).directory(config.module().toAbsolutePath().toFile())
                    .redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT)
                    .start();
            // Stored before the wait so that the catch below can kill a worker that never becomes
            // ready.
            process = started;
            awaitPort(started, port, config.startupTimeout());
            channel = ManagedChannelBuilder.forAddress(HOST, port).usePlaintext().build();
            state = WorkerSupervisorState.RUNNING;
            // Registered only after process and RUNNING are set, so exited() recognises this
            // process as current. The hook runs on another thread and waits for the lock.
            started.onExit().thenRunAsync(() -> exited(started));
        } catch (IOException | InterruptedException | RuntimeException failure) {
            if (process != null) process.destroyForcibly();
            // FAILED is set before rethrowing, so state() reflects the failure that the caller
            // sees.
            state = WorkerSupervisorState.FAILED;
            throw failure;
        }
    }

    /**
     * Polls by opening a TCP connection: each try waits up to 200 ms, then pauses 100 ms. The
     * deadline is checked only after a failed connect, so the wait can exceed the timeout by one
     * attempt. A worker that exits first fails at once with its exit code.
     */
    private static void awaitPort(Process worker, int port, Duration timeout) throws IOException, InterruptedException {
        long deadline = System.nanoTime() + timeout.toNanos();
        while (true) {
            if (!worker.isAlive()) throw new IOException("资料处理 Worker 启动后退出（代码 " + worker.exitValue() + "）");
            try (var socket = new Socket()) {
                socket.connect(new InetSocketAddress(HOST, port), 200);
                return;
            } catch (IOException notYet) {
                if (System.nanoTime() > deadline) throw new IOException("资料处理 Worker 未在限定时间内就绪");
            }
            Thread.sleep(100);
        }
    }

    private synchronized void exited(Process gone) {
        // A worker stopped by close() or replaced by start() is not restarted.
        if (gone != process || state != WorkerSupervisorState.RUNNING) return;
        // The old channel points at a dead port. launch() builds a new channel for the new port.
        channel.shutdownNow();
        if (restarts >= MAX_RESTARTS) {
            state = WorkerSupervisorState.RESTARTS_EXHAUSTED;
            return;
        }
        restarts++;
        try {
            // This runs under the lock, so isRunning(), processAsset() and close() wait for up to
            // the startup timeout while the worker comes back.
            launch();
        } catch (IOException | RuntimeException failed) {
            // launch() has already reported FAILED.
        } catch (InterruptedException interrupted) {
            // launch() has already set FAILED. Only the interrupt flag is restored.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public synchronized void close() {
        // Set before stopping the process so that its exit hook, once it gets the lock, does not
        // relaunch it.
        state = WorkerSupervisorState.STOPPED;
        if (channel != null) channel.shutdownNow();
        if (process != null) {
            process.destroy();
            try {
                // destroy() asks the worker to stop. If it is still alive after 3 seconds, it is
                // killed forcibly.
                if (!process.waitFor(3, TimeUnit.SECONDS)) process.destroyForcibly();
            } catch (InterruptedException interrupted) {
                process.destroyForcibly();
                Thread.currentThread().interrupt();
            }
        }
        // Clearing both lets close() run again, or run from start(), with nothing left to stop.
        channel = null;
        process = null;
    }
}
