package cn.norlator.supervisor;

import cn.norlator.core.ProductId;
import cn.norlator.worker.v1.AssetOperation;
import cn.norlator.worker.v1.TimedTextPart;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/** Runs the worker stand-in (stubs/worker-python) with Debian's python3, ffmpeg and tesseract, as CI installs them. */
class WorkerProcessSupervisorTest {
    private static final Path PYTHON = Path.of("/usr/bin/python3");
    private static final Path MODULE = Path.of("stubs/worker-python/src");

    @Test
    void workerFindsTheScenesOfAVideoAndStopsOnClose(@TempDir Path staging) throws Exception {
        // One second of white, then one of black: two scenes.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=white:s=320x240:d=1",
                "-f", "lavfi", "-i", "color=black:s=320x240:d=1", "-filter_complex", "[0][1]concat=n=2:v=1",
                staging.resolve("lecture.mp4").toString()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        var supervisor = new WorkerProcessSupervisor();
        supervisor.start(WorkerLaunchConfig.defaults(PYTHON, MODULE, ProductId.STUDENT).withStagingRoot(staging));
        assertTrue(supervisor.isRunning());
        ProcessHandle worker = workerProcess();

        var response = supervisor.processAsset("lecture.mp4", "lecture.mp4",
                List.of(AssetOperation.ASSET_OPERATION_KEYFRAMES), Duration.ofMinutes(1));
        assertFalse(response.hasError(), response.toString());
        assertEquals(List.of(0L, 1000L), response.getTimedPartsList().stream().map(TimedTextPart::getKeyframeMs).toList());
        assertEquals(List.of(1000L, 2000L), response.getTimedPartsList().stream().map(TimedTextPart::getEndMs).toList());
        assertEquals("关键帧 0:01", response.getTimedParts(1).getText(), "a blank frame has no text to read");
        assertEquals("INPUT_NOT_FOUND", supervisor.processAsset("missing.png", "missing.png",
                List.of(AssetOperation.ASSET_OPERATION_OCR_CPU), Duration.ofMinutes(1)).getError().getCode());

        supervisor.close();
        assertFalse(worker.isAlive());
        assertEquals("STOPPED", supervisor.state().name());
        assertThrows(IllegalStateException.class, () -> supervisor.processAsset("lecture.mp4", "lecture.mp4",
                List.of(AssetOperation.ASSET_OPERATION_KEYFRAMES), Duration.ofMinutes(1)));
    }

    @Test
    void aDeadWorkerIsRestartedThreeTimesAndAMissingOneFails(@TempDir Path empty) throws Exception {
        try (var supervisor = new WorkerProcessSupervisor()) {
            supervisor.start(WorkerLaunchConfig.defaults(PYTHON, MODULE, ProductId.STUDENT).withStagingRoot(empty));
            for (int restart = 0; restart < 3; restart++) {
                ProcessHandle worker = workerProcess();
                worker.destroyForcibly();
                worker.onExit().get();
                await(() -> supervisor.isRunning() && workerPid() != worker.pid());
            }
            workerProcess().destroyForcibly();
            await(() -> supervisor.state() == WorkerSupervisorState.RESTARTS_EXHAUSTED);
            assertFalse(supervisor.isRunning());

            // A module folder without the worker: the process exits at once and start() says so.
            assertThrows(java.io.IOException.class, () -> supervisor.start(
                    WorkerLaunchConfig.defaults(PYTHON, empty, ProductId.STUDENT).withStagingRoot(empty)));
            assertEquals(WorkerSupervisorState.FAILED, supervisor.state());
            assertFalse(supervisor.isRunning());
        }
    }

    private static ProcessHandle workerProcess() {
        return ProcessHandle.current().children().filter(ProcessHandle::isAlive).findFirst().orElseThrow();
    }

    private static long workerPid() {
        return ProcessHandle.current().children().filter(ProcessHandle::isAlive).mapToLong(ProcessHandle::pid)
                .findFirst().orElse(-1);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + Duration.ofSeconds(30).toNanos();
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "timed out");
            Thread.sleep(50);
        }
    }
}
