package cn.norlator.connectors;

import cn.norlator.core.student.ConnectorContentPort;
import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.FetchProfile;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.search.ComparisonTerm;
import jakarta.mail.search.ReceivedDateTerm;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * The INBOX of one IMAP account, opened read-only (EXAMINE), so reading never marks mail as seen.
 * Port 993 uses implicit TLS; other ports must upgrade with STARTTLS before signing in, unless the
 * server is on this machine. The cursor is "UIDVALIDITY:last UID"; a first sync starts 180 days back,
 * the age the review inbox still keeps.
 */
public final class ReadOnlyImapConnector extends RemoteConnector implements ConnectorContentPort {
    private static final Duration FIRST_SYNC_WINDOW = Duration.ofDays(180);
    private final String host;
    private final int port;
    private final String user;
    private final boolean oauth;
    /**
     * The store of the call in progress, so that cancel() on another thread can close it. It is
     * null between calls.
     */
    private volatile Store open;

    public ReadOnlyImapConnector(String id, String host, int port, String user, OAuthTokenProvider tokens, boolean oauth) {
        super(id, tokens);
        this.host = host;
        this.port = port;
        this.user = user;
        this.oauth = oauth;
    }

    private interface InboxCall<T> {
        T run(Folder inbox, UIDFolder uids) throws MessagingException, IOException, ConnectorException;
    }

    @Override public Kind kind() { return Kind.IMAP; }

    /** Signs in and opens the inbox once, so settings can refuse a wrong password before storing it. */
    public void verify(Duration timeout) throws ConnectorException {
        // Routed through track so a refused password also updates permissionState.
        track(() -> inInbox(timeout, (inbox, uids) -> inbox.getMessageCount()));
    }

    @Override
    SyncResult read(SyncRequest request) throws ConnectorException {
        return inInbox(request.timeout(), (inbox, uids) -> {
            long validity = uids.getUIDValidity();
            // The cursor is "validity:uid". For example, "12345:42" resumes at UID 43 when the
            // UIDVALIDITY is still 12345.
            String[] cursor = request.cursor() == null ? new String[0] : request.cursor().split(":");
            // A new UIDVALIDITY means the server renumbered the mailbox; the old position is then meaningless.
            boolean resume = cursor.length == 2 && cursor[0].equals(Long.toString(validity));
            long after = resume ? Long.parseLong(cursor[1]) : 0;
            Message[] candidates = resume ? uids.getMessagesByUID(after + 1, UIDFolder.MAXUID)
                    : inbox.search(new ReceivedDateTerm(ComparisonTerm.GE, Date.from(request.now().minus(FIRST_SYNC_WINDOW))));
            // Only UIDs are fetched at first, so envelopes are never loaded for messages beyond
            // the limit.
            FetchProfile profile = new FetchProfile();
            profile.add(UIDFolder.FetchProfileItem.UID);
            inbox.fetch(candidates, profile);
            // "UID n:*" always answers with the newest message, even when its UID is below n.
            List<Message> fresh = new ArrayList<>(Arrays.stream(candidates).filter(message -> uid(uids, message) > after)
                    .sorted(Comparator.comparingLong(message -> uid(uids, message))).limit(request.limit()).toList());
            // The same profile gains envelope, size and the two threading headers for one fetch of
            // the kept messages.
            profile.add(FetchProfile.Item.ENVELOPE);
            profile.add(FetchProfile.Item.SIZE);
            profile.add("In-Reply-To");
            profile.add("References");
            inbox.fetch(fresh.toArray(Message[]::new), profile);
            List<SourceItem> items = new ArrayList<>();
            // A first sync that finds nothing still starts the next one after the newest message, not at UID 1.
            long last = resume || !fresh.isEmpty() ? after : uids.getUIDNext() - 1;
            for (Message message : fresh) {
                // Checked per message, so a cancel stops the sync between messages.
                checkCancelled();
                long uid = uids.getUID(message);
                // openContent splits this "validity:uid" id again.
                String sourceId = validity + ":" + uid;
                items.add(MailFields.fromMime((MimeMessage) message, sourceId, request.now(), message.getSize())
                        .item(id() + "::mail::" + sourceId, null));
                last = uid;
            }
            return new SyncResult(items, true, validity + ":" + last, null);
        });
    }

