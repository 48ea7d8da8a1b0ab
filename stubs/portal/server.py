#!/usr/bin/env python3
"""Stand-in for the customer portal (cloud settings sync) and the update server (the real
ones can't be had here). The app reaches both through its update URL.

Cloud: POST /app-cloud.php?app=..&do=..&deviceId=..  (JSON body, HMAC-signed)
  The first X-Cloud-Key a device sends becomes its key; X-Cloud-Sig must be the hex
  HMAC-SHA256 of "c1|app|do|deviceId|ts|nonce|sha256hex(body)" under it. State is kept per
  device, in memory only.
  do=hello    -> blocked, blockedUsers, pending {from} | null, needSettings (hash differs)
  do=put      -> stores settings + hash
  do=get      -> settings (a copy sent from another phone first), hash, pending (flag)
  do=restored -> the sent copy becomes this device's settings
Update:
  GET /app-update.php?app=citsstk -> {"latest": {versionCode 15, versionName 1.5.0, url, size,
      sha256, ...}, "force": false}
  GET /files/citsstk-1.5.0.apk     -> a small file standing for the APK
  --force marks the release as required; --corrupt serves the file with one byte changed.
Admin (for tests and runs by hand; GET or POST):
  /admin/block?deviceId=D[&user=U]    block the phone, or user U on it
  /admin/unblock?deviceId=D[&user=U]
  /admin/copy?from=A&to=B             send A's settings to B (B sees pending {from: A})
  /admin/state?deviceId=D             this device's state as JSON

    python3 stubs/portal/server.py --port 8092
"""
import argparse
import base64
import hashlib
import hmac
import json
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler
from urllib.parse import parse_qs, urlparse

sys.path.insert(0, os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
from stubhttp import send, serve  # noqa: E402

APK = b"".join(hashlib.sha256(b"citsstk-1.5.0-%d" % i).digest() for i in range(2048))  # 64 KiB
APK_PATH = "/files/citsstk-1.5.0.apk"


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--force", action="store_true", help="the release must be installed")
    ap.add_argument("--corrupt", action="store_true", help="serve the APK with one byte changed")
    args = ap.parse_args()
    devices = {}
    lock = threading.Lock()

    def dev(device_id):
        return devices.setdefault(device_id, {
            "key": None, "blocked": False, "blockedUsers": set(), "hash": "", "settings": None,
            "pending": None, "events": []})

    def cloud(q, headers, body):
        app, action, device_id = q.get("app", ""), q.get("do", ""), q.get("deviceId", "")
        if not app or not action or not device_id:
            return {"ok": False, "error": "bad_request"}
        d = dev(device_id)
        sent = headers.get("X-Cloud-Key")
        if sent:
            key = base64.b64decode(sent)
            if d["key"] is not None and d["key"] != key:
                return {"ok": False, "error": "bad_key"}
            d["key"] = key
        if d["key"] is None:
            return {"ok": False, "error": "sync_key_unknown"}
        text = "c1|%s|%s|%s|%s|%s|%s" % (app, action, device_id, headers.get("X-Cloud-Ts", ""),
                                         headers.get("X-Cloud-Nonce", ""), hashlib.sha256(body).hexdigest())
        want = hmac.new(d["key"], text.encode(), hashlib.sha256).hexdigest()
        if not hmac.compare_digest(want, headers.get("X-Cloud-Sig", "")):
            return {"ok": False, "error": "bad_sig"}
        p = json.loads(body or b"{}")
        if action == "hello":
            d["events"].extend(p.get("events", []))
            pend = d["pending"]
            return {"ok": True, "keyOk": True, "blocked": d["blocked"], "blockedUsers": sorted(d["blockedUsers"]),
                    "pending": {"from": pend["from"]} if pend else None,
                    "needSettings": p.get("hash", "") != d["hash"]}
        if action == "put":
            d["settings"], d["hash"] = p.get("settings"), p.get("hash", "")
            return {"ok": True, "keyOk": True}
        if action == "get":
            src = d["pending"] or d
            return {"ok": True, "keyOk": True, "settings": src["settings"], "hash": src["hash"],
                    "pending": d["pending"] is not None}
        if action == "restored":
            if d["pending"]:
                d["settings"], d["hash"] = d["pending"]["settings"], d["pending"]["hash"]
                d["pending"] = None
            return {"ok": True, "keyOk": True}
        return {"ok": False, "error": "bad_action"}

    def admin(name, q):
        d = dev(q.get("deviceId") or q.get("to", ""))
        if name in ("block", "unblock"):
            on = name == "block"
            if q.get("user"):
                (d["blockedUsers"].add if on else d["blockedUsers"].discard)(q["user"].strip().upper())
            else:
                d["blocked"] = on
        elif name == "copy":
            src = devices.get(q.get("from", ""))
            if not src or src["settings"] is None:
                return 404, {"ok": False, "error": "no_settings"}
            d["pending"] = {"from": q["from"], "settings": src["settings"], "hash": src["hash"]}
        elif name != "state":
            return 404, {"ok": False, "error": "not_found"}
        return 200, {"ok": True, "blocked": d["blocked"], "blockedUsers": sorted(d["blockedUsers"]),
                     "hash": d["hash"], "settings": d["settings"], "events": d["events"],
                     "pendingFrom": d["pending"]["from"] if d["pending"] else None}

    class Handler(BaseHTTPRequestHandler):
        def log_message(self, fmt, *a):
            sys.stderr.write("portal: " + (fmt % a) + "\n")

        def handle_any(self):
            u = urlparse(self.path)
            q = {k: v[0] for k, v in parse_qs(u.query).items()}
            body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            with lock:
                if u.path == "/app-cloud.php" and self.command == "POST":
                    return send(self, 200, cloud(q, self.headers, body))
                if u.path.startswith("/admin/"):
                    return send(self, *admin(u.path[len("/admin/"):], q))
            if u.path == "/app-update.php":
                if q.get("app") != "citsstk":
                    return send(self, 200, {"latest": None, "force": False})
                return send(self, 200, {"latest": {
                    "versionCode": 15, "versionName": "1.5.0", "notes": "Stand-in release.",
                    "size": len(APK), "sha256": hashlib.sha256(APK).hexdigest(),
                    "url": "http://%s%s" % (self.headers.get("Host"), APK_PATH),
                    "published": "2026-01-01", "package": "com.galvalia.stk"}, "force": args.force})
            if u.path == APK_PATH:
                data = APK[:-1] + bytes([APK[-1] ^ 0xFF]) if args.corrupt else APK
                return send(self, 200, data, "application/vnd.android.package-archive")
            send(self, 404, {"ok": False, "error": "not_found"})

        do_GET = do_POST = handle_any


    serve(args.port, Handler)


if __name__ == "__main__":
    main()
