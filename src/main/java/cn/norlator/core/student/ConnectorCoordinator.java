package cn.norlator.core.student;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Holds at most one connector per kind with its on/off switch; only switched-on connectors may sync. */
public final class ConnectorCoordinator {
    private record Entry(ConnectorPort port, boolean enabled) {}

    /**
     * Keyed by kind, so there is at most one connector per kind; every access is guarded by this.
     */
    private final Map<ConnectorPort.Kind, Entry> entries = new EnumMap<>(ConnectorPort.Kind.class);

    public synchronized Optional<ConnectorPort> connector(ConnectorPort.Kind kind) {
        return Optional.ofNullable(entries.get(kind)).map(Entry::port);
    }

    public synchronized boolean enabled(ConnectorPort.Kind kind) {
        Entry entry = entries.get(kind);
        return entry != null && entry.enabled();
    }

    /** A new connector of the same kind replaces the old one, which is stopped and released. */
    public void register(ConnectorPort connector, boolean enabled) {
        Entry old;
        synchronized (this) {
            // Only the map swap is locked; the old connector is stopped afterwards, outside the
            // lock.
            old = entries.put(connector.kind(), new Entry(connector, enabled));
        }
        // Registering the same instance again only updates its switch and does not retire it.
        if (old != null && old.port() != connector) retire(old.port());
    }

    /** Switching off also cancels a running sync, so nothing keeps collecting from a disabled source. */
    public void setEnabled(ConnectorPort.Kind kind, boolean enabled) {
        Entry entry;
        synchronized (this) {
            entry = entries.get(kind);
            if (entry == null) return;
            // Entries are records, so the switch is changed by replacing the whole entry.
            entries.put(kind, new Entry(entry.port(), enabled));
        }
        // Only an on-to-off change cancels; switching off a connector that is already off does
        // nothing more.
        if (entry.enabled() && !enabled) entry.port().cancel();
    }

    public ConnectorPort.SyncResult sync(ConnectorPort.Kind kind, ConnectorPort.SyncRequest request)
            throws ConnectorPort.ConnectorException {
        Entry entry;
        synchronized (this) {
            entry = entries.get(kind);
        }
        if (entry == null) throw new ConnectorPort.ConnectorException("CONNECTOR_NOT_CONFIGURED", false);
        if (!entry.enabled()) throw new ConnectorPort.ConnectorException("CONNECTOR_DISABLED", false);
        // The sync runs outside the lock, so a slow source cannot block switching it off.
        return entry.port().sync(request);
    }

    public void close() {
        List<Entry> all;
        synchronized (this) {
            all = new ArrayList<>(entries.values());
            // Cleared under the lock, so later calls find no connectors while retiring runs.
            entries.clear();
        }
        all.forEach(entry -> retire(entry.port()));
    }

    private static void retire(ConnectorPort port) {
        port.cancel();
        if (port instanceof AutoCloseable closeable) {
            try {
                closeable.close();
            } catch (Exception ignored) {
                // Shutting down goes on; a connector that fails to close has nothing more to lose.
            }
        }
    }
}
