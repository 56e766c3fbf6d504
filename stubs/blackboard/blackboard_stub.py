"""Stand-in for Blackboard Learn (https://learn.rochester.edu), which is not rebuilt here. It serves, over TLS
on 127.0.0.1, from a JSON data file given at start:
- the sign-in form (GET /, /webapps/login/; POST /webapps/login/ with user_id and password sets the session
  cookie BbRouter), which the system browser shows and BlackboardConnector.openForBackgroundLogin posts to;
- the REST calls BlackboardConnector makes (401 without a session): v1 users/me, users/{id}/courses,
  courses/{id}/contents (and /contents/{id}/children), courses/{id}/announcements, v2 gradebook/columns and
  gradebook/users/{id}, each paged with limit/offset and paging.nextPage;
- the Calendar Share feed that BlackboardCalendarSubscriptionService reads:
  GET /webapps/calendar/calendarFeed/<feedToken>/learn.ics (ETag and If-None-Match; other tokens get 404).

Start: /usr/bin/python3 stubs/blackboard/blackboard_stub.py --data DATA.json --tls-dir DIR [--port 443]
At start it makes a key and a self-signed certificate for learn.rochester.edu, localhost and 127.0.0.1
(openssl) in DIR and imports the certificate into the Java trust store DIR/truststore.p12 (keytool, from
$JAVA_HOME/bin or PATH; password changeit; --truststore PATH adds it to another store instead, so several
stand-ins can share one), then prints "LISTENING <port>". --port 0 picks a free port.
A run reaches it as https://learn.rochester.edu/ (the calendar link check wants port 443, which needs root
or CAP_NET_BIND_SERVICE) with the JVM settings
  -Djdk.net.hosts.file=HOSTS   (HOSTS holds the line "127.0.0.1 learn.rochester.edu")
  -Djavax.net.ssl.trustStore=DIR/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
The trust store then replaces the JDK's own list, so that run trusts only the stand-ins.

Data: {"user": {"id": "_7_1", "userName": "student", "password": "..."},
       "courses": [{"id": "_101_1", "courseId": "FIN-402", "name": "...",
                    "contents": [{"id": "...", "title": "...", "body": "<p>html</p>", "children": [...]}],
                    "announcements": [{"id": "...", "title": "...", "body": "...", "created": "2026-02-01T10:00:00.000Z"}],
                    "columns": [{"id": "...", "name": "Quiz 1", "possible": 20, "score": 18}]}],
       "calendar": {"feedToken": "...", "events": [{"uid": "...", "summary": "...",
                    "start": "20260310T140000Z", "end": "20260310T153000Z"}]}}
"""
import argparse, hashlib, html, json, os, secrets, shutil, ssl, subprocess, sys
from http.cookies import SimpleCookie
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit

DATA = {}
SESSIONS = set()
API = "/learn/api/public/"


def login_page(message=""):
    return ("<!doctype html><meta charset=utf-8><title>Blackboard Learn (stand-in)</title><h1>Sign in</h1>"
            f"<p>{html.escape(message)}</p><form method=post action=/webapps/login/>"
            "<input name=user_id placeholder=Username> <input name=password type=password placeholder=Password>"
            "<input type=hidden name=action value=login> <button>Sign in</button></form>")


def calendar(events):
    lines = ["BEGIN:VCALENDAR", "VERSION:2.0", "PRODID:-//Blackboard stand-in//EN"]
    for event in events:
        lines += ["BEGIN:VEVENT", f"UID:{event['uid']}", f"DTSTAMP:{event['start']}", f"DTSTART:{event['start']}",
                  f"DTEND:{event['end']}", f"SUMMARY:{event['summary']}", "END:VEVENT"]
    return "\r\n".join(lines + ["END:VCALENDAR", ""])


def find_content(contents, content_id):
    for content in contents:
        if content["id"] == content_id:
            return content
        found = find_content(content.get("children", []), content_id)
        if found:
            return found
    return None


