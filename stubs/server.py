#!/usr/bin/env python3
"""Stand-in for the app's API server, its SMS gateway and the Qiniu photo cloud: not the real services.

One process, standard library only, data in memory while it runs:
  python3 stubs/server.py PORT     (listens on 127.0.0.1:PORT)
- API server:   http://127.0.0.1:PORT/api/v1/...  every call of api/*API.java, in the ApiResponse
                envelope {"success", "data", "message"}; each request's Authorization is checked as
                RetrofitAdapter signs it, and User-Authorization names the user.
- SMS gateway:  the login code is printed on stdout ("SMS code for MOBILE: CODE").
- Photo cloud:  the Qiniu SDK's form upload, POST http://127.0.0.1:PORT/ (multipart token, key, file),
                and the stored files at http://HOST/files/KEY (any query string such as
                ?imageView2/... is ignored).
"""
import base64
import hashlib
import hmac
import json
import mimetypes
import random
import re
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import quote, unquote, unquote_plus

API_KEY = "YOUR_API_KEY"  # ChannelUtil.API_KEY
API_SECRET = "YOUR_API_SECRET"  # ChannelUtil.API_SECRET
API_PREFIX = "/api/v1/"
SMS_CODE_TTL = 600  # seconds a login code stays valid
SMS_COUNTDOWN = 60  # seconds before the app may ask for another code
INVITE_TTL = 7 * 24 * 3600
QINIU_ACCESS_KEY = "stand-in-access-key"
QINIU_SECRET_KEY = b"stand-in-secret-key"
QINIU_BUCKET = "babyin"
QINIU_TOKEN_TTL = 3600
RELATION_DEFAULT = "其他"


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status
        self.message = message


lock = threading.Lock()
counters = {}
users = {}  # id -> {id, mobile, nickname, avatar_key, api_token, last_login_time}
sms_codes = {}  # mobile -> (code, expires)
babies = {}  # id -> {id, nickname, gender, birthday, avatar_key, created_time}
relatives = []  # {id, user_id, baby_id, relation, visit_count, last_visit_time}
invitations = {}  # code -> {baby_id, code, expires}
moments = {}  # id -> {id, baby_id, owner_id, description, shot_time, created_time, attachments}
comments = {}  # id -> {id, moment_id, owner_id, text, comment_id, created_time}
notifications = []  # {id, baby_id, owner_id, sender_id, related_type, related_id, moment_id, comment_id, text, created_time}
devices = {}  # device_key -> the fields bindDevice sent
upload_tokens = {}  # token -> {bucket, key, deadline}
files = {}  # key -> bytes


def next_id(kind):
    counters[kind] = counters.get(kind, 0) + 1
    return str(counters[kind])


def now():
    return int(time.time())


# ---- request signing, as RetrofitAdapter computes it ----

def java_sign(text):
    """URLEncoder.encode(Base64(URL_SAFE|NO_WRAP) of the hex HMAC-SHA1 of text, keyed with API_SECRET)."""
    hex_digest = hmac.new(API_SECRET.encode(), text.encode("utf-8"), hashlib.sha1).hexdigest()
    return base64.urlsafe_b64encode(hex_digest.encode()).decode().replace("=", "%3D")


def java_split(text, separator):
    """String.split as Java does it for a one-character pattern: trailing empty strings dropped."""
    parts = text.split(separator)
    while parts and parts[-1] == "":
        parts.pop()
    return parts


def java_order(text):
    return text.encode("utf-16-be")  # String.compareTo compares UTF-16 code units


def add_param(params, key, value):
    params.setdefault(key, []).append(value)


def query_params(query):
    params = {}
    for field in java_split(query, "&"):
        pair = java_split(field, "=")
        if len(pair) == 2:
            add_param(params, pair[0], unquote_plus(pair[1]))
    return params


def form_params(body):
    params = {}
    for field in body.split("&") if body else []:
        name, _, value = field.partition("=")
        add_param(params, unquote_plus(name), unquote_plus(value))
    return params


def signed_text(path, query_fields, form_fields, timestamp, device_key, version):
    params = {key: list(values) for key, values in query_fields.items()}
    for key, values in form_fields.items():
        params.setdefault(key, []).extend(values)
    params["timestamp"], params["deviceKey"], params["version"] = [timestamp], [device_key], [version]
    pairs = [key + "=" + value for key in sorted(params, key=java_order)
             for value in sorted(params[key], key=java_order)]
    return path[1:] if path.startswith("/") else path, "&".join(pairs)


