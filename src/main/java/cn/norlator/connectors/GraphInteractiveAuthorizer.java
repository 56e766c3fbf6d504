package cn.norlator.connectors;

import cn.norlator.core.security.SecretStore;
import cn.norlator.core.security.SecretTarget;
import java.net.URI;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Interactive Microsoft sign-in for a public client (the app registration the user names by its client id):
 * authorization code with PKCE through the browser, redirected to a loopback port of the registered
 * http://localhost, then the tokens go to the cache that GraphCredentialTokenProvider reads.
 */
public final class GraphInteractiveAuthorizer {
    private final String clientId;
    private final String tenant;
    private final URI redirect;
    private final SecretStore secrets;
    private final SecretTarget cacheTarget;

    public GraphInteractiveAuthorizer(String clientId, String tenant, URI redirect, SecretStore secrets, SecretTarget cacheTarget) {
        this.clientId = clientId;
        this.tenant = tenant;
        this.redirect = redirect;
        this.secrets = secrets;
        this.cacheTarget = cacheTarget;
    }

    public void authorize() throws Exception {
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("client_id", clientId);
        parameters.put("scope", GraphCredentialTokenProvider.SCOPE);
        // The code then comes back in the redirect's query string, where the loopback listener
        // reads it.
        parameters.put("response_mode", "query");
        // The user can choose another account instead of being signed in silently with the current
        // one.
        parameters.put("prompt", "select_account");
        LoopbackSignIn.Grant grant = LoopbackSignIn.run(GraphCredentialTokenProvider.endpoint(tenant, "authorize"),
                redirect.getScheme() + "://" + redirect.getHost(), parameters);
        Map<String, String> form = new LinkedHashMap<>();
        form.put("client_id", clientId);
        form.put("grant_type", "authorization_code");
        form.put("code", grant.code());
        form.put("redirect_uri", grant.redirectUri());
        form.put("code_verifier", grant.verifier());
        // Sent again with the code so the answer includes a refresh token for offline_access.
        form.put("scope", GraphCredentialTokenProvider.SCOPE);
        GraphCredentialTokenProvider.save(secrets, cacheTarget, ConnectorHttp.token(
                GraphCredentialTokenProvider.endpoint(tenant, "token"), form, Duration.ofSeconds(30)), null);
    }
}
