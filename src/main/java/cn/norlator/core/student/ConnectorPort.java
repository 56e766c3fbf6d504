package cn.norlator.core.student;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

/** A read-only source of academic items (mail, LMS, chat, calendar). */
public interface ConnectorPort {
    enum Kind { LOCAL_MAIL, GRAPH, GMAIL, IMAP, BLACKBOARD, GOOGLE_CALENDAR, SLACK }

    enum PermissionState { GRANTED, AUTHORIZING, EXPIRED, NOT_CONFIGURED, DENIED, REVOKED, ERROR }

    String id();

    Kind kind();

    PermissionState permissionState();

    /**
     * Reads one page from the request's cursor; any failure arrives as a ConnectorException whose
     * code can be stored.
     */
    SyncResult sync(SyncRequest request) throws ConnectorException;

    /** Stops a running sync; the sync then fails with code CANCELLED. */
    void cancel();

    /** cursor is null for a first sync; limit caps the items of one page. */
    record SyncRequest(String cursor, int limit, Duration timeout, Instant now) {}

    /** complete is false when only part was read; nextCursor is then not to be stored. */
    record SyncResult(List<SourceItem> items, boolean complete, String nextCursor, String safeWarningCode) {
        /**
         * Copied so the page cannot change after it is built; a null list or a null item is
         * rejected.
         */
        public SyncResult { items = List.copyOf(items); }
    }

    /** Metadata only: bodies and attachments are fetched later through ConnectorContentPort. */
    record SourceItem(String stableSourceId, String title, String safeMetadataJson, Instant observedAt,
                      String sourceHash, String mediaType, boolean attachmentAvailable) {}

    /** Carries only a code that is safe to store and show, never provider text that may hold secrets. */
    final class ConnectorException extends Exception {
        private final String safeCode;
        private final boolean retryable;

        public ConnectorException(String safeCode, boolean retryable) {
            // The message is the safe code alone, so logs and stack traces never carry provider
            // text.
            super(safeCode);
            this.safeCode = safeCode;
            this.retryable = retryable;
        }

        public String safeCode() { return safeCode; }

        public boolean retryable() { return retryable; }
    }
}