# ---- JSON views of the stored data, with the field names of data/*.kt ----

def file_url(host, key):
    return "http://%s/files/%s" % (host, quote(key, safe="/")) if key else None


def user_json(host, user, with_token=False):
    data = {"id": user["id"], "nickname": user["nickname"], "avatar_key": user["avatar_key"],
            "avatar_image_url": file_url(host, user["avatar_key"]),
            "last_login_time": user["last_login_time"]}
    if with_token:
        data["api_token"] = user["api_token"]
    return data


def relative_of(baby_id, user_id):
    for relative in relatives:
        if relative["baby_id"] == baby_id and relative["user_id"] == user_id:
            return relative
    return None


def baby_json(host, baby, user):
    relative = relative_of(baby["id"], user["id"])
    return {"id": baby["id"], "nickname": baby["nickname"], "gender": baby["gender"],
            "birthday": baby["birthday"], "avatar_key": baby["avatar_key"],
            "avatar_image_url": file_url(host, baby["avatar_key"]),
            "relation": relative["relation"] if relative else None,
            "moment_count": sum(1 for m in moments.values() if m["baby_id"] == baby["id"])}


def relation_json(host, relative):
    return {"id": relative["id"], "user_id": relative["user_id"], "baby_id": relative["baby_id"],
            "user": user_json(host, users[relative["user_id"]]), "relation": relative["relation"],
            "visit_count": relative["visit_count"], "last_visit_time": relative["last_visit_time"]}


def comment_json(host, comment, nest=True):
    related = comments.get(comment["comment_id"]) if comment["comment_id"] else None
    return {"id": comment["id"], "moment_id": comment["moment_id"], "owner_id": comment["owner_id"],
            "comment_owner_id": related["owner_id"] if related else None,
            "owner": user_json(host, users[comment["owner_id"]]), "text": comment["text"],
            "related_comment": comment_json(host, related, False) if related and nest else None,
            "status": "normal"}


def moment_json(host, moment):
    attachments = [{"moment_id": moment["id"], "status": "normal", "type": a["type"], "rank": str(rank),
                    "key": a["key"], "image_url": file_url(host, a["key"]), "extra_info": ""}
                   for rank, a in enumerate(moment["attachments"])]
    moment_comments = sorted((c for c in comments.values() if c["moment_id"] == moment["id"]),
                             key=lambda c: int(c["id"]))
    return {"id": moment["id"], "baby_id": moment["baby_id"], "owner_id": moment["owner_id"],
            "owner": user_json(host, users[moment["owner_id"]]), "description": moment["description"],
            "shot_time": moment["shot_time"], "created_time": moment["created_time"], "status": "normal",
            "attachments": attachments, "comments": [comment_json(host, c) for c in moment_comments]}


def notification_json(host, note):
    moment = moments.get(note["moment_id"])
    comment = comments.get(note["comment_id"]) if note["comment_id"] else None
    first_key = moment["attachments"][0]["key"] if moment and moment["attachments"] else None
    return {"id": note["id"], "related_type": note["related_type"], "related_id": note["related_id"],
            "owner_id": note["owner_id"], "sender": user_json(host, users[note["sender_id"]]),
            "moment": moment_json(host, moment) if moment else None,
            "comment": comment_json(host, comment) if comment else None,
            "text": note["text"], "image_url": file_url(host, first_key), "created_time": note["created_time"]}


# ---- API calls: each takes the call and the path's groups, returns the envelope's data ----

class Call:
    def __init__(self, host, user, args):
        self.host, self.user, self.args = host, user, args

    def arg(self, name, default=None):
        values = self.args.get(name)
        return values[0] if values else default

    def int_arg(self, name, default=0):
        value = self.arg(name)
        if value is None or value == "":
            return default
        try:
            return int(value)
        except ValueError:
            raise ApiError(400, "参数 %s 不是数字" % name)

    def page(self, items):
        offset, limit = max(self.int_arg("offset", 0), 0), max(self.int_arg("limit", 20), 0)
        return items[offset:offset + limit]


def sms_login_code(call):
    mobile = call.arg("mobile", "")
    if not re.fullmatch(r"1\d{10}", mobile):
        raise ApiError(400, "手机号码格式错误")
    code = "%06d" % random.randint(0, 999999)
    sms_codes[mobile] = (code, now() + SMS_CODE_TTL)
    print("SMS code for %s: %s" % (mobile, code), flush=True)
    return {"countdown": SMS_COUNTDOWN}


