#!/usr/bin/env python3
"""Stand-in for the two servers the app talks to, which cannot be had here; data kept in memory.

1. The Parse backend (REST calls of the Parse Android SDK 1.13): sign-up, log-in, saving and
   updating objects, finding with equality and $or. Licence records (classes IAPINFO and
   ATTIVAZIONE) are refused with a Parse error.
2. The maker's web server: the photo-pack version check and the packs (N.zip files of the folder
   given with --packs), and the activation-code check, which always refuses.

Usage: stub_server.py [--port 18080] [--packs DIR]; prints "READY <port>" once listening.
"""
import argparse, json, os, re, threading, uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

REFUSED_CLASSES = ('IAPINFO', 'ATTIVAZIONE')
LOCK = threading.Lock()
USERS = {}    # username -> user fields, password included
OBJECTS = {}  # class name -> list of objects
PACKS = None


def timestamp():
    return datetime.now(timezone.utc).strftime('%Y-%m-%dT%H:%M:%S.%f')[:-3] + 'Z'


def matches(obj, where):
    for key, value in where.items():
        if key == '$or':
            if not any(matches(obj, sub) for sub in value):
                return False
        elif obj.get(key) != value:
            return False
    return True


def pack_numbers():
    return sorted(int(m.group(1)) for m in (re.fullmatch(r'(\d+)\.zip', f) for f in os.listdir(PACKS)) if m)


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_message(self, *args):
        pass

    def reply(self, status, data, content_type='application/json'):
        if not isinstance(data, bytes):
            data = (json.dumps(data) if content_type == 'application/json' else data).encode()
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def parse_error(self, status, code, message):
        self.reply(status, {'code': code, 'error': message})

    def do_GET(self):
        path = urlparse(self.path).path
        m = re.fullmatch(r'/\w+/MetaDietaMobile/Mobile/file/Img/(\d+)\.zip', path)
        if PACKS and m and os.path.isfile(os.path.join(PACKS, m.group(1) + '.zip')):
            with open(os.path.join(PACKS, m.group(1) + '.zip'), 'rb') as f:
                return self.reply(200, f.read(), 'application/zip')
        self.handle_parse('GET', path, {})

    def do_PUT(self):
        self.handle_parse('PUT', urlparse(self.path).path, self.read_json())

    def do_POST(self):
        path = urlparse(self.path).path
        if path.endswith('.aspx'):
            length = int(self.headers.get('Content-Length') or 0)
            form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode()).items()}
            return self.web_server(path, form)
        body = self.read_json()
        method = body.pop('_method', 'POST')
        self.handle_parse(method, path, body)

    def read_json(self):
        length = int(self.headers.get('Content-Length') or 0)
        return json.loads(self.rfile.read(length) or b'{}')

    def web_server(self, path, form):
        if path == '/InsulinFood/Mobile.aspx':
            return self.reply(200, 'KO|Codice di attivazione non valido', 'text/plain')
        if re.fullmatch(r'/\w+/MetaDietaMobile/Mobile/Mobile\.aspx', path) and PACKS:
            numbers = pack_numbers()
            have = int(form.get('d', '0'))
            size = sum(os.path.getsize(os.path.join(PACKS, '%d.zip' % n)) for n in numbers if n > have)
            return self.reply(200, 'OK|%d|%d' % (numbers[-1] if numbers else 0, size), 'text/plain')
        self.reply(404, 'not found', 'text/plain')

    def handle_parse(self, method, path, body):
        parts = path.strip('/').split('/')
        if parts[0] != 'parse':
            return self.parse_error(404, 100, 'not found')
        parts = parts[1:]
        with LOCK:
            if parts in (['users'], ['classes', '_User']) and method == 'POST':
                return self.sign_up(body)
            if parts == ['login'] and method == 'GET':
                user = USERS.get(body.get('username'))
                if user is None or user['password'] != body.get('password'):
                    return self.parse_error(404, 101, 'Invalid username/password.')
                return self.reply(200, {k: v for k, v in user.items() if k != 'password'})
            if len(parts) >= 2 and parts[0] == 'classes':
                return self.objects(method, parts[1], parts[2] if len(parts) > 2 else None, body)
        self.parse_error(400, 107, 'unsupported call %s %s' % (method, path))

    def sign_up(self, body):
        name, email = body.get('username'), body.get('email')
        if not name or not body.get('password'):
            return self.parse_error(400, 200, 'username and password are required')
        if name in USERS:
            return self.parse_error(400, 202, 'Account already exists for this username.')
        if email and any(u.get('email') == email for u in USERS.values()):
            return self.parse_error(400, 203, 'Account already exists for this email address.')
        user = dict(body, objectId=uuid.uuid4().hex[:10], createdAt=timestamp(),
                    sessionToken='r:' + uuid.uuid4().hex)
        user['updatedAt'] = user['createdAt']
        USERS[name] = user
        self.reply(201, {k: user[k] for k in ('objectId', 'createdAt', 'sessionToken')})

    def objects(self, method, cls, object_id, body):
        stored = OBJECTS.setdefault(cls, [])
        if method == 'GET' and object_id is None:
            where = body.get('where') or {}
            where = json.loads(where) if isinstance(where, str) else where
            return self.reply(200, {'results': [o for o in stored if matches(o, where)]})
        if method in ('POST', 'PUT') and cls in REFUSED_CLASSES:
            return self.parse_error(400, 119, 'Licence records cannot be saved here.')
        if method == 'POST' and object_id is None:
            obj = dict(body, objectId=uuid.uuid4().hex[:10], createdAt=timestamp())
            obj['updatedAt'] = obj['createdAt']
            stored.append(obj)
            return self.reply(201, {'objectId': obj['objectId'], 'createdAt': obj['createdAt']})
        found = [o for o in stored if o['objectId'] == object_id]
        if not found:
            return self.parse_error(404, 101, 'Object not found.')
        if method == 'PUT':
            found[0].update(body, updatedAt=timestamp())
            return self.reply(200, {'updatedAt': found[0]['updatedAt']})
        self.reply(200, found[0])


def main():
    global PACKS
    args = argparse.ArgumentParser()
    args.add_argument('--port', type=int, default=18080)
    args.add_argument('--packs')
    opts = args.parse_args()
    PACKS = opts.packs
    server = ThreadingHTTPServer(('127.0.0.1', opts.port), Handler)
    server.daemon_threads = True
    print('READY %d' % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
