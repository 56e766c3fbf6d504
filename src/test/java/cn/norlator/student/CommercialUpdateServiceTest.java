package cn.norlator.student;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommercialUpdateServiceTest {
    @Test
    void newerManifestIsDownloadedVerifiedAndLaunched(@TempDir Path root) throws Exception {
        byte[] installer = ("#!/bin/sh\ntouch \"$0.ran\"\n").getBytes(StandardCharsets.UTF_8);
        String goodHash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(installer));
        AtomicReference<String> manifest = new AtomicReference<>();
        HttpServer service = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        service.createContext("/api/update/manifest", exchange -> reply(exchange, manifest.get().getBytes(StandardCharsets.UTF_8)));
        service.createContext("/api/packages/setup.sh", exchange -> reply(exchange, installer));
        service.start();
        var properties = Map.of("academic.commercial.url", "http://127.0.0.1:" + service.getAddress().getPort() + "/api",
                "academic.commercial.enabled", "true", "academic.commercial.allowLoopback", "true");
        properties.forEach(System::setProperty);
        try {
            assertFalse(CommercialUpdateService.canCheckAutomatically());
            System.setProperty("jpackage.app-version", "1.9.2");
            assertTrue(CommercialUpdateService.canCheckAutomatically());
            var updater = CommercialUpdateService.packaged(root);

            manifest.set(manifestJson("1.9.2", goodHash));
            assertTrue(updater.check().isEmpty());
            // 1.10.0 is newer than 1.9.2 even though it sorts lower as text.
            manifest.set(manifestJson("1.10.0", goodHash));
            var found = updater.check().orElseThrow();
            assertEquals("1.10.0", found.version());

            AtomicLong lastCompleted = new AtomicLong();
            var prepared = updater.prepare(found, (phase, completed, total) -> lastCompleted.set(completed), () -> false);
            assertEquals(installer.length, lastCompleted.get());
            updater.launchApplyAndRestart(prepared);
            Path ran = Path.of(prepared.packageFile() + ".ran");
            for (int i = 0; i < 100 && !Files.exists(ran); i++) Thread.sleep(50);
            assertTrue(Files.exists(ran));

            var tampered = new CommercialUpdateService.Manifest("1.10.0", found.url(), "0".repeat(64));
            assertThrows(IllegalStateException.class, () -> updater.prepare(tampered, (p, c, t) -> { }, () -> false));
            assertThrows(CancellationException.class, () -> updater.prepare(found, (p, c, t) -> { }, () -> true));
            try (var left = Files.list(root.resolve("cache/updates"))) {
                assertEquals(2, left.count()); // the verified package and its marker, no partial downloads
            }
        } finally {
            properties.keySet().forEach(System::clearProperty);
            System.clearProperty("jpackage.app-version");
            service.stop(0);
        }
    }

    private static String manifestJson(String version, String sha256) {
        return "{\"version\":\"" + version + "\",\"url\":\"../packages/setup.sh\",\"sha256\":\"" + sha256 + "\"}";
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (exchange) { exchange.getResponseBody().write(body); }
    }
}
