package cn.norlator.connectors;

import cn.norlator.core.student.ConnectorContentPort;
import cn.norlator.core.student.ConnectorPort;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * The .eml files of the folder chosen in settings. A message is identified by the hash of its bytes
 * ("local-mail:" + SHA-256, the form StudentRuntime stores as the raw hash), and read in file-time order.
 */
public final class LocalMailConnector implements ConnectorPort, ConnectorContentPort {
    /**
     * One shared session with empty properties; it is used only to parse bytes, never to connect.
     */
    private static final Session SESSION = Session.getInstance(new Properties());
    private final String id;
    private final Path dir;
    /**
     * volatile because cancel() is called from a thread other than the one running sync.
     */
    private volatile boolean cancelled;

    public LocalMailConnector(String id, Path dir) {
        this.id = id;
        this.dir = dir;
    }

    private record MailFile(Path path, long modified, String name) {
        /** Cursor form: modification millis, then the name, so files sharing a time still keep one order. */
        String position() { return String.format(Locale.ROOT, "%015d|%s", modified, name); }
    }

    @Override public String id() { return id; }

    @Override public Kind kind() { return Kind.LOCAL_MAIL; }

    /** No credential is involved: the folder is either readable or not (e.g. a removed drive). */
    @Override
    public PermissionState permissionState() {
        return Files.isDirectory(dir) && Files.isReadable(dir) ? PermissionState.GRANTED : PermissionState.ERROR;
    }

    @Override public void cancel() { cancelled = true; }

    @Override
    public SyncResult sync(SyncRequest request) throws ConnectorException {
        // Cleared on entry, so a cancel from an earlier run does not stop this one.
        cancelled = false;
        List<SourceItem> items = new ArrayList<>();
        // A null cursor becomes "", which sorts before every position, so all files are read.
        String last = request.cursor() == null ? "" : request.cursor();
        String next = request.cursor();
        for (MailFile file : files()) {
            // Files at or before the cursor were handled by an earlier sync.
            if (file.position().compareTo(last) <= 0) continue;
            // Checked before reading, so the cursor stops at the last file taken and the next sync
            // resumes after it.
            if (items.size() >= request.limit()) break;
            if (cancelled) throw new ConnectorException("CANCELLED", false);
            try {
                byte[] bytes = Files.readAllBytes(file.path());
                String hash = ConnectorHttp.sha256Hex(bytes);
                MimeMessage message = new MimeMessage(SESSION, new ByteArrayInputStream(bytes));
                // The file's modification time stands in as the receipt time; the source id and
                // the raw hash come from the same digest.
                items.add(MailFields.fromMime(message, "local-mail:" + hash, Instant.ofEpochMilli(file.modified()),
                        bytes.length).item("local-mail:" + hash, hash));
            } catch (IOException | MessagingException unreadable) {
                // A half-copied or broken file is skipped rather than blocking every later message.
            }
            // Advanced for skipped broken files too, so they are not tried again on every sync.
            next = file.position();
        }
        // With nothing new, the caller's cursor (possibly null) is returned unchanged.
        return new SyncResult(items, true, next, null);
    }

    @Override
    public List<ContentDescriptor> listContents(ContentSource source, Duration timeout) throws ConnectorException {
        Path file = find(source.sourceId());
        try {
            return List.of(new ContentDescriptor("original", file.getFileName().toString(), MailFields.MEDIA_TYPE,
                    Files.size(file), ContentKind.ORIGINAL_MESSAGE));
        } catch (IOException unreadable) {
            throw new ConnectorException("LOCAL_MAIL_FOLDER_UNAVAILABLE", true);
        }
    }

    @Override
    public InputStream openContent(ContentSource source, String contentId, Duration timeout) throws ConnectorException {
        try {
            return Files.newInputStream(find(source.sourceId()));
        } catch (IOException unreadable) {
            throw new ConnectorException("LOCAL_MAIL_FOLDER_UNAVAILABLE", true);
        }
    }

    /** Files may be renamed or moved within the folder, so the message is found again by its content hash. */
    private Path find(String sourceId) throws ConnectorException {
        // Accepts the id with or without the "local-mail:" prefix; the hex comparison ignores
        // case.
        String hash = sourceId.startsWith("local-mail:") ? sourceId.substring("local-mail:".length()) : sourceId;
        // Every file is read and hashed until a match is found, so the cost grows with the size of
        // the folder.
        for (MailFile file : files()) {
            try {
                if (ConnectorHttp.sha256Hex(Files.readAllBytes(file.path())).equalsIgnoreCase(hash)) return file.path();
            } catch (IOException unreadable) {
                // Keep looking; an unreadable file cannot be the one asked for.
            }
        }
        throw new ConnectorException("SOURCE_NOT_FOUND", false);
    }

    private List<MailFile> files() throws ConnectorException {
        try (Stream<Path> entries = Files.list(dir)) {
            List<MailFile> files = new ArrayList<>();
            for (Path path : entries.toList()) {
                String name = path.getFileName().toString();
                // Only regular files ending in .eml in any letter case; subfolders are not
                // searched.
                if (Files.isRegularFile(path) && name.toLowerCase(Locale.ROOT).endsWith(".eml")) {
                    files.add(new MailFile(path, Files.getLastModifiedTime(path).toMillis(), name));
                }
            }
            // Sorted by position so sync can compare each file against the cursor string.
            files.sort(Comparator.comparing(MailFile::position));
            return files;
        } catch (IOException unavailable) {
            throw new ConnectorException("LOCAL_MAIL_FOLDER_UNAVAILABLE", true);
        }
    }
}
