package cn.norlator.infrastructure.provider;

import cn.norlator.core.provider.ProviderCapability;
import cn.norlator.core.provider.ProviderRouteResult;
import cn.norlator.core.provider.ProviderRouteStatus;
import cn.norlator.store.LocalDatabase;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.time.Clock;
import java.time.Instant;

/**
 * The provider gateway of fixture mode: no provider is called, but every route is decided and
 * recorded (provider_routes) as a real gateway would, so the fixture runs the same paths.
 */
public final class G2FakeProviderGateway {
    private final LocalDatabase database;
    private final Path cacheDir;
    private final Clock clock;

    public G2FakeProviderGateway(LocalDatabase database, Path cacheDir, Clock clock) {
        this.database = database;
        this.cacheDir = cacheDir;
        this.clock = clock;
    }

    /**
     * Unapproved routes are refused; approved ones run unless the fake provider's cache folder
     * cannot be made, which stands for an unreachable provider and sends the caller to its fallback.
     */
    public ProviderRouteResult route(String requestId, ProviderCapability capability, String operation,
                                     boolean approved) {
        // Approval is checked first, so an unapproved request never touches the cache folder.
        ProviderRouteStatus status = !approved ? ProviderRouteStatus.NOT_APPROVED
                : reachable() ? ProviderRouteStatus.EXECUTED : ProviderRouteStatus.UNAVAILABLE;
        Instant now = clock.instant();
        database.write(c -> {
            // A repeated requestId replaces the earlier row, so each request keeps one route: the
            // last one decided.
            try (PreparedStatement insert = c.prepareStatement("INSERT OR REPLACE INTO provider_routes"
                    + "(request_id,capability,operation,status,routed_at) VALUES (?,?,?,?,?)")) {
                insert.setString(1, requestId);
                insert.setString(2, capability.name());
                insert.setString(3, operation);
                insert.setString(4, status.name());
                // Nanoseconds since the epoch in one long, e.g. 12 s and 500 ns give
                // 12_000_000_500.
                insert.setLong(5, now.getEpochSecond() * 1_000_000_000L + now.getNano());
                return insert.executeUpdate();
            }
        }).join();
        return new ProviderRouteResult(requestId, capability, status);
    }

    private boolean reachable() {
        try {
            // Succeeds when the folder already exists, so only a folder that cannot be created
            // counts as unreachable.
            Files.createDirectories(cacheDir);
            return true;
        } catch (IOException unreachable) {
            return false;
        }
    }
}
