#!/usr/bin/env python3
"""Stand-in for the control-plane server that commands many screens.

The real server can't be had; this small program was written only so that the player's code runs
against something: the device API under /api/device/v1/ (pairing, manifest, heartbeat, command acks,
proof, screenshots, weather, app/latest, the push-event stream), media files with Range, and a few
operator actions under /operator/ (see stubs/README.md). Python 3 standard library only; listens on
127.0.0.1 only. State (screens, tokens, published manifests) is kept in <state>/state.json,
screenshots in <state>/screenshots/, and everything received is appended to <state>/received.jsonl.
"""
import argparse
import copy
import datetime
import json
import mimetypes
import os
import queue
import re
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
PING_S = 15


def now_iso():
    return datetime.datetime.now(datetime.timezone.utc).isoformat(timespec="seconds").replace("+00:00", "Z")


def absolute_urls(node, base):
    """Every "url" value starting with "/" becomes absolute against base."""
    if isinstance(node, dict):
        for k, v in node.items():
            if k == "url" and isinstance(v, str) and v.startswith("/"):
                node[k] = base + v
            else:
                absolute_urls(v, base)
    elif isinstance(node, list):
        for v in node:
            absolute_urls(v, base)
    return node


class ApiError(Exception):
    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.code, self.message = status, code, message


