/*
 * Checks that ReliableStoragePolicy.requireAllowed rejects a Windows UNC share path with a message
 * that starts with the caller's label, and that it returns a local path absolute and normalized.
 */
package cn.norlator.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class ReliableStoragePolicyTest {
    @Test
    void refusesNetworkSharesAndNormalizesLocalPaths() {
        // The second argument is the label that is expected to lead the error message.
        var refused = assertThrows(IllegalArgumentException.class,
                () -> ReliableStoragePolicy.requireAllowed(Path.of("\\\\server\\share\\data"), "备份目标"));
        assertTrue(refused.getMessage().startsWith("备份目标"), refused.getMessage());
        // data/../root collapses to root, resolved against the working directory.
        Path allowed = ReliableStoragePolicy.requireAllowed(Path.of("data", "..", "root"), "程序资料库");
        assertEquals(Path.of("root").toAbsolutePath().normalize(), allowed);
    }
}
