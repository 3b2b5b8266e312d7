#!/usr/bin/env python3
"""Stand-in for the Chym API server, which can't be had here: serves what the app's ChymApi calls,
from its own state in memory (accounts, sessions, posts, saved flags, profiles), seeded from
seed.json beside this file. Usage: python3 stubs/chym_api.py [port]; port 0 takes a free one.
It prints "port N" once it listens on localhost."""
import json, os, re, secrets, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "seed.json")) as f:
    SEED = json.load(f)
accounts = {a["email"]: a for a in SEED["accounts"]}  # email -> password and profile
posts = SEED["posts"]  # most recent first
sessions = set()  # ella_session values this server gave out
signed_in = {}  # ella_account value -> email
saved = {}  # email -> ids of saved posts
with open(os.path.join(HERE, "media.png"), "rb") as f:
    MEDIA = f.read()
PROFILE_FIELDS = ("id", "name", "username", "bio", "home_location", "website", "guest_name", "guest_email",
                  "ella_welcome", "profile_visibility", "avatar_id")
YEAR = 365 * 24 * 3600


class Failure(Exception):
    def __init__(self, status, detail):
        super().__init__(detail)
        self.status, self.detail = status, detail


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def do_GET(self):
        self.handle_call("GET")

    def do_POST(self):
        self.handle_call("POST")

    def do_PUT(self):
        self.handle_call("PUT")

    def handle_call(self, method):
        self.cookies_out = []
        url = urlsplit(self.path)
        try:
            if method == "GET" and re.fullmatch(r"/api/community/media/[^/]+", url.path):
                return self.send(200, MEDIA, "image/png")
            body = self.route(method, url.path, {k: v[0] for k, v in parse_qs(url.query).items()})
            self.send(200, json.dumps(body).encode(), "application/json")
        except Failure as failure:
            self.send(failure.status, json.dumps({"detail": failure.detail}).encode(), "application/json")

    def route(self, method, path, query):
        cookies = dict(c.strip().split("=", 1) for c in self.headers.get("Cookie", "").split(";") if "=" in c)
        email = signed_in.get(cookies.get("ella_account"))
        if (method, path) == ("GET", "/api/session"):
            if cookies.get("ella_session") not in sessions:
                token = secrets.token_hex(16)
                sessions.add(token)
                self.cookies_out.append(f"ella_session={token}; Path=/; Max-Age={YEAR}; HttpOnly")
            return {"ok": True}
        if (method, path) == ("GET", "/api/community/me"):
            return profile(email)
        if (method, path) == ("POST", "/api/community/auth/login"):
            data = self.json_body()
            login, password = str(data.get("email") or ""), str(data.get("password") or "")
            if not login or not password:
                raise Failure(422, "Enter your email and password.")
            if login not in accounts or accounts[login]["password"] != password:
                raise Failure(401, "That email and password don't match.")
            token = secrets.token_hex(16)
            signed_in[token] = login
            self.cookies_out.append(f"ella_account={token}; Path=/; Max-Age={YEAR}; HttpOnly")
            return {"ok": True}
        if (method, path) == ("POST", "/api/community/auth/logout"):
            signed_in.pop(cookies.get("ella_account"), None)
            self.cookies_out.append("ella_account=; Path=/; Max-Age=0")
            return {"ok": True}
        if (method, path) == ("GET", "/api/community/posts"):
            limit, offset = int(query.get("limit", 12)), int(query.get("offset", 0))
            page = [dict(post, saved=post["id"] in saved.get(email, ())) for post in posts[offset:offset + limit]]
            return {"posts": page, "has_more": offset + limit < len(posts)}
        if email is None and method == "PUT":
            raise Failure(401, "Sign in first.")
        match = re.fullmatch(r"/api/community/posts/([^/]+)/save", path)
        if method == "PUT" and match:
            if not any(post["id"] == match[1] for post in posts):
                raise Failure(404, "That post is gone.")
            flag = bool(self.json_body().get("saved"))
            ids = saved.setdefault(email, set())
            if flag:
                ids.add(match[1])
            else:
                ids.discard(match[1])
            return {"saved": flag}
        if (method, path) == ("PUT", "/api/community/me"):
            data = self.json_body()
            # A PUT replaces the whole profile: a field left out becomes null.
            accounts[email].update({k: data.get(k) for k in PROFILE_FIELDS if k != "id"})
            return profile(email)
        raise Failure(404, "Not found.")

    def json_body(self):
        data = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        if not isinstance(data, dict):
            raise Failure(422, "Send a JSON object.")
        return data

    def send(self, status, body, kind):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        for cookie in self.cookies_out:
            self.send_header("Set-Cookie", cookie)
        self.end_headers()
        self.wfile.write(body)


def profile(email):
    if email is None:
        return {"authenticated": False, "id": None, "name": None, "username": None}
    return dict({k: accounts[email].get(k) for k in PROFILE_FIELDS}, authenticated=True)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("localhost", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler)
    print("port", server.server_address[1], flush=True)
    server.serve_forever()
