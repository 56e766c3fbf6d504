/*
 * Serves a phone-facing HTML site on a system-chosen port of this computer's LAN address, with one
 * handler routing every request. start binds the server and draws a fresh pairing code and expiry.
 * A POST to /pair with that code sets a random session cookie, and paired checks that cookie
 * before any other page or action is served. The plan and the overview are rebuilt from the
 * suppliers on each request, and a completion reaches completeTask only after the current block
 * list confirms it. Server, pairing state and session are guarded by the object's lock.
 */
package cn.norlator.student;

import cn.norlator.store.StudentDataRepository.PlannedStudyBlock;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A small LAN web page for the phone: the planned blocks, the overview, and completing a task.
 * The QR code carries only the address; the phone pairs once with a 6-digit code that expires
 * after 10 minutes, and the session cookie it gets back must come with every later request.
 */
final class MobileCompanionServer implements AutoCloseable {
    /**
     * Pairing must happen within this window after start; the session itself has no time limit in
     * this code.
     */
    private static final Duration PAIRING_WINDOW = Duration.ofMinutes(10);
    private static final String COOKIE = "companion";
    /**
     * One generator for both pairing codes and session tokens.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * All four suppliers are read per request rather than cached, so the phone sees the plan and
     * overview as they stand at that moment.
     */
    private final Supplier<List<PlannedStudyBlock>> blocks;
    private final Consumer<String> completeTask;
    private final Supplier<ZoneId> zone;
    private final Supplier<MobileCompanionOverview> overview;
    private HttpServer server;
    /**
     * Still set after close, so accessInfo keeps returning the last address and code until start
     * replaces it.
     */
    private AccessInfo access;
    private Instant pairingExpires;
    /**
     * Set by the first pairing attempt, right or wrong, so each code admits at most one phone.
     */
    private boolean codeUsed;
    /**
     * Hex token of the one paired phone; null means no phone is paired.
     */
    private String session;

    record AccessInfo(URI url, String pairingCode) {}

    MobileCompanionServer(Supplier<List<PlannedStudyBlock>> blocks, Consumer<String> completeTask,
                          Supplier<ZoneId> zone, Supplier<MobileCompanionOverview> overview) {
        this.blocks = blocks;
        this.completeTask = completeTask;
        this.zone = zone;
        this.overview = overview;
    }

    synchronized AccessInfo start() throws IOException {
        // A second start while running returns the same address and code instead of rebinding or
        // drawing a new code.
        if (server != null) return access;
        InetAddress address = lanAddress();
        // Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
        HttpServer created = HttpServer.create(new InetSocketAddress(address, 0), 0);
        created.createContext("/", this::handle);
        created.start();
        server = created;
        pairingExpires = Instant.now().plus(PAIRING_WINDOW);
        codeUsed = false;
        session = null;
        access = new AccessInfo(URI.create("http://" + address.getHostAddress() + ":"
                + created.getAddress().getPort() + "/"), "%06d".formatted(RANDOM.nextInt(1_000_000)));
        return access;
    }

    synchronized boolean running() { return server != null; }

    synchronized AccessInfo accessInfo() { return access; }

    @Override
    public synchronized void close() {
        if (server != null) server.stop(0);
        server = null;
        // Forgetting the session is what makes a paired phone lose access once sharing stops.
        session = null;
    }

    /** The first up, non-virtual interface's private IPv4 address, so a phone on the same Wi-Fi can reach it. */
    private static InetAddress lanAddress() {
        try {
            for (NetworkInterface nic : NetworkInterface.networkInterfaces().toList()) {
                // Skipping loopback, virtual and point-to-point interfaces leaves adapters a phone
                // on the same network can reach. The first site-local IPv4 address (10.x,
                // 172.16–31.x, 192.168.x) wins.
                if (!nic.isUp() || nic.isLoopback() || nic.isVirtual() || nic.isPointToPoint()) continue;
                for (InetAddress candidate : nic.inetAddresses().toList()) {
                    if (candidate instanceof Inet4Address && candidate.isSiteLocalAddress()) return candidate;
                }
            }
        } catch (SocketException unavailable) {
            // Falls through to loopback, which at least works on this computer.
        }
        return InetAddress.getLoopbackAddress();
    }

