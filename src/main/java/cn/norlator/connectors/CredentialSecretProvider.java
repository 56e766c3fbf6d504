package cn.norlator.connectors;

import cn.norlator.core.security.SecretStore;
import cn.norlator.core.security.SecretTarget;
import cn.norlator.core.security.SecretValue;
import cn.norlator.core.student.ConnectorPort.ConnectorException;

/** A token or app password kept as is in the secret store; read fresh on every call so nothing lingers. */
public final class CredentialSecretProvider implements OAuthTokenProvider {
    private final SecretStore secrets;
    private final SecretTarget target;

    public CredentialSecretProvider(SecretStore secrets, SecretTarget target) {
        this.secrets = secrets;
        this.target = target;
    }

    @Override
    public String accessToken() throws ConnectorException {
        try (SecretValue value = secrets.read(target).orElseThrow(() -> new ConnectorException("LOGIN_REQUIRED", false))) {
            return new String(value.copy());
        }
    }

    /** Nothing is cached, so there is nothing to wipe. */
    @Override
    public void close() {}
}
