package cn.norlator.connectors;

import cn.norlator.core.student.ConnectorContentPort;
import com.fasterxml.jackson.databind.JsonNode;
import jakarta.mail.internet.InternetAddress;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The Gmail inbox through the Gmail REST API (scope gmail.readonly). Server: -Dacademic.google.api.url,
 * default https://www.googleapis.com. Sync reads metadata, headers and snippet; the original is fetched on demand.
 */
public final class GmailConnector extends RemoteConnector implements ConnectorContentPort {
    private final String api = ConnectorHttp.base("academic.google.api.url", "https://www.googleapis.com") + "/gmail/v1/users/me";

    public GmailConnector(String id, OAuthTokenProvider tokens) {
        super(id, tokens);
    }

    @Override public Kind kind() { return Kind.GMAIL; }

    @Override
    SyncResult read(SyncRequest request) throws ConnectorException {
        ListingCursor cursor = ListingCursor.parse(request.cursor(), request.now());
        String query = "after:" + cursor.since().getEpochSecond();
        JsonNode list = get("/messages?labelIds=INBOX&maxResults=" + request.limit() + "&q=" + ConnectorHttp.encode(query)
                + (cursor.page() == null ? "" : "&pageToken=" + ConnectorHttp.encode(cursor.page())), request.timeout());
        List<SourceItem> items = new ArrayList<>();
        Instant newest = cursor.newest();
        for (JsonNode reference : list.path("messages")) {
            checkCancelled();
            String messageId = reference.path("id").asText();
            MailFields fields = fields(get("/messages/" + ConnectorHttp.encode(messageId) + "?format=full", request.timeout()));
            // after: counts whole seconds, so mail from the boundary second of the last pass comes back once more.
            if (!fields.receivedAt().isAfter(cursor.since())) continue;
            items.add(fields.item(id() + "::mail::" + messageId, null));
            if (fields.receivedAt().isAfter(newest)) newest = fields.receivedAt();
        }
        return new SyncResult(items, true, cursor.next(newest, list.path("nextPageToken").asText(null)), null);
    }

    @Override
    public List<ContentDescriptor> listContents(ContentSource source, Duration timeout) {
        return List.of(new ContentDescriptor("original", "message.eml", MailFields.MEDIA_TYPE,
                MailFields.declaredSize(source.detailsJson()), ContentKind.ORIGINAL_MESSAGE));
    }

    @Override
    public InputStream openContent(ContentSource source, String contentId, Duration timeout) throws ConnectorException {
        JsonNode raw = track(() -> get("/messages/" + ConnectorHttp.encode(source.sourceId()) + "?format=raw", timeout));
        return new ByteArrayInputStream(Base64.getUrlDecoder().decode(raw.path("raw").asText("")));
    }

    private JsonNode get(String path, Duration timeout) throws ConnectorException {
        return ConnectorHttp.json(ConnectorHttp.request(api + path, tokens.accessToken()).GET(), timeout);
    }

    private static MailFields fields(JsonNode message) {
        Map<String, String> headers = new HashMap<>();
        message.path("payload").path("headers").forEach(header ->
                headers.put(header.path("name").asText().toLowerCase(Locale.ROOT), header.path("value").asText("")));
        InternetAddress from = MailFields.address(headers.get("from"));
        InternetAddress replyTo = MailFields.address(headers.get("reply-to"));
        List<String> attachments = new ArrayList<>();
        collectAttachments(message.path("payload"), attachments);
        return new MailFields(message.path("id").asText(), message.path("threadId").asText(null),
                MailFields.clean(headers.get("subject")), from == null ? "" : MailFields.clean(from.getPersonal()),
                from == null ? "" : MailFields.clean(from.getAddress()), replyTo == null ? "" : MailFields.clean(replyTo.getAddress()),
                Instant.ofEpochMilli(message.path("internalDate").asLong()), MailFields.clean(headers.get("message-id")),
                MailFields.clean(headers.get("in-reply-to")), MailFields.clean(headers.get("references")),
                MailFields.preview(message.path("snippet").asText("")), List.copyOf(attachments),
                message.path("sizeEstimate").asLong(0));
    }

    private static void collectAttachments(JsonNode part, List<String> names) {
        String name = part.path("filename").asText("");
        if (!name.isBlank()) names.add(name);
        part.path("parts").forEach(child -> collectAttachments(child, names));
    }
}
