package cn.norlator.core.student;

import java.io.InputStream;
import java.time.Duration;
import java.util.List;

/** Optional connector capability: list and download the full content behind a synced item. */
public interface ConnectorContentPort {
    enum ContentKind { ORIGINAL_MESSAGE, BODY, ATTACHMENT }

    /**
     * Failures come as ConnectorPort.ConnectorException, the same type that sync() throws.
     */
    List<ContentDescriptor> listContents(ContentSource source, Duration timeout) throws ConnectorPort.ConnectorException;

    /**
     * The caller owns the returned stream and has to close it.
     */
    InputStream openContent(ContentSource source, String contentId, Duration timeout)
            throws ConnectorPort.ConnectorException;

    /** Identifies the synced item: its connector-side id plus the stored title and details. */
    record ContentSource(String sourceId, String title, String detailsJson) {}

    /** size is the declared size in bytes, checked before download. */
    record ContentDescriptor(String contentId, String fileName, String mediaType, long size, ContentKind kind) {}
}
