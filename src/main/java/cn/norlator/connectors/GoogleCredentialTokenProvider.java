package cn.norlator.connectors;

import cn.norlator.core.security.SecretStore;
import cn.norlator.core.security.SecretTarget;
import cn.norlator.core.security.SecretValue;
import cn.norlator.core.student.ConnectorPort.ConnectorException;
import java.time.Instant;

/**
 * Access tokens for one Google connector: the refresh token lives in the secret store, the short-lived
 * access token only in memory (from the first grant, then from each refresh at the token endpoint).
 */
public final class GoogleCredentialTokenProvider implements OAuthTokenProvider {
    private final GoogleDesktopOAuthClient client;
    private final SecretStore secrets;
    private final SecretTarget refreshTarget;
    private final String scope;
    private String accessToken;
    /**
     * Instant.MIN makes the first call refresh unless an initial grant supplied a live token.
     */
    private Instant expiresAt = Instant.MIN;

    public GoogleCredentialTokenProvider(GoogleDesktopOAuthClient client, SecretStore secrets, SecretTarget refreshTarget,
                                         String scope, GoogleDesktopOAuthClient.TokenResult initialOrNull) {
        this.client = client;
        this.secrets = secrets;
        this.refreshTarget = refreshTarget;
        this.scope = scope;
        if (initialOrNull != null) {
            accessToken = initialOrNull.accessToken();
            expiresAt = initialOrNull.expiresAt();
        }
    }

    @Override
    public synchronized String accessToken() throws ConnectorException {
        // A minute of margin, so a token does not run out between this call and the request that carries it.
        if (accessToken != null && Instant.now().plusSeconds(60).isBefore(expiresAt)) return accessToken;
        String refreshToken;
        // Without a stored refresh token the user must sign in again; the store value is closed
        // when this block ends.
        try (SecretValue stored = secrets.read(refreshTarget).orElseThrow(() -> new ConnectorException("LOGIN_REQUIRED", false))) {
            refreshToken = new String(stored.copy());
        }
        GoogleDesktopOAuthClient.TokenResult fresh = client.refresh(refreshToken, scope);
        // A user may untick the scope on the consent page of a later grant; the connector must not pretend to read.
        if (!GoogleDesktopOAuthClient.scopeSet(fresh.grantedScope()).contains(scope)) {
            throw new ConnectorException("MISSING_READ_SCOPE", false);
        }
        // A rotated refresh token replaces the stored one. When Google returns none, the stored
        // token stays valid and is kept.
        if (fresh.refreshToken() != null && !fresh.refreshToken().isBlank()) {
            try (SecretValue rotated = new SecretValue(fresh.refreshToken().toCharArray())) {
                secrets.write(refreshTarget, rotated);
            }
        }
        accessToken = fresh.accessToken();
        expiresAt = fresh.expiresAt();
        return accessToken;
    }

    @Override
    public synchronized void close() {
        // Only the memory copy is dropped; the refresh token stays in the store, so the next call
        // refreshes.
        accessToken = null;
        expiresAt = Instant.MIN;
    }
}
