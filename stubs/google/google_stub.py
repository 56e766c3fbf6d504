"""Stand-in for Google's sign-in (OAuth 2.0 for desktop apps), the Gmail REST API and the Google Calendar API,
serving exactly the calls of cn.norlator.connectors (GoogleDesktopOAuthClient, GoogleCredentialTokenProvider,
GmailConnector, GoogleCalendarConnector) on 127.0.0.1, plain HTTP, Python 3 standard library only.

    python3 stubs/google/google_stub.py --data stubs/google/sample.json [--port 8790] [--client-config FILE]

It prints "LISTENING <port>" once ready. The data file holds the inbox ("messages") and any tokens that are
already valid ("accessTokens" / "refreshTokens": token -> granted scope). Sign-in asks for no password: the
authorize page redirects straight back with a code (PKCE S256 is checked). --client-config writes a Desktop
client JSON whose endpoints point here, for the settings page to import. The program reaches the APIs here
with -Dacademic.google.api.url=http://127.0.0.1:<port>. The calendar lives in memory only.
"""
import argparse, base64, hashlib, json, re, secrets
from datetime import datetime, timedelta, timezone
from email.message import EmailMessage
from email.utils import format_datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlencode, urlsplit

GMAIL = "https://www.googleapis.com/auth/gmail.readonly"
CALENDAR = "https://www.googleapis.com/auth/calendar.app.created"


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
    return msg


def received(m):
    # "-26h" is 26 hours before the stand-in started, so sample data never ages out of the first sync.
    if m["date"].startswith("-"):
        m["date"] = (datetime.now(timezone.utc).replace(microsecond=0) - timedelta(hours=int(m["date"][1:-1]))).isoformat()
    return datetime.fromisoformat(m["date"].replace("Z", "+00:00"))


def gmail_message(m, fmt):
    raw = mime(m).as_bytes()
    base = {"id": m["id"], "threadId": m.get("threadId", m["id"]), "labelIds": ["INBOX"],
            "internalDate": str(int(received(m).timestamp() * 1000)), "sizeEstimate": len(raw)}
    if fmt == "raw":
        return dict(base, raw=base64.urlsafe_b64encode(raw).decode())
    msg = mime(m)
    parts = [{"filename": p.get_filename() or "", "mimeType": p.get_content_type(), "body": {"size": len(p.get_payload(decode=True) or b"")}}
             for p in msg.iter_parts()] if msg.is_multipart() else []
    return dict(base, snippet=m.get("body", "")[:200],
                payload={"mimeType": msg.get_content_type(), "headers": [{"name": k, "value": str(v)} for k, v in msg.items()], "parts": parts})


class State:
    def __init__(self, data):
        self.messages = sorted(data.get("messages", []), key=received, reverse=True)
        self.access = dict(data.get("accessTokens", {}))
        self.refresh = dict(data.get("refreshTokens", {}))
        self.codes, self.calendars = {}, {}

    def issue(self, scope, with_refresh):
        token = {"access_token": "at-" + secrets.token_urlsafe(12), "expires_in": 3600, "scope": scope, "token_type": "Bearer"}
        self.access[token["access_token"]] = scope
        if with_refresh:
            token["refresh_token"] = "rt-" + secrets.token_urlsafe(12)
            self.refresh[token["refresh_token"]] = scope
        return token


