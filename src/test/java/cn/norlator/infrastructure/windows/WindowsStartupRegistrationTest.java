package cn.norlator.infrastructure.windows;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/** Runs against the reg stand-in (stubs/windows-registry first on PATH). */
class WindowsStartupRegistrationTest {
    @Test
    void registrationRoundTripsThroughRunKey() throws Exception {
        // The path contains a space on purpose, to check the quoting.
        WindowsStartupRegistration registration =
                new WindowsStartupRegistration(Path.of("C:\\Program Files\\NorlaTor\\NorlaTor.exe"));
        registration.setRegistered(false, true); // removing an absent value is not an error
        assertFalse(registration.registered());

        registration.setRegistered(true, true);
        assertTrue(registration.registered());
        // Reads the Run value with reg directly rather than through the class under test.
        Process query = new ProcessBuilder("reg", "query",
                "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run", "/v", "NorlaTor").start();
        // The path stays quoted, so Windows does not split it at the space.
        assertTrue(new String(query.getInputStream().readAllBytes(), StandardCharsets.UTF_8)
                .contains("REG_SZ    \"C:\\Program Files\\NorlaTor\\NorlaTor.exe\" --background"));
        // A value written by an install elsewhere does not count as this one's registration.
        assertFalse(new WindowsStartupRegistration(Path.of("D:\\old\\NorlaTor.exe")).registered());

        // Removing the value again leaves no Run entry behind after the test.
        registration.setRegistered(false, true);
        assertFalse(registration.registered());
    }
}
