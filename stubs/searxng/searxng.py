#!/usr/bin/env python3
# Stand-in for a SearXNG upstream, Python 3 standard library only: GET /search?q=...&format=json
# answers in SearXNG's JSON shape with the documents of corpus.json (beside this file) that share
# words with the query, best first. Each document names the engine that "found" it; as on a real
# SearXNG, two engines may find the same page. Usage: searxng.py PORT
import json, os, re, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "corpus.json"), encoding="utf-8") as f:
    CORPUS = json.load(f)


def words(text):
    return set(re.findall(r"[a-z0-9]+", text.lower())) | set(re.findall(r"[\u3400-\u9fff]", text))


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        args = parse_qs(url.query)
        q = args.get("q", [""])[0]
        if url.path != "/search" or not q.strip():
            return self.send(400, {"error": "q required"})
        if args.get("format", ["html"])[0] != "json":
            return self.send(403, {"error": "format not allowed"})
        want = words(q)
        scored = [(len(want & words(d["title"] + " " + d["content"])), i, d) for i, d in enumerate(CORPUS)]
        hits = [dict(d, score=s) for s, i, d in sorted(scored, key=lambda t: (-t[0], t[1])) if s > 0]
        self.send(200, {"query": q, "number_of_results": len(hits), "results": hits, "answers": [],
                        "suggestions": [], "infoboxes": [], "unresponsive_engines": []})

    def send(self, code, obj):
        body = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