def login_by_mobile(call):
    mobile, code = call.arg("mobile", ""), call.arg("code", "")
    sent = sms_codes.get(mobile)
    if not code:
        raise ApiError(400, "验证码不能为空")
    if not sent or sent[0] != code or sent[1] < now():
        raise ApiError(400, "验证码错误或已过期")
    del sms_codes[mobile]
    user = next((u for u in users.values() if u["mobile"] == mobile), None)
    if user is None:
        user = {"id": next_id("user"), "mobile": mobile, "nickname": mobile, "avatar_key": None,
                "api_token": None, "last_login_time": 0}
        users[user["id"]] = user
    if not user["api_token"]:
        user["api_token"] = secrets.token_hex(16)
    user["last_login_time"] = now()
    return user_json(call.host, user, True)


def logout(call):
    call.user["api_token"] = None
    return user_json(call.host, call.user)


def update_user(call):
    if call.arg("nickname"):
        call.user["nickname"] = call.arg("nickname")
    if call.arg("avatar_key"):
        call.user["avatar_key"] = call.arg("avatar_key")
    return user_json(call.host, call.user, True)


def add_relative(baby_id, user_id, relation):
    relative = {"id": next_id("relative"), "user_id": user_id, "baby_id": baby_id,
                "relation": relation or RELATION_DEFAULT, "visit_count": 0, "last_visit_time": 0}
    relatives.append(relative)
    return relative


def followed_baby(call, baby_id):
    """The baby and the caller's relative record; refused unless the caller follows it."""
    baby = babies.get(baby_id)
    if baby is None:
        raise ApiError(404, "宝宝不存在")
    relative = relative_of(baby_id, call.user["id"])
    if relative is None:
        raise ApiError(403, "你还没有关注这个宝宝")
    return baby, relative


def set_baby_fields(call, baby):
    if not call.arg("nickname"):
        raise ApiError(400, "宝宝昵称不能为空")
    baby["nickname"] = call.arg("nickname")
    baby["gender"] = call.int_arg("gender", baby.get("gender", 0))
    baby["birthday"] = call.int_arg("birthday", baby.get("birthday", 0))
    if call.arg("avatar_key"):
        baby["avatar_key"] = call.arg("avatar_key")


def create_baby(call):
    baby = {"id": next_id("baby"), "avatar_key": None, "created_time": now()}
    set_baby_fields(call, baby)
    babies[baby["id"]] = baby
    add_relative(baby["id"], call.user["id"], call.arg("relation"))
    return baby_json(call.host, baby, call.user)


def followed_babies(call):
    mine = [babies[r["baby_id"]] for r in relatives if r["user_id"] == call.user["id"]]
    return [baby_json(call.host, baby, call.user) for baby in call.page(mine)]


def get_baby(call, baby_id):
    baby, _ = followed_baby(call, baby_id)
    return baby_json(call.host, baby, call.user)


def update_baby(call, baby_id):
    baby, relative = followed_baby(call, baby_id)
    set_baby_fields(call, baby)
    if call.arg("relation"):
        relative["relation"] = call.arg("relation")
    return baby_json(call.host, baby, call.user)


def get_relative(call, baby_id):
    return relation_json(call.host, followed_baby(call, baby_id)[1])


def update_relative(call, baby_id):
    _, relative = followed_baby(call, baby_id)
    if not call.arg("relation"):
        raise ApiError(400, "关系不能为空")
    relative["relation"] = call.arg("relation")
    return None


def get_relatives(call, baby_id):
    followed_baby(call, baby_id)
    return [relation_json(call.host, r) for r in relatives if r["baby_id"] == baby_id]


def invite(call, baby_id):
    followed_baby(call, baby_id)
    invitation = next((i for i in invitations.values()
                       if i["baby_id"] == baby_id and i["expires"] > now()), None)
    if invitation is None:
        code = "%06d" % random.randint(0, 999999)
        while code in invitations:
            code = "%06d" % random.randint(0, 999999)
        invitation = {"baby_id": baby_id, "code": code, "expires": now() + INVITE_TTL}
        invitations[code] = invitation
    return {"baby_id": baby_id, "code": invitation["code"],
            "url": "http://%s/invite/%s" % (call.host, invitation["code"]),
            "expire_at": time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(invitation["expires"]))}


