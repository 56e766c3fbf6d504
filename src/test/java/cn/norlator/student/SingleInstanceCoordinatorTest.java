/*
 * Checks that two acquisitions of SingleInstanceCoordinator on the same root give one owner and
 * one non-owner. The second acquisition must also run the first one's callback within five
 * seconds.
 */
package cn.norlator.student;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SingleInstanceCoordinatorTest {
    @Test
    void secondLaunchBringsTheFirstWindowForward(@TempDir Path root) throws Exception {
        CountDownLatch presented = new CountDownLatch(1);
        try (var first = SingleInstanceCoordinator.acquire(root, presented::countDown);
             var second = SingleInstanceCoordinator.acquire(root.resolve("."), () -> { })) {
            assertTrue(first.owner());
            assertFalse(second.owner());
            assertTrue(presented.await(5, TimeUnit.SECONDS));
        }
    }
}
