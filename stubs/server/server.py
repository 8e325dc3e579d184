#!/usr/bin/env python3
# Stand-in for the company server that ServerManager talks to, written for this project. HTTPS with
# a self-signed certificate made by `openssl` at start; every call
# is a POST of {"header": {...}, "body": {...}} and JSON replies are HTTP 200 with header.result
# (0 success, 1 wrong user/password, 2 bad sign-in token, 3 not logged in, 4 bad request / not found).
# Users, departments, teams and stations come from data.json; uploads are kept in memory.
# A sign-in token is hex(HMAC-SHA256(OAUTH_SECRET, upper-case user id)), the rule the sign-in
# stand-in (stubs/oauth) issues by.
#   python3 stubs/server/server.py [--bind 127.0.0.1] [--port 58443] [--data data.json] [--apk app.apk]
# Port 0 picks a free port; the first stdout line is "serving https://<bind>:<port>".
import argparse
import base64
import hashlib
import hmac
import json
import os
import shutil
import ssl
import subprocess
import sys
import tempfile
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

OAUTH_SECRET = b"iom700-oauth-stand-in"

DATA = {}
APK = None
LOGGED_IN = set()
MEASURES = []
LOCK = threading.Lock()


def token_for(user_id):
    return hmac.new(OAUTH_SECRET, user_id.upper().encode("utf-8"), hashlib.sha256).hexdigest()


def same(given, expected):
    return hmac.compare_digest(str(given).encode("utf-8"), expected.encode("utf-8"))


def find(table, key, value):
    return next((row for row in DATA[table] if row[key] == value), None)


def user_info(user):
    team = find("teams", "id", user["teamId"])
    dept = find("depts", "id", team["parentId"])
    return {"branch": dept["fullName"], "parentId": dept["id"], "team": team["fullName"],
            "teamId": team["id"], "userName": user["userName"], "type": user["type"]}


def station_info(st):
    team = find("teams", "id", st["teamId"])
    dept = find("depts", "id", team["parentId"])
    return {"parentId": dept["id"], "parentName": dept["fullName"], "teamId": team["id"],
            "teamName": team["fullName"], "pubId": st["pubId"], "pubName": st["pubName"],
            "parentBtsId": st["parentBtsId"], "parentBtsName": st["parentBtsName"], "devType": st["devType"]}


def login(header, body):
    user = find("users", "userId", str(body.get("userId", "")).upper())
    if user is None or not same(body.get("password"), user["password"]):
        return 1, None
    LOGGED_IN.add(user["userId"])
    return 0, user_info(user)


def login_oauth(header, body):
    user = find("users", "userId", str(body.get("userId", "")).upper())
    if user is None or not same(body.get("token"), token_for(user["userId"])):
        return 2, None
    LOGGED_IN.add(user["userId"])
    return 0, user_info(user)


def keepalive(header, body):
    return 0, None


def get_upgrade_info(header, body):
    sw = DATA.get("software", {}).get(body.get("type"))
    if sw is None or APK is None:
        return 4, None
    return 0, sw


def get_dept_list(header, body):
    return 0, DATA["depts"]


def get_team_list(header, body):
    return 0, [t for t in DATA["teams"] if t["parentId"] == body.get("parentId")]


def get_station_info(header, body):
    rows = [station_info(s) for s in DATA["stations"] if body.get("btsName", "") in s["pubName"]]
    return 0, [r for r in rows if body.get("parentId") in ("", None, r["parentId"])
               and body.get("teamId") in ("", None, r["teamId"])]


def send_measure_data(header, body):
    st = find("stations", "pubId", body.get("repeaterId"))
    name = str(body.get("fileName", ""))
    try:
        data = bytes.fromhex(body["file"])
        ok = st is not None and name and "/" not in name and "\\" not in name and body["fileSize"] == len(data)
        m = {k: body[k] for k in ("measureTime", "checkRequest", "checkReason", "donorRemote", "measureLocation")}
    except (KeyError, TypeError, ValueError):
        return 4, None
    if not ok:
        return 4, None
    m.update(repeaterId=st["pubId"], memo=body.get("memo", ""), fileName=name, file=data,
             eventList=body.get("eventList"), userId=str(header.get("userId", "")).upper())
    m["dataId"] = len(MEASURES) + 1
    MEASURES.append(m)
    return 0, None


