package cn.norlator.connectors;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Browser sign-in for desktop apps (RFC 8252): the authorization page redirects back to a port on this
 * machine with a code, and PKCE ties that code to this run, so a desktop app needs no real client secret.
 */
final class LoopbackSignIn {
    private static final Duration WAIT = Duration.ofMinutes(5);
    private static final SecureRandom RANDOM = new SecureRandom();

    record Grant(String code, String redirectUri, String verifier) {}

    private LoopbackSignIn() {}

    /** redirectBase is scheme and host only (http://127.0.0.1 or http://localhost); the port is the one opened here. */
    static Grant run(URI authorizationEndpoint, String redirectBase, Map<String, String> parameters) throws Exception {
        // 32 random bytes encode to 43 URL-safe Base64 characters, the shortest PKCE verifier
        // allowed (43 to 128). The 16-byte state encodes to 22.
        String verifier = random(32);
        String state = random(16);
        // Port 0 lets the system pick a free port. Binding to the loopback address keeps other
        // machines from connecting. At most 8 connections queue.
        try (ServerSocket server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress())) {
            // The timeout applies to each accept(), so each new connection restarts the five
            // minutes. When it runs out, the exception leaves the loop for the outer catch.
            server.setSoTimeout((int) WAIT.toMillis());
            String redirect = redirectBase + ":" + server.getLocalPort();
            // Caller parameters come first and keep their order. The keys put below replace any
            // caller entries of the same name.
            Map<String, String> query = new LinkedHashMap<>(parameters);
            query.put("response_type", "code");
            query.put("redirect_uri", redirect);
            query.put("state", state);
            // S256 challenge: the unpadded base64url SHA-256 of the verifier's ASCII bytes. Only
            // the verifier in the Grant can redeem the code.
            query.put("code_challenge", Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(ConnectorHttp.sha256(verifier.getBytes(StandardCharsets.US_ASCII))));
            query.put("code_challenge_method", "S256");
            String base = authorizationEndpoint.toString();
            // An endpoint that already has a query gets the parameters joined with "&".
            open(URI.create(base + (base.contains("?") ? "&" : "?") + ConnectorHttp.form(query)));
            while (true) {
                try (Socket browser = server.accept()) {
                    // An idle connection can hold the single accept loop for at most 10 seconds.
                    browser.setSoTimeout(10_000);
                    Map<String, String> answer;
                    try {
                        answer = query(new BufferedReader(new InputStreamReader(
                                browser.getInputStream(), StandardCharsets.US_ASCII)).readLine());
                    } catch (SocketTimeoutException idle) {
                        // A connection that never sends a request is dropped and the wait goes on.
                        continue;
                    }
                    // Other requests (a favicon, a stale tab) do not carry this run's state and are turned away.
                    if (!state.equals(answer.get("state"))) {
                        reply(browser.getOutputStream(), "404 Not Found", "");
                        continue;
                    }
                    // An error redirect carries the state but no code. The browser still gets a
                    // page before the exception is thrown.
                    boolean granted = answer.get("code") != null;
                    reply(browser.getOutputStream(), "200 OK", granted ? "授权完成，可以关闭此页面，回到学业助手。"
                            : "授权没有完成，请回到学业助手重试。");
                    if (!granted) throw new IllegalStateException("请在浏览器中允许学业助手的只读访问后再试");
                    // The redirect is returned because the token exchange must send the same
                    // redirect_uri, port included.
                    return new Grant(answer.get("code"), redirect, verifier);
                }
            }
        } catch (SocketTimeoutException abandoned) {
            throw new IllegalStateException("请在 5 分钟内在浏览器中完成授权后再试");
        }
    }

    /** Without a desktop browser (a server or a headless run) the address is printed for the user to open. */
    private static void open(URI page) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(page);
                return;
            }
        } catch (Exception noBrowser) {
            // Falls through to printing the address.
        }
        System.out.println("请在浏览器中打开以下地址完成授权：" + page);
    }

    /** Parses the query of a request line such as "GET /?code=x&state=y HTTP/1.1". */
    private static Map<String, String> query(String requestLine) {
        Map<String, String> values = new HashMap<>();
        if (requestLine == null) return values;
        // A line without a target yields "", and so an empty map.
        String target = requestLine.split(" ").length > 1 ? requestLine.split(" ")[1] : "";
        int mark = target.indexOf('?');
        if (mark < 0) return values;
        for (String pair : target.substring(mark + 1).split("&")) {
            int equals = pair.indexOf('=');
            // Pairs with no "=" or an empty name are skipped. For a repeated name, the last value
            // wins.
            if (equals > 0) values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void reply(OutputStream out, String status, String text) throws java.io.IOException {
        byte[] body = ("<!doctype html><meta charset=\"utf-8\"><title>学业助手</title><p>" + text + "</p>")
                .getBytes(StandardCharsets.UTF_8);
        // Content-Length counts the UTF-8 bytes of the body, not its characters.
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        // Unpadded, so the result contains no "=" and can go into a query as it is.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }
}