class State:
    def __init__(self, example, state_dir, app_latest, pair_ttl):
        self.example, self.dir, self.app_latest, self.pair_ttl = example, state_dir, app_latest, pair_ttl
        self.lock = threading.RLock()
        self.pairs = {}     # pair_id -> {code, expires_at, device_info, claimed: {screen_id, device_token}|None}
        self.screens = {}   # screen_id -> {token, revoked, version, manifest, manifest_file, published_at}
        self.commands = {}  # screen_id -> [{id, type, args, push, state, via, ack}]
        self.streams = {}   # screen_id -> set of queue.Queue, one per open event stream
        self.seen = {}      # screen_id -> what the screen sent: heartbeats, acks, proofs, screenshots
        os.makedirs(os.path.join(state_dir, "screenshots"), exist_ok=True)
        path = os.path.join(state_dir, "state.json")
        if os.path.exists(path):
            with open(path) as f:
                self.screens = json.load(f)["screens"]

    def save(self):
        path = os.path.join(self.dir, "state.json")
        with open(path + ".tmp", "w") as f:
            json.dump({"screens": self.screens}, f, ensure_ascii=False)
        os.replace(path + ".tmp", path)

    def record(self, screen_id, kind, body):
        with open(os.path.join(self.dir, "received.jsonl"), "a") as f:
            f.write(json.dumps({"at": now_iso(), "screen_id": screen_id, "kind": kind, "body": body},
                               ensure_ascii=False) + "\n")

    def seen_of(self, sid):
        return self.seen.setdefault(sid, {"heartbeats": 0, "last_heartbeat_at": None, "last_heartbeat": None,
                                          "acks": [], "proofs_received": 0, "proofs": [], "screenshots": []})

    def screen_for_token(self, token):
        with self.lock:
            for sid, s in self.screens.items():
                if token and not s["revoked"] and secrets.compare_digest(s["token"] or "", token):
                    return sid
        return None

    def push(self, sid, event, data):
        with self.lock:
            streams = list(self.streams.get(sid, ()))
        for q in streams:
            q.put((event, data))
        return len(streams)

    def data_file(self, name):
        return os.path.join(self.example, name)

    # -- operator actions --
    def claim(self, code, screen_id=None):
        with self.lock:
            pair = next((p for p in self.pairs.values() if p["code"] == code.upper() and not p["claimed"]
                         and p["expires_at"] > time.time()), None)
            if pair is None:
                raise ApiError(404, "NOT_FOUND", "no pending pair code " + code)
            sid = screen_id or "scr-" + secrets.token_hex(4)
            old = self.screens.get(sid, {})
            self.close_streams(sid)
            self.screens[sid] = {"token": secrets.token_urlsafe(32), "revoked": False,
                                 "version": old.get("version", 0), "manifest": old.get("manifest"),
                                 "manifest_file": old.get("manifest_file"), "published_at": old.get("published_at"),
                                 "device_info": pair["device_info"]}
            pair["claimed"] = {"screen_id": sid, "device_token": self.screens[sid]["token"]}
            self.save()
        print(f"claimed {code} -> screen {sid}", flush=True)
        return sid

    def publish(self, sid, name):
        with self.lock:
            s = self.screen(sid)
            if not os.path.isfile(self.data_file(name)):
                raise ApiError(404, "NOT_FOUND", "no file " + name)
            with open(self.data_file(name), encoding="utf-8") as f:
                manifest = json.load(f)
            s["version"] += 1
            manifest["version"] = s["version"]
            manifest["generated_at"] = s["published_at"] = now_iso()
            s["manifest"], s["manifest_file"] = manifest, name
            self.save()
        streams = self.push(sid, "manifest_changed", {"version": s["version"]})
        print(f"published {name} to {sid} as version {s['version']} ({streams} open streams)", flush=True)
        return {"screen_id": sid, "version": s["version"], "streams_notified": streams}

    def queue_command(self, sid, body):
        if not isinstance(body.get("type"), str) or not body["type"].strip():
            raise ApiError(400, "VALIDATION_ERROR", "type is required")
        if body.get("args") is not None and not isinstance(body["args"], dict):
            raise ApiError(400, "VALIDATION_ERROR", "args must be an object")
        with self.lock:
            self.screen(sid)
            cmd = {"id": "cmd-" + secrets.token_hex(4), "type": body["type"], "args": body.get("args"),
                   "push": bool(body.get("push")), "state": "queued", "via": None, "ack": None}
            self.commands.setdefault(sid, []).append(cmd)
            if cmd["push"] and self.streams.get(sid):
                cmd["state"], cmd["via"] = "delivered", "push"
        if cmd["via"] == "push":
            self.push(sid, "command", self.dto(cmd))
        return {"id": cmd["id"], "screen_id": sid, "delivery": "pushed" if cmd["via"] else "next heartbeat"}

    def revoke(self, sid):
        with self.lock:
            s = self.screen(sid)
            s["revoked"], s["token"] = True, None
            closed = self.close_streams(sid)
            self.save()
        return {"screen_id": sid, "revoked": True, "streams_closed": closed}

    def close_streams(self, sid):
        with self.lock:
            streams = self.streams.pop(sid, set())
        for q in streams:
            q.put(None)
        return len(streams)

    def screen(self, sid):
        if sid not in self.screens:
            raise ApiError(404, "NOT_FOUND", "no screen " + sid)
        return self.screens[sid]

    @staticmethod
    def dto(cmd):
        return {k: cmd[k] for k in ("id", "type", "args") if cmd[k] is not None}

    def status(self):
        with self.lock:
            out = {}
            for sid, s in self.screens.items():
                cmds = self.commands.get(sid, [])
                out[sid] = dict(self.seen_of(sid), revoked=s["revoked"], manifest_version=s["version"] or None,
                                manifest_file=s["manifest_file"], published_at=s["published_at"],
                                streams_open=len(self.streams.get(sid, ())), commands=cmds,
                                pending_commands=[c for c in cmds if c["state"] == "queued"])
            return {"screens": out, "pending_pairs": len(self.pending()), "app_latest": self.app_latest}

    def pending(self):
        t = time.time()
        return [{"pair_code": p["code"], "pair_id": pid, "expires_in": int(p["expires_at"] - t),
                 "device_info": p["device_info"]}
                for pid, p in self.pairs.items() if not p["claimed"] and p["expires_at"] > t]


