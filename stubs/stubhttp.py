"""Shared plumbing of the stand-in servers in stubs/<name>/server.py (not a server itself)."""
import json
from http.server import ThreadingHTTPServer


def send(handler, status, obj, ctype="application/json"):
    """Answers with [obj]: bytes as they are, anything else as JSON."""
    data = obj if isinstance(obj, bytes) else json.dumps(obj).encode()
    handler.send_response(status)
    handler.send_header("Content-Type", ctype)
    handler.send_header("Content-Length", str(len(data)))
    handler.end_headers()
    handler.wfile.write(data)


def serve(port, handler_class):
    """Binds 127.0.0.1:[port] (0 = any free one), prints LISTENING <port> first, serves forever."""
    srv = ThreadingHTTPServer(("127.0.0.1", port), handler_class)
    print("LISTENING %d" % srv.server_address[1], flush=True)
    srv.serve_forever()
