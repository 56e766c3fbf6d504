package cn.norlator.connectors;

import cn.norlator.core.student.ConnectorContentPort.ContentSource;
import cn.norlator.core.student.ConnectorPort.ConnectorException;
import cn.norlator.core.student.ConnectorPort.PermissionState;
import cn.norlator.core.student.ConnectorPort.SourceItem;
import cn.norlator.core.student.ConnectorPort.SyncRequest;
import cn.norlator.core.student.ConnectorPort.SyncResult;
import com.fasterxml.jackson.databind.JsonNode;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs LocalMailConnector over a temporary folder of .eml files whose modification times set the
 * sync order.
 */
class LocalMailConnectorTest {
    /**
     * A fixed clock, so the file times and every request agree no matter when the test runs.
     */
    private static final Instant NOW = Instant.parse("2026-03-10T12:00:00Z");

    @Test
    void syncsEmlFilesInFileTimeOrderPageByPageAndReopensThemByHash(@TempDir Path dir) throws Exception {
        // The oldest file (minute 1), so it leads the first page; it has a multipart body, a
        // Reply-To and one PDF attachment.
        write(dir, "a.eml", 1, """
                From: Prof Li <li@university.edu>
                Reply-To: ta@university.edu
                Subject: Homework 3 due Friday
                Message-ID: <hw3@university.edu>
                Date: Mon, 9 Mar 2026 09:00:00 +0000
                MIME-Version: 1.0
                Content-Type: multipart/mixed; boundary=b

                --b
                Content-Type: text/plain; charset=utf-8

                Please   submit homework 3.
                --b
                Content-Type: application/pdf
                Content-Disposition: attachment; filename=rubric.pdf

                x
                --b--
                """);
        // HTML only: the preview must keep the text and drop the tags and the style block. The
        // encoded-word subject must come out as the title asserted below.
        write(dir, "b.eml", 2, """
                From: office@university.edu
                Subject: =?UTF-8?B?6YCa55+l?=
                In-Reply-To: <hw3@university.edu>
                References: <root@university.edu> <hw3@university.edu>
                Content-Type: text/html; charset=utf-8

                <p>Room <b>change</b></p><style>p{}</style>
                """);
        // A blank subject must fall back to the placeholder title asserted for the second page.
        write(dir, "c.eml", 3, "From: a@b.edu\nSubject: \n\nno subject\n");
        // Not an .eml file, so it must be skipped; if it were counted, the third page would not be
        // empty.
        Files.writeString(dir.resolve("notes.txt"), "not mail");
        LocalMailConnector connector = new LocalMailConnector("connector-local-mail", dir);

        // Page size 2 over three mail files gives 2 items, then 1, then an empty page marked
        // complete.
        SyncResult first = connector.sync(new SyncRequest(null, 2, Duration.ofSeconds(5), NOW));
        SyncResult second = connector.sync(new SyncRequest(first.nextCursor(), 2, Duration.ofSeconds(5), NOW));
        SyncResult third = connector.sync(new SyncRequest(second.nextCursor(), 2, Duration.ofSeconds(5), NOW));
        assertEquals(2, first.items().size());
        assertEquals("(无主题)", second.items().getFirst().title());
        assertTrue(third.items().isEmpty() && third.complete());

        SourceItem homework = first.items().get(0);
        JsonNode meta = ConnectorHttp.JSON.readTree(homework.safeMetadataJson());
        // The id is the prefix plus 64 lowercase hex digits, the length of a 256-bit hash in hex.
        assertTrue(homework.stableSourceId().matches("local-mail:[a-f0-9]{64}"));
        assertEquals("Homework 3 due Friday", homework.title());
        // observedAt comes from the Date header, not from the file time.
        assertEquals(Instant.parse("2026-03-09T09:00:00Z"), homework.observedAt());
        // The preview collapses runs of spaces ("Please   submit" becomes "Please submit").
        assertEquals("Prof Li|li@university.edu|ta@university.edu|Please submit homework 3.|rubric.pdf|<hw3@university.edu>",
                String.join("|", meta.path("senderName").asText(), meta.path("senderAddress").asText(),
                        meta.path("replyToAddress").asText(), meta.path("bodyPreview").asText(),
                        meta.path("attachments").path(0).asText(), meta.path("rfcMessageId").asText()));
        assertTrue(homework.attachmentAvailable());
        JsonNode notice = ConnectorHttp.JSON.readTree(first.items().get(1).safeMetadataJson());
        assertEquals("通知|Room change|<root@university.edu> <hw3@university.edu>", String.join("|",
                first.items().get(1).title(), notice.path("bodyPreview").asText(), notice.path("references").asText()));

        // A renamed file is still found by its content hash.
        byte[] original = Files.readAllBytes(dir.resolve("a.eml"));
        // After the rename, the file can only be found by its content, not by its name.
        Files.move(dir.resolve("a.eml"), dir.resolve("renamed.eml"));
        ContentSource source = new ContentSource(homework.stableSourceId(), homework.title(), homework.safeMetadataJson());
        // The size is the byte length as written, with CRLF line endings.
        assertEquals(original.length, connector.listContents(source, Duration.ofSeconds(1)).getFirst().size());
        try (InputStream in = connector.openContent(source, "original", Duration.ofSeconds(1))) {
            assertArrayEquals(original, in.readAllBytes());
        }
    }

    @Test
    void missingFolderIsAnErrorWithItsCode(@TempDir Path dir) {
        LocalMailConnector connector = new LocalMailConnector("connector-local-mail", dir.resolve("unplugged"));
        assertEquals(PermissionState.ERROR, connector.permissionState());
        ConnectorException failure = assertThrows(ConnectorException.class,
                () -> connector.sync(new SyncRequest(null, 10, Duration.ofSeconds(5), NOW)));
        assertEquals("LOCAL_MAIL_FOLDER_UNAVAILABLE", failure.safeCode());
    }

    /**
     * Writes mail with CRLF line endings and sets its modification time (60 - minute) minutes
     * before NOW. Minute 1 is 59 minutes earlier, so a higher minute means a newer file.
     */
    private static void write(Path dir, String name, int minute, String text) throws Exception {
        Path file = Files.writeString(dir.resolve(name), text.replace("\n", "\r\n"));
        Files.setLastModifiedTime(file, FileTime.from(NOW.minusSeconds(3600 - minute * 60L)));
    }
}