def follow(call):
    invitation = invitations.get(call.arg("code", "").strip())
    if invitation is None or invitation["expires"] < now() or invitation["baby_id"] not in babies:
        raise ApiError(400, "邀请码错误或已过期")
    if relative_of(invitation["baby_id"], call.user["id"]) is None:
        add_relative(invitation["baby_id"], call.user["id"], None)
    return baby_json(call.host, babies[invitation["baby_id"]], call.user)


def visit(call, baby_id):
    _, relative = followed_baby(call, baby_id)
    relative["visit_count"] += 1
    relative["last_visit_time"] = now()
    return None


def notify(recipient_id, sender_id, baby_id, related_type, related_id, moment_id, comment_id, text):
    if recipient_id == sender_id:
        return
    notifications.append({"id": next_id("notification"), "baby_id": baby_id, "owner_id": recipient_id,
                          "sender_id": sender_id, "related_type": related_type, "related_id": related_id,
                          "moment_id": moment_id, "comment_id": comment_id, "text": text,
                          "created_time": now()})


def post_moment(call, baby_id):
    followed_baby(call, baby_id)
    try:
        sent = json.loads(call.arg("attachments") or "[]")
        attachments = [{"type": int(a.get("type", 1)), "key": str(a["key"])} for a in sent]
    except (ValueError, TypeError, KeyError, AttributeError):
        raise ApiError(400, "attachments 格式错误")
    if not attachments:
        raise ApiError(400, "请至少选择一张照片")
    moment = {"id": next_id("moment"), "baby_id": baby_id, "owner_id": call.user["id"],
              "description": call.arg("description") or "", "shot_time": call.int_arg("shot_time", now()),
              "created_time": now(), "attachments": attachments}
    moments[moment["id"]] = moment
    text = moment["description"] or "发布了%d张新照片" % len(attachments)
    for relative in [r for r in relatives if r["baby_id"] == baby_id]:
        notify(relative["user_id"], call.user["id"], baby_id, 1, moment["id"], moment["id"], None, text)
    return moment_json(call.host, moment)


def list_moments(call, baby_id):
    followed_baby(call, baby_id)
    found = sorted((m for m in moments.values() if m["baby_id"] == baby_id),
                   key=lambda m: (m["shot_time"], int(m["id"])), reverse=True)
    return [moment_json(call.host, m) for m in call.page(found)]


def followed_moment(call, moment_id):
    moment = moments.get(moment_id)
    if moment is None:
        raise ApiError(404, "动态不存在")
    followed_baby(call, moment["baby_id"])
    return moment


def get_moment(call, moment_id):
    return moment_json(call.host, followed_moment(call, moment_id))


def delete_moment(call, moment_id):
    moment = followed_moment(call, moment_id)
    if moment["owner_id"] != call.user["id"]:
        raise ApiError(403, "只能删除自己发布的动态")
    del moments[moment_id]
    return None


def post_comment(call, moment_id):
    moment = followed_moment(call, moment_id)
    text, replied_id = call.arg("text", ""), call.arg("comment_id")
    if not text:
        raise ApiError(400, "请输入回复内容")
    replied = comments.get(replied_id) if replied_id else None
    if replied_id and (replied is None or replied["moment_id"] != moment_id):
        raise ApiError(400, "回复的评论不存在")
    comment = {"id": next_id("comment"), "moment_id": moment_id, "owner_id": call.user["id"],
               "text": text, "comment_id": replied_id, "created_time": now()}
    comments[comment["id"]] = comment
    if replied:
        notify(replied["owner_id"], call.user["id"], moment["baby_id"], 3, comment["id"], moment_id,
               comment["id"], text)
    else:
        notify(moment["owner_id"], call.user["id"], moment["baby_id"], 2, comment["id"], moment_id,
               comment["id"], text)
    return comment_json(call.host, comment)


def my_notifications(call, baby_id):
    followed_baby(call, baby_id)
    return [n for n in reversed(notifications) if n["baby_id"] == baby_id and n["owner_id"] == call.user["id"]]


def list_notifications(call, baby_id):
    return [notification_json(call.host, n) for n in call.page(my_notifications(call, baby_id))]


def notification_count(call, baby_id):
    return {"total_count": len(my_notifications(call, baby_id))}


DEVICE_FIELDS = ("brand", "cpu_arch", "api_key", "device_key", "model", "osc", "osv", "version",
                 "getui_client_id")


