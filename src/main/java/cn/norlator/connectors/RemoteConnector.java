package cn.norlator.connectors;

import cn.norlator.core.student.ConnectorPort;

/** What the signed-in connectors share: a token provider, the permission state their last call left, and cancelling. */
abstract class RemoteConnector implements ConnectorPort, AutoCloseable {
    private final String id;
    final OAuthTokenProvider tokens;
    /**
     * GRANTED until a tracked call fails.
     */
    private volatile PermissionState state = PermissionState.GRANTED;
    private volatile boolean cancelled;

    RemoteConnector(String id, OAuthTokenProvider tokens) {
        this.id = id;
        this.tokens = tokens;
    }

    interface Call<T> {
        T run() throws ConnectorException;
    }

    @Override public String id() { return id; }

    @Override public PermissionState permissionState() { return state; }

    @Override
    public void cancel() { cancelled = true; }

    @Override
    public final SyncResult sync(SyncRequest request) throws ConnectorException {
        // Each sync starts uncancelled, even if cancel() was called before it began.
        cancelled = false;
        return track(() -> read(request));
    }

    abstract SyncResult read(SyncRequest request) throws ConnectorException;

    /** Every remote call goes through here, so a refused credential shows in permissionState at once. */
    final <T> T track(Call<T> call) throws ConnectorException {
        try {
            T result = call.run();
            // Any successful call restores GRANTED.
            state = PermissionState.GRANTED;
            return result;
        } catch (ConnectorException failure) {
            // The previous state is passed on, so stateAfter can keep it for codes it does not
            // map.
            state = ConnectorHttp.stateAfter(failure.safeCode(), state);
            throw failure;
        }
    }

    /** Checked between requests; a request already sent ends by its own timeout. */
    final void checkCancelled() throws ConnectorException {
        if (cancelled) throw new ConnectorException("CANCELLED", false);
    }

    @Override
    public void close() { tokens.close(); }
}
