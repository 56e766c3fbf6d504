/*
 * Lists Outlook inbox messages newest first through Microsoft Graph and serves each message's raw
 * MIME as its single content. read either builds the first page URL from a ListingCursor or
 * follows the stored next link. It turns each message into MailFields and a SourceItem, then
 * returns a cursor that carries the newest receipt time seen. openContent fetches
 * /messages/{sourceId}/$value and returns it as a stream.
 */
package cn.norlator.connectors;

import cn.norlator.core.student.ConnectorContentPort;
import com.fasterxml.jackson.databind.JsonNode;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * The Outlook / Microsoft 365 inbox through Microsoft Graph (scope Mail.Read). Server: -Dacademic.graph.url,
 * default https://graph.microsoft.com. Graph reports no message size, so the original's declared size is 0.
 */
public final class GraphMailConnector extends RemoteConnector implements ConnectorContentPort {
    /**
     * Only these fields are requested; internetMessageHeaders supplies In-Reply-To and References,
     * which fields() picks out.
     */
    private static final String SELECT = "id,subject,from,replyTo,receivedDateTime,internetMessageId,conversationId,"
            + "bodyPreview,hasAttachments,internetMessageHeaders";
    private final String api = ConnectorHttp.base("academic.graph.url", "https://graph.microsoft.com") + "/v1.0/me";

    public GraphMailConnector(String id, GraphCredentialTokenProvider tokens) {
        super(id, tokens);
    }

    @Override public Kind kind() { return Kind.GRAPH; }

    @Override
    SyncResult read(SyncRequest request) throws ConnectorException {
        // A missing or unparsable cursor starts a pass 180 days before request.now().
        ListingCursor cursor = ListingCursor.parse(request.cursor(), request.now());
        // Graph hands back the next page as a whole link, which already carries the filter of this pass.
        String url = cursor.page() != null ? cursor.page() : api + "/mailFolders/inbox/messages?$top=" + request.limit()
                + "&$orderby=receivedDateTime%20desc&$filter=" + ConnectorHttp.encode("receivedDateTime gt " + cursor.since())
                + "&$select=" + SELECT + "&$expand=" + ConnectorHttp.encode("attachments($select=name)");
        // The filter uses gt against since, so a message received exactly at the end time of the
        // previous pass is not listed again.
        JsonNode page = ConnectorHttp.json(ConnectorHttp.request(url, tokens.accessToken()).GET(), request.timeout());
        List<SourceItem> items = new ArrayList<>();
        // This starts from the cursor's newest value, so a page of older mail never lowers it.
        Instant newest = cursor.newest();
        for (JsonNode message : page.path("value")) {
            checkCancelled();
            MailFields fields = fields(message);
            // The item id joins the connector id and the Graph message id, and no content hash is
            // passed.
            items.add(fields.item(id() + "::mail::" + fields.providerMessageId(), null));
            if (fields.receivedAt().isAfter(newest)) newest = fields.receivedAt();
        }
        // With a next link, since stays and the link is stored. Without one, the pass ends and
        // both since and newest become the latest time, e.g. a latest time T gives "T|T|".
        return new SyncResult(items, true, cursor.next(newest, page.path("@odata.nextLink").asText(null)), null);
    }

    @Override
    public List<ContentDescriptor> listContents(ContentSource source, Duration timeout) {
        // The same single descriptor is built for every source without any request.
        return List.of(new ContentDescriptor("original", "message.eml", MailFields.MEDIA_TYPE, 0, ContentKind.ORIGINAL_MESSAGE));
    }

    @Override
    public InputStream openContent(ContentSource source, String contentId, Duration timeout) throws ConnectorException {
        // The whole MIME body is read into memory before the stream is returned.
        byte[] mime = track(() -> ConnectorHttp.send(ConnectorHttp.request(api + "/messages/"
                + ConnectorHttp.encode(source.sourceId()) + "/$value", tokens.accessToken()).GET(), timeout));
        return new ByteArrayInputStream(mime);
    }

    private static MailFields fields(JsonNode message) {
        String inReplyTo = "";
        String references = "";
        // If a header repeats, its last value wins.
        for (JsonNode header : message.path("internetMessageHeaders")) {
            String name = header.path("name").asText();
            if (name.equalsIgnoreCase("In-Reply-To")) inReplyTo = header.path("value").asText("").strip();
            if (name.equalsIgnoreCase("References")) references = header.path("value").asText("").strip();
        }
        List<String> attachments = new ArrayList<>();
        // Names come from the $expand in the query; an attachment without a name is recorded as
        // "attachment".
        message.path("attachments").forEach(attachment -> attachments.add(attachment.path("name").asText("attachment")));
        JsonNode from = message.path("from").path("emailAddress");
        // Only the first replyTo address is used; Instant.parse throws if receivedDateTime is
        // missing or not an ISO instant.
        return new MailFields(message.path("id").asText(), message.path("conversationId").asText(null),
                MailFields.clean(message.path("subject").asText(null)), MailFields.clean(from.path("name").asText(null)),
                MailFields.clean(from.path("address").asText(null)),
                MailFields.clean(message.path("replyTo").path(0).path("emailAddress").path("address").asText(null)),
                Instant.parse(message.path("receivedDateTime").asText()), MailFields.clean(message.path("internetMessageId").asText(null)),
                inReplyTo, references, MailFields.preview(message.path("bodyPreview").asText("")), List.copyOf(attachments), 0);
    }
}