def bind_device(call):
    device = {name: call.arg(name, "") for name in DEVICE_FIELDS}
    if not device["device_key"]:
        raise ApiError(400, "device_key 不能为空")
    devices[device["device_key"]] = dict(device, user_id=call.user["id"] if call.user else None)
    return device


def upload_schema(call):
    return [{"bucket": QINIU_BUCKET, "domain": "http://%s/files/" % call.host,
             "key": "images/{time}_{rand}.{ext}", "type": "image"}]


def upload_token(call):
    bucket, key = call.arg("bucket", ""), call.arg("image_url", "")
    if bucket != QINIU_BUCKET:
        raise ApiError(400, "bucket 不存在")
    if not key:
        raise ApiError(400, "image_url 不能为空")
    # The Qiniu SDK's UpToken.parse wants "access key:sign:base64 policy" with scope and deadline.
    policy = {"scope": "%s:%s" % (bucket, key), "deadline": now() + QINIU_TOKEN_TTL}
    encoded = base64.urlsafe_b64encode(json.dumps(policy).encode()).decode()
    sign = base64.urlsafe_b64encode(hmac.new(QINIU_SECRET_KEY, encoded.encode(), hashlib.sha1).digest()).decode()
    token = "%s:%s:%s" % (QINIU_ACCESS_KEY, sign, encoded)
    upload_tokens[token] = {"bucket": bucket, "key": key, "deadline": policy["deadline"]}
    return {"token": token}


# (method, path under /api/v1/, call, needs a signed-in user)
ROUTES = [
    ("POST", r"users/sms_login_code", sms_login_code, False),
    ("POST", r"users/login_by_mobile", login_by_mobile, False),
    ("POST", r"users/me/logout", logout, True),
    ("PUT", r"users/me", update_user, True),
    ("POST", r"babies", create_baby, True),
    ("POST", r"babies/follow", follow, True),
    ("GET", r"babies/followed", followed_babies, True),
    ("GET", r"babies/(\d+)", get_baby, True),
    ("PUT", r"babies/(\d+)", update_baby, True),
    ("GET", r"babies/(\d+)/relative", get_relative, True),
    ("POST", r"babies/(\d+)/update_relative", update_relative, True),
    ("POST", r"babies/(\d+)/invite", invite, True),
    ("POST", r"babies/(\d+)/visit", visit, True),
    ("GET", r"babies/(\d+)/relatives", get_relatives, True),
    ("POST", r"babies/(\d+)/moments", post_moment, True),
    ("GET", r"babies/(\d+)/moments", list_moments, True),
    ("GET", r"babies/(\d+)/moments/notifications", list_notifications, True),
    ("GET", r"babies/(\d+)/moments/notifications/total_count", notification_count, True),
    ("GET", r"moments/(\d+)", get_moment, True),
    ("DELETE", r"moments/(\d+)", delete_moment, True),
    ("POST", r"moments/(\d+)/comments", post_comment, True),
    ("POST", r"devices", bind_device, False),
    ("GET", r"qiniu/upload_schema", upload_schema, True),
    ("GET", r"qiniu/upload_token", upload_token, True),
]


# ---- the photo cloud's form upload ----

def multipart_fields(content_type, body):
    match = re.search(r'boundary="?([^";]+)"?', content_type or "")
    if not match:
        return {}
    fields = {}
    for part in body.split(b"--" + match.group(1).encode())[1:-1]:
        head, _, data = part.partition(b"\r\n\r\n")
        name = re.search(rb'name="([^"]*)"', head)
        if name:
            fields[name.group(1).decode()] = data[:-2] if data.endswith(b"\r\n") else data
    return fields


def qiniu_etag(data):
    """Qiniu's hash of a file up to 4 MB: 0x16 and the SHA-1, URL-safe base64."""
    return base64.urlsafe_b64encode(b"\x16" + hashlib.sha1(data).digest()).decode()


def qiniu_upload(content_type, body):
    """Returns (status, JSON answer) as Qiniu's upload host answers a form upload."""
    fields = multipart_fields(content_type, body)
    token = fields.get("token", b"").decode("utf-8", "replace")
    granted = upload_tokens.get(token)
    if granted is None:
        return 401, {"error": "bad token"}
    if granted["deadline"] < now():
        return 401, {"error": "expired token"}
    if "file" not in fields:
        return 400, {"error": "file is not specified in multipart"}
    key = fields["key"].decode("utf-8", "replace") if "key" in fields else granted["key"]
    if key != granted["key"]:
        return 403, {"error": "key doesn't match with scope"}
    files[key] = fields["file"]
    return 200, {"hash": qiniu_etag(fields["file"]), "key": key}


