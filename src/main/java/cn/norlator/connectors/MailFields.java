/*
 * Turns a parsed MIME message into a MailFields record (fromMime) and that record into a
 * SourceItem whose details are a JSON object of header fields, a text preview and attachment names
 * (item). fromMime walks the part tree once through text, which fills the attachment list and also
 * picks the body text that preview then flattens. declaredSize later reads the "size" field back
 * out of that same JSON. address, clean and preview are package-visible helpers for other callers.
 */
package cn.norlator.connectors;

import cn.norlator.core.student.ConnectorPort.SourceItem;
import com.fasterxml.jackson.databind.node.ObjectNode;
import jakarta.mail.Address;
import jakarta.mail.BodyPart;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * One message's metadata under the JSON names that MailTrustPolicy, AcademicMessageInsightService and
 * StudentRuntime read; bodies stay with the provider until ConnectorContentPort fetches the original.
 */
record MailFields(String providerMessageId, String threadId, String subject, String senderName, String senderAddress,
                  String replyToAddress, Instant receivedAt, String rfcMessageId, String inReplyTo, String references,
                  String bodyPreview, List<String> attachments, long size) {
    static final String MEDIA_TYPE = "message/rfc822";
    private static final int PREVIEW_CHARS = 500;

    /** sourceHash null hashes the metadata itself: a message never changes, so its details identify the revision. */
    SourceItem item(String stableSourceId, String sourceHash) {
        ObjectNode json = ConnectorHttp.JSON.createObjectNode();
        json.put("providerMessageId", providerMessageId);
        if (threadId != null) json.put("threadId", threadId);
        json.put("subject", subject);
        json.put("senderName", senderName);
        json.put("senderAddress", senderAddress);
        json.put("replyToAddress", replyToAddress);
        // receivedAt must not be null here, and subject must not be null for the title below;
        // fromMime guarantees the subject through clean, which never returns null.
        json.put("receivedAt", receivedAt.toString());
        json.put("rfcMessageId", rfcMessageId);
        json.put("inReplyTo", inReplyTo);
        json.put("references", references);
        json.put("bodyPreview", bodyPreview);
        // The method reference calls putArray once, so an empty list still writes an empty
        // "attachments" array and hasAttachments is false.
        attachments.forEach(json.putArray("attachments")::add);
        json.put("hasAttachments", !attachments.isEmpty());
        json.put("size", size);
        String metadata = json.toString();
        // Mail without a subject would be dropped by the inbox policy, so it gets a visible stand-in title.
        String title = subject.isBlank() ? "(无主题)" : subject;
        // With sourceHash null, the hash is the SHA-256 hex of the metadata JSON, so a change in
        // any field, preview included, yields a new revision hash.
        return new SourceItem(stableSourceId, title, metadata, receivedAt,
                sourceHash == null ? ConnectorHttp.sha256Hex(metadata.getBytes(StandardCharsets.UTF_8)) : sourceHash,
                MEDIA_TYPE, !attachments.isEmpty());
    }

    /** The size recorded at sync time, declared before the original is downloaded (0 when the provider gives none). */
    static long declaredSize(String detailsJson) {
        try {
            // A null detail string parses as "{}", and a missing or non-numeric size reads as 0;
            // Math.max also turns a negative size, such as the -1 JavaMail reports for an unknown
            // size, into 0.
            return Math.max(0, ConnectorHttp.JSON.readTree(detailsJson == null ? "{}" : detailsJson).path("size").asLong(0));
        } catch (IOException unreadable) {
            return 0;
        }
    }

    static MailFields fromMime(MimeMessage message, String providerId, Instant fallbackReceived, long size)
            throws MessagingException, IOException {
        InternetAddress from = first(message.getFrom());
        InternetAddress replyTo = first(message.getReplyTo());
        // The received date wins, then the sent date, then the caller's fallback.
        Instant received = message.getReceivedDate() != null ? message.getReceivedDate().toInstant()
                : message.getSentDate() != null ? message.getSentDate().toInstant() : fallbackReceived;
        List<String> attachments = new ArrayList<>();
        String text = text(message, attachments);
        // MIME messages carry no threadId, so item() leaves that key out.
        return new MailFields(providerId, null, clean(message.getSubject()),
                from == null ? "" : clean(from.getPersonal()), from == null ? "" : clean(from.getAddress()),
                replyTo == null ? "" : clean(replyTo.getAddress()), received, clean(message.getMessageID()),
                header(message, "In-Reply-To"), header(message, "References"), preview(text), List.copyOf(attachments), size);
    }

    /** Collects attachment names and returns the first readable text part (HTML only when no plain text exists). */
    private static String text(Part part, List<String> attachments) throws MessagingException, IOException {
        // Any part with a file name counts as an attachment, even an inline one, and its content
        // is never read.
        if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || part.getFileName() != null) {
            attachments.add(decode(part.getFileName() == null ? "attachment" : part.getFileName()));
            return "";
        }
        if (part.isMimeType("multipart/*")) {
            Multipart parts = (Multipart) part.getContent();
            String plain = "";
            String html = "";
            for (int index = 0; index < parts.getCount(); index++) {
                BodyPart child = parts.getBodyPart(index);
                String found = text(child, attachments);
                // Only the first HTML child is kept; any other child fills plain once, but an
                // attachment returns "" and so leaves plain open for a later child. For example,
                // alternative parts "Hi" and "<p>Hi</p>" return "Hi".
                if (child.isMimeType("text/html")) html = html.isEmpty() ? found : html;
                else if (plain.isEmpty()) plain = found;
            }
            return plain.isEmpty() ? html : plain;
        }
        if (part.isMimeType("text/plain")) return String.valueOf(part.getContent());
        // Style and script blocks are dropped with their contents and every other tag becomes a
        // space; entities are left for preview.
        if (part.isMimeType("text/html")) return String.valueOf(part.getContent()).replaceAll("(?s)<(style|script).*?</\\1>|<[^>]+>", " ");
        return "";
    }

    static String preview(String text) {
        // &amp; is decoded last, so "&amp;lt;" ends as "&lt;" rather than "<".
        String flat = text == null ? "" : text.replace("&nbsp;", " ").replace("&#39;", "'").replace("&quot;", "\"")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").replaceAll("\\s+", " ").strip();
        return flat.length() <= PREVIEW_CHARS ? flat : flat.substring(0, PREVIEW_CHARS);
    }

    static InternetAddress address(String header) {
        try {
            // Parsing is non-strict and only the first address is kept; a blank, unparsable or
            // non-Internet address gives null.
            return header == null || header.isBlank() ? null : first(InternetAddress.parseHeader(header, false));
        } catch (MessagingException unparsable) {
            return null;
        }
    }

    private static InternetAddress first(Address[] addresses) {
        return addresses != null && addresses.length > 0 && addresses[0] instanceof InternetAddress internet ? internet : null;
    }

    private static String header(MimeMessage message, String name) throws MessagingException {
        // Repeated headers are joined with a space, and unfolding removes the header's folded line
        // breaks.
        String value = message.getHeader(name, " ");
        return value == null ? "" : MimeUtility.unfold(value).strip();
    }

    private static String decode(String value) {
        try {
            // Decodes RFC 2047 encoded words in file names; an unknown charset keeps the raw text.
            return MimeUtility.decodeText(value);
        } catch (UnsupportedEncodingException unknownCharset) {
            return value;
        }
    }

    static String clean(String value) {
        return value == null ? "" : value.strip();
    }
}
