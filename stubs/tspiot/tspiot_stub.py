#!/usr/bin/env python3
"""Stand-in for the TS PIoT service of a retail point (the marking code check service), which
cannot be had here. Standard library only.

POST /api/v2/codes/check takes {"codes": [<Base64 code>, ...], "clientInfo": {...}}, decodes each
code and answers from the registry file what it holds of that code; a code it does not hold is
answered as not found. POST /api/v1/info answers the stand-in's name and version.

Usage: python3 tspiot_stub.py [--port 8091] [--registry registry.json]
The registry maps a marking code (as text, \\u001d for the group separator) to its flags:
found, utilised, realizable, sold, blocked, verified, and expireDate (ISO-8601) or null.
"""
import argparse
import base64
import json
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

NAME = "tspiot-stub"
VERSION = "1.0.0"
INST = "tspiot-stub-local"
FLAGS = ("found", "utilised", "realizable", "sold", "blocked", "verified")


def check_codes(registry, codes):
    answered = []
    for encoded in codes:
        cis = base64.b64decode(encoded).decode("utf-8")
        held = registry.get(cis)
        code = {"cis": cis, "expireDate": held.get("expireDate") if held else None}
        for flag in FLAGS:
            code[flag] = bool(held.get(flag, False)) if held else False
        answered.append(code)
    return {"codesResponse": [{
        "codes": answered,
        "checkedOffline": False,
        "reqId": str(uuid.uuid4()),
        "reqTimestamp": str(int(time.time() * 1000)),
        "inst": INST,
        "version": VERSION,
    }]}


def make_handler(registry):
    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            body = self.read_body()
            if self.path == "/api/v2/codes/check":
                try:
                    answer = check_codes(registry, json.loads(body).get("codes") or [])
                except (ValueError, UnicodeDecodeError) as e:
                    return self.send_json(400, {"error": str(e)})
                return self.send_json(200, answer)
            if self.path == "/api/v1/info":
                return self.send_json(200, {"name": NAME, "version": VERSION, "inst": INST})
            self.send_json(404, {"error": "not found"})

        def read_body(self):
            if self.headers.get("Transfer-Encoding", "").lower() != "chunked":
                return self.rfile.read(int(self.headers.get("Content-Length") or 0))
            body = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0], 16)
                chunk = self.rfile.read(size + 2)[:size]
                if size == 0:
                    return body
                body += chunk

        def send_json(self, status, payload):
            data = json.dumps(payload, ensure_ascii=False).encode("utf-8")
            self.send_response(status)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

    return Handler


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8091)
    parser.add_argument("--registry", default="registry.json")
    args = parser.parse_args()
    with open(args.registry, encoding="utf-8") as f:
        registry = json.load(f)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), make_handler(registry))
    print(f"{NAME} on http://localhost:{args.port}, {len(registry)} codes from {args.registry}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
