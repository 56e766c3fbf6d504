/*
 * Checks that the gateway decides each route from the approval flag and from whether its cache
 * folder can be created, and that it writes every decision to the provider_routes table. Both
 * gateways share one database, so all three rows end up in the same table and are read back
 * together at the end.
 */
package cn.norlator.infrastructure.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.norlator.core.ProductDefinitions;
import cn.norlator.core.provider.ProviderCapability;
import cn.norlator.core.provider.ProviderRouteStatus;
import cn.norlator.store.LocalDatabase;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class G2FakeProviderGatewayTest {
    @TempDir Path dir;

    @Test
    void routesAreDecidedByApprovalAndReachabilityAndRecorded() throws Exception {
        var database = new LocalDatabase(dir.resolve("db"), ProductDefinitions.STUDENT);
        // Initialization runs asynchronously, and join waits for it so the schema exists before
        // any gateway writes a route.
        database.initialize().join();
        try {
            var gateway = new G2FakeProviderGateway(database, dir.resolve("cache"), Clock.systemUTC());
            assertEquals(ProviderRouteStatus.EXECUTED,
                    gateway.route("t-1", ProviderCapability.TRANSLATION, "translation", true).status());
            // The cache folder here can be created, so NOT_APPROVED comes from the false approval
            // flag alone.
            assertEquals(ProviderRouteStatus.NOT_APPROVED,
                    gateway.route("t-2", ProviderCapability.TEXT_TUTOR, "tutor", false).status());
            // A cache folder that cannot be made stands for an unreachable provider.
            var blocked = new G2FakeProviderGateway(database, Files.writeString(dir.resolve("file"), "x")
                    .resolve("cache"), Clock.systemUTC());
            assertEquals(ProviderRouteStatus.UNAVAILABLE,
                    blocked.route("t-3", ProviderCapability.TEXT_TUTOR, "tutor", true).status());
            // The ids t-1 to t-3 sort in the order the routes were taken, so ORDER BY request_id
            // gives the expected order; each entry is id, capability and status joined by single
            // spaces.
            assertEquals(List.of("t-1 TRANSLATION EXECUTED", "t-2 TEXT_TUTOR NOT_APPROVED", "t-3 TEXT_TUTOR UNAVAILABLE"),
                    database.read(c -> {
                        List<String> rows = new ArrayList<>();
                        try (ResultSet r = c.createStatement().executeQuery(
                                "SELECT request_id,capability,status FROM provider_routes ORDER BY request_id")) {
                            while (r.next()) rows.add(r.getString(1) + " " + r.getString(2) + " " + r.getString(3));
                        }
                        return rows;
                    }));
        } finally {
            // Closing in finally releases the database even when an assertion above fails.
            database.close();
        }
    }
}