def search_measure_data(header, body):
    rows = []
    for m in MEASURES:
        st = find("stations", "pubId", m["repeaterId"])
        s = station_info(st)
        day = m["measureTime"][:10]
        if (body.get("parentId") in ("", None, s["parentId"]) and body.get("teamId") in ("", None, s["teamId"])
                and body.get("stationName", "") in s["pubName"] and m["checkRequest"] == body.get("reqType")
                and body.get("startDate", "") <= day <= body.get("endDate", "9999")):
            rows.append({"dataId": m["dataId"], "installCode": st["installCode"],
                         "stationName": s["pubName"], "parentBtsName": s["parentBtsName"], "branchName": s["parentName"],
                         "teamName": s["teamName"], "measureTime": m["measureTime"], "devType": s["devType"],
                         "donorRemote": m["donorRemote"], "measureLocation": m["measureLocation"]})
    return 0, rows


def get_measure_data(header, body):
    m = next((m for m in MEASURES if m["dataId"] == body.get("dataId")), None)
    if m is None:
        return 4, None
    out = {k: m[k] for k in ("measureTime", "checkRequest", "checkReason", "repeaterId", "donorRemote",
                             "measureLocation", "memo", "fileName")}
    out.update(fileSize=len(m["file"]), file=m["file"].hex().upper(),
               eventList=json.loads(m["eventList"]) if m["eventList"] else [])
    return 0, [out]


# endpoint: (handler, needs a logged-in header.userId)
ENDPOINTS = {
    "/api/login": (login, False), "/api/login_oauth": (login_oauth, False),
    "/api/get_upgrade_info": (get_upgrade_info, False), "/api/keepalive": (keepalive, True),
    "/api/get_dept_list": (get_dept_list, True), "/api/get_team_list": (get_team_list, True),
    "/api/get_station_info": (get_station_info, True), "/api/send_measure_data": (send_measure_data, True),
    "/api/search_measure_data": (search_measure_data, True), "/api/get_measure_data": (get_measure_data, True),
}


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, data, ctype="application/json; charset=utf-8"):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        auth = DATA.get("basicAuth")
        raw = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if auth and self.headers.get("Authorization") != "Basic " + base64.b64encode(
                (auth["user"] + ":" + auth["password"]).encode("utf-8")).decode("ascii"):
            return self.reply(401, b"")
        try:
            req = json.loads(raw.decode("utf-8"))
            header, body = req.get("header") or {}, req.get("body") or {}
        except (ValueError, AttributeError):
            return self.reply(400, b"")
        if self.path == "/api/get_software":
            if body.get("type") != "A" or APK is None:
                return self.reply(404, b"")
            with open(APK, "rb") as f:
                return self.reply(200, f.read(), "application/vnd.android.package-archive")
        if self.path not in ENDPOINTS:
            return self.reply(404, b"")
        handler, needs_login = ENDPOINTS[self.path]
        with LOCK:
            if needs_login and str(header.get("userId", "")).upper() not in LOGGED_IN:
                result, out = 3, None
            else:
                result, out = handler(header, body)
        answer = {"header": {"result": result}}
        if out is not None:
            answer["body"] = out
        self.reply(200, json.dumps(answer, ensure_ascii=False).encode("utf-8"))


def main():
    global DATA, APK
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="stand-in server")
    ap.add_argument("--bind", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=58443)
    ap.add_argument("--data", default=os.path.join(here, "data.json"))
    ap.add_argument("--apk", help="file served by /api/get_software (type A)")
    args = ap.parse_args()
    with open(args.data, encoding="utf-8") as f:
        DATA = json.load(f)
    APK = args.apk

    tmp = tempfile.mkdtemp(prefix="stand-in-server.")
    cert, key = os.path.join(tmp, "cert.pem"), os.path.join(tmp, "key.pem")
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj",
                    "/CN=" + args.bind, "-keyout", key, "-out", cert], check=True, capture_output=True)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    shutil.rmtree(tmp)

    httpd = ThreadingHTTPServer((args.bind, args.port), Handler)
    httpd.socket = ctx.wrap_socket(httpd.socket, server_side=True, do_handshake_on_connect=False)
    print("serving https://%s:%d" % (args.bind, httpd.server_address[1]), flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())
