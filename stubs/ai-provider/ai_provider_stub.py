"""Stand-in for the AI providers that DashscopeCloudClient and DashscopeRealtimeAsrClient call directly (DashScope's
compatible mode and the other OpenAI-style hosts in AiProviderCatalog), which are not rebuilt here. Python 3
standard library only; it serves over TLS:
- POST <any base>/chat/completions (OpenAI style, "Authorization: Bearer KEY"; 401 for another key). The answer is
  computed from the request, never canned: a translation (translation_options) is "[<target_lang>] " plus the
  text with the glossary terms put in; a system prompt that asks for a JSON object gets one whose fields (the
  camelCase names the prompt lists) each hold an excerpt of the last user message; anything else is
  "[<model>] " plus that excerpt, cut to max_tokens * 4 characters when max_tokens is given.
- GET /api-ws/v1/inference, the realtime speech WebSocket: run-task -> task-started, binary 16 kHz PCM16LE,
  finish-task -> result-generated ... task-finished. It has no speech model: each stretch of sound (100 ms
  windows above -45 dBFS, ended by 0.5 s of quiet) becomes one sentence giving its length and loudness.
learning_service_stub.py uses these same answers for the learning service's gateway.

Start: /usr/bin/python3 stubs/ai-provider/ai_provider_stub.py --key KEY --tls-dir DIR [--port 0] [--host 127.0.0.1]
At start it makes a key and self-signed certificate (openssl) for 127.0.0.1, localhost, the --host address and the
catalog's provider hosts, imports it into the Java trust store DIR/truststore.p12 (keytool; password changeit;
--truststore PATH adds it to another store instead) and prints "LISTENING <port>". A run trusts it with
-Djavax.net.ssl.trustStore=DIR/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit, and reaches it
- through the stored DashScope endpoint (settings page, "百炼服务地址"): https://127.0.0.1:<port>/compatible-mode/v1;
- as the catalog's fixed hosts (the primary AI provider): --port 443 (root), with -Djdk.net.hosts.file=HOSTS
  mapping those hosts to the --host address (use 127.0.0.2 when the Blackboard stand-in holds 127.0.0.1:443).
"""
import argparse, base64, hashlib, json, math, os, re, shutil, ssl, struct, subprocess, sys
from array import array
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import urlsplit

HOSTS = ["dashscope.aliyuncs.com", "api.deepseek.com", "api.moonshot.cn", "generativelanguage.googleapis.com",
         "api.openai.com", "open.bigmodel.cn"]


def excerpt(text, limit=400):
    text = " ".join((text or "").split())
    return text if len(text) <= limit else text[:limit] + "…"


def chat_answer(body):
    """The assistant text for one chat completions body."""
    messages = body.get("messages", [])
    system = "\n".join(m.get("content", "") for m in messages if m.get("role") == "system")
    user = next((m.get("content", "") for m in reversed(messages) if m.get("role") == "user"), "")
    options = body.get("translation_options")
    if options:
        for term in options.get("terms", []):
            user = user.replace(term["source"], term["target"])
        return f"[{options.get('target_lang', 'Chinese')}] {user}"
    if "JSON" in system:
        fields = dict.fromkeys(re.findall(r"(?<![A-Za-z])[a-z]+[A-Z][A-Za-z]*|(?<![A-Za-z])[a-z]+(?=（)", system))
        return json.dumps({field: f"{field}: {excerpt(user, 80)}" for field in fields}, ensure_ascii=False)
    answer = f"[{body.get('model', '')}] {excerpt(user)}"
    return answer[:body["max_tokens"] * 4] if body.get("max_tokens") else answer


def completion(body, content):
    return {"id": "chatcmpl-" + hashlib.sha256(content.encode()).hexdigest()[:24], "object": "chat.completion",
            "model": body.get("model", ""), "choices": [{"index": 0, "finish_reason": "stop",
                                                         "message": {"role": "assistant", "content": content}}]}


# WebSocket (RFC 6455), server side: frames from the client are masked, ours are not.
def accept_websocket(handler):
    digest = hashlib.sha1((handler.headers["Sec-WebSocket-Key"] + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").encode())
    handler.wfile.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                         f"Sec-WebSocket-Accept: {base64.b64encode(digest.digest()).decode()}\r\n\r\n").encode())
    handler.close_connection = True


def send_frame(handler, payload, opcode=1):
    data = payload.encode() if isinstance(payload, str) else payload
    size = len(data)
    head = struct.pack("!BB", 0x80 | opcode, size) if size < 126 else \
        struct.pack("!BBH", 0x80 | opcode, 126, size) if size < 65536 else struct.pack("!BBQ", 0x80 | opcode, 127, size)
    handler.wfile.write(head + data)


def read_message(handler):
    """(opcode, payload) of the next whole message; pings are answered here. None when the socket ends."""
    parts, kind = [], None
    while True:
        head = handler.rfile.read(2)
        if len(head) < 2:
            return None
        opcode, size = head[0] & 0x0F, head[1] & 0x7F
        if size >= 126:
            size = struct.unpack("!H" if size == 126 else "!Q", handler.rfile.read(2 if size == 126 else 8))[0]
        mask = handler.rfile.read(4) if head[1] & 0x80 else b"\0\0\0\0"
        data = bytes(b ^ mask[i % 4] for i, b in enumerate(handler.rfile.read(size)))
        if opcode == 9:
            send_frame(handler, data, 10)
        elif opcode == 8:
            send_frame(handler, data[:2], 8)
            return None
        elif opcode in (0, 1, 2):
            kind = kind or opcode
            parts.append(data)
            if head[0] & 0x80:
                return kind, b"".join(parts)


