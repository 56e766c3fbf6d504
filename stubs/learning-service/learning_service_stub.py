"""Stand-in for the hosted learning service that CommercialServiceClient, DashscopeRealtimeAsrClient (hosted mode)
and CommercialUpdateService call, which is not rebuilt here: no sign-in or billing service, only the accounts and
invitations of a JSON data file, kept in memory. Plain HTTP on 127.0.0.1, Python 3 standard library only.

Start: /usr/bin/python3 stubs/learning-service/learning_service_stub.py --data DATA.json [--port 0]
It prints "LISTENING <port>"; the program reaches it with -Dacademic.commercial.url=http://127.0.0.1:<port>/academic-api/v1
-Dacademic.commercial.enabled=true -Dacademic.commercial.allowLoopback=true.

Under /academic-api/v1 it serves POST /login, /register (with an unused invitation; 6 to 128 character password),
/password/reset (the account's one-time reset code from the data), /logout, /feedback, /feature-votes (and GET),
/chat/completions, /vision/solve, GET /account, the /speech WebSocket (the realtime speech task), and, without a
session, GET /update/manifest with the package it names at /update/packages/<name>. A session is sent as
"Authorization: Bearer <session>"; each account keeps its two newest sessions. Every account is on the free plan
with the free quotas below: a lesson summary, a tutor question, a picture explanation and each second of speech
use them up, and 402 answers once one is gone. The AI answers are those of stubs/ai-provider/ai_provider_stub.py.

Data: {"accounts": [{"email": "student@example.edu", "password": "..."}],
       "invitations": ["INVITE-CODE"], "reset_codes": {"student@example.edu": "RESET-CODE"},
       "free_quota": {"class_seconds": 7200, "vision": 3, "summary": 2, "questions": 20},   (optional; these defaults)
       "feature_votes": {"live-classroom": 3},                                               (optional; starting counts)
       "update": {"version": "1.1.0", "package": "setup.sh"}}        (optional; the package path is relative to DATA)
"""
import argparse, hashlib, json, secrets, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import urlsplit

sys.dont_write_bytecode = True  # no __pycache__ in the source tree
sys.path.insert(0, str(Path(__file__).resolve().parent.parent / "ai-provider"))
import ai_provider_stub as provider  # noqa: E402

BASE = "/academic-api/v1"
OPTIONS = ["live-classroom", "recording-study", "homework-coach", "course-library", "personal-agent", "other"]
QUOTA = {"class_seconds": 7200, "vision": 3, "summary": 2, "questions": 20}
ACCOUNTS, INVITATIONS, RESET_CODES, SESSIONS, VOTES, UPDATE = {}, set(), {}, {}, {}, {}
LOCK = threading.Lock()


def load(path):
    data = json.loads(path.read_text(encoding="utf-8"))
    quota = {**QUOTA, **data.get("free_quota", {})}
    for account in data.get("accounts", []):
        ACCOUNTS[account["email"].lower()] = {"password": account["password"], "quota": dict(quota), "sessions": []}
    INVITATIONS.update(data.get("invitations", []))
    RESET_CODES.update({email.lower(): code for email, code in data.get("reset_codes", {}).items()})
    QUOTA.update(quota)
    VOTES.update({option: {"start": data.get("feature_votes", {}).get(option, 0)} for option in OPTIONS})
    if "update" in data:
        package = (path.parent / data["update"]["package"]).read_bytes()
        UPDATE.update(version=data["update"]["version"], name=Path(data["update"]["package"]).name, body=package)


def open_session(email):
    session = secrets.token_hex(32)
    sessions = ACCOUNTS[email]["sessions"]
    sessions.append(session)
    for old in sessions[:-2]:
        SESSIONS.pop(old, None)
    del sessions[:-2]
    SESSIONS[session] = email
    return {"session": session, "account": {"email": email}}