def api_results(parts):
    """The whole result list of one API path, or None when the path names nothing."""
    user, courses = DATA["user"], {c["id"]: c for c in DATA.get("courses", [])}
    if parts == ["v1", "users", "me"]:
        return {"id": user["id"], "userName": user["userName"]}
    if parts[:2] == ["v1", "users"] and len(parts) == 4 and parts[2] == user["id"] and parts[3] == "courses":
        return [{"userId": user["id"], "courseId": c["id"],
                 "course": {"id": c["id"], "courseId": c.get("courseId", c["id"]), "name": c.get("name", "")}}
                for c in courses.values()]
    if len(parts) < 4 or parts[1] != "courses" or parts[2] not in courses:
        return None
    course, rest = courses[parts[2]], parts[3:]
    if parts[0] == "v1" and rest[0] == "contents":
        contents = course.get("contents", [])
        if len(rest) == 3 and rest[2] == "children":
            parent = find_content(contents, rest[1])
            contents = None if parent is None else parent.get("children", [])
        elif len(rest) != 1:
            return None
        return None if contents is None else [
            {"id": c["id"], "title": c.get("title", ""), "body": c.get("body", ""), "hasChildren": bool(c.get("children")),
             "contentHandler": {"id": "resource/x-bb-folder" if c.get("children") else "resource/x-bb-document"}}
            for c in contents]
    if parts[0] == "v1" and rest == ["announcements"]:
        return course.get("announcements", [])
    if parts[0] == "v2" and rest == ["gradebook", "columns"]:
        return [{"id": c["id"], "name": c["name"], "score": {"possible": c["possible"]}} for c in course.get("columns", [])]
    if parts[0] == "v2" and rest == ["gradebook", "users", user["id"]]:
        return [{"userId": user["id"], "columnId": c["id"], "score": c["score"], "status": "Graded"}
                for c in course.get("columns", []) if "score" in c]
    return None


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body, content_type="application/json", headers=()):
        data = body.encode() if isinstance(body, str) else body
        self.send_response(status)
        self.send_header("Content-Type", content_type + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(data)

    def end_headers(self):
        # Every answer ends its connection (HTTP/1.0); saying so keeps clients from reusing a closing one.
        self.send_header("Connection", "close")
        super().end_headers()

    def signed_in(self):
        cookie = SimpleCookie(self.headers.get("Cookie", ""))
        return "BbRouter" in cookie and cookie["BbRouter"].value in SESSIONS

    def do_POST(self):
        if urlsplit(self.path).path != "/webapps/login/":
            return self.send(404, "{}")
        form = parse_qs(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode())
        user = DATA["user"]
        if form.get("user_id", [""])[0] != user["userName"] or form.get("password", [""])[0] != user["password"]:
            return self.send(200, login_page("The username or password you typed is incorrect."), "text/html")
        session = secrets.token_hex(16)
        SESSIONS.add(session)
        self.send(302, "", "text/html", [("Location", "/ultra/course"),
                                         ("Set-Cookie", f"BbRouter={session}; Path=/; Secure; HttpOnly")])

    def do_GET(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        feed = DATA.get("calendar", {})
        if url.path.startswith("/webapps/calendar/calendarFeed/"):
            if url.path != f"/webapps/calendar/calendarFeed/{feed.get('feedToken')}/learn.ics":
                return self.send(404, "", "text/plain")
            body = calendar(feed.get("events", []))
            etag = '"' + hashlib.sha256(body.encode()).hexdigest()[:32] + '"'
            if self.headers.get("If-None-Match") == etag:
                self.send_response(304)
                self.send_header("ETag", etag)
                return self.end_headers()
            return self.send(200, body, "text/calendar", [("ETag", etag)])
        if url.path in ("/", "/webapps/login/"):
            return self.send(200, login_page(), "text/html")
        if url.path.startswith("/ultra"):
            if not self.signed_in():
                return self.send(302, "", "text/html", [("Location", "/webapps/login/")])
            return self.send(200, "<!doctype html><meta charset=utf-8><p>Signed in to the Blackboard stand-in.</p>",
                             "text/html")
        if not url.path.startswith(API):
            return self.send(404, '{"status":404}')
        if not self.signed_in():
            return self.send(401, '{"status":401,"message":"API request is not authenticated."}')
        results = api_results(url.path[len(API):].strip("/").split("/"))
        if results is None:
            return self.send(404, '{"status":404,"message":"Not found"}')
        if isinstance(results, dict):
            return self.send(200, json.dumps(results))
        offset, limit = int(query.get("offset", 0)), int(query.get("limit", 100))
        page = {"results": results[offset:offset + limit]}
        if offset + limit < len(results):
            rest = "&".join(f"{k}={v}" for k, v in query.items() if k not in ("offset", "limit"))
            page["paging"] = {"nextPage": f"{url.path}?{rest + '&' if rest else ''}offset={offset + limit}&limit={limit}"}
        self.send(200, json.dumps(page))

    def log_message(self, *args):
        pass


def make_certificate(tls_dir, truststore):
    tls_dir.mkdir(parents=True, exist_ok=True)
    key, cert = tls_dir / "blackboard-key.pem", tls_dir / "blackboard-cert.pem"
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "7", "-keyout", str(key),
                    "-out", str(cert), "-subj", "/CN=learn.rochester.edu",
                    "-addext", "subjectAltName=DNS:learn.rochester.edu,DNS:localhost,IP:127.0.0.1"],
                   check=True, capture_output=True)
    java_home = os.environ.get("JAVA_HOME")
    keytool = str(Path(java_home, "bin", "keytool")) if java_home else shutil.which("keytool")
    store = ["-keystore", str(truststore), "-storepass", "changeit", "-storetype", "PKCS12"]
    subprocess.run([keytool, "-delete", "-alias", "blackboard-stand-in"] + store, capture_output=True)
    subprocess.run([keytool, "-importcert", "-noprompt", "-alias", "blackboard-stand-in", "-file", str(cert)] + store,
                   check=True, capture_output=True)
    return key, cert


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--data", required=True)
    parser.add_argument("--tls-dir", required=True)
    parser.add_argument("--truststore")
    parser.add_argument("--port", type=int, default=443)
    args = parser.parse_args()
    DATA.update(json.loads(Path(args.data).read_text(encoding="utf-8")))
    tls_dir = Path(args.tls_dir)
    key, cert = make_certificate(tls_dir, Path(args.truststore) if args.truststore else tls_dir / "truststore.p12")
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print(f"LISTENING {server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    sys.exit(main())