def event(task_id, name, payload=None, **header):
    return json.dumps({"header": {"task_id": task_id, "event": name, "attributes": {}, **header},
                       "payload": payload or {}})


def run_asr(handler):
    """One realtime speech task on an accepted WebSocket; returns the seconds of audio received."""
    task_id, pcm, window, sounds = "", b"", 3200, []
    state = {"start": None, "end": 0, "energy": 0.0, "samples": 0, "quiet": 0}
    cursor = 0  # ms of audio consumed in whole windows

    def close_sound():
        if state["start"] is None:
            return
        level = 10 * math.log10(max(state["energy"] / max(state["samples"], 1), 1e-12) / 32768 ** 2)
        sounds.append(1)
        text = (f"Sound {len(sounds)} lasts {state['end'] - state['start']} ms "
                f"at {level:.0f} dBFS.")
        send_frame(handler, event(task_id, "result-generated", {"output": {"sentence": {
            "text": text, "sentence_end": True, "begin_time": state["start"], "end_time": state["end"],
            "language_code": "en"}}}))
        state.update(start=None, energy=0.0, samples=0, quiet=0)

    while (message := read_message(handler)) is not None:
        kind, data = message
        if kind == 2:
            pcm += data
            while len(pcm) >= window:
                samples = array("h", pcm[:window])
                pcm = pcm[window:]
                if sys.byteorder == "big":
                    samples.byteswap()
                energy = sum(s * s for s in samples)
                cursor += 100
                if energy / len(samples) > 32768 ** 2 * 10 ** -4.5:
                    if state["start"] is None:
                        state["start"] = cursor - 100
                    state.update(end=cursor, energy=state["energy"] + energy,
                                 samples=state["samples"] + len(samples), quiet=0)
                elif state["start"] is not None:
                    state["quiet"] += 1
                    if state["quiet"] >= 5:
                        close_sound()
            continue
        header = json.loads(data).get("header", {})
        parameters = json.loads(data).get("payload", {}).get("parameters", {})
        if header.get("action") == "run-task":
            task_id = header.get("task_id", "")
            if parameters.get("sample_rate") != 16000 or parameters.get("format") != "pcm":
                send_frame(handler, event(task_id, "task-failed", error_code="InvalidParameter",
                                          error_message="only 16000 Hz pcm is supported"))
                break
            send_frame(handler, event(task_id, "task-started"))
        elif header.get("action") == "finish-task":
            close_sound()
            send_frame(handler, event(task_id, "task-finished"))
    return (cursor + len(pcm) // 32) / 1000


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    key = ""

    def send(self, status, value):
        data = json.dumps(value, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Connection", "close")
        self.end_headers()
        self.wfile.write(data)

    def authorized(self):
        if self.headers.get("Authorization") == "Bearer " + self.key:
            return True
        self.send(401, {"error": {"code": "invalid_api_key", "message": "Incorrect API key provided."}})
        return False

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        if not urlsplit(self.path).path.endswith("/chat/completions"):
            return self.send(404, {"error": {"message": "not found"}})
        if self.authorized():
            self.send(200, completion(body, chat_answer(body)))

    def do_GET(self):
        if urlsplit(self.path).path != "/api-ws/v1/inference" or "websocket" not in self.headers.get("Upgrade", "").lower():
            return self.send(404, {"error": {"message": "not found"}})
        if self.authorized():
            accept_websocket(self)
            run_asr(self)

    def log_message(self, *args):
        pass


def make_certificate(tls_dir, truststore, names, addresses, alias):
    tls_dir.mkdir(parents=True, exist_ok=True)
    key, cert = tls_dir / "ai-provider-key.pem", tls_dir / "ai-provider-cert.pem"
    alt = ",".join([f"DNS:{n}" for n in names] + [f"IP:{a}" for a in addresses])
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "7", "-keyout", str(key),
                    "-out", str(cert), "-subj", "/CN=ai-provider-stand-in", "-addext", "subjectAltName=" + alt],
                   check=True, capture_output=True)
    java_home = os.environ.get("JAVA_HOME")
    keytool = str(Path(java_home, "bin", "keytool")) if java_home else shutil.which("keytool")
    store = ["-keystore", str(truststore), "-storepass", "changeit", "-storetype", "PKCS12"]
    subprocess.run([keytool, "-delete", "-alias", alias] + store, capture_output=True)
    subprocess.run([keytool, "-importcert", "-noprompt", "-alias", alias, "-file", str(cert)] + store,
                   check=True, capture_output=True)
    return key, cert


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--key", required=True)
    parser.add_argument("--tls-dir", required=True)
    parser.add_argument("--truststore")
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--host", default="127.0.0.1")
    args = parser.parse_args()
    Handler.key = args.key
    tls_dir = Path(args.tls_dir)
    key, cert = make_certificate(tls_dir, Path(args.truststore) if args.truststore else tls_dir / "truststore.p12",
                                 ["localhost"] + HOSTS, sorted({"127.0.0.1", args.host}),
                                 f"ai-provider-stand-in-{args.host}-{args.port}")
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print(f"LISTENING {server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    sys.exit(main())
