package cn.norlator.connectors;

import cn.norlator.core.security.SecretStore;
import cn.norlator.core.security.SecretTarget;
import cn.norlator.core.security.SecretValue;
import cn.norlator.core.student.ConnectorPort.ConnectorException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Microsoft Graph access tokens from the token cache in the secret store (access token, its expiry and the
 * refresh token, one JSON value). Microsoft rotates refresh tokens, so every refresh writes the cache back.
 * Sign-in server: -Dacademic.microsoft.login.url, default https://login.microsoftonline.com.
 */
public final class GraphCredentialTokenProvider implements OAuthTokenProvider {
    /**
     * offline_access is what makes Microsoft return a refresh token, both at sign-in and on each
     * refresh.
     */
    static final String SCOPE = "offline_access Mail.Read";
    private static final Duration TOKEN_TIMEOUT = Duration.ofSeconds(30);
    private final String clientId;
    private final String tenant;
    private final SecretStore secrets;
    private final SecretTarget cacheTarget;

    public GraphCredentialTokenProvider(String clientId, String tenant, SecretStore secrets, SecretTarget cacheTarget) {
        this.clientId = clientId;
        this.tenant = tenant;
        this.secrets = secrets;
        this.cacheTarget = cacheTarget;
    }

    /**
     * Serialises read, refresh and write-back on this instance, so two callers do not both spend
     * one refresh token.
     */
    @Override
    public synchronized String accessToken() throws ConnectorException {
        JsonNode cache;
        try (SecretValue stored = secrets.read(cacheTarget).orElseThrow(() -> new ConnectorException("LOGIN_REQUIRED", false))) {
            // Cache shape: {"access_token", "expires_at" in epoch seconds, "refresh_token"}.
            cache = ConnectorHttp.JSON.readTree(new String(stored.copy()));
        } catch (IOException unreadable) {
            // An unparsable cache is treated like a missing one: the user has to sign in again.
            throw new ConnectorException("LOGIN_REQUIRED", false);
        }
        // A minute of margin, so a token does not run out between this call and the request that carries it.
        if (cache.path("expires_at").asLong(0) > Instant.now().plusSeconds(60).getEpochSecond()) {
            return cache.path("access_token").asText();
        }
        String refreshToken = cache.path("refresh_token").asText("");
        if (refreshToken.isBlank()) throw new ConnectorException("LOGIN_REQUIRED", false);
        Map<String, String> form = new LinkedHashMap<>();
        form.put("client_id", clientId);
        form.put("grant_type", "refresh_token");
        form.put("refresh_token", refreshToken);
        form.put("scope", SCOPE);
        return save(secrets, cacheTarget, ConnectorHttp.token(endpoint(tenant, "token"), form, TOKEN_TIMEOUT), refreshToken);
    }

    /** Nothing is held in memory: each call reads the cache from the secret store. */
    @Override
    public void close() {}

    static URI endpoint(String tenant, String action) {
        // A blank tenant falls back to "common"; a given one is stripped and URL-encoded into the
        // path.
        String directory = tenant == null || tenant.isBlank() ? "common" : tenant.strip();
        return URI.create(ConnectorHttp.base("academic.microsoft.login.url", "https://login.microsoftonline.com") + "/"
                + ConnectorHttp.encode(directory) + "/oauth2/v2.0/" + action);
    }

    /** Writes a token answer to the cache and returns its access token; an answer without a refresh token keeps the old one. */
    static String save(SecretStore secrets, SecretTarget target, JsonNode answer, String previousRefreshToken)
            throws ConnectorException {
        String access = answer.path("access_token").asText("");
        if (access.isBlank()) throw new ConnectorException("PROVIDER_RESPONSE_INVALID", true);
        ObjectNode cache = ConnectorHttp.JSON.createObjectNode();
        cache.put("access_token", access);
        // Stored as an absolute time: expires_in 3599 gives now + 3599 s. A missing expires_in
        // counts as one hour.
        cache.put("expires_at", Instant.now().plusSeconds(answer.path("expires_in").asLong(3600)).getEpochSecond());
        // If the answer has no refresh token, the previous one is written again; from sign-in that
        // previous one is null.
        cache.put("refresh_token", answer.path("refresh_token").asText(previousRefreshToken));
        try (SecretValue value = new SecretValue(cache.toString().toCharArray())) {
            secrets.write(target, value);
        }
        return access;
    }
}