    @Override
    public List<ContentDescriptor> listContents(ContentSource source, Duration timeout) {
        // One entry per message. Its size is the one recorded at sync time, so listing needs no
        // connection.
        return List.of(new ContentDescriptor("original", "message.eml", MailFields.MEDIA_TYPE,
                MailFields.declaredSize(source.detailsJson()), ContentKind.ORIGINAL_MESSAGE));
    }

    @Override
    public InputStream openContent(ContentSource source, String contentId, Duration timeout) throws ConnectorException {
        String[] parts = source.sourceId().split(":");
        if (parts.length != 2) throw new ConnectorException("SOURCE_NOT_FOUND", false);
        return track(() -> inInbox(timeout, (inbox, uids) -> {
            // After the mailbox is renumbered, old ids no longer resolve and report
            // SOURCE_NOT_FOUND.
            Message message = uids.getUIDValidity() == Long.parseLong(parts[0]) ? uids.getMessageByUID(Long.parseLong(parts[1])) : null;
            if (message == null) throw new ConnectorException("SOURCE_NOT_FOUND", false);
            ByteArrayOutputStream original = new ByteArrayOutputStream();
            // The whole message is buffered, so the stream stays readable after the store closes.
            message.writeTo(original);
            return new ByteArrayInputStream(original.toByteArray());
        }));
    }

    /** Cancelling closes the connection, which ends a blocked read at once. */
    @Override
    public void cancel() {
        super.cancel();
        closeQuietly(open);
    }

    @Override
    public void close() {
        closeQuietly(open);
        super.close();
    }

    private <T> T inInbox(Duration timeout, InboxCall<T> call) throws ConnectorException {
        // 993 means implicit TLS (imaps). Any other port starts in plain text.
        String protocol = port == 993 ? "imaps" : "imap";
        Properties properties = new Properties();
        String millis = Long.toString(timeout.toMillis());
        properties.put("mail." + protocol + ".connectiontimeout", millis);
        properties.put("mail." + protocol + ".timeout", millis);
        // The connection upgrades when the server offers STARTTLS. The required flag below makes a
        // missing upgrade an error.
        properties.put("mail." + protocol + ".starttls.enable", "true");
        // BODY.PEEK as well as EXAMINE: some servers still mark fetched mail as seen in a read-only session.
        properties.put("mail." + protocol + ".peek", "true");
        if (oauth) properties.put("mail." + protocol + ".auth.mechanisms", "XOAUTH2");
        Store store = null;
        try {
            // The host is resolved here. An unknown host throws an IOException and ends as
            // IMAP_FAILED.
            if (port != 993 && !InetAddress.getByName(host).isLoopbackAddress()) {
                properties.put("mail." + protocol + ".starttls.required", "true");
            }
            store = Session.getInstance(properties).getStore(protocol);
            // Published before connect so that cancel() can also cut off connecting and signing
            // in.
            open = store;
            // The token is sent as the password. With oauth set, only XOAUTH2 is offered.
            store.connect(host, port, user, tokens.accessToken());
            Folder inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_ONLY);
            try {
                return call.run(inbox, (UIDFolder) inbox);
            } finally {
                // close(false) expunges nothing.
                if (inbox.isOpen()) inbox.close(false);
            }
        } catch (AuthenticationFailedException refused) {
            // A refused sign-in is not retried.
            throw new ConnectorException("CREDENTIAL_EXPIRED", false);
        } catch (MessagingException | IOException | RuntimeException failed) {
            // A failure caused by cancel() closing the store is reported as CANCELLED.
            checkCancelled();
            // An IOException underneath is reported as a network failure. Both codes are marked
            // retryable.
            throw new ConnectorException(failed instanceof MessagingException messaging
                    && messaging.getNextException() instanceof IOException ? "NETWORK_UNAVAILABLE" : "IMAP_FAILED", true);
        } finally {
            // Cleared before closing, so a later cancel() no longer sees this store.
            open = null;
            closeQuietly(store);
        }
    }

    private static long uid(UIDFolder uids, Message message) {
        try {
            return uids.getUID(message);
        } catch (MessagingException unknown) {
            // -1 is below any cursor position, so an unreadable UID drops the message from the
            // sync.
            return -1;
        }
    }

    private static void closeQuietly(Store store) {
        try {
            if (store != null) store.close();
        } catch (MessagingException ignored) {
            // Closing is best effort; the connection is gone either way.
        }
    }
}