    private void handle(HttpExchange exchange) throws IOException {
        // try-with-resources closes the exchange after every branch, including when one throws.
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            boolean post = "POST".equals(exchange.getRequestMethod());
            // Only /pair is reachable unpaired; every other request, whatever its path, gets the
            // pairing form with 401 until paired passes.
            if (post && "/pair".equals(path)) {
                pair(exchange, form(exchange, "code"));
            } else if (!paired(exchange)) {
                send(exchange, 401, page("<h1>学习计划</h1><form method=post action=/pair>"
                        + "<p>请输入电脑上显示的 6 位配对码</p><input name=code inputmode=numeric maxlength=6>"
                        + " <button>配对</button></form>"));
            } else if (post && "/complete".equals(path)) {
                complete(exchange, form(exchange, "taskId"));
            } else if ("/".equals(path)) {
                send(exchange, 200, page(planPage()));
            } else {
                send(exchange, 404, page("<p>页面不存在</p>"));
            }
        }
    }

    private synchronized void pair(HttpExchange exchange, String code) throws IOException {
        // Rejects once codeUsed is set, after the expiry, or on any mismatch; an empty or missing
        // form field never matches a six-digit code.
        if (codeUsed || Instant.now().isAfter(pairingExpires) || !access.pairingCode().equals(code)) {
            // A wrong guess uses up the code; sharing must be restarted for a new one.
            codeUsed = true;
            send(exchange, 403, page("<p>配对码错误、已使用或已过期。请在电脑上停止后重新开启手机访问。</p>"
                    + "<p><a href=/>返回</a></p>"));
            return;
        }
        codeUsed = true;
        byte[] token = new byte[24];
        RANDOM.nextBytes(token);
        // 24 random bytes give a 48-character hex token.
        session = HexFormat.of().formatHex(token);
        // HttpOnly hides the cookie from page scripts, and SameSite=Strict keeps pages from other
        // sites from sending it with a POST to /complete.
        exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/; HttpOnly; SameSite=Strict");
        redirectHome(exchange);
    }

    private synchronized boolean paired(HttpExchange exchange) {
        if (session == null) return false;
        // Each Cookie header is split at semicolons and each part stripped, so the session matches
        // wherever it sits among other cookies.
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                if (cookie.strip().equals(COOKIE + "=" + session)) return true;
            }
        }
        return false;
    }

    private void complete(HttpExchange exchange, String taskId) throws IOException {
        // Only a task shown as completable on the page may be completed from the phone.
        boolean listed = blocks.get().stream().anyMatch(block -> block.completable() && block.taskId().equals(taskId));
        // A stale page, such as a task already completed on the computer, or an empty or unknown
        // taskId, answers 404 without calling completeTask.
        if (!listed) {
            send(exchange, 404, page("<p>这项任务已不在计划中。</p><p><a href=/>返回</a></p>"));
            return;
        }
        // The redirect that follows makes the phone reload the plan, now without the completed
        // task.
        completeTask.accept(taskId);
        redirectHome(exchange);
    }

    private String planPage() {
        // Shows month, day, weekday and 24-hour time with Chinese names, in whatever zone the
        // supplier returns now.
        var time = DateTimeFormatter.ofPattern("M月d日 E HH:mm", Locale.CHINA).withZone(zone.get());
        StringBuilder html = new StringBuilder("<h1>学习计划</h1>");
        List<PlannedStudyBlock> planned = blocks.get();
        if (planned.isEmpty()) html.append("<p>暂无安排</p>");
        for (PlannedStudyBlock block : planned) {
            // Titles and ids pass through escape; the time and minutes come from this code's own
            // formatting and are appended as they are.
            html.append("<div class=item><b>").append(escape(block.taskTitle())).append("</b><br>")
                    .append(time.format(block.plannedStart())).append(" · ").append(block.plannedMinutes()).append(" 分钟");
            if (block.completable()) {
                html.append("<form method=post action=/complete><input type=hidden name=taskId value=\"")
                        .append(escape(block.taskId())).append("\"><button>标记完成</button></form>");
            }
            html.append("</div>");
        }
        // Read once, so the three sections and the footer time all come from the same snapshot.
        MobileCompanionOverview snapshot = overview.get();
        section(html, "提醒", snapshot.alerts(), time);
        section(html, "截止日期", snapshot.deadlines(), time);
        section(html, "公告", snapshot.announcements(), time);
        return html.append("<p class=muted>更新于 ").append(time.format(snapshot.generatedAt())).append("</p>").toString();
    }

    private static void section(StringBuilder html, String title, List<MobileCompanionOverview.Item> items,
                                DateTimeFormatter time) {
        html.append("<h2>").append(title).append("</h2>");
        if (items.isEmpty()) html.append("<p class=muted>暂无</p>");
        for (MobileCompanionOverview.Item item : items) {
            // The lower-cased level name becomes a second CSS class, so a level named WARNING or
            // DANGER picks up the coloured border from page, and any other name matches no extra
            // rule.
            html.append("<div class=\"item ").append(item.level().name().toLowerCase(Locale.ROOT)).append("\"><b>")
                    .append(escape(item.title())).append("</b><br>").append(escape(item.detail()))
                    .append("<br><span class=muted>").append(time.format(item.timestamp())).append("</span></div>");
        }
    }

    private static String page(String body) {
        return "<!doctype html><html lang=zh-CN><head><meta charset=utf-8>"
                + "<meta name=viewport content=\"width=device-width,initial-scale=1\"><title>学业助手</title><style>"
                + "body{font-family:sans-serif;margin:16px;background:#10151d;color:#e8edf4}"
                + ".item{padding:10px;margin:8px 0;border-radius:8px;background:#1b2330}"
                + ".warning{border-left:4px solid #e0a526}.danger{border-left:4px solid #e05252}"
                + ".muted{color:#8b96a8;font-size:13px}button{margin-top:6px}</style></head><body>"
                + body + "</body></html>";
    }

    /** Reads one field of a url-encoded form body. */
    private static String form(HttpExchange exchange, String field) throws IOException {
        // At most 4096 bytes are read; a field beyond that limit is not found and "" comes back.
        String body = new String(exchange.getRequestBody().readNBytes(4_096), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            // equals > 0 skips parts without = or with an empty name, and the first matching field
            // wins: code=123456&code=1 yields 123456.
            if (equals > 0 && pair.substring(0, equals).equals(field)) {
                return URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8).strip();
            }
        }
        return "";
    }

    private static void redirectHome(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().add("Location", "/");
        // -1 declares that the response has no body.
        exchange.sendResponseHeaders(303, -1);
    }

    private static void send(HttpExchange exchange, int status, String html) throws IOException {
        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        exchange.getResponseHeaders().add("Cache-Control", "no-store");
        // The byte length goes out as Content-Length before the body is written.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static String escape(String text) {
        // & is replaced first so the entities added afterwards are not escaped twice; the double
        // quote is escaped because taskId sits inside a double-quoted value attribute.
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }
}
