/*
 * Runs ReadOnlyImapConnector against an in-process GreenMail IMAP server on a dynamic port. The
 * first test delivers three messages, pages through them two at a time by passing each result's
 * cursor into the next sync, checks the metadata taken from the first message, and reads its raw
 * content back. The second test checks that a refused secret becomes a CREDENTIAL_EXPIRED error in
 * both password mode and OAuth mode. The helpers build a connector whose token provider always
 * returns one fixed secret, and a request with a page size of 2.
 */
package cn.norlator.connectors;

import cn.norlator.core.student.ConnectorContentPort.ContentSource;
import cn.norlator.core.student.ConnectorPort.ConnectorException;
import cn.norlator.core.student.ConnectorPort.PermissionState;
import cn.norlator.core.student.ConnectorPort.SourceItem;
import cn.norlator.core.student.ConnectorPort.SyncRequest;
import cn.norlator.core.student.ConnectorPort.SyncResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import jakarta.mail.Flags;
import jakarta.mail.internet.MimeMessage;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReadOnlyImapConnectorTest {
    @RegisterExtension
    static final GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.IMAP.dynamicPort());

    @Test
    void syncsTheInboxReadOnlyPageByPageAndFetchesTheOriginal() throws Exception {
        // The login name "student" and the password here must match what connector() passes in.
        GreenMailUser user = greenMail.setUser("student@example.com", "student", "app-password");
        for (int index = 1; index <= 3; index++) {
            // Each message has its own Message-ID and subject, so every page can be identified by
            // its titles.
            user.deliver(GreenMailUtil.newMimeMessage("From: Prof Li <li@university.edu>\r\nReply-To: ta@university.edu\r\n"
                    + "Message-ID: <m" + index + "@university.edu>\r\nSubject: Quiz " + index + "\r\n\r\nQuiz " + index + " is on Friday.\r\n"));
        }
        // false selects password login; the second test covers true as well.
        ReadOnlyImapConnector connector = connector("app-password", false);
        connector.verify(Duration.ofSeconds(10));
        // With a page size of 2, the three messages split into pages of 2, then 1, then 0.
        SyncResult first = connector.sync(request(null));
        SyncResult second = connector.sync(request(first.nextCursor()));
        SyncResult third = connector.sync(request(second.nextCursor()));
        // The trailing empty field is the third, empty page.
        assertEquals("Quiz 1,Quiz 2|Quiz 3|", String.join("|", titles(first), titles(second), titles(third)));
        // A sync that finds nothing new hands back the cursor it started from, so polling again is
        // a no-op.
        assertEquals(second.nextCursor(), third.nextCursor());

        SourceItem quiz = first.items().getFirst();
        JsonNode meta = ConnectorHttp.JSON.readTree(quiz.safeMetadataJson());
        // The id is the connector id, "::mail::", a number, then ":1" for the first delivered
        // message.
        assertTrue(quiz.stableSourceId().matches("connector-imap::mail::\\d+:1"));
        // The sender and Reply-To appear as bare addresses without the display name, the
        // Message-ID keeps its angle brackets, and the preview omits the trailing CRLF.
        assertEquals("li@university.edu|ta@university.edu|<m1@university.edu>|Quiz 1 is on Friday.", String.join("|",
                meta.path("senderAddress").asText(), meta.path("replyToAddress").asText(),
                meta.path("rfcMessageId").asText(), meta.path("bodyPreview").asText()));
        // The content source id is the stable id with the connector prefix removed.
        ContentSource source = new ContentSource(quiz.stableSourceId().substring("connector-imap::mail::".length()),
                quiz.title(), quiz.safeMetadataJson());
        // The first listed content entry must report a non-zero size.
        assertTrue(connector.listContents(source, Duration.ofSeconds(1)).getFirst().size() > 0);
        // The "original" content is the raw message, headers included, which is why the Subject
        // header can be found in it.
        try (InputStream original = connector.openContent(source, "original", Duration.ofSeconds(10))) {
            assertTrue(new String(original.readAllBytes(), StandardCharsets.UTF_8).contains("Subject: Quiz 1"));
        }
        // EXAMINE never sets \Seen, so the student's unread mail stays unread.
        for (MimeMessage message : greenMail.getReceivedMessages()) assertFalse(message.isSet(Flags.Flag.SEEN));
        connector.close();
    }

    @Test
    void refusedPasswordOrTokenReportsExpiredCredential() {
        greenMail.setUser("student@example.com", "student", "app-password");
        // Both authentication modes must map the server's refusal to the same error.
        for (boolean oauth : new boolean[] {false, true}) {
            ReadOnlyImapConnector connector = connector("wrong", oauth);
            ConnectorException failure = assertThrows(ConnectorException.class, () -> connector.sync(request(null)));
            assertEquals("CREDENTIAL_EXPIRED", failure.safeCode());
            // After the failure the connector also reports EXPIRED as its permission state, not
            // only in the thrown exception.
            assertEquals(PermissionState.EXPIRED, connector.permissionState());
        }
    }

    private static ReadOnlyImapConnector connector(String secret, boolean oauth) {
        // The host, the dynamic port and the login are fixed, so the secret and the oauth flag are
        // the only things a test varies.
        return new ReadOnlyImapConnector("connector-imap", "127.0.0.1", greenMail.getImap().getPort(), "student",
                new OAuthTokenProvider() {
                    @Override public String accessToken() { return secret; }
                    @Override public void close() {}
                }, oauth);
    }

    private static SyncRequest request(String cursor) {
        // Page size 2 drives the paging in the first test; the timeout is 10 seconds.
        return new SyncRequest(cursor, 2, Duration.ofSeconds(10), Instant.now());
    }

    private static String titles(SyncResult result) {
        // Joins titles with commas, so an empty page becomes an empty string.
        return String.join(",", result.items().stream().map(SourceItem::title).toList());
    }
}
