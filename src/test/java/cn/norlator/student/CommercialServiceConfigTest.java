package cn.norlator.student;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URI;

import org.junit.jupiter.api.Test;

class CommercialServiceConfigTest {
    @Test
    void onlyHttpsOrOptedInLoopbackHttpIsAccepted() {
        var config = new CommercialServiceConfig(URI.create("https://learn.example/api/v1/"), true);
        assertEquals(URI.create("https://learn.example/api/v1/account"), config.route("/account"));
        assertEquals(URI.create("wss://learn.example/api/v1/speech"), config.speechEndpoint());
        assertThrows(IllegalArgumentException.class,
                () -> new CommercialServiceConfig(URI.create("https://learn.example/api?x=1"), true));
        assertThrows(IllegalArgumentException.class,
                () -> new CommercialServiceConfig(URI.create("http://127.0.0.1:8443/api"), true));
        System.setProperty("academic.commercial.allowLoopback", "true");
        try {
            new CommercialServiceConfig(URI.create("http://127.0.0.1:8443/api"), true);
            assertThrows(IllegalArgumentException.class,
                    () -> new CommercialServiceConfig(URI.create("http://localhost:8443/api"), true));
        } finally {
            System.clearProperty("academic.commercial.allowLoopback");
        }
        assertThrows(IllegalStateException.class,
                () -> new CommercialServiceConfig(URI.create("https://learn.example"), false).requireEnabled());
    }
}
