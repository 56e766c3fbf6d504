/*
 * Checks ConnectorCoordinator's lifecycle with a FakePort that counts syncs, cancels and closes.
 * sync refuses a kind that was never registered and a kind that is disabled, and neither refusal
 * reaches the port. Disabling a kind cancels its connector. Registering the same instance again
 * does nothing, but registering a different instance for the same kind closes the old one. Closing
 * the coordinator cancels and closes what it holds and then leaves nothing registered or enabled.
 */
package cn.norlator.core.student;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import org.junit.jupiter.api.Test;

class ConnectorCoordinatorTest {
    /**
     * A request with no cursor, a page size of 100 and a 5-second timeout; the fake ignores it.
     */
    private static final ConnectorPort.SyncRequest REQUEST =
            new ConnectorPort.SyncRequest(null, 100, Duration.ofSeconds(5), Instant.EPOCH);

    /**
     * The fake implements AutoCloseable so the closes counter can show when the coordinator
     * releases a connector.
     */
    private static final class FakePort implements ConnectorPort, AutoCloseable {
        final Kind kind;
        int syncs;
        int cancels;
        int closes;

        FakePort(Kind kind) { this.kind = kind; }

        public String id() { return "connector-" + kind; }

        public Kind kind() { return kind; }

        public PermissionState permissionState() { return PermissionState.GRANTED; }

        public SyncResult sync(SyncRequest request) {
            syncs++;
            // Every sync returns an empty page with the cursor "cursor-1", which lets the test see
            // that the call went through.
            return new SyncResult(List.of(), true, "cursor-1", null);
        }

        public void cancel() { cancels++; }

        public void close() { closes++; }
    }

    private static String refusal(ConnectorCoordinator coordinator, ConnectorPort.Kind kind) {
        // Returns the safe code of the expected ConnectorException, so the tests compare short
        // codes only.
        return assertThrows(ConnectorPort.ConnectorException.class, () -> coordinator.sync(kind, REQUEST)).safeCode();
    }

    @Test
    void onlyRegisteredEnabledConnectorsSync() throws Exception {
        ConnectorCoordinator coordinator = new ConnectorCoordinator();
        FakePort mail = new FakePort(ConnectorPort.Kind.IMAP);
        assertEquals("CONNECTOR_NOT_CONFIGURED", refusal(coordinator, ConnectorPort.Kind.IMAP));

        coordinator.register(mail, false);
        assertEquals("CONNECTOR_DISABLED", refusal(coordinator, ConnectorPort.Kind.IMAP));
        // Zero syncs shows that the disabled refusal happens before the port is called.
        assertEquals(0, mail.syncs);

        coordinator.setEnabled(ConnectorPort.Kind.IMAP, true);
        assertEquals("cursor-1", coordinator.sync(ConnectorPort.Kind.IMAP, REQUEST).nextCursor());
        assertEquals(1, mail.syncs);

        // Switching off stops the running collection and refuses the next one.
        coordinator.setEnabled(ConnectorPort.Kind.IMAP, false);
        // Disabling cancels the connector exactly once.
        assertEquals(1, mail.cancels);
        assertEquals("CONNECTOR_DISABLED", refusal(coordinator, ConnectorPort.Kind.IMAP));
        assertEquals(1, mail.syncs);
    }

    @Test
    void replacedAndClosedConnectorsAreStoppedAndReleased() {
        ConnectorCoordinator coordinator = new ConnectorCoordinator();
        FakePort first = new FakePort(ConnectorPort.Kind.BLACKBOARD);
        FakePort second = new FakePort(ConnectorPort.Kind.BLACKBOARD);
        coordinator.register(first, true);
        // Registering the same instance a second time must not close it.
        coordinator.register(first, true);
        assertEquals(0, first.closes);

        coordinator.register(second, true);
        // A different instance for the same kind replaces the first one, which is closed exactly
        // once.
        assertEquals(1, first.closes);
        assertSame(second, coordinator.connector(ConnectorPort.Kind.BLACKBOARD).orElseThrow());

        coordinator.close();
        assertEquals(1, second.cancels);
        assertEquals(1, second.closes);
        assertTrue(coordinator.connector(ConnectorPort.Kind.BLACKBOARD).isEmpty());
        // After close the kind is also reported as not enabled, not just missing.
        assertFalse(coordinator.enabled(ConnectorPort.Kind.BLACKBOARD));
    }
}
