"""Stand-in for the Slack Web API (https://slack.com/api/), which is not rebuilt here. It serves on 127.0.0.1,
from a JSON data file given at start, the read calls cn.norlator.connectors.SlackConnector makes under /api/: auth.test,
conversations.list (types, exclude_archived, limit, cursor) and conversations.history (channel, oldest, limit,
cursor; newest first). A bearer token other than the data's answers {"ok": false, "error": "invalid_auth"}.

Start: /usr/bin/python3 stubs/slack/slack_stub.py --data DATA.json [--port N]   (prints "LISTENING <port>";
--port 0, the default, picks a free port). A run points the connector at it with
  -Dacademic.slack.api.url=http://127.0.0.1:<port>
and connects Slack in the settings page with the data's token (it must start with "xox", 12+ characters).

Data: {"token": "xoxb-...", "team": "...", "user": "U1",
       "channels": [{"id": "C1", "name": "fin-402", "is_member": true, "is_private": false,
                     "messages": [{"ts": "1772360000.000100", "user": "U2", "text": "...", "files": [{"name": "..."}]}]}]}
"""
import argparse, json, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit

DATA = {}


def page(items, query):
    start, limit = int(query.get("cursor") or 0), int(query.get("limit") or 100)
    more = start + limit < len(items)
    return items[start:start + limit], more, {"next_cursor": str(start + limit) if more else ""}


def answer(method, query):
    if method == "auth.test":
        return {"ok": True, "team": DATA.get("team", ""), "user_id": DATA.get("user", "")}
    channels = DATA.get("channels", [])
    if method == "conversations.list":
        types = query.get("types", "public_channel").split(",")
        wanted = [{k: v for k, v in c.items() if k != "messages"} for c in channels
                  if ("private_channel" if c.get("is_private") else "public_channel") in types]
        items, _, meta = page(wanted, query)
        return {"ok": True, "channels": items, "response_metadata": meta}
    if method == "conversations.history":
        channel = next((c for c in channels if c["id"] == query.get("channel")), None)
        if channel is None:
            return {"ok": False, "error": "channel_not_found"}
        if not channel.get("is_member"):
            return {"ok": False, "error": "not_in_channel"}
        oldest = float(query.get("oldest") or 0)
        messages = sorted((m for m in channel.get("messages", []) if float(m["ts"]) > oldest),
                          key=lambda m: float(m["ts"]), reverse=True)
        items, more, meta = page(messages, query)
        return {"ok": True, "messages": [dict(m, type="message") for m in items], "has_more": more,
                "response_metadata": meta}
    return {"ok": False, "error": "unknown_method"}


class Handler(BaseHTTPRequestHandler):
    def end_headers(self):
        # Every answer ends its connection (HTTP/1.0); saying so keeps clients from reusing a closing one.
        self.send_header("Connection", "close")
        super().end_headers()

    def do_GET(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if self.headers.get("Authorization") != "Bearer " + DATA["token"]:
            body = {"ok": False, "error": "invalid_auth"}
        else:
            body = answer(url.path.removeprefix("/api/"), query)
        data = json.dumps(body).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--data", required=True)
    parser.add_argument("--port", type=int, default=0)
    args = parser.parse_args()
    DATA.update(json.loads(Path(args.data).read_text(encoding="utf-8")))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"LISTENING {server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    sys.exit(main())
