/*
 * Runs the secret store end to end through JNA against a native advapi32 library that a build
 * script puts into a class-wide temporary folder. The static @TempDir and @BeforeAll set that
 * folder on jna.library.path once, before any store is created. The single test then writes,
 * overwrites, reads, checks and deletes one secret under a random target.
 */
package cn.norlator.infrastructure.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.norlator.core.ProductId;
import cn.norlator.core.security.SecretTarget;
import cn.norlator.core.security.SecretValue;
import java.nio.file.Path;
import java.util.UUID;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WindowsCredentialManagerSecretStoreTest {
    @TempDir
    static Path library;

    @BeforeAll
    static void buildCredentialManagerStandIn() throws Exception {
        // The stand-in advapi32 must be on JNA's path before the store first loads "Advapi32".
        Process build = new ProcessBuilder("bash", "stubs/windows-credentials/build.sh", library.toString())
                .inheritIO().start();
        // A non-zero exit fails the setup before the library path is set, so no test runs against
        // a missing library.
        assertEquals(0, build.waitFor());
        System.setProperty("jna.library.path", library.toString());
    }

    @Test
    void secretRoundTripsThroughCredentialManager() {
        WindowsCredentialManagerSecretStore store = new WindowsCredentialManagerSecretStore();
        // The random last component keeps each run's target apart from any entry left by an
        // earlier run.
        SecretTarget target = new SecretTarget("NorlaTor-Test", ProductId.STUDENT, "imap", UUID.randomUUID().toString());
        assertTrue(store.health().available());
        store.write(target, new SecretValue("旧密码".toCharArray()));
        // A second write replaces the first; a character outside the BMP checks the UTF-16 blob.
        store.write(target, new SecretValue("密码 p@ss 😀".toCharArray()));
        // try-with-resources closes the read SecretValue once its characters have been copied out
        // for comparison.
        try (SecretValue read = store.read(target).orElseThrow()) {
            assertArrayEquals("密码 p@ss 😀".toCharArray(), read.copy());
        }
        assertTrue(store.exists(target));
        assertTrue(store.delete(target));
        assertTrue(store.read(target).isEmpty());
        assertFalse(store.exists(target));
        // A second delete returns false, so delete reports whether an entry was actually removed.
        assertFalse(store.delete(target));
    }
}
