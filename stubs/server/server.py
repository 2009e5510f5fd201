# Stand-in for the community server that the app's dsapi.v1 client talks to (communities, posts,
# comments, likes, shares, sign-in). It answers over HTTP on this machine from its data file, kept in
# memory; sign-in is a plain stand-in that checks the file's users and hands out "token-<user id>".
# Use: python3 server.py [port] [data.json]
import html, json, os, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

here = os.path.dirname(os.path.abspath(__file__))
data = json.load(open(sys.argv[2] if len(sys.argv) > 2 else os.path.join(here, "data.json")))
users = {u["id"]: u for u in data["users"]}


def find(kind, key, value):
    return next((x for x in data[kind] if str(x.get(key)) == str(value)), None)


def account(login):
    return find("users", "email", login) or find("users", "name", login)


def post_json(p):
    comments = [c for c in data["comments"] if c["postId"] == p["postId"]]
    stats = {"likeCount": len(p["likes"]), "commentCount": len(comments), "shareCount": len(p["shares"])}
    return dict({k: v for k, v in p.items() if k not in ("likes", "shares")}, statistics=stats)


def names(ids):
    return {"users": [users[i]["name"] for i in ids]}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.answer(self.command)

    do_POST = do_GET

    def answer(self, method):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        parts = url.path.strip("/").split("/")
        size = int(self.headers.get("Content-Length") or 0)
        body = json.loads(self.rfile.read(size) or "{}")
        token = (self.headers.get("Authorization") or "").replace("Bearer token-", "")
        user = users.get(int(token)) if token.isdigit() else None
        code, result = self.route(method, parts, q, body, user)
        if isinstance(result, str):
            out, kind = result.encode(), "text/html"
        else:
            out, kind = json.dumps(result).encode(), "application/json"
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    def route(self, method, parts, q, body, user):
        head = parts[0]
        if head == "communities" and len(parts) < 3:
            c = None
            if len(parts) == 2:
                c = find("communities", "id", parts[1])
            elif "sphereId" in q:
                c = find("communities", "sphereId", q["sphereId"])
            elif "login" in q:
                u = account(q["login"])
                c = u and find("communities", "id", u["communityId"])
            if not c:
                return 404, {"error": "No community matches that code."}
            return 200, {"community": c, "ssoSupported": data["ssoSupported"]}
        if head == "communities":
            return 200, {"posts": [post_json(p) for p in data["posts"] if p["communityId"] == parts[1]]}
        if head == "signin":
            u = account(body.get("login"))
            if not u or u["password"] != body.get("password") or u["communityId"] != body.get("communityId"):
                return 401, {"error": "Wrong e-mail, user name or password."}
            return 200, {"token": "token-%d" % u["id"], "registrationComplete": u["complete"]}
        if head == "recover":
            u = account(body.get("login"))
            return (200, {"users": [u["name"]]}) if u else (404, {"error": "No account has that e-mail or user name."})
        if head == "web":
            args = "".join("<p>%s: %s</p>" % (html.escape(k), html.escape(v)) for k, v in q.items())
            return 200, "<html><body><h1>%s</h1>%s</body></html>" % (html.escape(parts[1]), args)
        if head == "comments":
            c = find("comments", "commentId", parts[1])
            return (200, names(c["likes"])) if c else (404, {"error": "No such comment."})
        p = find("posts", "postId", parts[1])
        if not p:
            return 404, {"error": "This post does not exist."}
        what = parts[2] if len(parts) > 2 else None
        if method == "POST":
            if not user:
                return 401, {"error": "Sign in first."}
            if what == "likes":
                if user["id"] not in p["likes"]:
                    p["likes"].append(user["id"])
                return 200, {"posts": [post_json(p)]}
            if not body.get("text", "").strip():
                return 400, {"error": "A comment needs text."}
            c = {"commentId": max(x["commentId"] for x in data["comments"]) + 1, "postId": p["postId"], "author": user["name"],
                 "text": body["text"], "parentCommentId": body.get("parentCommentId", 0), "likes": []}
            data["comments"].append(c)
            return 200, {"comment": c, "post": post_json(p)}
        if what in ("likes", "shares"):
            return 200, names(p[what])
        if what == "comments":
            found = [c for c in data["comments"] if c["postId"] == p["postId"] and str(c["parentCommentId"]) == q.get("parent", "0")]
            found.sort(key=lambda c: -c["commentId"])
            start, limit = int(q.get("offset", 0)), int(q.get("limit", 10))
            return 200, {"comments": found[start:start + limit], "hasMore": start + limit < len(found)}
        return 200, {"posts": [post_json(p)]}

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8478), Handler)
    print("listening", server.server_address[1], flush=True)
    server.serve_forever()
