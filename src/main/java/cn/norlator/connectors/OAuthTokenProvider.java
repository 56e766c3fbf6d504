package cn.norlator.connectors;

import cn.norlator.core.student.ConnectorPort.ConnectorException;

/** Hands a connector the bearer token (or password) for one request; close() wipes what it holds. */
public interface OAuthTokenProvider {
    /** Fails with a safe code (e.g. LOGIN_REQUIRED, TOKEN_EXPIRED) that the connector passes on unchanged. */
    String accessToken() throws ConnectorException;

    /**
     * RemoteConnector.close() delegates here.
     */
    void close();
}
