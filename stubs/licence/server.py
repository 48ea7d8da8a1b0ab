#!/usr/bin/env python3
"""Stand-in for the licence server (the real one can't be had here).

It ALWAYS refuses: every call gets {"ok": false, "error": <code>} with no token and no
signature, so the app ends in its own refusal text. It makes, signs and holds no key.

  POST /crm/api/v1/app/license   form: app, action, deviceId, ... (as the app sends them)

Codes per action: check -> server, activate -> bad_pid, register -> server,
recover -> bad_identity, pwreset_request -> no_email, pwreset_verify -> wrong_code;
a request without deviceId -> bad_device. `--error CODE` answers every call with CODE
(e.g. device_blocked).

    python3 stubs/licence/server.py --port 8091
"""
import argparse
import os
import sys
from http.server import BaseHTTPRequestHandler
from urllib.parse import parse_qs

sys.path.insert(0, os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
from stubhttp import send, serve  # noqa: E402

PATH = "/crm/api/v1/app/license"
REFUSALS = {
    "check": "server",
    "activate": "bad_pid",
    "register": "server",
    "recover": "bad_identity",
    "pwreset_request": "no_email",
    "pwreset_verify": "wrong_code",
}


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--error", help="refuse every call with this error code")
    args = ap.parse_args()

    class Handler(BaseHTTPRequestHandler):
        def log_message(self, fmt, *a):
            sys.stderr.write("licence: " + (fmt % a) + "\n")

        def do_POST(self):
            body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8", "replace")
            if self.path.split("?")[0] != PATH:
                return send(self, 404, {"ok": False, "error": "not_found"})
            form = {k: v[0] for k, v in parse_qs(body).items()}
            action = form.get("action", "")
            if args.error:
                code = args.error
            elif not form.get("deviceId"):
                code = "bad_device"
            else:
                code = REFUSALS.get(action, "server")
            sys.stderr.write("licence: %s from %s refused: %s\n" % (action, form.get("deviceId", "?"), code))
            send(self, 200, {"ok": False, "error": code})


    serve(args.port, Handler)


if __name__ == "__main__":
    main()
