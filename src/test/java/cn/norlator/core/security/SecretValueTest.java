/*
 * Checks that SecretValue keeps its own copy of the input array: changing the caller's array later
 * does not affect it, and close invalidates only the private copy so that copy() then throws. It
 * then checks that SecretStore's default exists method, which the anonymous store does not
 * override, closes the value it reads and returns true only when read finds something.
 */
package cn.norlator.core.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;
import org.junit.jupiter.api.Test;

class SecretValueTest {
    @Test
    void closeWipesOnlyItsOwnCopyAndExistsClosesWhatItReads() {
        char[] input = "key".toCharArray();
        SecretValue value = new SecretValue(input);
        // Changes the caller's array after construction; the stored value must still read "key".
        input[0] = 'X';
        assertArrayEquals("key".toCharArray(), value.copy());
        value.close();
        assertThrows(IllegalStateException.class, value::copy);
        // close left the caller's array untouched, so the earlier 'X' is still there.
        assertArrayEquals("Xey".toCharArray(), input);

        // A one-element array lets the anonymous store hand back the value it created, because
        // captured locals must be effectively final.
        SecretValue[] handedOut = new SecretValue[1];
        SecretStore store = new SecretStore() {
            public void write(SecretTarget target, SecretValue secret) {}
            public Optional<SecretValue> read(SecretTarget target) {
                handedOut[0] = new SecretValue("stored".toCharArray());
                // The store finds a value only for the name "present"; any other name gives an
                // empty result.
                return "present".equals(target.name()) ? Optional.of(handedOut[0]) : Optional.empty();
            }
            public boolean delete(SecretTarget target) { return false; }
            public SecretStoreHealth health() { return SecretStoreHealth.healthy(); }
        };
        assertTrue(store.exists(new SecretTarget("NorlaTor", cn.norlator.core.ProductId.STUDENT, "x", "present")));
        // exists must have closed the value it read, so copying it now throws.
        assertThrows(IllegalStateException.class, handedOut[0]::copy);
        assertFalse(store.exists(new SecretTarget("NorlaTor", cn.norlator.core.ProductId.STUDENT, "x", "absent")));
    }
}