class Handler(BaseHTTPRequestHandler):
    server_version = "control-plane-stand-in/1"
    st: State = None

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def route(self, method):
        u = urlsplit(self.path)
        self.query = parse_qs(u.query)
        self.base = "http://" + self.headers.get("Host", "%s:%d" % self.server.server_address[:2])
        try:
            for m, pattern, fn in ROUTES:
                match = re.fullmatch(pattern, u.path)
                if m == method and match:
                    return fn(self, *map(unquote, match.groups()))
            raise ApiError(404, "NOT_FOUND", "no route %s %s" % (method, u.path))
        except ApiError as e:
            self.send_json(e.status, {"error": {"code": e.code, "message": e.message}})
        except (OSError, ValueError) as e:
            if isinstance(e, (BrokenPipeError, ConnectionResetError)):
                return
            self.send_json(400 if isinstance(e, ValueError) else 500,
                           {"error": {"code": "VALIDATION_ERROR" if isinstance(e, ValueError) else "INTERNAL",
                                      "message": str(e)}})

    # -- helpers --
    def body_bytes(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def body_json(self, required=True):
        raw = self.body_bytes()
        if not raw.strip():
            if required:
                raise ApiError(400, "VALIDATION_ERROR", "JSON body required")
            return {}
        body = json.loads(raw)
        if not isinstance(body, dict):
            raise ApiError(400, "VALIDATION_ERROR", "JSON object expected")
        return body

    def send_json(self, status, obj, headers=()):
        data = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def send_empty(self, status, headers=()):
        self.send_response(status)
        for k, v in headers:
            self.send_header(k, v)
        if status not in (204, 304):
            self.send_header("Content-Length", "0")
        self.end_headers()

    def auth(self):
        h = self.headers.get("Authorization", "")
        sid = self.st.screen_for_token(h[7:].strip() if h.startswith("Bearer ") else None)
        if sid is None:
            raise ApiError(401, "UNAUTHORIZED", "missing, wrong or revoked device token")
        return sid

    # -- device API: pairing (no auth) --
    def pair_start(self):
        info = self.body_json().get("device_info")
        if not isinstance(info, dict):
            raise ApiError(400, "VALIDATION_ERROR", "device_info is required")
        st = self.st
        with st.lock:
            live = {p["code"] for p in st.pairs.values() if p["expires_at"] > time.time()}
            code = "".join(secrets.choice(CODE_CHARS) for _ in range(6))
            while code in live:
                code = "".join(secrets.choice(CODE_CHARS) for _ in range(6))
            pid = "pair-" + secrets.token_hex(8)
            st.pairs[pid] = {"code": code, "expires_at": time.time() + st.pair_ttl, "device_info": info,
                             "claimed": None}
        st.record(None, "pair_start", {"pair_id": pid, "pair_code": code, "device_info": info})
        print(f"pair code {code} (pair_id {pid}, model {info.get('model')})", flush=True)
        self.send_json(200, {"pair_code": code, "pair_id": pid, "expires_in": st.pair_ttl,
                             "claim_url": self.base + "/pair/" + code})

    def pair_poll(self, pid):
        p = self.st.pairs.get(pid)
        if p and p["claimed"]:
            return self.send_json(200, dict(status="claimed", **p["claimed"]))
        if p is None or p["expires_at"] <= time.time():
            return self.send_json(200, {"status": "expired"})
        self.send_json(200, {"status": "pending", "expires_in": int(p["expires_at"] - time.time())})

    # -- device API: authorised --
    def manifest(self):
        sid = self.auth()
        s = self.st.screens[sid]
        if not s["manifest"]:
            return self.send_empty(204)
        etag = '"%d"' % s["version"]
        inm = [v.strip().removeprefix("W/").strip('"') for v in self.headers.get("If-None-Match", "").split(",")]
        if str(s["version"]) in inm:
            return self.send_empty(304, [("ETag", etag)])
        m = absolute_urls(copy.deepcopy(s["manifest"]), self.base)
        m.setdefault("screen", {})["id"] = sid
        m["server_time"] = now_iso()
        self.send_json(200, m, [("ETag", etag)])

    def heartbeat(self):
        sid = self.auth()
        body = self.body_json()
        st = self.st
        with st.lock:
            seen = st.seen_of(sid)
            seen["heartbeats"] += 1
            seen["last_heartbeat_at"], seen["last_heartbeat"] = now_iso(), body
            out = [c for c in st.commands.get(sid, []) if c["state"] == "queued"]
            for c in out:
                c["state"], c["via"] = "delivered", "heartbeat"
            version = st.screens[sid]["version"] if st.screens[sid]["manifest"] else None
        st.record(sid, "heartbeat", body)
        self.send_json(200, {"commands": [st.dto(c) for c in out], "manifest_version": version,
                             "server_time": now_iso()})

    def ack(self, cid):
        sid = self.auth()
        body = self.body_json()
        if not isinstance(body.get("status"), str):
            raise ApiError(400, "VALIDATION_ERROR", "status is required")
        st = self.st
        ack = {"command_id": cid, "status": body["status"], "detail": body.get("detail"), "at": now_iso()}
        with st.lock:
            st.seen_of(sid)["acks"].append(ack)
            for c in st.commands.get(sid, []):
                if c["id"] == cid:
                    c["state"], c["ack"] = "acked", ack
        st.record(sid, "ack", ack)
        print(f"ack {cid} from {sid}: {body['status']} {body.get('detail') or ''}", flush=True)
        self.send_empty(204)

    def proof(self):
        sid = self.auth()
        items = self.body_json().get("items")
        if not isinstance(items, list):
            raise ApiError(400, "VALIDATION_ERROR", "items must be a list")
        with self.st.lock:
            seen = self.st.seen_of(sid)
            seen["proofs_received"] += len(items)
            seen["proofs"] = (seen["proofs"] + items)[-20:]
        self.st.record(sid, "proof", items)
        self.send_empty(204)

    def screenshot(self):
        sid = self.auth()
        data = self.body_bytes()
        if not data.startswith(b"\x89PNG\r\n\x1a\n"):
            raise ApiError(415, "UNSUPPORTED_MEDIA", "a PNG body is expected")
        cid = re.sub(r"[^A-Za-z0-9_.-]", "_", (self.query.get("command_id") or ["none"])[0])
        name = "%s-%s-%s.png" % (sid, cid, datetime.datetime.now().strftime("%Y%m%dT%H%M%S%f"))
        with open(os.path.join(self.st.dir, "screenshots", name), "wb") as f:
            f.write(data)
        with self.st.lock:
            self.st.seen_of(sid)["screenshots"].append({"file": name, "bytes": len(data), "command_id": cid})
            # The player acks a screenshot command by this upload alone (it posts no ack for it).
            for c in self.st.commands.get(sid, []):
                if c["id"] == cid and c["state"] != "acked":
                    c["state"], c["ack"] = "acked", {"status": "ok", "detail": "screenshot " + name, "at": now_iso()}
        self.st.record(sid, "screenshot", {"file": name, "bytes": len(data), "command_id": cid})
        print(f"screenshot from {sid}: {name} ({len(data)} bytes)", flush=True)
        self.send_empty(204)

    def weather(self):
        self.auth()
        city = (self.query.get("city") or [""])[0].strip()
        with open(self.st.data_file("weather.json"), encoding="utf-8") as f:
            table = {k.lower(): (k, v) for k, v in json.load(f).items()}
        if city.lower() not in table:
            raise ApiError(404, "NOT_FOUND", "no weather for city " + city)
        name, w = table[city.lower()]
        self.send_json(200, dict(w, city=w.get("city", name)))

    def app_latest(self):
        self.auth()
        path = self.st.app_latest and self.st.data_file(self.st.app_latest)
        text = open(path, encoding="utf-8").read().strip() if path and os.path.exists(path) else ""
        if not text:
            return self.send_empty(204)
        self.send_json(200, absolute_urls(json.loads(text), self.base))

    def events(self):
        sid = self.auth()
        q = queue.Queue()
        with self.st.lock:
            self.st.streams.setdefault(sid, set()).add(q)
        self.close_connection = True
        try:
            self.send_response(200)
            self.send_header("Content-Type", "text/event-stream")
            self.send_header("Cache-Control", "no-cache")
            self.end_headers()
            self.wfile.write(b"event: connected\ndata: {}\n\n")
            self.wfile.flush()
            while True:
                try:
                    item = q.get(timeout=PING_S)
                except queue.Empty:
                    self.wfile.write(b": ping\n\n")
                else:
                    if item is None:
                        break
                    self.wfile.write(("event: %s\ndata: %s\n\n" % (item[0], json.dumps(item[1]))).encode())
                self.wfile.flush()
        except OSError:
            pass
        finally:
            with self.st.lock:
                self.st.streams.get(sid, set()).discard(q)

    def media(self, rel):
        root = os.path.realpath(os.path.join(self.st.example, "media"))
        path = os.path.realpath(os.path.join(root, rel))
        if not path.startswith(root + os.sep) or not os.path.isfile(path):
            raise ApiError(404, "NOT_FOUND", "no media " + rel)
        size = os.path.getsize(path)
        start, end, status = 0, size - 1, 200
        m = re.fullmatch(r"bytes=(\d+)-(\d*)", self.headers.get("Range", "").strip())
        if m:
            start = int(m.group(1))
            if start >= size:
                return self.send_empty(416, [("Content-Range", "bytes */%d" % size)])
            end, status = min(int(m.group(2) or end), size - 1), 206
        self.send_response(status)
        self.send_header("Content-Type", mimetypes.guess_type(path)[0] or "application/octet-stream")
        self.send_header("Content-Length", str(end - start + 1))
        self.send_header("Accept-Ranges", "bytes")
        if status == 206:
            self.send_header("Content-Range", "bytes %d-%d/%d" % (start, end, size))
        self.end_headers()
        with open(path, "rb") as f:
            f.seek(start)
            left = end - start + 1
            while left > 0:
                chunk = f.read(min(65536, left))
                if not chunk:
                    break
                self.wfile.write(chunk)
                left -= len(chunk)

    # -- operator actions --
    def op_pairs(self):
        with self.st.lock:
            self.send_json(200, {"pending": self.st.pending()})

    def op_claim(self, code):
        body = self.body_json(required=False)
        sid = self.st.claim(code, body.get("screen_id"))
        out = {"screen_id": sid, "pair_code": code.upper()}
        if body.get("manifest"):
            out["published"] = self.st.publish(sid, body["manifest"])
        self.send_json(200, out)

    def op_publish(self, sid):
        self.send_json(200, self.st.publish(sid, self.body_json(required=False).get("file") or "manifest.json"))

    def op_command(self, sid):
        self.send_json(200, self.st.queue_command(sid, self.body_json()))

    def op_revoke(self, sid):
        self.send_json(200, self.st.revoke(sid))

    def op_app_latest(self):
        body = self.body_json()
        if body.get("file") and not os.path.exists(self.st.data_file(body["file"])):
            raise ApiError(404, "NOT_FOUND", "no file " + body["file"])
        self.st.app_latest = body.get("file") or None
        self.send_json(200, {"app_latest": self.st.app_latest})

    def op_status(self):
        self.send_json(200, self.st.status())

    def claim_page(self, code):
        html = ('<!doctype html><meta charset="utf-8"><title>Claim %s</title><form method="post" '
                'action="/operator/pairs/%s/claim"><p>Pair code <b>%s</b></p><button>Claim</button></form>'
                % ((re.sub(r"[^A-Za-z0-9]", "", code),) * 3)).encode()
        self.send_response(200)
        self.send_header("Content-Type", "text/html; charset=utf-8")
        self.send_header("Content-Length", str(len(html)))
        self.end_headers()
        self.wfile.write(html)


A = "/api/device/v1/"
ROUTES = [
    ("POST", A + "pair/start", Handler.pair_start),
    ("GET", A + r"pair/([^/]+)", Handler.pair_poll),
    ("GET", A + "manifest", Handler.manifest),
    ("POST", A + "heartbeat", Handler.heartbeat),
    ("POST", A + r"commands/([^/]+)/ack", Handler.ack),
    ("POST", A + "proof", Handler.proof),
    ("POST", A + "screenshot", Handler.screenshot),
    ("GET", A + "weather", Handler.weather),
    ("GET", A + "app/latest", Handler.app_latest),
    ("GET", A + "events", Handler.events),
    ("GET", r"/media/(.+)", Handler.media),
    ("GET", r"/pair/([^/]+)", Handler.claim_page),
    ("GET", "/operator/pairs", Handler.op_pairs),
    ("POST", r"/operator/pairs/([^/]+)/claim", Handler.op_claim),
    ("POST", r"/operator/screens/([^/]+)/manifest", Handler.op_publish),
    ("POST", r"/operator/screens/([^/]+)/commands", Handler.op_command),
    ("POST", r"/operator/screens/([^/]+)/revoke", Handler.op_revoke),
    ("POST", "/operator/app-latest", Handler.op_app_latest),
    ("GET", "/operator/status", Handler.op_status),
]


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="Stand-in for the player's control-plane server (loopback only).")
    ap.add_argument("--port", type=int, default=8787)
    ap.add_argument("--state", default="/tmp/control-plane-state", help="state dir (screens, screenshots, log)")
    ap.add_argument("--example", default=os.path.join(here, "example"), help="data folder")
    ap.add_argument("--app-latest", default="app_latest.json", help="app/latest file in the data folder; '' for none")
    ap.add_argument("--pair-ttl", type=int, default=600, help="seconds a pair code stays valid")
    a = ap.parse_args()
    Handler.st = State(os.path.abspath(a.example), os.path.abspath(a.state), a.app_latest or None, a.pair_ttl)
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    srv.daemon_threads = True
    print(f"control-plane stand-in on http://127.0.0.1:{a.port} (data {a.example}, state {a.state})", flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
