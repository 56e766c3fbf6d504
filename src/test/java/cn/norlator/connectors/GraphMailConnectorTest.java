package cn.norlator.connectors;

import cn.norlator.core.student.ConnectorContentPort.ContentSource;
import cn.norlator.core.student.ConnectorPort.ConnectorException;
import cn.norlator.core.student.ConnectorPort.PermissionState;
import cn.norlator.core.student.ConnectorPort.SourceItem;
import cn.norlator.core.student.ConnectorPort.SyncRequest;
import cn.norlator.core.student.ConnectorPort.SyncResult;
import com.fasterxml.jackson.databind.JsonNode;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Microsoft Graph mail and its token cache against stubs/microsoft-graph/graph_stub.py, started here. */
class GraphMailConnectorTest {
    private static Process standIn;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        standIn = MailStandIns.start("microsoft-graph/graph_stub.py", dir, """
                {"messages": [
                  {"id": "ms-1", "threadId": "conv-1", "from": "Prof Li <li@university.edu>", "replyTo": "ta@university.edu",
                   "subject": "Lab report", "date": "-30h", "messageId": "<lab@university.edu>", "body": "Submit the lab report",
                   "attachments": [{"name": "template.docx", "mediaType": "application/octet-stream", "content": "x"}]},
                  {"id": "ms-2", "threadId": "conv-1", "from": "li@university.edu", "subject": "Re: Lab report", "date": "-20h",
                   "inReplyTo": "<lab@university.edu>", "references": "<lab@university.edu>", "body": "Extended"},
                  {"id": "ms-3", "from": "office@university.edu", "subject": "Library hours", "date": "-10h", "body": "Open late"}],
                 "refreshTokens": {"rt-graph": "offline_access Mail.Read", "rt-no-mail": "offline_access User.Read"}}""");
        System.setProperty("academic.graph.url", MailStandIns.base(standIn));
        System.setProperty("academic.microsoft.login.url", MailStandIns.base(standIn));
    }

    @AfterAll
    static void stop() {
        standIn.destroy();
        System.clearProperty("academic.graph.url");
        System.clearProperty("academic.microsoft.login.url");
    }

    @Test
    void syncsTheInboxPageByPageAndKeepsTheRotatedTokenCache() throws Exception {
        MailStandIns.Secrets secrets = cache("{\"access_token\":\"old\",\"expires_at\":0,\"refresh_token\":\"rt-graph\"}");
        GraphMailConnector graph = connector(secrets);
        SyncResult first = graph.sync(request(null));
        SyncResult second = graph.sync(request(first.nextCursor()));
        SyncResult third = graph.sync(request(second.nextCursor()));
        assertEquals("Library hours,Re: Lab report|Lab report|", String.join("|", titles(first), titles(second), titles(third)));

        SourceItem lab = second.items().getFirst();
        JsonNode meta = ConnectorHttp.JSON.readTree(lab.safeMetadataJson());
        assertEquals("connector-graph::mail::ms-1", lab.stableSourceId());
        assertEquals("Prof Li|li@university.edu|ta@university.edu|conv-1|<lab@university.edu>|template.docx", String.join("|",
                meta.path("senderName").asText(), meta.path("senderAddress").asText(), meta.path("replyToAddress").asText(),
                meta.path("threadId").asText(), meta.path("rfcMessageId").asText(), meta.path("attachments").path(0).asText()));
        assertEquals("<lab@university.edu>", ConnectorHttp.JSON.readTree(first.items().get(1).safeMetadataJson()).path("references").asText());
        try (InputStream original = graph.openContent(new ContentSource("ms-1", lab.title(), lab.safeMetadataJson()),
                "original", Duration.ofSeconds(5))) {
            assertTrue(new String(original.readAllBytes(), StandardCharsets.UTF_8).contains("Subject: Lab report"));
        }
        // Microsoft hands out a new refresh token with each refresh; the cache must keep the newest.
        JsonNode stored = ConnectorHttp.JSON.readTree(secrets.values.get(MailStandIns.TARGET.targetName()));
        assertNotEquals("rt-graph", stored.path("refresh_token").asText());
        assertTrue(stored.path("expires_at").asLong() > Instant.now().getEpochSecond());
    }

    @Test
    void refusedMicrosoftCredentialsReportTheirSafeCodes() {
        long later = Instant.now().plusSeconds(3600).getEpochSecond();
        Map<String, String> expected = Map.of(
                "{\"access_token\":\"old\",\"expires_at\":0,\"refresh_token\":\"rt-revoked\"}", "CREDENTIAL_EXPIRED|EXPIRED",
                "{\"access_token\":\"unknown\",\"expires_at\":" + later + ",\"refresh_token\":\"x\"}", "CREDENTIAL_EXPIRED|EXPIRED",
                "{\"access_token\":\"old\",\"expires_at\":0,\"refresh_token\":\"rt-no-mail\"}", "ACCESS_DENIED|DENIED",
                "", "LOGIN_REQUIRED|EXPIRED");
        expected.forEach((cache, outcome) -> {
            GraphMailConnector graph = connector(cache(cache));
            ConnectorException failure = assertThrows(ConnectorException.class, () -> graph.sync(request(null)));
            assertEquals(outcome, failure.safeCode() + "|" + graph.permissionState());
        });
        assertEquals(PermissionState.GRANTED, connector(cache("")).permissionState());
    }

    private static MailStandIns.Secrets cache(String json) {
        MailStandIns.Secrets secrets = new MailStandIns.Secrets();
        if (!json.isEmpty()) secrets.values.put(MailStandIns.TARGET.targetName(), json);
        return secrets;
    }

    private static GraphMailConnector connector(MailStandIns.Secrets secrets) {
        return new GraphMailConnector("connector-graph", new GraphCredentialTokenProvider("client-1", "common", secrets, MailStandIns.TARGET));
    }

    private static SyncRequest request(String cursor) {
        return new SyncRequest(cursor, 2, Duration.ofSeconds(10), Instant.now());
    }

    private static String titles(SyncResult result) {
        return String.join(",", result.items().stream().map(SourceItem::title).toList());
    }
}