def votes(email, message=""):
    return {"options": [{"id": option, "votes": len(counts) - 1 + counts["start"]} for option, counts in VOTES.items()],
            "selected": next((option for option, counts in VOTES.items() if email in counts), ""), "message": message}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, status, value, content_type="application/json; charset=utf-8"):
        data = value if isinstance(value, bytes) else json.dumps(value, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Connection", "close")
        self.end_headers()
        self.wfile.write(data)

    def fail(self, status, message):
        self.send(status, {"message": message})

    def account(self):
        """The signed-in account's email, or None after answering 401."""
        email = SESSIONS.get(self.headers.get("Authorization", "").removeprefix("Bearer "))
        if email is None:
            self.fail(401, "登录已失效")
        return email

    def use(self, email, quota, amount=1):
        """Takes from a free quota; False after answering 402 when it is used up."""
        left = ACCOUNTS[email]["quota"]
        if left[quota] < amount:
            self.fail(402, "免费额度已用完；已有内容仍可查看和导出。")
            return False
        left[quota] -= amount
        return True

    def do_GET(self):
        path = urlsplit(self.path).path.removeprefix(BASE)
        if path == "/update/manifest" and UPDATE:
            return self.send(200, {"version": UPDATE["version"], "url": "packages/" + UPDATE["name"],
                                   "sha256": hashlib.sha256(UPDATE["body"]).hexdigest()})
        if UPDATE and path == "/update/packages/" + UPDATE["name"]:
            return self.send(200, UPDATE["body"], "application/octet-stream")
        if path not in ("/account", "/feature-votes", "/speech"):
            return self.fail(404, "not found")
        with LOCK:
            email = self.account()
        if email is None:
            return
        if path == "/feature-votes":
            return self.send(200, votes(email))
        left = ACCOUNTS[email]["quota"]
        if path == "/account":
            used = left["class_seconds"] < QUOTA["class_seconds"]
            return self.send(200, {"email": email, "plan": "免费版", "active": True, "provider": "本机替身服务",
                                   "region": "本机", "free_class": {
                                       "state": "finished" if left["class_seconds"] <= 0 else "active" if used else "not_started",
                                       "remaining_seconds": left["class_seconds"], "vision_remaining": left["vision"],
                                       "summary_remaining": left["summary"], "questions_remaining": left["questions"]}})
        if left["class_seconds"] <= 0:
            return self.fail(402, "免费课堂时间已用完")
        provider.accept_websocket(self)
        seconds = provider.run_asr(self)
        with LOCK:
            left["class_seconds"] = max(0, left["class_seconds"] - round(seconds))

    def do_POST(self):
        path = urlsplit(self.path).path.removeprefix(BASE)
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        with LOCK:
            self.answer(path, body)

    def answer(self, path, body):
        email = str(body.get("email", "")).strip().lower()
        password = str(body.get("password", ""))
        if path == "/login":
            if email not in ACCOUNTS or ACCOUNTS[email]["password"] != password:
                return self.fail(401, "邮箱或密码不正确")
            return self.send(200, open_session(email))
        if path in ("/register", "/password/reset"):
            if not 6 <= len(password) <= 128:
                return self.fail(400, "密码需要 6 至 128 个字符。")
            if path == "/register":
                if body.get("invite") not in INVITATIONS:
                    return self.fail(400, "邀请码无效或已使用。")
                if email in ACCOUNTS:
                    return self.fail(409, "这个邮箱已经开通，请直接登录。")
                INVITATIONS.discard(body["invite"])
                ACCOUNTS[email] = {"password": password, "quota": dict(QUOTA), "sessions": []}
                return self.send(200, open_session(email))
            if email not in ACCOUNTS or RESET_CODES.get(email) != body.get("reset_code"):
                return self.fail(400, "恢复码无效或已使用。")
            del RESET_CODES[email]
            ACCOUNTS[email]["password"] = password
            for session in ACCOUNTS[email]["sessions"]:
                SESSIONS.pop(session, None)
            ACCOUNTS[email]["sessions"] = []
            return self.send(200, {"message": "密码已更新"})
        if path not in ("/logout", "/feedback", "/feature-votes", "/chat/completions", "/vision/solve"):
            return self.fail(404, "not found")
        email = self.account()
        if email is None:
            return
        if path == "/logout":
            SESSIONS.pop(self.headers["Authorization"].removeprefix("Bearer "), None)
            return self.send(200, {})
        if path == "/feedback":
            if not body.get("id") or not str(body.get("content", "")).strip():
                return self.fail(400, "反馈内容为空")
            return self.send(200, {"id": body["id"]})
        if path == "/feature-votes":
            if body.get("option_id") not in VOTES:
                return self.fail(400, "没有这个功能选项")
            for counts in VOTES.values():
                counts.pop(email, None)
            VOTES[body["option_id"]][email] = body.get("comment", "")
            return self.send(200, votes(email, "已记录你的投票，可以随时改投。"))
        if path == "/vision/solve":
            images = body.get("images", [])
            if not self.use(email, "vision"):
                return
            kinds = "、".join(image.get("media_type", "") for image in images)
            content = f"[vision] {len(images)} 张图片（{kinds}）；题目：{provider.excerpt(body.get('prompt', ''))}"
            return self.send(200, provider.completion(body, content))
        purpose = body.get("academic_purpose")
        if purpose in ("lesson_summary", "deep_analysis") and not self.use(
                email, "summary" if purpose == "lesson_summary" else "questions"):
            return
        self.send(200, provider.completion(body, provider.chat_answer(body)))

    def log_message(self, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--data", required=True)
    parser.add_argument("--port", type=int, default=0)
    args = parser.parse_args()
    load(Path(args.data))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"LISTENING {server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    sys.exit(main())