# ---- HTTP ----

class Handler(BaseHTTPRequestHandler):
    server_version = "BabyinStandIn/1.0"

    def send(self, status, content_type, body, headers=()):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, status, data, headers=()):
        self.send(status, "application/json; charset=utf-8",
                  json.dumps(data, ensure_ascii=False).encode("utf-8"), headers)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length > 0 else b""

    def host(self):
        return self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_address[1]

    def handle_request(self):
        path, _, query = self.path.partition("?")
        body = self.body()
        if path.startswith(API_PREFIX):
            return self.handle_api(path, query, body)
        if self.command == "POST" and path == "/":
            with lock:
                status, answer = qiniu_upload(self.headers.get("Content-Type"), body)
            return self.send_json(status, answer, [("X-Reqid", secrets.token_hex(8))])
        if self.command == "GET" and path.startswith("/files/"):
            key = unquote(path[len("/files/"):])
            with lock:
                data = files.get(key)
            if data is None:
                return self.send(404, "text/plain; charset=utf-8", b"not found")
            return self.send(200, mimetypes.guess_type(key)[0] or "application/octet-stream", data)
        if self.command == "GET" and path.startswith("/invite/"):
            with lock:
                invitation = invitations.get(path[len("/invite/"):])
                baby = babies.get(invitation["baby_id"]) if invitation else None
            if baby is None:
                return self.send(404, "text/plain; charset=utf-8", "邀请码错误或已过期".encode("utf-8"))
            text = "邀请你关注 %s，在 App 里输入邀请码 %s" % (baby["nickname"], invitation["code"])
            return self.send(200, "text/plain; charset=utf-8", text.encode("utf-8"))
        self.send_json(404, {"success": False, "message": "not found: %s %s" % (self.command, path)})

    def handle_api(self, path, query, body):
        try:
            query_fields = query_params(query)
            content_type = self.headers.get("Content-Type") or ""
            form_fields = {}
            if content_type.startswith("application/x-www-form-urlencoded"):
                form_fields = form_params(body.decode("utf-8", "replace"))
            with lock:
                user = self.check_signature(path, query_fields, form_fields)
                route = path[len(API_PREFIX):]
                for method, pattern, function, needs_user in ROUTES:
                    match = re.fullmatch(pattern, route)
                    if match and method == self.command:
                        if needs_user and user is None:
                            raise ApiError(401, "登录已失效，请重新登录" if self.headers.get(
                                "User-Authorization") else "请先登录")
                        args = {k: list(v) for k, v in query_fields.items()}
                        for key, values in form_fields.items():
                            args.setdefault(key, []).extend(values)
                        data = function(Call(self.host(), user, args), *match.groups())
                        break
                else:
                    raise ApiError(404, "接口不存在: %s %s" % (self.command, path))
            self.send_json(200, {"success": True, "data": data})
        except ApiError as error:
            self.send_json(error.status, {"success": False, "message": error.message})

    def check_signature(self, path, query_fields, form_fields):
        """Refuses a request that RetrofitAdapter did not sign; returns the user that User-Authorization
        names, or None when it is absent or names no signed-in user."""
        headers = {}
        for name in ("Time-Stamp", "Device-Key", "Version", "Authorization"):
            headers[name] = self.headers.get(name)
            if not headers[name]:
                raise ApiError(401, "缺少请求头 %s" % name)
        sign_path, sorted_query = signed_text(path, query_fields, form_fields, headers["Time-Stamp"],
                                              headers["Device-Key"], headers["Version"])
        expected = API_KEY + ":" + java_sign(sign_path + "?" + sorted_query)
        if headers["Authorization"] != expected:
            raise ApiError(401, "签名错误")
        user_sign = self.headers.get("User-Authorization")
        if not user_sign:
            return None
        for user in users.values():
            if user["api_token"] and user_sign == java_sign(user["api_token"] + headers["Time-Stamp"]):
                return user
        return None

    do_GET = do_POST = do_PUT = do_DELETE = handle_request


def main():
    if len(sys.argv) != 2:
        sys.exit("usage: python3 stubs/server.py PORT")
    port = int(sys.argv[1])
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("listening on http://127.0.0.1:%d/" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