class Handler(BaseHTTPRequestHandler):
    def end_headers(self):
        # Every answer ends its connection (HTTP/1.0); saying so keeps clients from reusing a closing one.
        self.send_header("Connection", "close")
        super().end_headers()

    state = None

    def log_message(self, *args):
        pass

    def reply(self, status, body=None, headers=()):
        data = b"" if body is None else (body if isinstance(body, bytes) else json.dumps(body).encode())
        self.send_response(status)
        for k, v in headers:
            self.send_header(k, v)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def scope_ok(self, needed):
        token = (self.headers.get("Authorization") or "").removeprefix("Bearer ")
        if token not in self.state.access:
            self.reply(401, {"error": {"code": 401, "status": "UNAUTHENTICATED"}})
            return False
        if needed not in self.state.access[token].split():
            self.reply(403, {"error": {"code": 403, "status": "PERMISSION_DENIED"}})
            return False
        return True

    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        path = unquote(url.path)
        if path == "/o/oauth2/auth":
            code = secrets.token_urlsafe(12)
            self.state.codes[code] = q
            target = q["redirect_uri"] + "?" + urlencode({"code": code, "state": q.get("state", ""), "scope": q.get("scope", "")})
            return self.reply(302, headers=[("Location", target)])
        if path == "/gmail/v1/users/me/messages":
            if not self.scope_ok(GMAIL):
                return
            after = int(re.search(r"after:(\d+)", q.get("q", "after:0")).group(1))
            found = [m for m in self.state.messages if received(m).timestamp() > after]
            start, size = int(q.get("pageToken", 0)), int(q.get("maxResults", 100))
            page = {"messages": [{"id": m["id"], "threadId": m.get("threadId", m["id"])} for m in found[start:start + size]],
                    "resultSizeEstimate": len(found)}
            if start + size < len(found):
                page["nextPageToken"] = str(start + size)
            return self.reply(200, page)
        match = re.fullmatch(r"/gmail/v1/users/me/messages/([^/]+)", path)
        if match:
            if not self.scope_ok(GMAIL):
                return
            found = [m for m in self.state.messages if m["id"] == match.group(1)]
            return self.reply(200, gmail_message(found[0], q.get("format", "full"))) if found else self.reply(404, {})
        match = re.fullmatch(r"/calendar/v3/calendars/([^/]+)(/events)?", path)
        if match:
            if not self.scope_ok(CALENDAR):
                return
            calendar = self.state.calendars.get(match.group(1))
            if calendar is None:
                return self.reply(404, {})
            if not match.group(2):
                return self.reply(200, calendar["meta"])
            items = list(calendar["events"].values())
            start, size = int(q.get("pageToken", 0)), int(q.get("maxResults", 250))
            page = {"items": items[start:start + size]}
            if start + size < len(items):
                page["nextPageToken"] = str(start + size)
            return self.reply(200, page)
        self.reply(404, {})

    def do_POST(self):
        path = urlsplit(self.path).path
        if path == "/token":
            return self.token({k: v[0] for k, v in parse_qs(self.body().decode()).items()})
        if path == "/calendar/v3/calendars":
            if not self.scope_ok(CALENDAR):
                return
            meta = dict(json.loads(self.body()), id="cal-" + secrets.token_hex(6) + "@group.calendar.google.com")
            self.state.calendars[meta["id"]] = {"meta": meta, "events": {}}
            return self.reply(200, meta)
        self.event_write("POST")

    def do_PUT(self):
        self.event_write("PUT")

    def do_PATCH(self):
        self.event_write("PATCH")

    def do_DELETE(self):
        self.event_write("DELETE")

    def event_write(self, method):
        match = re.fullmatch(r"/calendar/v3/calendars/([^/]+)/events(?:/([^/]+))?", unquote(urlsplit(self.path).path))
        if not match:
            return self.reply(404, {})
        if not self.scope_ok(CALENDAR):
            return
        calendar = self.state.calendars.get(match.group(1))
        event_id = match.group(2)
        if calendar is None or (method != "POST" and event_id not in calendar["events"]):
            return self.reply(404, {})
        if method == "DELETE":
            del calendar["events"][event_id]
            return self.reply(204)
        sent = json.loads(self.body())
        if method == "POST":
            event_id = "ev" + secrets.token_hex(6)
        event = dict(calendar["events"].get(event_id, {}) if method == "PATCH" else {}, **sent, id=event_id)
        calendar["events"][event_id] = event
        self.reply(200, event)

    def token(self, form):
        grant = form.get("grant_type")
        if grant == "authorization_code":
            asked = self.state.codes.pop(form.get("code"), None)
            verifier = form.get("code_verifier", "")
            challenge = base64.urlsafe_b64encode(hashlib.sha256(verifier.encode()).digest()).decode().rstrip("=")
            if not asked or asked.get("code_challenge") != challenge or asked.get("redirect_uri") != form.get("redirect_uri"):
                return self.reply(400, {"error": "invalid_grant"})
            return self.reply(200, self.state.issue(asked.get("scope", ""), True))
        if grant == "refresh_token" and form.get("refresh_token") in self.state.refresh:
            return self.reply(200, self.state.issue(self.state.refresh[form["refresh_token"]], False))
        self.reply(400, {"error": "invalid_grant"})


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--data", required=True)
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--client-config")
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as file:
        Handler.state = State(json.load(file))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    port = server.server_address[1]
    if args.client_config:
        with open(args.client_config, "w", encoding="utf-8") as file:
            json.dump({"installed": {"client_id": "stand-in.apps.googleusercontent.com", "client_secret": "stand-in",
                                     "auth_uri": f"http://127.0.0.1:{port}/o/oauth2/auth", "token_uri": f"http://127.0.0.1:{port}/token",
                                     "redirect_uris": ["http://localhost"]}}, file)
    print(f"LISTENING {port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
