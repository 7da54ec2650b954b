#!/usr/bin/env python3
# Stand-in for Lingo's sync server, which can't be had here. A GET of a path returns the JSON last
# PUT there ([] before any); a PUT stores it, in memory. The CORS headers and the preflight answer
# let the page, served from another origin, call it.
# Usage: python3 stubs/sync_server.py HOST PORT   (e.g. 127.0.0.1 8790)
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

stored = {}


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body=b""):
        self.send_response(code)
        self.send_header("Access-Control-Allow-Origin", "*")
        self.send_header("Access-Control-Allow-Methods", "GET, PUT, OPTIONS")
        self.send_header("Access-Control-Allow-Headers", "Content-Type")
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_OPTIONS(self):
        self.answer(204)

    def do_GET(self):
        self.answer(200, stored.get(self.path, b"[]"))

    def do_PUT(self):
        stored[self.path] = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        self.answer(204)


if __name__ == "__main__":
    ThreadingHTTPServer((sys.argv[1], int(sys.argv[2])), Handler).serve_forever()
