package cn.norlator.connectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads messages from the Slack channels that the token's owner belongs to, through the Web API
 * (auth.test, conversations.list, conversations.history); nothing is ever posted.
 * Server: -Dacademic.slack.api.url, default https://slack.com (the Web API is under /api/).
 */
public final class SlackConnector extends RemoteConnector {
    /** How far back a first sync reads; later syncs start after the newest message seen. */
    private static final Duration FIRST_SYNC_WINDOW = Duration.ofDays(30);
    /**
     * The property is read once, when the connector is created.
     */
    private final String api = ConnectorHttp.base("academic.slack.api.url", "https://slack.com") + "/api/";

    public SlackConnector(String id, OAuthTokenProvider tokens) {
        super(id, tokens);
    }

    /** Checks the token with auth.test; a refused token fails with its safe code. */
    public void verify(Duration timeout) throws ConnectorException {
        track(() -> call("auth.test", "", tokens.accessToken(), timeout));
    }

    @Override public Kind kind() { return Kind.SLACK; }

    /**
     * The cursor is the ts of the newest message read. A rate limit ends the sync early with what
     * was read so far, marked incomplete, so the runtime's catch-up run reads it again.
     */
    @Override
    SyncResult read(SyncRequest request) throws ConnectorException {
        String token = tokens.accessToken();
        // At least 1. The same value is the page size for both channel and history requests.
        int limit = Math.max(1, request.limit());
        // A first sync starts 30 days back, in epoch seconds. Later syncs use the newest ts.
        String oldest = request.cursor() != null ? request.cursor()
                : Long.toString(request.now().minus(FIRST_SYNC_WINDOW).getEpochSecond());
        // Starting at oldest means a sync that finds nothing hands back the same cursor.
        String newest = oldest;
        List<SourceItem> items = new ArrayList<>();
        try {
            String page = "";
            do {
                JsonNode channels = call("conversations.list", "types=public_channel,private_channel&exclude_archived=true"
                        + "&limit=" + limit + "&cursor=" + ConnectorHttp.encode(page), token, request.timeout());
                for (JsonNode channel : channels.path("channels")) {
                    // Only channels the token's owner belongs to are read. Others are skipped
                    // without a history request.
                    if (channel.path("is_member").asBoolean(false)) {
                        newest = readChannel(channel, oldest, newest, limit, token, request.timeout(), items);
                    }
                }
                page = channels.path("response_metadata").path("next_cursor").asText("");
            } while (!page.isEmpty());
        } catch (ConnectorException failure) {
            // Other failures propagate. A rate limit returns the partial list with a null cursor,
            // so the next run starts from the old position.
            if (!failure.safeCode().equals("RATE_LIMITED")) throw failure;
            return new SyncResult(items, false, null, "SLACK_RATE_LIMITED");
        }
        return new SyncResult(items, true, newest, null);
    }

    /** Adds the channel's messages after oldest and returns the newest ts seen so far. */
    private String readChannel(JsonNode channel, String oldest, String newest, int limit, String token,
                               Duration timeout, List<SourceItem> items) throws ConnectorException {
        String channelId = channel.path("id").asText();
        String page = "";
        do {
            JsonNode history = call("conversations.history", "channel=" + ConnectorHttp.encode(channelId) + "&oldest="
                    + ConnectorHttp.encode(oldest) + "&limit=" + limit + "&cursor=" + ConnectorHttp.encode(page), token, timeout);
            for (JsonNode message : history.path("messages")) {
                String ts = message.path("ts").asText();
                String text = message.path("text").asText("");
                JsonNode files = message.path("files");
                // The title is the first non-blank line of text, otherwise the first file's name,
                // otherwise a fixed label. It is cut to 200 chars below.
                String title = text.lines().map(String::strip).filter(line -> !line.isEmpty()).findFirst()
                        .orElse(files.path(0).path("name").asText("Slack 消息"));
                ObjectNode meta = ConnectorHttp.JSON.createObjectNode();
                meta.put("channelId", channelId);
                meta.put("channelName", channel.path("name").asText(""));
                meta.put("sender", message.path("user").asText(""));
                meta.put("ts", ts);
                meta.put("bodyPreview", text);
                // A ts such as "1712345678.123456" splits into seconds 1712345678 and nanos
                // 123456000.
                BigDecimal seconds = new BigDecimal(ts);
                // The id joins channel and ts, so each message keeps the same id across syncs.
                items.add(new SourceItem("slack:" + channelId + ":" + ts, title.length() > 200 ? title.substring(0, 200) : title,
                        meta.toString(), Instant.ofEpochSecond(seconds.longValue(),
                                seconds.remainder(BigDecimal.ONE).movePointRight(9).longValue()),
                        ConnectorHttp.sha256Hex(text.getBytes(StandardCharsets.UTF_8)), "text/plain", !files.isEmpty()));
                // Compared as decimals, because comparing ts strings of different lengths would
                // order them wrongly.
                if (seconds.compareTo(new BigDecimal(newest)) > 0) newest = ts;
            }
            page = history.path("response_metadata").path("next_cursor").asText("");
        } while (!page.isEmpty());
        return newest;
    }

    /** Slack refuses with HTTP 200 and an error name; only a mapped safe code leaves here. */
    private JsonNode call(String method, String query, String token, Duration timeout) throws ConnectorException {
        // Every API request checks for cancellation first, so a cancel stops between pages.
        checkCancelled();
        JsonNode body = ConnectorHttp.json(ConnectorHttp.request(api + method + (query.isEmpty() ? "" : "?" + query), token),
                timeout);
        if (body.path("ok").asBoolean(false)) return body;
        String error = body.path("error").asText("");
        throw switch (error) {
            case "token_revoked", "token_expired", "account_inactive" -> new ConnectorException("SLACK_TOKEN_EXPIRED", false);
            case "invalid_auth", "not_authed" -> new ConnectorException("SLACK_TOKEN_DENIED", false);
            case "missing_scope" -> new ConnectorException("SLACK_MISSING_READ_SCOPE", false);
            // Of these codes, only a rate limit is marked retryable.
            case "ratelimited" -> new ConnectorException("RATE_LIMITED", true);
            default -> new ConnectorException("SLACK_API_ERROR", false);
        };
    }
}
