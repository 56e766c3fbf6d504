package cn.norlator.connectors;

import cn.norlator.core.student.ConnectorPort.ConnectorException;
import com.fasterxml.jackson.databind.JsonNode;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Google sign-in for an installed app: the user's own "Desktop app" OAuth client (its downloaded JSON), a
 * loopback redirect with PKCE, and offline access so a refresh token keeps the connector working.
 * The endpoints come from that JSON, so a run points them at a stand-in by the file alone.
 */
public final class GoogleDesktopOAuthClient {
    private static final Duration TOKEN_TIMEOUT = Duration.ofSeconds(30);
    private final DesktopConfig config;

    public GoogleDesktopOAuthClient(DesktopConfig config) {
        this.config = config;
    }

    /**
     * clientSecret is "" when the JSON has none, and tokens() then leaves it out of the form.
     */
    public record DesktopConfig(String clientId, String clientSecret, URI authorizationEndpoint, URI tokenEndpoint) {}

    /** refreshToken is null when Google kept the existing one; expiresAt is when accessToken stops working. */
    public record TokenResult(String accessToken, String refreshToken, String grantedScope, Instant expiresAt) {}

    /** Reads the JSON that Google Cloud Console downloads for a Desktop client (its "installed" section). */
    public static DesktopConfig importConfig(Path file) throws IOException {
        // A "web" client JSON has no "installed" section, so every field reads blank and the check
        // below rejects it.
        JsonNode installed = ConnectorHttp.JSON.readTree(Files.readString(file)).path("installed");
        String clientId = installed.path("client_id").asText("");
        String authUri = installed.path("auth_uri").asText("");
        String tokenUri = installed.path("token_uri").asText("");
        if (clientId.isBlank() || authUri.isBlank() || tokenUri.isBlank()) {
            throw new IllegalArgumentException("请选择 Google Cloud 中“桌面应用”类型的 OAuth 客户端 JSON 文件");
        }
        return new DesktopConfig(clientId, installed.path("client_secret").asText(""), URI.create(authUri), URI.create(tokenUri));
    }

    public static Set<String> scopeSet(String scope) {
        // Splits on any run of whitespace: " a  b " gives {a, b}; null or blank gives an empty
        // set.
        return scope == null ? Set.of() : Arrays.stream(scope.trim().split("\\s+")).filter(value -> !value.isEmpty())
                .collect(Collectors.toUnmodifiableSet());
    }

    /** prompt=consent makes Google issue a refresh token even when the user granted this app before. */
    public TokenResult authorize(String scope) throws Exception {
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("client_id", config.clientId());
        parameters.put("scope", scope);
        parameters.put("access_type", "offline");
        parameters.put("prompt", "consent");
        // LoopbackSignIn supplies the redirect with its port and the PKCE verifier; both must be
        // sent again in the code exchange below.
        LoopbackSignIn.Grant grant = LoopbackSignIn.run(config.authorizationEndpoint(), "http://127.0.0.1", parameters);
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "authorization_code");
        form.put("code", grant.code());
        // Must equal the redirect used in the authorization request, or the token endpoint rejects
        // the code.
        form.put("redirect_uri", grant.redirectUri());
        form.put("code_verifier", grant.verifier());
        return tokens(form, scope);
    }

    TokenResult refresh(String refreshToken, String scope) throws ConnectorException {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "refresh_token");
        // No scope is sent, so the grant keeps its original scopes; requestedScope only serves as
        // the default in tokens().
        form.put("refresh_token", refreshToken);
        return tokens(form, scope);
    }

    private TokenResult tokens(Map<String, String> form, String requestedScope) throws ConnectorException {
        form.put("client_id", config.clientId());
        // Desktop clients may send their secret; it is omitted when the imported file had none.
        if (!config.clientSecret().isBlank()) form.put("client_secret", config.clientSecret());
        JsonNode answer = ConnectorHttp.token(config.tokenEndpoint(), form, TOKEN_TIMEOUT);
        String access = answer.path("access_token").asText("");
        // Checked before building the result, so callers never see a blank access token.
        if (access.isBlank()) throw new ConnectorException("PROVIDER_RESPONSE_INVALID", true);
        // Google omits scope only when it is unchanged from the request.
        return new TokenResult(access, answer.path("refresh_token").asText(null), answer.path("scope").asText(requestedScope),
                Instant.now().plusSeconds(answer.path("expires_in").asLong(3600)));
    }
}
