"""Stand-in for Microsoft's sign-in (Microsoft identity platform v2.0, authorization code with PKCE) and the
Microsoft Graph mail API, serving exactly the calls of cn.norlator.connectors (GraphInteractiveAuthorizer,
GraphCredentialTokenProvider, GraphMailConnector) on 127.0.0.1, plain HTTP, Python 3 standard library only.

    python3 stubs/microsoft-graph/graph_stub.py --data stubs/microsoft-graph/sample.json [--port 8791]

It prints "LISTENING <port>" once ready. The data file holds the inbox ("messages") and any tokens that are
already valid ("accessTokens" / "refreshTokens": token -> granted scope). Sign-in asks for no password: the
authorize page redirects straight back with a code (PKCE S256 is checked); any client id and tenant are
accepted. The program reaches it with -Dacademic.microsoft.login.url=http://127.0.0.1:<port> and
-Dacademic.graph.url=http://127.0.0.1:<port>.
"""
import argparse, base64, hashlib, json, re, secrets
from datetime import datetime, timedelta, timezone
from email.message import EmailMessage
from email.utils import format_datetime, parseaddr
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlencode, urlsplit


def received(m):
    # "-26h" is 26 hours before the stand-in started, so sample data never ages out of the first sync.
    if m["date"].startswith("-"):
        m["date"] = (datetime.now(timezone.utc).replace(microsecond=0) - timedelta(hours=int(m["date"][1:-1]))).isoformat()
    return datetime.fromisoformat(m["date"].replace("Z", "+00:00"))


def mime(m):
    msg = EmailMessage()
    for header, key in (("From", "from"), ("To", "to"), ("Reply-To", "replyTo"), ("Subject", "subject"),
                        ("Message-ID", "messageId"), ("In-Reply-To", "inReplyTo"), ("References", "references")):
        if m.get(key):
            msg[header] = m[key]
    msg["Date"] = format_datetime(received(m))
    msg.set_content(m.get("body", ""))
    for a in m.get("attachments", []):
        kind, sub = a.get("mediaType", "application/octet-stream").split("/")
        msg.add_attachment(a.get("content", "").encode(), maintype=kind, subtype=sub, filename=a["name"])
    return msg.as_bytes()


def graph_message(m):
    name, address = parseaddr(m.get("from", ""))
    headers = [{"name": h, "value": m[k]} for h, k in (("In-Reply-To", "inReplyTo"), ("References", "references")) if m.get(k)]
    return {"id": m["id"], "subject": m.get("subject", ""), "from": {"emailAddress": {"name": name, "address": address}},
            "replyTo": [{"emailAddress": {"address": parseaddr(m["replyTo"])[1]}}] if m.get("replyTo") else [],
            "receivedDateTime": received(m).strftime("%Y-%m-%dT%H:%M:%SZ"), "internetMessageId": m.get("messageId", ""),
            "conversationId": m.get("threadId", m["id"]), "bodyPreview": m.get("body", "")[:255],
            "hasAttachments": bool(m.get("attachments")), "internetMessageHeaders": headers,
            "attachments": [{"name": a["name"]} for a in m.get("attachments", [])]}


class Handler(BaseHTTPRequestHandler):
    def end_headers(self):
        # Every answer ends its connection (HTTP/1.0); saying so keeps clients from reusing a closing one.
        self.send_header("Connection", "close")
        super().end_headers()

    messages, access, refresh, codes = [], {}, {}, {}

    def log_message(self, *args):
        pass

    def reply(self, status, body=b"", headers=(), kind="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        for k, v in headers:
            self.send_header(k, v)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def signed_in(self):
        token = (self.headers.get("Authorization") or "").removeprefix("Bearer ")
        if token not in self.access:
            self.reply(401, {"error": {"code": "InvalidAuthenticationToken"}})
            return False
        if "Mail.Read" not in self.access[token].split():
            self.reply(403, {"error": {"code": "ErrorAccessDenied"}})
            return False
        return True

    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        path = unquote(url.path)
        if re.fullmatch(r"/[^/]+/oauth2/v2.0/authorize", path):
            code = secrets.token_urlsafe(12)
            self.codes[code] = q
            return self.reply(302, headers=[("Location", q["redirect_uri"] + "?" + urlencode({"code": code, "state": q.get("state", "")}))])
        if path == "/v1.0/me/mailFolders/inbox/messages":
            if not self.signed_in():
                return
            since = re.search(r"receivedDateTime gt (\S+)", q.get("$filter", ""))
            bound = datetime.fromisoformat(since.group(1).replace("Z", "+00:00")) if since else None
            found = [m for m in self.messages if bound is None or received(m) > bound]
            skip, top = int(q.get("$skip", 0)), int(q.get("$top", 10))
            page = {"value": [graph_message(m) for m in found[skip:skip + top]]}
            if skip + top < len(found):
                page["@odata.nextLink"] = f"http://{self.headers['Host']}{url.path}?" + urlencode(dict(q, **{"$skip": skip + top}))
            return self.reply(200, page)
        match = re.fullmatch(r"/v1.0/me/messages/([^/]+)/\$value", path)
        if match:
            if not self.signed_in():
                return
            found = [m for m in self.messages if m["id"] == match.group(1)]
            return self.reply(200, mime(found[0]), kind="message/rfc822") if found else self.reply(404, {})
        self.reply(404, {})

    def do_POST(self):
        if not re.fullmatch(r"/[^/]+/oauth2/v2.0/token", urlsplit(self.path).path):
            return self.reply(404, {})
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()).items()}
        scope = None
        if form.get("grant_type") == "authorization_code":
            asked = self.codes.pop(form.get("code"), None) or {}
            challenge = base64.urlsafe_b64encode(hashlib.sha256(form.get("code_verifier", "").encode()).digest()).decode().rstrip("=")
            if asked.get("code_challenge") == challenge and asked.get("redirect_uri") == form.get("redirect_uri"):
                scope = asked.get("scope", "")
        elif form.get("grant_type") == "refresh_token":
            scope = self.refresh.pop(form.get("refresh_token"), None)
        if scope is None:
            return self.reply(400, {"error": "invalid_grant"})
        # Like Microsoft, every answer carries a new refresh token; the stand-in also retires the old one.
        token = {"access_token": "at-" + secrets.token_urlsafe(12), "refresh_token": "rt-" + secrets.token_urlsafe(12),
                 "expires_in": 3600, "scope": scope, "token_type": "Bearer"}
        self.access[token["access_token"]] = scope
        self.refresh[token["refresh_token"]] = scope
        self.reply(200, token)


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--data", required=True)
    parser.add_argument("--port", type=int, default=0)
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as file:
        data = json.load(file)
    Handler.messages = sorted(data.get("messages", []), key=received, reverse=True)
    Handler.access, Handler.refresh = dict(data.get("accessTokens", {})), dict(data.get("refreshTokens", {}))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"LISTENING {server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
